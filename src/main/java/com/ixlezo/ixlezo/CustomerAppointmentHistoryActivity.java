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
import com.ixlezo.ixlezo.Fragments.CustomerAppointmentHistoryFragment;
import com.flurry.android.FlurryAgent;

/**
 * Hosts the history list and the appointment detail. The layout holds either the container
 * R.id.customer_appointment_history_fragment_container or a static detail fragment, and each
 * method branches on which one it finds.
 */
public class CustomerAppointmentHistoryActivity extends SherlockFragmentActivity implements CustomerAppointmentHistoryFragment.OnAppointmentSelectedListener, CustomAppointmentDetailFragment.OnAppointmentDeletedListener, CustomAppointmentCustomerDetailFragment.OnCustomerAppointmentHistorySelectedListener,
		CustomAppointmentDetailFragment.OnAppointmentCustomerDetailListener {
	private static final String tag = "CustomerAppointmentHistoryActivity";
	
	private SharedPreferences displayPreferences;
	private SharedPreferences.Editor displayPreferencesEditor;
	private SharedPreferences apPreferences;
	private boolean appointmentDetailVisible;
	private String appointmentTerm;
	private String customerTerm;
	private ActionBar actionBar;
	
	private boolean viewingCustomerDetail = false;

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_tranparent_icon);
		setContentView(R.layout.customer_appointment_history_fragment);
		apPreferences = getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		appointmentTerm = apPreferences.getString("appts_name", "");
		customerTerm = apPreferences.getString("customers_name", "");
		displayPreferences 	= getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		displayPreferencesEditor = displayPreferences.edit();
		appointmentDetailVisible = displayPreferences.getBoolean("appointmentDetailVisible", false);
		// Passing false lets the flag saved in onPause decide: the pane is hidden only if no
		// detail was showing last time.
		hideAppointmentDetail(false);

	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		// A session restarted within 60000 ms (60 s) continues the previous Flurry session.
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any screen that broadcasts ACTION_LOGOUT closes this activity.
		registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
		// For example, "Client" and "Visit" give "Client Visit History". Empty stored terms leave
		// only "History" with leading spaces.
		setTitle(customerTerm + " " + appointmentTerm + " History");
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saved here so the next onCreate can restore whether the detail pane was showing.
		displayPreferencesEditor.putBoolean("appointmentDetailVisible", appointmentDetailVisible);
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
	 * Hides the static detail fragment when no detail was showing, or when the caller forces it.
	 * It only acts in the layout without the container, so the fragment stays attached but hidden.
	 */
	private void hideAppointmentDetail(Boolean hide) {
		if ((!appointmentDetailVisible) || (hide)) {
			// If the customer appointment history container is null then user is viewing the full appointment detail frag and not the empty frag allowing us to hide this frag in the linear layout. Why? b/c we need the fragment to stay around but not visible.
			if (findViewById(R.id.customer_appointment_history_fragment_container) == null) {
				CustomAppointmentDetailFragment frag = (CustomAppointmentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_appointment_detail_fragment);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(frag);
				ft.commit();
			}
			
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Any back-stack pop is treated as leaving the detail view.
		appointmentDetailVisible = false;
		viewingCustomerDetail = false;
	}

	@Override
	public void OnAppointmentCustomerDetail(String customerString) {
		viewingCustomerDetail = true;
		// Create fragment and set arguments
		CustomAppointmentCustomerDetailFragment frag = new CustomAppointmentCustomerDetailFragment();
		Bundle args = new Bundle();
		args.putString("customerString", customerString);
		frag.setArguments(args);

		// Set up animations
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

		// The replace method will see if possible we are replacing the second fragment container if not then we are replacing the first
		
		if (findViewById(R.id.customer_appointment_history_fragment_container) != null) {
			ft.replace(R.id.customer_appointment_history_fragment_container, frag);
		}
		else {
			// Replace the fragment's contents.
			ft.replace(R.id.custom_appointment_detail_fragment, frag);
		}
		
		// Lets Back return from the customer detail to the previous fragment.
		ft.addToBackStack(null);
		ft.commit();

	}

	@Override
	public void onAppointmentDeleted() {

		appointmentDetailVisible = false;

		// After deleting the appointment do a refresh of the past appts
		Intent refreshIntent = getIntent();
		finish();
		startActivity(refreshIntent);
	}

	@Override
	public void onCustomerAppointmentHistorySelected() {

		appointmentDetailVisible = false;

	}


	@Override
	public void onAppointmentSelected(String appointmentId, String appointmentString) {

		FlurryAgent.logEvent("appointmentDetail");

		// A customer detail entry is on the back stack. It is popped before an appointment is
		// shown, which also clears appointmentDetailVisible.
		if (viewingCustomerDetail) {
			viewingCustomerDetail = false;
			onBackPressed();
		}

		// Check to see if a user has clicked the appointment detail item on a tablet and appt detail is already shown. If so we will simply call a method to update the appointment detail information. Otherwise we will replace the second container with an appointment detail drafgment

		// Is the custom appointment detail visible on the screen?
		CustomAppointmentDetailFragment cadfFrag = (CustomAppointmentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.custom_appointment_detail_fragment);

		// A non-null fragment means the detail is part of the layout. It is updated in place and
		// shown instead of being replaced.
		if (cadfFrag != null) {
			// It's tablet land, update the text views
			cadfFrag.updateAppointmentDetail(appointmentId, appointmentString);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// Set up animations
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

			ft.show(cadfFrag);
			// The addToBackStack call allows the back button to switch back to the previous fragment

			ft.addToBackStack(null);

			// Commit the transaction
			ft.commit();

			appointmentDetailVisible = true;

		}
		else {

			// Otherwise we are on phone land, create appointment detail frag and set arguments
			CustomAppointmentDetailFragment frag = new CustomAppointmentDetailFragment();
			Bundle args = new Bundle();
			args.putString("appointmentId", appointmentId);
			args.putString("appointmentString", appointmentString);
			frag.setArguments(args);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// Set up animations
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

			// Replace the fragment's contents.
			ft.replace(R.id.customer_appointment_history_fragment_container, frag);

			ft.addToBackStack(null);

			// Commit the transaction
			ft.commit();

		}
	}
}
