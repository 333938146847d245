/*
 * Hosts the appointments layout and turns the selection callbacks of its fragments into detail
 * fragments. The layout decides the mode. When it has the single fragment container, each detail
 * or customer fragment replaces that container on the back stack. When it lacks the container,
 * fixed appointment and reserve detail panes are shown or hidden beside the list. Two flags record
 * which pane is open; they are saved to displayPrefs on pause, restored on create, and cleared on
 * back or deletion. A logout broadcast finishes the activity, and Flurry sessions follow start and
 * stop.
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
import com.ixlezo.ixlezo.Fragments.CustomAppointmentsDayFragment;
import com.ixlezo.ixlezo.Fragments.CustomReserveDetailFragment;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

public class CustomAppointmentsDayActivity extends SherlockFragmentActivity implements CustomAppointmentsDayFragment.OnAppointmentSelectedListener, CustomAppointmentsDayFragment.OnReserveSelectedListener, CustomAppointmentDetailFragment.OnAppointmentDeletedListener, CustomReserveDetailFragment.OnReserveDeletedListener, CustomAppointmentDetailFragment.OnAppointmentCustomerDetailListener, CustomAppointmentsDayFragment.OnOtherViewSelectedListener, CustomAppointmentCustomerDetailFragment.OnCustomerAppointmentHistorySelectedListener {
	
	private static final String tag = "CustomAppointmentsDayActivity";
	
	/**
	 * Source of the account values for the crash keys, the location name and the screen title.
	 */
	private SharedPreferences loginPreferences;
	private SharedPreferences userPreferences;
	private String locationName;
	
	private ActionBar actionBar;
	
	private SharedPreferences displayPreferences;
  	private SharedPreferences.Editor displayPreferencesEditor;
  	
  	private String staffOrRoomsScreenName;
	
	/**
	 * These flags say whether the appointment or reserve detail pane should stay open. Each
	 * selection handler sets one true and the other false, and both persist under the same
	 * displayPrefs keys that the list activity uses.
	 */
	private boolean appointmentDetailVisible;
	private boolean reserveDetailVisible;
	
	/**
	 * Set when a customer detail fragment is pushed and cleared on back, so the next selection
	 * pops that fragment before showing a detail.
	 */
	private boolean viewingCustomerDetail = false;
  	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		userPreferences = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
		
		// The crash keys are set before super.onCreate, so a crash while fragments are restored or
		// the layout is inflated already carries the login context. A missing value becomes an
		// empty string.
		Crashlytics.setString("accountNumber", loginPreferences.getString("accountNumber", ""));
		Crashlytics.setString("staffOrRoomsId", loginPreferences.getString("staffOrRoomsId", ""));
		Crashlytics.setString("accessType", loginPreferences.getString("accessType", ""));
		Crashlytics.setString("currentDate", loginPreferences.getString("currentDate", ""));
		Crashlytics.setString("loggedInUser", userPreferences.getString("employee_id", ""));
		
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_tranparent_icon);		
		
		// The rest of the class treats the presence of custom_appointments_day_fragment_container
		// as single-container mode and its absence as fixed detail panes.
		setContentView(R.layout.custom_appointments_day_fragment);
		
		// The location comes from login prefs, falls back to the user preference location_name,
		// and is empty if neither exists.
		this.locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name", ""));
		this.staffOrRoomsScreenName = loginPreferences.getString("staffOrRoomsScreenName", "");
		
		displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);	
		displayPreferencesEditor = displayPreferences.edit();
		
		// Restores the pane state saved by onPause. Both values are false on a first launch, so
		// both panes then start hidden.
		appointmentDetailVisible = displayPreferences.getBoolean("appointmentDetailVisible", false);
		reserveDetailVisible = displayPreferences.getBoolean("reserveDetailVisible", false);
		
		// With false, each pane is hidden only if its flag is false. Example: appointment true and
		// reserve false leaves the appointment pane shown and hides the reserve pane. In
		// single-container mode neither call does anything.
		hideAppointmentDetail(false);
		hideReserveDetail(false);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.setLogEnabled(false);
		// A session started within 60000 ms (one minute) of the previous end continues that
		// session instead of opening a new one.
		FlurryAgent.setContinueSessionMillis(60000);
	    FlurryAgent.onStartSession(this, this.getString(R.string.flurryAPIKey));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		APIApplication application = (APIApplication) getApplication();
		// Resets the application-wide touch flag to "0" each time the activity returns to the
		// foreground; onBackPressed does the same.
		APIApplication.mTouchFlag = "0";
		
		// Any broadcast with this logout action reaches logoutReceiver, which finishes the
		// activity; it is unregistered in onDestroy.
		registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
		
		setTitle(staffOrRoomsScreenName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saved here so that a re-created activity reopens the same pane. commit writes
		// synchronously before returning.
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
	 * Hides the appointment pane only in fixed-pane mode, and only when its flag is false or the
	 * caller forces it with true. The hide is a separate transaction kept off the back stack, so
	 * back does not undo it.
	 */
	private void hideAppointmentDetail(Boolean hideDifferentScreenSize) {	
		if( (appointmentDetailVisible == false || hideDifferentScreenSize == true) && findViewById(R.id.custom_appointments_day_fragment_container) == null) {		
					
			CustomAppointmentDetailFragment frag = (CustomAppointmentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_appointment_detail_fragment);
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	
	    	ft.hide(frag);
	    	
	    	ft.commit();
				
		}
	}
	
	/**
	 * Same rule for the reserve pane, keyed on reserveDetailVisible.
	 */
	private void hideReserveDetail(Boolean hideDifferentScreenSize) {
		
		if( (reserveDetailVisible == false || hideDifferentScreenSize == true) && findViewById(R.id.custom_appointments_day_fragment_container) == null) {
	    	
			CustomReserveDetailFragment frag = (CustomReserveDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_reserve_detail_fragment);
	    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	
	    	ft.hide(frag);
	    	
	    	ft.commit();
	    	
		}	

	}
	
	public void onAppointmentSelected(String appointmentId, String appointmentString) {
		FlurryAgent.logEvent("appointmentDetail");
		
		// Pops the customer detail first. onBackPressed also clears both flags, and this method
		// sets them again further down.
		if(viewingCustomerDetail) {
			viewingCustomerDetail = false;
			onBackPressed();
		}
		
		CustomAppointmentDetailFragment cadfFrag = (CustomAppointmentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_appointment_detail_fragment);
			
		// Not a different screen size, so update layout by adding or updating fragment.
		if(cadfFrag != null) {
			// Forced hide, so only the appointment pane stays open beside the list.
			hideReserveDetail(true);		
				
			// Fills the existing pane before it is shown, so the same fragment gets new data
			// instead of being recreated.
			cadfFrag.updateAppointmentDetail(appointmentId, appointmentString);
		
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.show(cadfFrag);
			// Kept on the back stack, so back reverses the show and onBackPressed then clears the
			// flags.
			ft.addToBackStack(null);
			ft.commit();
			
			// Set after the pop above so that its reset cannot undo them.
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
			// In single-container mode the new detail replaces the list on the back stack and
			// reads its data from the arguments. The flags stay unchanged because there are no
			// panes to restore.
			ft.replace(R.id.custom_appointments_day_fragment_container, frag);
			ft.addToBackStack(null);
			ft.commit();
		}
		
	}

	public void onReserveSelected(String reserveId, String reserveString) {
		FlurryAgent.logEvent("reserveDetail");
		
		CustomReserveDetailFragment crdfFrag = (CustomReserveDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_reserve_detail_fragment);
			
		// Not a different screen size, so update layout by adding or updating fragment.
		if(crdfFrag != null) {
			
			// Unlike appointment selection, the customer detail is popped here only in fixed-pane
			// mode.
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
			ft.replace(R.id.custom_appointments_day_fragment_container, frag);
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
		
		// With a single container the customer fragment replaces that container. With fixed panes
		// it targets the appointment detail pane's id, and since the replace is on the back stack,
		// back returns to the appointment detail.
		if(findViewById(R.id.custom_appointments_day_fragment_container) != null)
			ft.replace(R.id.custom_appointments_day_fragment_container, frag);
		else
			ft.replace(R.id.custom_appointment_detail_fragment, frag);
		
		ft.addToBackStack(null);
		ft.commit();
	}
	
    public void onAppointmentDeleted() {
    	appointmentDetailVisible = false;
    	
    	// Restarts with the same intent so the data reloads. The flag is cleared first, so the
    	// value saved on pause does not reopen the pane for the deleted item.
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
     * Selecting another view clears both flags and forces both panes hidden.
     */
    public void onOtherViewSelected() {
    	appointmentDetailVisible = false;
    	reserveDetailVisible = false;
    	
    	hideAppointmentDetail(true);
    	hideReserveDetail(true);
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// super pops the top back stack entry, or finishes the activity when the stack is empty.
    	// The flags then reset, so a later pause saves both panes as closed.
    	viewingCustomerDetail = false;
    	
    	APIApplication application = (APIApplication) getApplication();
		APIApplication.mTouchFlag = "0";
		
    	appointmentDetailVisible = false;
    	reserveDetailVisible = false;
    }
    
    /**
     * Only clears the flags, so a pause saves the panes as closed; no fragment is changed here.
     */
    public void onCustomerAppointmentHistorySelected() {
    	appointmentDetailVisible = false;
    	reserveDetailVisible = false;
    }
    
    /**
     * Finishes this activity when the logout action registered in onResume is broadcast.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent){
    		finish();
    	}
    };

}
