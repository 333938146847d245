package com.ixlezo.ixlezo.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.PetsChildrenCreateUpdateActivity;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomPetsChildrenDetailView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the detail of one pet or child and offers edit, delete, refresh, help and logout through
 * the options menu. Data arrives through RestTask broadcasts, which only reach this fragment
 * between onResume and onPause.
 */
public class CustomPetsChildrenDetailFragment extends SherlockFragment
{
	private static String tag = "CustomPetsChildrenDetailFragment";

	// Reference to preferences
	private SharedPreferences loginPreferences;
	private SharedPreferences displayPreferences;
	private SharedPreferences apPreferences;

	// Preference Variables
	private String staffOrRoomsId;
	private String petChildId;
	private String customerId;
	private String petsOrChildren;
	private String petChildTerm;
	private String petChildString;

	// API Actions
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	private final String getPetChildApiAction = "com.appointment-plus.petsChildren.getPetChild";
	private final String deletePetChildApiAction = "com.appointment-plus.petsChildren.deletePetChild";

	// Receivers
	private BroadcastReceiver refreshAllDataReceiver;
	private BroadcastReceiver getPetChildReceiver;
	private BroadcastReceiver deletePetChildReceiver;

	// Progress Dialog Variable
	private ProgressDialog progress;

	// Hashmap to hold pet/child detail, and custom pet/child detail view variable
	private Map<String, String> petChild;
	private CustomPetsChildrenDetailView cpcdv;

	// Custom Alert Dialog
	CustomAlertDialogPrameters alertParameters;

	public CustomPetsChildrenDetailFragment()
	{
		// Receivers are built once here so that the same instances are registered in onResume and
		// unregistered in onPause.
		super();

		// Initiate Receivers
		this.refreshAllDataReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Dismiss progress dialog if needed
				if (progress != null)
				{
					progress.dismiss();
				}

				// End refreshAllData flurry event
				FlurryAgent.endTimedEvent("refreshAllData");

				String apiResult = intent.getStringExtra("httpResponse");

				if (apiResult.equalsIgnoreCase("authFirst"))
				{
					showTimedOutAlertDialog();
				}
				else if (apiResult.equalsIgnoreCase("connectionSucceeded"))
				{
					Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT).show();
				}
			}
		};

		this.getPetChildReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Dismiss progress dialog if needed
				if (progress != null)
				{
					progress.dismiss();
					// Nulling the dialog stops onResume from dismissing it a second time.
					progress = null;
				}

				// Parse the pet/child detail out of the JSON
				try
				{
					String apiResult = intent.getStringExtra("httpResponse");

					if (apiResult.equalsIgnoreCase("authFirst"))
					{
						showTimedOutAlertDialog();
					}
					else if (apiResult.equalsIgnoreCase("connectionSucceeded"))
					{

						try
						{
							// Get the API result
							apiResult = loginPreferences.getString(getPetChildApiAction, "");

							// Instantiate JSON object
							JSONObject petChildData = new JSONObject(apiResult).getJSONArray("data")
									.getJSONObject(0);

							// Update the petChild string
							petChildString = petChildData.toString();

							// Move all elements from JSON object to hashmap
							Iterator<String> keys = petChildData.keys();
							while (keys.hasNext())
							{
								String key = keys.next();
								// Copies each top-level field of the first "data" element into the
								// shared map as a string. Any further elements in "data" are
								// ignored.
								petChild.put(key, petChildData.getString(key));
							}
						}
						catch (JSONException e)
						{
							// On a parse failure the view is still refreshed below, using whatever
							// the map holds. After updatePetChildDetail that is an empty map.
							Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
							Crashlytics.logException(e);
						}

						// Update the custom pet/child detail view with the hashmap
						cpcdv.invalidate();
						// Passes the same map instance that updatePetChildDetail gave the view,
						// now filled. The surrounding invalidate and requestLayout make the view
						// redraw and remeasure with the new contents.
						cpcdv.SetConfig(petChild, petsOrChildren);
						cpcdv.requestLayout();
					}
				}
				catch (RuntimeException re)
				{
					// Any RuntimeException here lands in this branch, including a broadcast
					// without an "httpResponse" extra. It shows the offline toast.
					Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();

					// Log flurry event that API could not parse results
					Log.e(tag, "Could not parse API result: " + re.getMessage());
					Crashlytics.logException(re);
					Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
					flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString(
							"accountNumber", ""));
					FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
				}
			}
		};

		this.deletePetChildReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// End petChildDelete flurry event
				FlurryAgent.endTimedEvent("petChildDelete");

				// Dismiss progress dialog if needed
				if (progress != null)
				{
					progress.dismiss();
				}

				// Parse out the result of the HTTP request
				String apiResult = intent.getStringExtra("httpResponse");

				// Declare a string to hold the result
				String response = "fail";

				// If the session has timed out, show a dialog
				if (apiResult.equalsIgnoreCase("authFirst"))
				{
					showTimedOutAlertDialog();
				}
				else if (apiResult.equalsIgnoreCase("connectionSucceeded"))
				{
					try
					{
						// Get the API result
						apiResult = loginPreferences.getString("apiResult", "");

						// Instantiate JSON object
						JSONObject petChildDeleteJSON = new JSONObject(apiResult);

						// Parse out success or fail
						response = petChildDeleteJSON.getString("result");
					}
					catch (JSONException e)
					{
						Log.e(tag, "Could not delete customer.");
						Crashlytics.logException(e);
					}

					// response keeps "fail" when the body can't be parsed or has no "result". In
					// both cases the failure alert is shown.
					if (response.equalsIgnoreCase("success"))
					{
						// Show "<pet/child> Deleted" toast
						Toast.makeText(context, petChildTerm + " Deleted", Toast.LENGTH_SHORT).show();

						// Notify the container activity
						petChildDeletedCallback.onPetChildDeleted();
					}
					else
					{
						// Show alert that the pet/child could not be deleted
						alertParameters.resetParameters();
						alertParameters.setDialog(CustomAlertDialogFragment.ALL_DATA_MESSAGE_DIALOG);
						alertParameters.setCancelable(true);
						alertParameters.setTitle(R.string.deleteError);
						alertParameters.setNegativeButtonText(R.string.ok);
						alertParameters.setMessageString(petChildTerm + " Delete Failed.");
						CustomAlertDialogFragment deleteFailedDialog = new CustomAlertDialogFragment(
								alertParameters);
						deleteFailedDialog.show(getFragmentManager(), "dialog");
					}
				}
			}
		};
	}

	// Callback interface the container activity must implement
	public interface OnPetChildDeletedListener
	{
		public void onPetChildDeleted();
	}

	/**
	 * Set in onAttach. deletePetChildReceiver calls it after a successful delete.
	 */
	OnPetChildDeletedListener petChildDeletedCallback;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Instantiate the custom dialog parameters
		alertParameters = new CustomAlertDialogPrameters();

		// User preferences for staffOrRoomId
		loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		// set the value for staffOrRoomsId.
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");

		// Load display preferences
		displayPreferences = getActivity().getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		// Pets/Children
		petsOrChildren = displayPreferences.getString("petsChildren", "children");

		// Get pet/child term
		apPreferences = getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		// The term is also copied into alertParameters at the end of onAttach.
		petChildTerm = apPreferences.getString("pet_name", "");

		// This makes sure that the container activity has implemented the callback
		// interface. If not, it throws an exception
		try
		{
			// If the activity doesn't implement the listener, the cast failure is logged and
			// rethrown with a clearer message, so attaching fails.
			petChildDeletedCallback = (OnPetChildDeletedListener) activity;
		}
		catch (ClassCastException e)
		{
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString()
					+ " must implement OnPetChildDeletedListener");
		}

		alertParameters.setPetChildTerm(petChildTerm);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// savedInstanceState is null on first creation. The NullPointerException is logged, and
		// the IDs stay null until onStart reads the arguments.
		try
		{
			// Try to get pet/child and customer IDs from saved instance state
			petChildId = savedInstanceState.getString("petChildId");
			customerId = savedInstanceState.getString("customerId");
		}
		catch (NullPointerException npe)
		{
			// No saved instance state
			Log.e(tag, "No PetChild ID-si");
			Crashlytics.logException(npe);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.custom_pets_children_detail, container, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Start Flurry Session
		FlurryAgent.setLogEnabled(false);
		// 60000 ms is 60 seconds.
		FlurryAgent.setContinueSessionMillis(60000); // Set 60 second window for tracking sessions
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));

		// Get arguments (pet/child and customer IDs)
		Bundle args = getArguments();
		// onStart runs after onCreate, so arguments, when present, replace the IDs restored from
		// saved state.
		if (args != null)
		{
			petChildId = args.getString("petChildId");
			customerId = args.getString("customerId");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		FlurryAgent.logEvent("petChildDetail");

		// Dismiss progress dialog if needed
		if (progress != null)
		{
			progress.dismiss();
			progress = null;
		}

		// This fragment has options menu
		setHasOptionsMenu(true);

		// Register receivers
		getActivity().registerReceiver(refreshAllDataReceiver,
				new IntentFilter(refreshAllDataApiAction));
		// Each registration here must be matched by the unregister calls in onPause. Unregistering
		// a receiver that was never registered throws IllegalArgumentException.
		getActivity()
				.registerReceiver(getPetChildReceiver, new IntentFilter(getPetChildApiAction));
		getActivity().registerReceiver(deletePetChildReceiver,
				new IntentFilter(deletePetChildApiAction));

		// Populate pet/child detail
		updatePetChildDetail(petChildId, customerId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved instance state variables
		outState.putString("petChildId", petChildId);
		outState.putString("customerId", customerId);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Unregister receivers
		getActivity().unregisterReceiver(refreshAllDataReceiver);
		getActivity().unregisterReceiver(getPetChildReceiver);
		getActivity().unregisterReceiver(deletePetChildReceiver);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		FlurryAgent.onEndSession(getActivity());
	}

	/**
	 * Needs getView() to be non-null, so it must run after onCreateView. It puts a fresh empty map
	 * into the view before the fetch, and the result is filled in by getPetChildReceiver. When
	 * offline, only a toast is shown and the view keeps the empty map.
	 */
	public void updatePetChildDetail(String petChildId, String customerId)
	{
		// Instantiate HashMap that will hold the pet/child detail
		petChild = new HashMap<String, String>();

		// Get reference to pet/child detail view
		cpcdv = (CustomPetsChildrenDetailView) getView().findViewById(
				R.id.customPetsChildrenDetailView);

		// Mark the view as not empty
		cpcdv.emptyView = false;

		// Put the hashmap in the custom pet/child detail view for display
		cpcdv.SetConfig(petChild, petsOrChildren);

		// Store the pet/child and customer IDs
		this.petChildId = petChildId;
		this.customerId = customerId;

		// Hashmap to hold HTTP parameters
		Map<String, String> httpParams = new HashMap<String, String>();

		// Any setting other than "children" (compared case-insensitively) is treated as pets. The
		// preference defaults to "children".
		if (petsOrChildren.equalsIgnoreCase("children"))
		{
			// Set up HTTP parameters
			httpParams.put("resource", "children");
			httpParams.put("action", "getchilddetails");
			httpParams.put("child_id", petChildId);
		}
		else
		{
			// Set up HTTP parameters
			httpParams.put("resource", "pets");
			httpParams.put("action", "getpetdetails");
			httpParams.put("pet_id", petChildId);
		}

		// Query API to pull pet/child data
		if (Network.isOnline(getActivity()))
		{
			// Launch RestTask
			RestTask task = new RestTask(getActivity(), getPetChildApiAction, null, false);
			// The progress dialog is shown only on this online path, and every receiver dismisses
			// it.
			task.execute(httpParams);

			// Initialize and show the progress dialog
			progress = ProgressDialog.show(getActivity(), null, "Fetching " + petChildTerm, true);
		}
		else
		{
			// If not online, show offline alert and do nothing
			Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu items
		inflater.inflate(R.menu.customer_detail_menu, menu);

		// Hide menu items 7 and 8
		MenuItem mi7;
		// getItem is positional, so these indexes depend on the item order in
		// customer_detail_menu. The menu needs at least nine items. Items 7 and 8 are always
		// hidden.
		mi7 = menu.getItem(7);
		mi7.setEnabled(false);
		mi7.setVisible(false);
		mi7 = menu.getItem(8);
		mi7.setEnabled(false);
		mi7.setVisible(false);

		// Without the customer list container, hide items 3 and 4 and retitle the edit/delete items
		if (getActivity().findViewById(R.id.custom_customer_list_fragment_container) == null)
		{
			// This branch runs when the activity has no custom_customer_list_fragment_container
			// view.
			MenuItem mi;
			mi = menu.getItem(3);
			mi.setEnabled(false);
			mi.setVisible(false);
			mi = menu.getItem(4);
			mi.setEnabled(false);
			mi.setVisible(false);

			// Set "Edit <pet/child>" and "Delete <pet/child>"
			mi = menu.getItem(5);
			// petChildTerm defaults to "" when "pet_name" is unset, which gives titles like "Edit
			// ".
			mi.setTitle("Edit " + petChildTerm);

			mi = menu.getItem(6);
			mi.setTitle("Delete " + petChildTerm);
		}
		else
		{
			// Hide the first five menu items
			for (int i = 0; i < 5; i++)
			{
				MenuItem mi;
				mi = menu.getItem(i);
				mi.setEnabled(false);
				mi.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.help:
			{
				Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
				startActivity(helpIntent);
				return true;
			}
			case R.id.refreshAllData:
			{
				if (Network.isOnline(getActivity()))
				{
					// refreshAllData event to Flurry
					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("accountNumber",
							loginPreferences.getString("accountNumber", ""));
					// Logged as a timed event; refreshAllDataReceiver ends it.
					FlurryAgent.logEvent("refreshAllData", flurryParams, true);

					// Hashmap to hold HTTP parameters
					Map<String, String> allDataHttpParams = new HashMap<String, String>();

					// Set up HTTP parameters
					allDataHttpParams.put("resource", "alldata");
					allDataHttpParams.put("action", "refreshalldata");

					// Launch RestTask
					RestTask allDataTask = new RestTask(getActivity(), refreshAllDataApiAction,
							staffOrRoomsId, false);
					allDataTask.execute(allDataHttpParams);

					// Show the progress dialog
					progress = ProgressDialog.show(getActivity(), null, "Refreshing All Data", true);
				}
				else
				{
					// If not online, show offline alert and do nothing
					Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert,
							Toast.LENGTH_LONG).show();
				}

				return true;
			}
			case R.id.logout:
			{
				// Broadcast an intent to perform logout
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
				getActivity().sendBroadcast(broadcastIntent);

				return true;
			}
			case R.id.updateCustomer:
			{
				if (Network.isOnline(getActivity()))
				{
					// Launch the pet/child update activity
					Intent updatePetChildIntent = new Intent(getActivity(),
							PetsChildrenCreateUpdateActivity.class);
					// petChildString stays null until a successful fetch. It holds the JSON of the
					// first "data" element.
					updatePetChildIntent.putExtra("petChild", petChildString);
					updatePetChildIntent.putExtra("petChildId", petChildId);
					updatePetChildIntent.putExtra("customerId", customerId);
					updatePetChildIntent.putExtra("function", "update");
					startActivity(updatePetChildIntent);
				}
				else
				{
					// If not online, show offline alert and do nothing
					Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert,
							Toast.LENGTH_LONG).show();
				}

				return true;
			}
			case R.id.deleteCustomer:
			{
				if (Network.isOnline(getActivity()))
				{
					// Reset alert parameters
					alertParameters.resetParameters();

					// Instantiate a CustomAlertDialogFragment
					alertParameters.setDialog(CustomAlertDialogFragment.DELETE_PETCHILD_CONFIRMDIALOG);
					alertParameters.setCancelable(true);
					alertParameters.setTitle(0);
					alertParameters.setMessage(0);
					alertParameters.setPositiveButtonText(R.string.yes);
					alertParameters.setNegativeButtonText(R.string.no);
					alertParameters.setTitleString(petChildTerm + " Delete");
					alertParameters.setMessageString("Please confirm that you want to delete this "
							+ petChildTerm.toLowerCase() + ".");
					// The confirm dialog is given the ID and the pets/children setting, so it has
					// what it needs to act on this record.
					alertParameters.setPetChildId(petChildId);
					alertParameters.setPetsOrChildren(petsOrChildren);

					CustomAlertDialogFragment deleteConfirmDialog = new CustomAlertDialogFragment(
							alertParameters);
					deleteConfirmDialog.show(getFragmentManager(), "dialog");
				}
				else
				{
					// If not online, show offline alert and do nothing
					Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert,
							Toast.LENGTH_LONG).show();
				}

				return true;
			}
			default:
				return false;
		}
	}

	// //////////////////
	// Private Methods//
	// //////////////////

	private void deletePetChild()
	{
		// Hashmap to hold HTTP parameters
		Map<String, String> httpParams = new HashMap<String, String>();

		// Uses the same pets/children split as updatePetChildDetail, with a child_id or pet_id
		// parameter.
		if (petsOrChildren.equalsIgnoreCase("children"))
		{
			// Set up HTTP parameters
			httpParams.put("resource", "children");
			httpParams.put("action", "deletechild");
			httpParams.put("child_id", petChildId);
		}
		else
		{
			// Set up HTTP parameters
			httpParams.put("resource", "pets");
			httpParams.put("action", "deletepet");
			httpParams.put("pet_id", petChildId);
		}

		// Launch RestTask
		RestTask task = new RestTask(getActivity(), deletePetChildApiAction, null, false);
		// The progress dialog and the timed "petChildDelete" event that follow are both closed by
		// deletePetChildReceiver.
		task.execute(httpParams);

		// Log event to Flurry
		FlurryAgent.logEvent("petChildDelete", true);

		// Show the progress dialog
		progress = ProgressDialog.show(getActivity(), null, "Deleting " + petChildTerm, true);
	}

	/**
	 * Used by all three receivers when the status is "authFirst". It resets the shared
	 * alertParameters before filling them in.
	 */
	private void showTimedOutAlertDialog()
	{
		alertParameters.resetParameters();
		alertParameters.setDialog(CustomAlertDialogFragment.SESSION_TIMED_OUT_DIALOG);
		alertParameters.setCancelable(true);
		alertParameters.setTitle(R.string.timeOutTitle);
		alertParameters.setMessage(R.string.timeOutAlert);
		alertParameters.setNegativeButtonText(R.string.ok);
		CustomAlertDialogFragment sessionTimedOutDialog = new CustomAlertDialogFragment(
				alertParameters);
		sessionTimedOutDialog.show(getFragmentManager(), "dialog");
	}
}
