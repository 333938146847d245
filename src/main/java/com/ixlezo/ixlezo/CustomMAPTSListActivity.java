package com.ixlezo.ixlezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlezo.ixlezo.Fragments.CustomAppointmentCustomerDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomAppointmentDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomMAPTSAppointmentsListFragment;
import com.ixlezo.ixlezo.Fragments.CustomMAPTSListFragment;
import com.ixlezo.ixlezo.Fragments.CustomReserveDetailFragment;
import com.flurry.android.FlurryAgent;

/**
 * Hosts the MAPTS list, the appointments list, the appointment and reserve detail panes and the
 * customer detail. If the layout has custom_mapts_list_fragment_container, it is the single
 * container layout and fragments replace each other in it. Otherwise the panes are laid out side
 * by side and are shown or hidden. Only the side-by-side layout uses the four visibility flags.
 */
public class CustomMAPTSListActivity extends SherlockFragmentActivity implements
		CustomMAPTSListFragment.OnSlotSelectedListener,
		CustomMAPTSListFragment.OnOtherViewSelectedListener,
		CustomMAPTSAppointmentsListFragment.OnAppointmentSelectedListener,
		CustomMAPTSAppointmentsListFragment.OnReserveSelectedListener,
		CustomReserveDetailFragment.OnReserveDeletedListener,
		CustomAppointmentDetailFragment.OnAppointmentDeletedListener,
		CustomAppointmentDetailFragment.OnAppointmentCustomerDetailListener,
		CustomAppointmentCustomerDetailFragment.OnCustomerAppointmentHistorySelectedListener {

	private static final String tag = "CustomMAPTSListActivity";

	private SharedPreferences loginPreferences;
	private String locationName;
	private SharedPreferences userPreferences;
	private String staffOrRoomsScreenName;
	private SharedPreferences displayPreferences;
	private SharedPreferences.Editor displayPreferencesEditor;
	private boolean maptsListVisible;
	private boolean maptsAppointmentsListVisible;
	private boolean appointmentDetailVisible;
	private boolean reserveDetailVisible;
	private boolean viewingCustomerDetail = false;
	private ActionBar actionBar;

	// This is broadcast upon logout...
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		userPreferences = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
		// The location name from loginPrefs wins. userPreferences' location_name is the fallback,
		// then an empty string.
		locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name", ""));
		staffOrRoomsScreenName = loginPreferences.getString("staffOrRoomsScreenName", "");
		displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		displayPreferencesEditor = displayPreferences.edit();
		// The flags are restored from displayPrefs, which onPause wrote. A flag that comes back
		// true keeps its pane visible after rotation. A first launch shows only the MAPTS list.
		maptsListVisible = displayPreferences.getBoolean("maptsListVisible", true);
		maptsAppointmentsListVisible = displayPreferences.getBoolean("maptsAppointmentsListVisible", false);
		appointmentDetailVisible = displayPreferences.getBoolean("appointmentDetailVisible", false);
		reserveDetailVisible = displayPreferences.getBoolean("reserveDetailVisible", false);

		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_tranparent_icon);

		// This must come before the hide calls. They look up the container view and the fragments
		// by id in this layout.
		setContentView(R.layout.custom_mapts_list_fragment);

		// Hide the fragments until user wants to see them...
		hideMAPTSList(false);
		hideMAPTSAppointmentsList(false);
		hideAppointmentDetail(false);
		hideReserveDetail(false);
	}

	// Start of Flurry lifecycle methods...
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		// Flurry continues the same session if a new one starts within 60000 ms (one minute) of
		// the last end, so moving between activities counts as one session.
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The logout broadcast closes this screen along with the others listening for the same
		// action.
		this.registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keep track of views for the rotation use case...
		displayPreferencesEditor.putBoolean("maptsListVisible", maptsListVisible);
		displayPreferencesEditor.putBoolean("maptsAppointmentsListVisible", maptsAppointmentsListVisible);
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

	// End of Flurry lifecycle methods...

	private void showMAPTSList(Boolean show) {
		// See if there is a container view; without one the fragments are laid
		// out side by side.
		View containerView = findViewById(R.id.custom_mapts_list_fragment_container);

		if (containerView == null) {
			CustomMAPTSListFragment frag = (CustomMAPTSListFragment) getSupportFragmentManager().findFragmentById(
					R.id.custom_mapts_list_fragment);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.show(frag);
			ft.commit();
		}
	}

	private void hideMAPTSList(Boolean hide) {

		// With hide false, the pane is hidden only if its restored flag is false. With hide true,
		// it is always hidden. In the single container layout nothing happens. The side-by-side
		// layout must declare the fragment with this id.
		if (!maptsListVisible || hide) {
			// See if there is a container view; without one the fragments are
			// laid out side by side.
			View containerView = findViewById(R.id.custom_mapts_list_fragment_container);

			if (containerView == null) {
				CustomMAPTSListFragment frag = (CustomMAPTSListFragment) getSupportFragmentManager().findFragmentById(
						R.id.custom_mapts_list_fragment);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(frag);
				ft.commit();
			}
		}
	}

	private void hideMAPTSAppointmentsList(Boolean hide) {

		if (!maptsAppointmentsListVisible || hide) {
			// See if there is a container view; without one the fragments are
			// laid out side by side.
			View containerView = findViewById(R.id.custom_mapts_list_fragment_container);

			if (containerView == null) {
				// Hiding the appointments list also sets the title back to the staff or rooms
				// screen name.
				setTitle(staffOrRoomsScreenName);

				CustomMAPTSAppointmentsListFragment frag = (CustomMAPTSAppointmentsListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.custom_mapts_appointments_list_fragment);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(frag);
				ft.commit();
			}
		}
	}

	private void hideAppointmentDetail(Boolean hide) {
		if (!appointmentDetailVisible || hide) {
			// See if there is a container view; without one the fragments are
			// laid out side by side.
			View containerView = findViewById(R.id.custom_mapts_list_fragment_container);

			if (containerView == null) {
				CustomAppointmentDetailFragment frag = (CustomAppointmentDetailFragment) getSupportFragmentManager()
						.findFragmentById(R.id.custom_appointment_detail_fragment);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(frag);
				ft.commit();
			}
		}
	}

	private void hideReserveDetail(Boolean hide) {
		if (!reserveDetailVisible || hide) {
			// See if there is a container view; without one the fragments are
			// laid out side by side.
			View containerView = findViewById(R.id.custom_mapts_list_fragment_container);

			if (containerView == null) {
				CustomReserveDetailFragment frag = (CustomReserveDetailFragment) getSupportFragmentManager()
						.findFragmentById(R.id.custom_reserve_detail_fragment);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(frag);
				ft.commit();
			}
		}
	}

	@Override
	public void onSlotSelected(String slotString) {
		// Log the event...
		FlurryAgent.logEvent("maptsAppointmentsList");

		CustomMAPTSAppointmentsListFragment cmalfFrag = (CustomMAPTSAppointmentsListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.custom_mapts_appointments_list_fragment);

		// Finding the appointments list fragment by id means the layout is side by side. The
		// single container layout only ever adds it with replace.
		if (cmalfFrag != null) {
			// The MAPTSAppointmentsList fragment is on the screen...
			hideMAPTSList(true);

			// The content is updated before the show is committed, so the pane slides in already
			// showing this slot.
			cmalfFrag.updateMAPTSAppointmentsList(slotString);
			// Make it visible...
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.show(cmalfFrag);
			// The back stack entry lets Back undo the show. onBackPressed then adjusts the flags
			// to match.
			ft.addToBackStack(null);
			ft.commit();

			// Only the side-by-side branch tracks flags. In the single container layout the back
			// stack alone decides what is shown.
			maptsAppointmentsListVisible = true;
			maptsListVisible = false;
		} else {
			// Not in two-pane mode...
			CustomMAPTSAppointmentsListFragment frag = new CustomMAPTSAppointmentsListFragment();

			Bundle args = new Bundle();
			args.putString("slotString", slotString);
			frag.setArguments(args);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.replace(R.id.custom_mapts_list_fragment_container, frag);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void onAppointmentSelected(String appointmentId, String appointmentString) {
		// Log the event...
		FlurryAgent.logEvent("appointmentDetail");

		CustomAppointmentDetailFragment cadfFrag = (CustomAppointmentDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.custom_appointment_detail_fragment);

		if (cadfFrag != null) {
			// The  AppointmentDetail fragment is on the
			// screen...
			if (viewingCustomerDetail) {
				viewingCustomerDetail = false;
				onBackPressed();
			}

			// Hide reserve detail
			hideReserveDetail(true);

			cadfFrag.updateAppointmentDetail(appointmentId, appointmentString);
			// Make it visible...
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.show(cadfFrag);
			ft.addToBackStack(null);
			ft.commit();

			appointmentDetailVisible = true;
			reserveDetailVisible = false;
		} else {
			// Not in two-pane mode...
			CustomAppointmentDetailFragment frag = new CustomAppointmentDetailFragment();

			Bundle args = new Bundle();
			args.putString("appointmentId", appointmentId);
			args.putString("appointmentString", appointmentString);
			frag.setArguments(args);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.replace(R.id.custom_mapts_list_fragment_container, frag);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void onReserveSelected(String reserveId, String reserveString) {
		// Log the event...
		FlurryAgent.logEvent("reserveDetail");

		CustomReserveDetailFragment crdfFrag = (CustomReserveDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.custom_reserve_detail_fragment);

		if (crdfFrag != null) {
			// The  ReserveDetail fragment is on the
			// screen...
			if (viewingCustomerDetail) {
				viewingCustomerDetail = false;
				onBackPressed();
			}

			// Hide appointment detail
			hideAppointmentDetail(true);

			crdfFrag.updateReserveDetail(reserveId, reserveString);
			// Make it visible...
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.show(crdfFrag);
			ft.addToBackStack(null);
			ft.commit();

			appointmentDetailVisible = false;
			reserveDetailVisible = true;
		} else {
			// Not in two-pane mode...
			CustomReserveDetailFragment frag = new CustomReserveDetailFragment();

			Bundle args = new Bundle();
			args.putString("reserveId", reserveId);
			args.putString("reserveString", reserveString);
			frag.setArguments(args);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			ft.replace(R.id.custom_mapts_list_fragment_container, frag);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * These flags are committed by onPause when finish runs. The new instance reads them in
	 * onCreate, so it opens with the MAPTS list and the appointment detail hidden.
	 */
	@Override
	public void onAppointmentDeleted() {
		// Refresh the activity when in two pane mode...
		maptsAppointmentsListVisible = false;
		maptsListVisible = true;
		appointmentDetailVisible = false;

		// The same intent is reused, so the restarted activity gets the same extras.
		Intent refreshIntent = getIntent();
		finish();
		startActivity(refreshIntent);
	}

	@Override
	public void onReserveDeleted() {
		// Refresh the activity when in two pane mode...
		maptsAppointmentsListVisible = false;
		maptsListVisible = true;
		reserveDetailVisible = false;

		Intent refreshIntent = getIntent();
		finish();
		startActivity(refreshIntent);
	}

	@Override
	public void onOtherViewSelected() {
		// User has selected to view something else. Some views don't require
		// two panes so we hide the detail fragments...
		appointmentDetailVisible = false;
		reserveDetailVisible = false;

		hideAppointmentDetail(true);
		hideReserveDetail(true);
	}

	// This is used to keep track when we use the BACK button as opposed to the
	// UP button...
	@Override
	public void onBackPressed() {
		// super pops the back stack first. The flags are then brought in line with what is now
		// shown.
		super.onBackPressed();
		viewingCustomerDetail = false;
		
		// Only applies when the fragments are laid out side by side...
		View containerView = findViewById(R.id.custom_mapts_list_fragment_container);

		if (containerView == null) {
			// If a detail pane was showing, only its flag is cleared and the appointments list
			// stays. If the list was showing with no detail, Back returns to the MAPTS list. Any
			// other state leaves the flags unchanged.
			if ((maptsAppointmentsListVisible) && (appointmentDetailVisible || reserveDetailVisible)) {
				// Back from a detail view: only the detail flags are cleared
				appointmentDetailVisible = false;
				reserveDetailVisible = false;
			} else if (maptsAppointmentsListVisible && (!appointmentDetailVisible) && (!reserveDetailVisible)) {
				// Hide the appointments list and show the MAPTS list...
				maptsAppointmentsListVisible = false;
				maptsListVisible = true;

				hideMAPTSAppointmentsList(true);
				showMAPTSList(true);
			}
		}
	}

	@Override
	public void OnAppointmentCustomerDetail(String customerString) {
		// The next appointment or reserve selection checks this flag to pop the customer detail
		// off the back stack before reusing the detail pane.
		viewingCustomerDetail = true;
		// Show the customer detail fragment...
		CustomAppointmentCustomerDetailFragment frag = new CustomAppointmentCustomerDetailFragment();

		Bundle args = new Bundle();
		args.putString("customerString", customerString);
		frag.setArguments(args);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		
		View containerView = findViewById(R.id.custom_mapts_list_fragment_container);
		
		if (containerView != null) {
			// Single container layout...
			ft.replace(R.id.custom_mapts_list_fragment_container, frag);
		} else {
			// Side by side layout: replace the appointment detail pane...
			ft.replace(R.id.custom_appointment_detail_fragment, frag);
		}
		
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onCustomerAppointmentHistorySelected() {
		// User has selected an appointment history so the detail views are no longer visible...
		appointmentDetailVisible = false;
		reserveDetailVisible = false;
	}	
}
