/*
 * Drives a drill-down from a day of slots to the appointments in a slot, then to an appointment or
 * reserve detail, and from an appointment to its customer. If the view
 * custom_mapts_day_fragment_container exists, it is a one-pane layout and each step replaces the
 * fragment in that container. Otherwise four fragments declared in the layout are shown and
 * hidden, tracked by four visibility flags. Those flags are saved to "displayPrefs" in onPause,
 * read back in onCreate, and stepped back one level at a time by onBackPressed. A logout broadcast
 * finishes the activity, and a Flurry session spans onStart to onStop with an event logged at each
 * drill-down.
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
import com.ixlezo.ixlezo.Fragments.CustomMAPTSAppointmentsListFragment;
import com.ixlezo.ixlezo.Fragments.CustomMAPTSDayFragment;
import com.ixlezo.ixlezo.Fragments.CustomReserveDetailFragment;
import com.flurry.android.FlurryAgent;

public class CustomMAPTSDayActivity extends SherlockFragmentActivity implements CustomMAPTSDayFragment.OnSlotSelectedListener, CustomMAPTSDayFragment.OnOtherViewSelectedListener, CustomMAPTSAppointmentsListFragment.OnAppointmentSelectedListener, CustomMAPTSAppointmentsListFragment.OnReserveSelectedListener, CustomReserveDetailFragment.OnReserveDeletedListener, CustomAppointmentDetailFragment.OnAppointmentDeletedListener, CustomAppointmentDetailFragment.OnAppointmentCustomerDetailListener, CustomAppointmentCustomerDetailFragment.OnCustomerAppointmentHistorySelectedListener {

	
	/* Declare Log Tag */
	private static final String tag = "CustomMAPTSDayActivity";
	
	private ActionBar actionBar;
	
	/* Declare Shared Preferences */
	private SharedPreferences loginPreferences;
	private SharedPreferences userPreferences;
    private SharedPreferences displayPreferences;
    private SharedPreferences.Editor displayPreferencesEditor;
    
    private String locationName;
    /**
     * Title applied whenever the appointments list is hidden, and on Back when the
     * "displayMainViewTitle" preference is true.
     */
    private String staffOrRoomsScreenName;
    
    /**
     * These four flags describe only the multi-pane layout; the one-pane branches never set them.
     */
    private boolean maptsDayVisible;
    private boolean maptsAppointmentsListVisible;
    private boolean appointmentDetailVisible;
    private boolean reserveDetailVisible;
    /**
     * True while the customer detail fragment has replaced a pane, so the next appointment or
     * reserve selection pops it first.
     */
    private boolean viewingCustomerDetail = false;

	
	/* Defines a BroadcastReceiver which listens for the Logout Intent */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			CustomMAPTSDayActivity.this.finish();		
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        userPreferences = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
        // Falls back from loginPrefs "locationName" to userPreferences "location_name", then to
        // the empty string.
        locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name", ""));
        staffOrRoomsScreenName = loginPreferences.getString("staffOrRoomsScreenName", "");

		displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		displayPreferencesEditor = displayPreferences.edit();
		
		// These four flags are restored from the values saved in onPause. With no saved state,
		// only the day view is shown.
		maptsDayVisible = displayPreferences.getBoolean("maptsDayVisible", true);
	    maptsAppointmentsListVisible = displayPreferences.getBoolean("maptsAppointmentsListVisible", false);
	    appointmentDetailVisible = displayPreferences.getBoolean("appointmentDetailVisible", false);
        reserveDetailVisible = displayPreferences.getBoolean("reserveDetailVisible", false);

        actionBar = getSupportActionBar();
		
		actionBar.setIcon(R.drawable.ic_tranparent_icon);

		// The layout must exist before the hide calls below, which search it for the container and
		// the fragments.
		setContentView(R.layout.custom_mapts_day_fragment);
		
		// With false, each pane is hidden only if its restored flag is false. With no saved state,
		// that leaves just the day view showing.
		hideMAPTSDay(false);
		hideMAPTSAppointmentsList(false);
		hideAppointmentDetail(false);
		hideReserveDetail(false);

	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.setLogEnabled(false);
		// A new start within 60000 ms (60 seconds) of the session ending continues the same Flurry
		// session.
		FlurryAgent.setContinueSessionMillis(60000L);
		
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));

    }
	
	@Override
    public void onResume() {
		super.onResume();
	    registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
	}
	
	@Override
    public void onPause() {
		super.onPause();
		
	    displayPreferencesEditor.putBoolean("maptsDayVisible", maptsDayVisible);
	    displayPreferencesEditor.putBoolean("maptsAppointmentsListVisible", maptsAppointmentsListVisible);
	    displayPreferencesEditor.putBoolean("appointmentDetailVisible", appointmentDetailVisible);
	    displayPreferencesEditor.putBoolean("reserveDetailVisible", reserveDetailVisible);
	    
	    // Synchronous commit, so a restart right after finish (in the delete callbacks) reads
	    // these values.
	    displayPreferencesEditor.commit();

	}
	
	@Override
    public void onStop() {
        super.onStop();

        // Ends the session opened in onStart.
        FlurryAgent.onEndSession(this);
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(logoutReceiver);
    }
	
	/**
	 * Acts only in the multi-pane layout: it reloads the day fragment's data before showing it.
	 * The argument is not read, and the caller sets maptsDayVisible.
	 */
	private void showMAPTSDay(Boolean show) {
		
		if (findViewById(R.id.custom_mapts_day_fragment_container) == null) {
			
			CustomMAPTSDayFragment frag = (CustomMAPTSDayFragment) getSupportFragmentManager().findFragmentById(R.id.custom_mapts_day_fragment);
			// The day fragment must be declared in this layout; the cast result is used without a
			// null check.
			frag.updateMAPTSDay();
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.show(frag);
        	ft.commit();
			}	
	}
	
	/**
	 * Hides when forced by true or when maptsDayVisible is false, and only in the multi-pane
	 * layout.
	 */
	private void hideMAPTSDay(Boolean hide) {
		
		if ((!maptsDayVisible) || (hide)) {
			
			if (findViewById(R.id.custom_mapts_day_fragment_container) == null) {
				
				CustomMAPTSDayFragment frag = (CustomMAPTSDayFragment) getSupportFragmentManager().findFragmentById(R.id.custom_mapts_day_fragment);    
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(frag);
				ft.commit();
			}
		}	
	}
	
	/**
	 * Same rule as hideMAPTSDay. It also resets the title, since the list is what changes it.
	 */
	private void hideMAPTSAppointmentsList(Boolean hide) {
		
		if ((!maptsAppointmentsListVisible) || (hide)) {
			
			if (findViewById(R.id.custom_mapts_day_fragment_container) == null) {
				
				setTitle(staffOrRoomsScreenName);
				
				CustomMAPTSAppointmentsListFragment frag = (CustomMAPTSAppointmentsListFragment) getSupportFragmentManager().findFragmentById(R.id.custom_mapts_appointments_list_fragment);    

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        
			    ft.hide(frag);
			    ft.commit();
			}
		}	
	}
	
	/**
	 * Same rule as hideMAPTSDay, applied to the appointment detail pane and its flag.
	 */
	private void hideAppointmentDetail(Boolean hide) {
		
		if ((!appointmentDetailVisible) || (hide)) {
			
			if (findViewById(R.id.custom_mapts_day_fragment_container) == null) {
				
				CustomAppointmentDetailFragment frag = (CustomAppointmentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_appointment_detail_fragment);    
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(frag);
				ft.commit();
			}
		} 
	}
	
	/**
	 * Same rule as hideMAPTSDay, applied to the reserve detail pane and its flag.
	 */
	private void hideReserveDetail(Boolean hide) {
		
		if ((!reserveDetailVisible) || (hide)) {
			
			if (findViewById(R.id.custom_mapts_day_fragment_container) == null) {
				
				CustomReserveDetailFragment frag = (CustomReserveDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_reserve_detail_fragment);    
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        ft.hide(frag);
		        ft.commit();
			}
		} 
	}
	
	@Override
	public void onSlotSelected(String slotString) {
		Bundle args;
		
		FlurryAgent.logEvent("maptsAppointmentsList");
		CustomMAPTSAppointmentsListFragment cmalfFrag = (CustomMAPTSAppointmentsListFragment) getSupportFragmentManager().findFragmentById(R.id.custom_mapts_appointments_list_fragment);    
		
		// A null result means the list fragment is not in the layout, so this is the one-pane
		// layout.
		if (cmalfFrag != null) {
        	// If the appointments list fragment is available, we're in two-pane layout...
            
        	// Update the appointments list fragment's content
			
        	hideMAPTSDay(true);
			
        	cmalfFrag.updateMAPTSAppointmentsList(slotString);
        	
        	// Only this show is on the back stack; the day view was hidden by a separate commit
        	// that was not added to it.
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        	ft.show(cmalfFrag);
        	ft.addToBackStack(null);
        	ft.commit();
        	
        	maptsAppointmentsListVisible = true;
        	// Together these make onBackPressed treat the list as the deepest visible level.
        	maptsDayVisible = false;
        	} else {
        	// Otherwise, we're in the one-pane layout and must swap frags...
            
        	// Create the appointments list fragment and pass it the selected slot
        	CustomMAPTSAppointmentsListFragment frag = new CustomMAPTSAppointmentsListFragment();
        	// The new list fragment receives the slot through its "slotString" argument.
        	args = new Bundle();
            args.putString("slotString", slotString);
            frag.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            ft.replace(R.id.custom_mapts_day_fragment_container, frag);
            ft.addToBackStack(null);
            ft.commit();
        	}
	}
	
	@Override
	public void onAppointmentSelected (String appointmentId, String appointmentString) {
		
		FlurryAgent.logEvent("appointmentDetail");
		CustomAppointmentDetailFragment cadfFrag = (CustomAppointmentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_appointment_detail_fragment);    
		if (cadfFrag != null) {
        	// If the appointment detail fragment is available, we're in two-pane layout...
			if (viewingCustomerDetail) {
				// Popping restores the appointment detail pane that the customer fragment
				// replaced. That back press runs the flag bookkeeping, and the flags are set again
				// below.
				viewingCustomerDetail = false;
				onBackPressed();
			}	
						
			// Hiding the reserve pane keeps at most one of the two detail panes visible.
			hideReserveDetail(true);
            
        	// Update the appointment detail fragment's content
        	cadfFrag.updateAppointmentDetail(appointmentId, appointmentString);
        	
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        	ft.show(cadfFrag);
        	ft.addToBackStack(null);
        	ft.commit();
        	
        	appointmentDetailVisible = true;
        	reserveDetailVisible = false;
        	} else {
        	// Otherwise, we're in the one-pane layout and must swap frags...
            
        	// Create the appointment detail fragment and pass it the selected appointment
        	CustomAppointmentDetailFragment frag = new CustomAppointmentDetailFragment();
        	Bundle args = new Bundle();
            args.putString("appointmentId", appointmentId);
            args.putString("appointmentString", appointmentString);
            frag.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            ft.replace(R.id.custom_mapts_day_fragment_container, frag);
            ft.addToBackStack(null);
            ft.commit();
        	}
		
		
    }
	
	@Override
	public void onReserveSelected (String reserveId, String reserveString) {
		

		Bundle args;
		
		FlurryAgent.logEvent("reserveDetail");
		CustomReserveDetailFragment crdfFrag = (CustomReserveDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_reserve_detail_fragment);    
		if (crdfFrag != null) {
        	
			// Same pop as in onAppointmentSelected, restoring the appointment detail pane before
			// it is hidden below.
			if (viewingCustomerDetail) {
				viewingCustomerDetail = false;
				onBackPressed();
			}

			hideAppointmentDetail(true);
        	// Update the reserve detail fragment's content
        	crdfFrag.updateReserveDetail(reserveId, reserveString);
        	
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        	ft.show(crdfFrag);
        	ft.addToBackStack(null);
        	ft.commit();
        	
        	// The flags mirror the hide and show above: reserve detail visible, appointment detail
        	// not.
        	appointmentDetailVisible = false;
        	reserveDetailVisible = true;
        	} else {
        	// Otherwise, we're in the one-pane layout and must swap frags...
        
        	// Create the reserve detail fragment and pass it the selected reserve
        	CustomReserveDetailFragment frag = new CustomReserveDetailFragment();
        	args = new Bundle();
            args.putString("reserveId", reserveId);
            args.putString("reserveString", reserveString);
            frag.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            ft.replace(R.id.custom_mapts_day_fragment_container, frag);
            ft.addToBackStack(null);
            ft.commit();
        	}
    }

	@Override
	public void OnAppointmentCustomerDetail (String customerString) {
		
		viewingCustomerDetail = true;
		
		CustomAppointmentCustomerDetailFragment frag = new CustomAppointmentCustomerDetailFragment();

    	Bundle args = new Bundle();
    	args.putString("customerString", customerString);
    	frag.setArguments(args);
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        // In one-pane the customer view replaces the whole container; otherwise it takes the place
        // of the appointment detail pane.
        if (findViewById(R.id.custom_mapts_day_fragment_container) != null) {
        	ft.replace(R.id.custom_mapts_day_fragment_container, frag);
        }  else {
        	ft.replace(R.id.custom_appointment_detail_fragment, frag);
        } 
        ft.addToBackStack(null);
        ft.commit();
	}
	
	@Override
	public void onAppointmentDeleted() {
		// The flags are reset to show only the day view, then the activity restarts with its own
		// Intent. The onPause during finish saves them, so the new instance opens on the day view.
		maptsAppointmentsListVisible = false;
		maptsDayVisible = true;
		appointmentDetailVisible = false;

		Intent refreshIntent = getIntent();
		finish();
		startActivity(refreshIntent);
	}
	
	@Override
	public void onReserveDeleted() {
		// Same reset and restart as onAppointmentDeleted, clearing the reserve flag instead.
		maptsAppointmentsListVisible = false;
		maptsDayVisible = true;
		reserveDetailVisible = false;

		Intent refreshIntent = getIntent();
		finish();
		startActivity(refreshIntent);
	}
	
	@Override
	public void onOtherViewSelected() {
		
		// Flags are cleared before the forced hides, so the state saved in onPause matches what is
		// on screen.
		appointmentDetailVisible = false;
		reserveDetailVisible = false;
		
		hideAppointmentDetail(true);
		hideReserveDetail(true);
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		viewingCustomerDetail = false;
		
		// This preference is read from displayPrefs but not written by this activity.
		if (displayPreferences.getBoolean("displayMainViewTitle", false)) {
			setTitle(staffOrRoomsScreenName);
		}
		
		if (findViewById(R.id.custom_mapts_day_fragment_container) == null) {
		
			// If a detail pane was showing, the pop hid it and only the flags need clearing. If
			// just the list was showing, the pop hid the list, but the day view was hidden outside
			// the back stack. So it is refreshed and shown explicitly, and the list is hidden
			// again to reset the title.
			if (maptsAppointmentsListVisible && (appointmentDetailVisible || reserveDetailVisible)) {
				appointmentDetailVisible = false;
				reserveDetailVisible = false;
			} else if (maptsAppointmentsListVisible && (!appointmentDetailVisible) && (!reserveDetailVisible)) {
				maptsAppointmentsListVisible = false;
				maptsDayVisible = true;
				
				hideMAPTSAppointmentsList(true);
				showMAPTSDay(true);
			}
		}
	} 
	
	@Override
	public void onCustomerAppointmentHistorySelected() {
		
		// Clears only the detail flags so they are not restored as visible; no pane is hidden
		// here.
		appointmentDetailVisible = false;
		reserveDetailVisible = false;
		
	}

}
