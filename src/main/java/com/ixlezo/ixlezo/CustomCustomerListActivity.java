/*
 * Hosts a customer list and a customer detail view, choosing between two layouts by whether the
 * view custom_customer_list_fragment_container exists. In the one-pane layout, detail and contact
 * fragments replace the list inside that container. In the two-pane layout, the detail fragment
 * from the layout is updated and then shown or hidden. When started with the extra
 * appointmentFunction set to "select", choosing a customer returns it to the caller instead of
 * opening detail. Whether the detail pane is visible is saved to "displayPrefs" in onPause and
 * read back in onCreate, and a logout broadcast finishes the activity.
 */
package com.ixlezo.ixlezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlezo.ixlezo.Fragments.CustomAppointmentCustomerDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomCustomerDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomCustomerListFragment;

public class CustomCustomerListActivity extends SherlockFragmentActivity implements CustomCustomerListFragment.OnCustomerSelectedListener, CustomCustomerListFragment.OnOtherViewSelectedListener, CustomCustomerDetailFragment.OnCustomerDeletedListener, CustomCustomerDetailFragment.OnOtherViewSelectedListener, CustomCustomerDetailFragment.OnContactCustomerDetailListener, CustomAppointmentCustomerDetailFragment.OnCustomerAppointmentHistorySelectedListener {

	
	/* Declare Log Tag */
	private static final String tag = "CustomCustomerListActivity";
	
	/**
	 * Customer label from apPreferences key "customers_name", used to build the title "<term>
	 * List". If the key is unset it is the empty string, so the title becomes " List".
	 */
	private String customerTerm;
	
	private ActionBar actionBar;
	
	/* Declare Shared Preferences */
    private SharedPreferences apPreferences;
    private SharedPreferences displayPreferences;
    private SharedPreferences.Editor displayPreferencesEditor;
    
    /**
     * Defaults to "view". "select" (compared without case) makes a list selection finish with a
     * result instead of opening detail.
     */
    private String appointmentFunction;
    
    /**
     * True while the two-pane detail pane is shown. It is persisted in onPause so a re-created
     * activity keeps the pane hidden or visible.
     */
    private boolean customerDetailVisible;
    /**
     * True while the contact fragment occupies a pane, so the next customer selection pops it
     * first.
     */
    private boolean customerContactVisible = false;

	
	/* Defines a BroadcastReceiver which listens for the Logout Intent */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receiver is registered in onResume and unregistered in onDestroy.
			CustomCustomerListActivity.this.finish();
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
		
		actionBar.setIcon(R.drawable.ic_tranparent_icon);
		
		// The layout must be set before hideCustomerDetail, which looks up the container view and
		// the detail fragment in it.
		setContentView(R.layout.custom_customer_list_fragment);

		displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		displayPreferencesEditor = displayPreferences.edit();
		
	    customerDetailVisible = displayPreferences.getBoolean("customerDetailVisible", false);
        
        apPreferences = this.getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		customerTerm = apPreferences.getString("customers_name", "");
		
		appointmentFunction = "view";
		
		Bundle extras = getIntent().getExtras();
	    if(extras !=null)
	    {
	    	// If extras exist but lack this key, the mode stays "view".
	    	appointmentFunction = extras.getString("appointmentFunction", "view");
	    }
	    
	    // With false, the detail pane is hidden only when the restored flag says it was not
	    // visible.
	    hideCustomerDetail(false);


	}
	
	@Override
    public void onResume() {
		super.onResume();
	    registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));

	    setTitle(customerTerm + " List");

	}
	
	@Override
    public void onPause() {
		super.onPause();
		
	    // commit writes synchronously, so a restart right after finish (as in onCustomerDeleted)
	    // reads the new value.
	    displayPreferencesEditor.putBoolean("customerDetailVisible", customerDetailVisible);
	    
	    displayPreferencesEditor.commit();

	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(logoutReceiver);
    }
	
	/**
	 * Passing true hides the pane regardless of customerDetailVisible, and false hides it only
	 * when the flag is false. The flag itself is not changed here, so callers update it.
	 */
	private void hideCustomerDetail(Boolean hide) {
		
		// Only the two-pane layout (no list container) has a separate detail pane to hide
		if (((!customerDetailVisible) || (hide)) && (findViewById(R.id.custom_customer_list_fragment_container) == null)) {
			
			CustomCustomerDetailFragment frag = (CustomCustomerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_customer_detail_fragment);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(frag);
        	ft.commit();
			}	
	}
	
	 @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			Intent i;
			String customerString;
			
		    // Only the presence of data is checked, not resultCode. Any returned Intent has its
		    // "customer" extra forwarded to this activity's caller, tagged "new", and the activity
		    // closes.
		    if (data != null) {
		    	customerString = data.getStringExtra("customer");
		    		    	
		        // Create the result Intent and include the new customer
		        i = new Intent();
		        i.putExtra("customer", customerString);
		        i.putExtra("customerOldNew", "new");
		        
	        	// Set the result code and package it into i
	        	setResult(RESULT_OK, i);
	        	finish();
		    }
		}
	
	@Override
	public void onCustomerSelected (String customerId, String customerString) {
		
		Intent i;
		Bundle args;
		
		// Popping the contact fragment first puts the detail fragment back before it is updated.
		// That back press clears customerDetailVisible, which the two-pane branch sets again.
		if (customerContactVisible) {
			customerContactVisible = false;
			onBackPressed();
		}
		
		if (!appointmentFunction.equalsIgnoreCase("select")) {
		
			CustomCustomerDetailFragment ccdfFrag = (CustomCustomerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_customer_detail_fragment);    
			if (ccdfFrag != null) {
	        	// If the detail fragment is available, we're in two-pane layout...
	            
	        	// Update the detail fragment's content
	        	ccdfFrag.updateCustomerDetail(customerId, customerString);
	        	
	        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        	ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
	        	ft.show(ccdfFrag);
	        	// Adding to the back stack lets Back reverse the show, and onBackPressed then
	        	// clears the flag.
	        	ft.addToBackStack(null);
	        	ft.commit();
	        	
	        	// Only the two-pane branch sets the flag, because in one-pane there is no separate
	        	// pane to restore.
	        	customerDetailVisible = true;
	        	} else {
	        	// Otherwise, we're in the one-pane layout and must swap frags...
	            
	        	// Create the detail fragment and pass it the selected customer
	        	CustomCustomerDetailFragment frag = new CustomCustomerDetailFragment();
	        	args = new Bundle();
	            args.putString("customerId", customerId);
	            args.putString("customerString", customerString);
	            frag.setArguments(args);
	            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
	            ft.replace(R.id.custom_customer_list_fragment_container, frag);
	            ft.addToBackStack(null);
	            ft.commit();
			}
		} else {
			// Marked "old", in contrast to the "new" tag set in onActivityResult.
			i = new Intent();
	        i.putExtra("customer", customerString);
	        i.putExtra("customerOldNew", "old");
	        
        	// Set the result code and package it into i
        	setResult(RESULT_OK, i);
        	finish();
		}
    }
	
	@Override
	public void OnContactCustomerDetail (String customerString) {
		
		customerContactVisible = true;
		
		CustomAppointmentCustomerDetailFragment frag = new CustomAppointmentCustomerDetailFragment();

    	Bundle args = new Bundle();
    	args.putString("customerString", customerString);
    	frag.setArguments(args);
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        // In one-pane the contact view replaces the list; in two-pane it takes the place of the
        // detail pane.
        if (findViewById(R.id.custom_customer_list_fragment_container) != null) {
        	ft.replace(R.id.custom_customer_list_fragment_container, frag);
        } else {
        	ft.replace(R.id.custom_customer_detail_fragment, frag);
        }
        ft.addToBackStack(null);
        ft.commit();
	}
	
	@Override
	public void onCustomerDeleted() {
		// Cleared before the restart so onPause saves false, and the new instance starts with the
		// detail pane hidden.
		customerDetailVisible = false;

		// Reusing the same Intent keeps its extras, so appointmentFunction survives the restart.
		Intent refreshIntent = getIntent();
		finish();
		startActivity(refreshIntent);
	}
	
	@Override
	public void onOtherViewSelected() {
		
		customerDetailVisible = false;
		
		hideCustomerDetail(true);
		
	}
	
	@Override
	public void onBackPressed() {
		// The back stack is popped first, then both flags are cleared whatever entry was popped.
		super.onBackPressed();
		
		customerDetailVisible = false;
		
		customerContactVisible = false;
	} 
	
	@Override
	public void onCustomerAppointmentHistorySelected() {
		
		// Only the flag is cleared, so the detail pane is not restored as visible; no pane is
		// hidden here.
		customerDetailVisible = false;
	}
	
}
