/*
 * Shows one customer's details in a fragment, first from a customer JSON string given in arguments
 * or saved state, then from a copy fetched from the server by a RestTask whose outcome arrives as
 * a broadcast. The lifecycle sets things up in order: onAttach reads preferences and host
 * callbacks, onCreate restores ids, onStart reads arguments, and onResume registers the receivers,
 * opens the field-set table and renders. Three receivers handle the getCustomer, refreshAllData
 * and deleteCustomer replies, and they share one progress dialog field and one alert-parameter
 * object. The options menu hides, shows and renames items according to account preferences and
 * whether a list container is on screen.
 */
package com.ixlezo.ixlezo.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.ixlezo.ixlezo.CustomPetsChildrenListActivity;
import com.ixlezo.ixlezo.CustomerAppointmentHistoryActivity;
import com.ixlezo.ixlezo.CustomerCreateUpdateActivity;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomCustomerDetailView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomCustomerDetailFragment extends SherlockFragment{
	private static String tag = "CustomCustomerDetailFragment";

	/**
	 * All three are set in onAttach by casting the host activity, so the host must implement all
	 * three interfaces.
	 */
	OnContactCustomerDetailListener contactCustomerDetailCallback;
	OnCustomerDeletedListener customerDeletedCallback;
	OnOtherViewSelectedListener otherViewSelectedCallback;
	/**
	 * Filled from saved state in onCreate or from arguments in onStart. customerString is the
	 * customer's JSON object text; it is replaced by the server copy after a successful fetch and
	 * is then handed to the contact callback and the edit screen.
	 */
	private String customerId, customerString;
	private SharedPreferences loginPreferences, apPreferences, displayPreferences;
	/**
	 * Read once in onAttach with empty-string defaults. If appts_name is missing, for example, the
	 * history menu item is titled " History".
	 */
	private String staffOrRoomsId, accessType, appointmentTerm, 
	petChildTermPlural, petsOrChildren,
	customerTerm, noDeleteCustomer; 
	/**
	 * One instance is reused for the delete-confirm, delete-failed and session-timeout dialogs.
	 */
	CustomAlertDialogPrameters alertParameters;
	/**
	 * Rebuilt from scratch on every render, so keys from an earlier customer never carry over.
	 */
	private Map <String,String> customer;
	private CustomCustomerDetailView ccdv;
	/**
	 * Owned by this fragment: replaced and the old one closed on each resume, and closed in
	 * onDestroy.
	 */
	private Cursor customerFieldSetCursor;
	private SQLiteAdapter customerFieldSetDbHelper;
	/**
	 * Each action string is the intent filter action for its receiver. The getCustomer string also
	 * names the preference key that holds that reply's body.
	 */
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	private final String getCustomerApiAction = "com.appointment-plus.customers.getCustomer";
	private final String deleteCustomerApiAction = "com.appointment-plus.customers.deleteCustomer";
	/**
	 * Only one dialog is tracked. Showing a new one overwrites the reference.
	 */
	private ProgressDialog progress;


	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		alertParameters = new CustomAlertDialogPrameters();
		// Each callback must be implemented by the host activity,
		// otherwise a ClassCastException is thrown
		loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		// accessType is compared with "ha" when deciding whether delete is offered. staffOrRoomsId
		// is passed to the refresh-all-data RestTask.
		accessType = loginPreferences.getString("accessType", "");
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
		displayPreferences = getActivity().getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		// The value "none" hides the pets/children menu item. Any other value shows that item
		// under the pet_name_plural term.
		petsOrChildren = displayPreferences.getString("petsChildren", "children");
		apPreferences = getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		appointmentTerm = apPreferences.getString("appts_name", "");
		customerTerm = apPreferences.getString("customers_name", "");
		petChildTermPlural = apPreferences.getString("pet_name_plural", "");
		noDeleteCustomer = apPreferences.getString("no_delete_customer", "");
		// The casts run in order, and the first one that fails reports to Crashlytics and rethrows
		// with the missing interface named, so later casts are not attempted.
		try {
			customerDeletedCallback = (OnCustomerDeletedListener) activity;
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString() + " must implement OnCustomerDeletedListener");
		}
		try {
			otherViewSelectedCallback = (OnOtherViewSelectedListener) activity;
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString() + " must implement OnOtherViewSelectedListener");
		}
		try {
			contactCustomerDetailCallback = (OnContactCustomerDetailListener) activity;
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString() + " must implement OnContactCustomerDetailListener");
		}
		alertParameters.setCustomerTerm(customerTerm);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customerFieldSetDbHelper = new SQLiteAdapter(getActivity());
		// On first creation savedInstanceState is null, so getString throws. The catch logs it and
		// both fields stay null until onStart reads the arguments.
		try {
			customerId = savedInstanceState.getString("customerId");
			customerString = savedInstanceState.getString("customerString");
		} catch (NullPointerException npe) {
			Log.e(tag, "No Customer ID-si");
			Crashlytics.logException(npe);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.custom_customer_detail, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
		Bundle args = getArguments();
		// This runs after onCreate, so values restored from saved state are overwritten whenever
		// arguments exist.
		if (args != null) {
			customerId = args.getString("customerId");
			customerString = args.getString("customerString");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent("customerDetail");
		// A dialog left from a request whose reply came while the receivers were unregistered
		// would otherwise stay up. updateCustomerDetail below may show a new one.
		if(progress != null) {
			progress.dismiss();
			progress = null;
		}
		setHasOptionsMenu(true);
		// Each receiver registered here is unregistered in onPause. Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered, so the
		// two sets must stay paired.
		getActivity().registerReceiver(refreshAllDataReceiver, new IntentFilter(refreshAllDataApiAction));
		getActivity().registerReceiver(getCustomerReceiver, new IntentFilter(getCustomerApiAction));
		getActivity().registerReceiver(deleteCustomerReceiver, new IntentFilter(deleteCustomerApiAction));
		// tableName must be set before open and fetchAllRecords. A fresh cursor is fetched on
		// every resume and handed to the view, and the previous one is closed.
		customerFieldSetDbHelper.tableName = "customerFieldset";
		customerFieldSetDbHelper.open();
		if (customerFieldSetCursor != null) {
			customerFieldSetCursor.close();
		}
		customerFieldSetCursor = customerFieldSetDbHelper.fetchAllRecords();
		// Every resume re-renders from the stored JSON and starts a new server fetch.
		updateCustomerDetail(customerId, customerString);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate. Arguments read in onStart still take precedence.
		super.onSaveInstanceState(outState);
		outState.putString("customerId", customerId);
		outState.putString("customerString", customerString);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The helper is closed here, but the cursor stays open until the next resume replaces it
		// or onDestroy closes it.
		customerFieldSetDbHelper.close();
		getActivity().unregisterReceiver(refreshAllDataReceiver);
		getActivity().unregisterReceiver(getCustomerReceiver);
		getActivity().unregisterReceiver(deleteCustomerReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with onStartSession in onStart.
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (customerFieldSetCursor != null) {
			customerFieldSetCursor.close();
		}
	}

	/**
	 * Parses customerString into a key-to-string map, renders it with the field-set cursor,
	 * records the id and JSON, then asks the server for a fresh copy. For
	 * {"first_name":"Ann","customer_id":42} the map holds first_name→"Ann" and customer_id→"42",
	 * because getString turns non-string values into text.
	 */
	public void updateCustomerDetail(String customerId, String customerString) {
		customer = new HashMap<String, String>();
		try {
			JSONObject customerObject = new JSONObject(customerString);
			Iterator<String> keys = customerObject.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				customer.put(key, customerObject.getString(key));
			}
			// getView() is null when no view exists, and that lands in the NullPointerException
			// branch below.
			ccdv = ((CustomCustomerDetailView)getView().findViewById(R.id.customCustomerDetailView));
			ccdv.emptyView = false;
			ccdv.SetConfig(customer, customerFieldSetCursor);

			// The fields change only after parsing and rendering succeed. On either exception the
			// old values stay and no fetch is started.
			this.customerId = customerId;
			this.customerString = customerString;
			Map<String, String> httpParams = new HashMap<String, String>();
			httpParams.put("resource", "customers");
			httpParams.put("action", "getcustomers");
			httpParams.put("customer_id", customerId);

			// Offline, the locally parsed data stays on screen and only a toast appears.
			if (Network.isOnline(getActivity())) {
				RestTask task = new RestTask(getActivity(), getCustomerApiAction, null, false);
				task.execute(httpParams);
				// The dialog is dismissed by getCustomerReceiver or by the next onResume.
				progress = ProgressDialog.show(getActivity(), null, "Fetching " + customerTerm, true);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
			Crashlytics.logException(e);
		} catch (NullPointerException npe) {
			Log.e(tag, "CustomerString is null: " + npe.getMessage());
			Crashlytics.logException(npe);
		}
	}

	private BroadcastReceiver getCustomerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is dismissed first, so every outcome, including failures, clears it.
			if(progress != null) {
				progress.dismiss();
				progress = null;
			}
			try {
				// Get the broadcasted value (connection status) from RestTask
				String apiResult = intent.getStringExtra("httpResponse");

				// "authFirst" opens the session-timeout dialog. Results other than the two checked
				// are ignored after the dialog is dismissed.
				if (apiResult.equalsIgnoreCase("authFirst")) {
					showTimedOutAlertDialog();
				}
				else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
					customer = new HashMap<String, String>();
					try {
						// The response body is read from the preference named after this action, not
						// from the intent. Only the first element of "data" is used, and an empty
						// array ends in the JSONException branch.
						JSONObject jObject = new JSONObject(loginPreferences.getString(getCustomerApiAction, ""));
						jObject = jObject.getJSONArray("data").getJSONObject(0);
						customerString = jObject.toString();
						Iterator<String> keys = jObject.keys();
						while(keys.hasNext()) {
							String key = keys.next();
							customer.put(key, jObject.getString(key));
						}
					} catch (JSONException e) {
						Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
						Crashlytics.logException(e);
					}
					// This runs even when parsing failed, so the view is then configured with an
					// empty or partly filled map.
					ccdv.invalidate();
					ccdv.SetConfig(customer, customerFieldSetCursor);
					ccdv.requestLayout();
				}
			} catch (RuntimeException re) {
				Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();
				Log.e(tag, "Could not parse API result: " + re.getMessage());
				Crashlytics.logException(re);
				Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
				flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
			}
		}
	};

	private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (progress != null) {
				progress.dismiss();
			}
			// Ends the timed event started when refresh-all-data is chosen from the menu.
			FlurryAgent.endTimedEvent("refreshAllData");
			String apiResult = intent.getStringExtra("httpResponse");
			if (apiResult.equalsIgnoreCase("authFirst")) {
				showTimedOutAlertDialog();
			} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
				Toast.makeText(context, "All Data Refreshed", android.widget.Toast.LENGTH_SHORT).show();
			}
		}
	};

	private BroadcastReceiver deleteCustomerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ends the timed customerDelete event.
			FlurryAgent.endTimedEvent("customerDelete");
			if (progress != null) {
				progress.dismiss();
			}
			String apiResult = intent.getStringExtra("httpResponse"),
					sqlResult = "fail";
			if (apiResult.equalsIgnoreCase("authFirst")) {
				showTimedOutAlertDialog();
			} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
				try {
					JSONObject jObject = new JSONObject(loginPreferences.getString("apiResult", ""));
					sqlResult = jObject.getString("result");
				} catch (JSONException e) {
					Log.e(tag, "Could not delete customer.");
					Crashlytics.logException(e);
				}
				if (sqlResult.equalsIgnoreCase("success")) {
					Toast.makeText(context, customerTerm + " Deleted", android.widget.Toast.LENGTH_SHORT).show();
					// The host activity decides what replaces this detail once the customer is
					// gone.
					customerDeletedCallback.onCustomerDeleted();
				} else {
					alertParameters.resetParameters();
					alertParameters.setDialog(CustomAlertDialogFragment.ALL_DATA_MESSAGE_DIALOG);
					alertParameters.setCancelable(true);
					alertParameters.setTitle(R.string.deleteError);
					alertParameters.setNegativeButtonText(R.string.ok);
					alertParameters.setMessageString(customerTerm + " Delete Failed.");
					// The failure dialog is also given the deletion callback.
					alertParameters.setCustomerDeletedCallback(customerDeletedCallback);
					CustomAlertDialogFragment deleteFailedDialog = new CustomAlertDialogFragment(alertParameters);
					deleteFailedDialog.show(getFragmentManager(), "dialog");
				}
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.customer_detail_menu, menu);
		/* Deal with menu items based on account configuration
		 * menu.getItem(5) = Edit customer
		 * menu.getItem(6) = Delete customer
		 * menu.getItem(7) = Pets/Children
		 * menu.getItem(8) = Appointment History */
		if ((apPreferences.getString("ha_only_delete_customer", "").equalsIgnoreCase("yes") && !accessType.equalsIgnoreCase("ha")) ||
				noDeleteCustomer.equalsIgnoreCase("yes")) {
			MenuItem mi6 = menu.getItem(6);
			mi6.setEnabled(false);
			mi6.setVisible(false);
		}
		MenuItem mi7 = menu.getItem(7);
		if (petsOrChildren.equalsIgnoreCase("none")) {
			mi7.setEnabled(false);
			mi7.setVisible(false);
		} else {
			mi7.setTitle(petChildTermPlural);
		}
		MenuItem mi8 = menu.getItem(8);
		mi8.setTitle(appointmentTerm + " History");
		// If the list container is absent, the layout is single-pane: items 3 and 4 are hidden and
		// items 5 and 6 get the customer term. If it is present, items 0 through 4 are hidden.
		if (getActivity().findViewById(R.id.custom_customer_list_fragment_container) == null) {
			MenuItem mi3 = menu.getItem(3);
			mi3.setEnabled(false);
			mi3.setVisible(false);
			MenuItem mi4 = menu.getItem(4);
			mi4.setEnabled(false);
			mi4.setVisible(false);
			menu.getItem(5).setTitle("Edit " + customerTerm);
			menu.getItem(6).setTitle("Delete " + customerTerm);
		} else {
			for (int i = 0; i < 5; i++) {
				MenuItem mi = menu.getItem(i);
				mi.setEnabled(false);
				mi.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for ids not handled here, so other handlers may process the item.
		boolean result = false;
		switch (item.getItemId())
		{
		case R.id.help:
			Intent helpIntent = new Intent(this.getActivity(), HelpActivity.class);
			startActivity(helpIntent);
			result = true;
			break;
		case R.id.appointmentHistory:
			Map<String, String> appointmentHistoryFlurryParams = new HashMap<String, String>();
			appointmentHistoryFlurryParams.put("from", "customerDetail");
			FlurryAgent.logEvent("CustomerAppointmentHistoryFrom", appointmentHistoryFlurryParams, true);
			Intent appointmentHistoryIntent = new Intent(getActivity(), CustomerAppointmentHistoryActivity.class);
			appointmentHistoryIntent.putExtra("customerId", customerId);
			startActivity(appointmentHistoryIntent);
			result = true;
			break;
		case R.id.logout:
			Intent broadcastIntent = new Intent();
			// The fragment only broadcasts the logout action. Any receiver registered for that
			// action performs the logout.
			broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
			getActivity().sendBroadcast(broadcastIntent);
			result = true;
			break;
		case R.id.contactCustomer:
			// Passes the current JSON, which is the server copy if a fetch has succeeded.
			contactCustomerDetailCallback.OnContactCustomerDetail(customerString);
			result = true;
			break;
		case R.id.petsChildren:
			// The host is notified before the pets/children list is launched.
			otherViewSelectedCallback.onOtherViewSelected();
			Intent petsChildrenIntent = new Intent(getActivity(), CustomPetsChildrenListActivity.class);
			petsChildrenIntent.putExtra("customerId", customerId);
			petsChildrenIntent.putExtra("appointmentFunction", "view");
			startActivity(petsChildrenIntent);
			result = true;
			break;
		case R.id.refreshAllData:
			if (Network.isOnline(getActivity())) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("refreshAllData", flurryParams, true);
				Map<String, String> httpParams = new HashMap<String, String>();
				httpParams.put("resource", "alldata");
				httpParams.put("action", "refreshalldata");
				// Unlike the getCustomer request, this one passes staffOrRoomsId. The reply is
				// handled by refreshAllDataReceiver.
				RestTask task = new RestTask(getActivity(), refreshAllDataApiAction, staffOrRoomsId, false);
				task.execute(httpParams);
				progress = ProgressDialog.show(getActivity(), null, 
						"Refreshing All Data", true);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		case R.id.deleteCustomer:
			if (Network.isOnline(getActivity())) {
				alertParameters.resetParameters();
				alertParameters.setDialog(CustomAlertDialogFragment.CANCEL_CONFIRM_DIALOG);
				alertParameters.setCancelable(true);
				//set as 0 because we will be passing strings. We must do this as we will have to incorporate the term for 'Customer'
				//else we can just pass the string
				alertParameters.setTitle(0);
				alertParameters.setMessage(0);
				alertParameters.setPositiveButtonText(R.string.yes);
				alertParameters.setNegativeButtonText(R.string.no);
				alertParameters.setTitleString(customerTerm + " Delete");
				alertParameters.setMessageString("Please confirm that you want to delete this " + customerTerm.toLowerCase() + ".");
				// The dialog receives the customer id; this method only opens the confirmation
				// dialog.
				alertParameters.setCustomerId(customerId);
				alertParameters.setCustomerTerm(customerTerm);
				alertParameters.setCustomerTerm_OR_AppointmentTerm(false);
				CustomAlertDialogFragment cancelConfirmDialog = new CustomAlertDialogFragment(alertParameters);
				cancelConfirmDialog.show(getFragmentManager(), "dialog");
			} else {
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		case R.id.updateCustomer:
			if (Network.isOnline(getActivity())) {
				Intent updateCustomerIntent = new Intent(getActivity(), CustomerCreateUpdateActivity.class);
				// The edit screen receives both the JSON and the id, with function "update".
				updateCustomerIntent.putExtra("customer", customerString);
				updateCustomerIntent.putExtra("customerId", customerId);
				updateCustomerIntent.putExtra("function", "update");
				startActivity(updateCustomerIntent);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		}
		return result;
	}

	private void deleteCustomer() {
		Map<String, String> httpParams = new HashMap<String, String>();
		httpParams.put("resource", "customers");
		httpParams.put("action", "deletecustomer");
		httpParams.put("customer_id", customerId);
		if (Network.isOnline(getActivity())) {
			RestTask task = new RestTask(getActivity(), deleteCustomerApiAction, null, false);
			task.execute(httpParams);
			FlurryAgent.logEvent("customerDelete", true);
			progress = ProgressDialog.show(getActivity(), null, 
					"Deleting " + customerTerm, true);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
		}
	}

	private void showTimedOutAlertDialog() {
		// The shared parameter object is reset first, so settings from a previous dialog, such as
		// the delete-confirm positive button, do not carry into this one.
		alertParameters.resetParameters();
		alertParameters.setDialog(CustomAlertDialogFragment.SESSION_TIMED_OUT_DIALOG);
		alertParameters.setCancelable(true);
		alertParameters.setTitle(R.string.timeOutTitle);
		alertParameters.setMessage(R.string.timeOutAlert);
		alertParameters.setNegativeButtonText(R.string.ok);
		CustomAlertDialogFragment sessionTimedOutDialog = new CustomAlertDialogFragment(alertParameters);
		sessionTimedOutDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Contact, other-view and deletion events are delivered to the host activity through these
	 * interfaces, which onAttach enforces.
	 */
	public interface OnContactCustomerDetailListener {
		public void OnContactCustomerDetail(String customerString);
	}

	public interface OnOtherViewSelectedListener {
		public void onOtherViewSelected();
	}

	public interface OnCustomerDeletedListener {
		public void onCustomerDeleted();
	}
}
