/*
 * Hosts the appointments list layout and turns its fragments' selection callbacks into detail
 * fragments. In single-container mode a detail or customer fragment replaces the list container on
 * the back stack. Otherwise fixed appointment and reserve panes beside the list are updated, shown
 * and hidden. Two flags record the open pane; they persist in displayPrefs across pause and
 * create, and back, deletion or another view clears them. A logout broadcast finishes the
 * activity, and Flurry sessions span start to stop.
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
import com.ixlezo.ixlezo.Fragments.CustomAppointmentDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomAppointmentsListFragment;
import com.ixlezo.ixlezo.Fragments.CustomReserveDetailFragment;
import com.flurry.android.FlurryAgent;

public class CustomAppointmentsListActivity extends SherlockFragmentActivity implements CustomAppointmentsListFragment.OnAppointmentSelectedListener, CustomAppointmentsListFragment.OnReserveSelectedListener, CustomAppointmentDetailFragment.OnAppointmentDeletedListener, CustomReserveDetailFragment.OnReserveDeletedListener, CustomAppointmentDetailFragment.OnAppointmentCustomerDetailListener, CustomAppointmentsListFragment.OnOtherViewSelectedListener, CustomAppointmentCustomerDetailFragment.OnCustomerAppointmentHistorySelectedListener {
	
	private static final String tag = "CustomAppointmentsListActivity";
	
	private SharedPreferences loginPreferences;
	
	private ActionBar actionBar;
	
	private SharedPreferences displayPreferences;
  	private SharedPreferences.Editor displayPreferencesEditor;
  	
  	private String staffOrRoomsScreenName;
	
	/**
	 * These flags say whether each detail pane should stay open. The selection handlers keep at
	 * most one true, and both share the displayPrefs keys that the day activity uses.
	 */
	private boolean appointmentDetailVisible;
	private boolean reserveDetailVisible;
	
	/**
	 * True from pushing a customer detail until back is pressed; the next selection pops it first.
	 */
	private boolean viewingCustomerDetail = false;
  	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_tranparent_icon);		
		
		// The later checks read the presence of custom_appointments_list_fragment_container as
		// single-container mode and its absence as fixed detail panes.
		setContentView(R.layout.custom_appointments_list_fragment);
		
		loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);		
		this.staffOrRoomsScreenName = loginPreferences.getString("staffOrRoomsScreenName", "");
		
		displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);	
		displayPreferencesEditor = displayPreferences.edit();
		
		// Restores the state saved on pause; both are false when nothing has been saved yet.
		appointmentDetailVisible = displayPreferences.getBoolean("appointmentDetailVisible", false);
		reserveDetailVisible = displayPreferences.getBoolean("reserveDetailVisible", false);
		
		// Without forcing, each pane is hidden only if its flag is false, so a pane that was open
		// before re-creation stays shown. In single-container mode both calls do nothing.
		hideAppointmentDetail(false);
		hideReserveDetail(false);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.setLogEnabled(false);
		// Starting within 60000 ms of the last session end continues that Flurry session.
		FlurryAgent.setContinueSessionMillis(60000);
	    FlurryAgent.onStartSession(this, this.getString(R.string.flurryAPIKey));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// While registered, the logout action finishes the activity through logoutReceiver;
		// onDestroy unregisters it.
		registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
		
		setTitle(staffOrRoomsScreenName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Persisted so that onCreate can restore the open pane; commit writes before returning.
		displayPreferencesEditor.putBoolean("appointmentDetailVisible", appointmentDetailVisible);
		displayPreferencesEditor.putBoolean("reserveDetailVisible", reserveDetailVisible);
		displayPreferencesEditor.commit();
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logoutReceiver);
	}
	
	/**
	 * Hides the appointment pane when the layout has fixed panes and either its flag is false or
	 * hideDifferentScreenSize is true. The transaction is not added to the back stack.
	 */
	private void hideAppointmentDetail(Boolean hideDifferentScreenSize) {	
		if((appointmentDetailVisible == false || hideDifferentScreenSize == true) && findViewById(R.id.custom_appointments_list_fragment_container) == null) {		
					
			CustomAppointmentDetailFragment frag = (CustomAppointmentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_appointment_detail_fragment);
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	
	    	ft.hide(frag);
	    	
	    	ft.commit();
				
		}
	}
	
	/**
	 * Same rule for the reserve pane, using reserveDetailVisible.
	 */
	private void hideReserveDetail(Boolean hideDifferentScreenSize) {
		if((reserveDetailVisible == false || hideDifferentScreenSize == true) && findViewById(R.id.custom_appointments_list_fragment_container) == null) {
	    	
			CustomReserveDetailFragment frag = (CustomReserveDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_reserve_detail_fragment);
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	
	    	ft.hide(frag);
	    	
	    	ft.commit();
	    	
		}	
	}
	
	public void onAppointmentSelected(String appointmentId, String appointmentString) {
		FlurryAgent.logEvent("appointmentDetail");
		
		if(viewingCustomerDetail) {
			viewingCustomerDetail = false;
			// This back press clears both flags; they are set again after the pane is shown below.
			onBackPressed(); 
		}
	
		CustomAppointmentDetailFragment cadfFrag = (CustomAppointmentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_appointment_detail_fragment);
			
		// Not a different screen size, so update layout by adding or updating fragment.
		if(cadfFrag != null) {
			// Forced, so the reserve pane closes and only the appointment pane is open.
			hideReserveDetail(true);
			
			// Loads the new appointment into the existing pane before it is shown.
			cadfFrag.updateAppointmentDetail(appointmentId, appointmentString);
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.show(cadfFrag);
			// On the back stack, so back hides the pane again and resets the flags.
			ft.addToBackStack(null);
			ft.commit();
			
			appointmentDetailVisible = true;
			reserveDetailVisible = false;
		}
		
		else { 
			// Create fragment and give it an argument passed here.
			CustomAppointmentDetailFragment frag = new CustomAppointmentDetailFragment();
			Bundle args = new Bundle();
			args.putString("appointmentId", appointmentId);
			args.putString("appointmentString", appointmentString);
			frag.setArguments(args);
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			// Single-container mode: the detail replaces the list and gets its data through
			// arguments. The flags are not touched.
			ft.replace(R.id.custom_appointments_list_fragment_container, frag);
			ft.addToBackStack(null);
			ft.commit();
		}

	}

	public void onReserveSelected(String reserveId, String reserveString) {
		FlurryAgent.logEvent("reserveDetail");
		
		CustomReserveDetailFragment crdfFrag = (CustomReserveDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_reserve_detail_fragment);
			
		// Not a different screen size, so update layout by adding or updating fragment.
		if(crdfFrag != null) {
			
			// Here the customer detail is popped only when the fixed reserve pane exists.
			if(viewingCustomerDetail) {
				viewingCustomerDetail = false;
				onBackPressed();
			}
			
			hideAppointmentDetail(true);	
			
			crdfFrag.updateReserveDetail(reserveId, reserveString);
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.show(crdfFrag);
			ft.addToBackStack(null);
			ft.commit();
			
			appointmentDetailVisible = false;
			reserveDetailVisible = true;
		}
		
		else { 
			// Create fragment and give it an argument passed here.
			CustomReserveDetailFragment frag = new CustomReserveDetailFragment();
			Bundle args = new Bundle();
			args.putString("reserveId", reserveId);
			args.putString("reserveString", reserveString);
			frag.setArguments(args);
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.replace(R.id.custom_appointments_list_fragment_container, frag);
			ft.addToBackStack(null);
			ft.commit();	
		}
		
	}
	public void OnAppointmentCustomerDetail(String customerString) {
    	
    	viewingCustomerDetail = true;
    	
		// Create fragment and give it an argument passed here.
		CustomAppointmentCustomerDetailFragment frag = new CustomAppointmentCustomerDetailFragment();
		Bundle args = new Bundle();
		args.putString("customerString", customerString);
		frag.setArguments(args);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		// Picks the single container when present; otherwise the customer fragment takes the
		// appointment detail pane's id, so back restores that detail.
		if(findViewById(R.id.custom_appointments_list_fragment_container) != null)
			ft.replace(R.id.custom_appointments_list_fragment_container, frag);
		else
			ft.replace(R.id.custom_appointment_detail_fragment, frag);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	public void onAppointmentDeleted() {
    	appointmentDetailVisible = false;
    	
    	// Relaunches with the current intent to reload. The flag is cleared first so the pause on
    	// finish saves the pane as closed.
    	Intent refreshIntent = getIntent();
    	finish();
    	startActivity(refreshIntent);
    }
    
    public void onReserveDeleted() {
    	reserveDetailVisible = false;
    	
    	Intent refreshIntent = getIntent();
    	finish();
    	startActivity(refreshIntent);
    }
	
	/**
	 * Another list view closes both panes and records them as closed.
	 */
	public void onOtherViewSelected() {
    	appointmentDetailVisible = false;
    	reserveDetailVisible = false;
    	
    	hideAppointmentDetail(true);
    	hideReserveDetail(true);
    }
    
    @Override
    public void onBackPressed() {
    	// Pops the top back stack entry, or finishes the activity when none is left, then marks
    	// both panes closed.
    	super.onBackPressed();
    	viewingCustomerDetail = false;
    	
    	appointmentDetailVisible = false;
    	reserveDetailVisible = false;
    }
    
    /**
     * Clears both flags only; the fragments stay as they are.
     */
    public void onCustomerAppointmentHistorySelected() {
    	appointmentDetailVisible = false;
    	reserveDetailVisible = false;
    }
    
    /**
     * Ends this activity when the logout action arrives.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent){
    		finish();
    	}
    };

}
