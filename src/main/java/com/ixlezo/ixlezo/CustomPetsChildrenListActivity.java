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
import com.ixlezo.ixlezo.Fragments.CustomPetsChildrenDetailFragment;
import com.ixlezo.ixlezo.Fragments.CustomPetsChildrenListFragment;
import com.flurry.android.FlurryAgent;

/**
 * Lists pets or children and shows their details. When started with appointmentFunction "select",
 * it returns the chosen pet or child to the caller instead of showing it. petChildDetailVisible
 * shares the displayPrefs file with other screens under its own key.
 */
public class CustomPetsChildrenListActivity extends SherlockFragmentActivity implements
CustomPetsChildrenListFragment.OnPetChildSelectedListener,
CustomPetsChildrenListFragment.OnOtherViewSelectedListener,
CustomPetsChildrenDetailFragment.OnPetChildDeletedListener {

	private static final String tag = "CustomPetChildListActivity";

	private SharedPreferences apPreferences;
	private String petChildTerm;
	private SharedPreferences displayPreferences;
	private SharedPreferences.Editor displayPreferencesEditor;
	private boolean petChildDetailVisible;
	private String appointmentFunction;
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

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setIcon(R.drawable.ic_tranparent_icon);

		setContentView(R.layout.custom_pets_children_list_fragment);

		// Read from and write to shared preferences...
		displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		displayPreferencesEditor = displayPreferences.edit();
		petChildDetailVisible = displayPreferences.getBoolean("petChildDetailVisible", false);
		apPreferences = getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		petChildTerm = apPreferences.getString("pet_name", "");
		// "view" is the default. When the intent has an appointmentFunction extra, it is
		// replaced by that value.
		appointmentFunction = "view";

		// Bundle activity information...
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appointmentFunction = extras.getString("appointmentFunction", appointmentFunction);
		}

		// Hide the fragments until user wants to see them...
		hidePetChildDetail(false);
	}

	// Start of Flurry lifecycle methods...
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}

	@Override
	public void onResume() {
		super.onResume();
		this.registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
		// The title is rebuilt on every resume from the pet_name term. For example, "Pet" gives
		// "Pet List".
		setTitle(petChildTerm + " List");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keep track of views for the rotation use case...
		displayPreferencesEditor.putBoolean("petChildDetailVisible", petChildDetailVisible);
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
	private void hidePetChildDetail(Boolean hide) {
		// With hide false, the pane is hidden only if the saved flag is false. With hide true, it
		// is always hidden. The single container layout skips this entirely.
		if (!petChildDetailVisible || hide) {
			// See if there is a container view; without one the fragments are
			// laid out side by side.
			View containerView = findViewById(R.id.custom_pets_children_list_fragment_container);

			if (containerView == null) {
				CustomPetsChildrenDetailFragment frag = (CustomPetsChildrenDetailFragment) getSupportFragmentManager()
						.findFragmentById(R.id.custom_pets_children_detail_fragment);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(frag);
				ft.commit();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check if we cancelled
		if (data != null) {
			String petChildString = data.getStringExtra("petChild");
			
			Intent i = new Intent();
			i.putExtra("petChild", petChildString);
			i.putExtra("petChildOldNew", "new");
			CustomPetsChildrenListActivity.this.setResult(RESULT_OK, i);
			CustomPetsChildrenListActivity.this.finish();
		} 
	}

	@Override
	public void onPetChildSelected(String petChildId, String petChildString, String customerId) {
		// Log the event...
		FlurryAgent.logEvent("petChildSelected");

		// The comparison ignores case, so "SELECT" also returns the selection. Every other value
		// shows the detail.
		if (!appointmentFunction.equalsIgnoreCase("select")) {
			// We are NOT selecting a pet/child so show the selected pet/child detail

			CustomPetsChildrenDetailFragment ccdfFrag = (CustomPetsChildrenDetailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.custom_pets_children_detail_fragment);

			if (ccdfFrag != null) {
				// The PetChildDetail fragment is on the
				// screen...
				ccdfFrag.updatePetChildDetail(petChildId, customerId);
				// Make it visible...
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
				ft.show(ccdfFrag);
				ft.addToBackStack(null);
				ft.commit();

				// The flag is only tracked in the side-by-side layout. The single container layout
				// relies on the back stack.
				petChildDetailVisible = true;
			} else {
				// Not in two-pane mode...
				CustomPetsChildrenDetailFragment frag = new CustomPetsChildrenDetailFragment();

				Bundle args = new Bundle();
				args.putString("petChildId", petChildId);
				args.putString("customerId", customerId);
				frag.setArguments(args);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
				ft.replace(R.id.custom_pets_children_list_fragment_container, frag);
				ft.addToBackStack(null);
				ft.commit();
			}
		} else {
			// We are selecting a pet/child so send its information back
			Intent i = new Intent();
			i.putExtra("petChild", petChildString);
			// "old" marks an existing pet or child. A result forwarded from onActivityResult is
			// marked "new".
			i.putExtra("petChildOldNew", "old");
			CustomPetsChildrenListActivity.this.setResult(RESULT_OK, i);
			CustomPetsChildrenListActivity.this.finish();
		}
	}

	@Override
	public void onPetChildDeleted() {
		// Refresh the activity when in two pane mode...
		petChildDetailVisible = false;

		// The activity is restarted with its own intent, so the select or view mode and the list
		// are kept. The cleared flag is committed in onPause first, so the detail pane starts
		// hidden.
		Intent refreshIntent = getIntent();
		finish();
		startActivity(refreshIntent);
	}

	@Override
	public void onOtherViewSelected() {
		// User has selected to view something else. Some views don't require
		// two panes so we hide the detail fragment...
		petChildDetailVisible = false;
		hidePetChildDetail(true);
	}

	// This is used to keep track when we use the BACK button as opposed to the
	// UP button...
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back clears the flag in both layouts, so a later rotation does not bring the detail pane
		// back.
		petChildDetailVisible = false;
	}


}
