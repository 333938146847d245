/*
 * Shows a touchable list of customers, fills it from the server either when the fragment resumes
 * or through a name search, and hands the touched customer to the host activity. The host activity
 * must implement both listener interfaces, and onAttach reads the preferences that the other
 * methods rely on. onResume registers two broadcast receivers under the same action strings given
 * to RestTask, and onPause unregisters them. Parsed customers go into `customers` and
 * `customerStrings`, which are parallel lists that onTouch indexes by the rectangles of the custom
 * view. The options menu covers refresh, help, a full data refresh, logout, a day view and
 * customer creation, and hides three items in "select" mode.
 */
package com.ixlezo.ixlezo.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.CustomAppointmentsDayActivity;
import com.ixlezo.ixlezo.CustomMAPTSDayActivity;
import com.ixlezo.ixlezo.CustomerCreateUpdateActivity;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomCustomerListView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomCustomerListFragment extends SherlockFragment implements View.OnTouchListener,
		TextView.OnEditorActionListener {

	/**
	 * Both callbacks are taken from the host activity in onAttach. customerSelectedCallback
	 * receives the id and JSON text of the touched customer, and otherViewSelectedCallback is
	 * called before the list hands over to another screen.
	 */
	OnCustomerSelectedListener customerSelectedCallback;
	OnOtherViewSelectedListener otherViewSelectedCallback;

	/**
	 * Shared by the code that starts requests and by the receivers that dismiss it. onResume also
	 * clears any dialog left over from before a pause.
	 */
	private ProgressDialog progress;

	private CustomCustomerListView cclv;

	/**
	 * Replaced with a new list on each resume and each search, then appended to by
	 * getMinimalCustomersReceiver. Its indices match customerStrings.
	 */
	private List<Map<String, String>> customers;

	private EditText customerSearch;

	/**
	 * Above this stored count, onResume skips the full fetch. Searches send it as "countLimit",
	 * and any reply whose count is not below it is rejected as too many results.
	 */
	private int countLimit = 4000;
	/**
	 * Parsed from displayPrefs in onResume, where a non-numeric value throws
	 * NumberFormatException. It chooses between the "Refresh" and plain variants of the
	 * empty-query and no-results messages.
	 */
	private int customerCount;
	/**
	 * Set true in onResume when the network is up and not reset anywhere in this class. The
	 * customers receiver reads it to decide whether to show the offline toast on failure.
	 */
	private boolean online = false;

	private SharedPreferences loginPreferences;
	private SharedPreferences userPreferences;
	private SharedPreferences displayPreferences;
	private SharedPreferences apPreferences;

	/**
	 * Index of the touched rectangle, or -1 when the touch hit none.
	 */
	private int selected;

	private static final String tag = "CustomCustomerListFragment";

	private String locationId;

	private String appointmentTermPlural;
	private String customerTerm;
	private String customerTermPlural;
	private String appointmentFunction;

	private String staffOrRoomsId;
	private String customerId;

	CustomAlertDialogPrameters alertParameters;

	/**
	 * JSON text of each customer, at the same index as in customers. A new list is created only
	 * when a reply's count is below countLimit.
	 */
	private ArrayList<String> customerStrings;

	/**
	 * Each action string is passed to RestTask and also used as the IntentFilter action, which
	 * ties each request to its receiver.
	 */
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	private final String getMinimalCustomersApiAction = "com.appointment-plus.customers.getMinimalCustomers";

	public interface OnCustomerSelectedListener {
		public void onCustomerSelected(String customerId, String customerString);
	}

	public interface OnOtherViewSelectedListener {
		public void onOtherViewSelected();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Enable alert dialogs
		alertParameters = new CustomAlertDialogPrameters();

		// Retrieve the user's preferences.
		loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

		// Passed to RestTask only by the full data refresh.
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");

		// Retrieve the location id
		userPreferences = getActivity().getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
		// The loginPrefs value wins. The userPreferences "location_id" value is used only when
		// loginPrefs has no such key, and the result is an empty string if neither has one.
		locationId = loginPreferences.getString("locationId", userPreferences.getString("location_id", ""));

		// Retrieve the display preferences
		displayPreferences = getActivity().getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);

		// Retrieve the user's preferences.
		apPreferences = getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);

		// Get friendly terms for the user
		appointmentTermPlural = apPreferences.getString("appts_name_plural", "");
		customerTerm = apPreferences.getString("customers_name", "");
		customerTermPlural = apPreferences.getString("customers_name_plural", "");

		// This makes sure that the Parent Activity has implemented the
		// interface. If it hasn't, it throws an exception.
		try {
			// Before being replaced by a ClassCastException with a clearer message, the original
			// exception is sent to Crashlytics, because the new exception does not carry it as its
			// cause.
			customerSelectedCallback = (OnCustomerSelectedListener) activity;
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString() + " must implement OnCustomerSelectedListener");
		}

		try {
			otherViewSelectedCallback = (OnOtherViewSelectedListener) activity;
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString() + " must implement OnOtherViewSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// "view" is kept unless the activity was started with an "appointmentFunction" extra,
		// which then replaces it.
		appointmentFunction = "view";

		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			appointmentFunction = extras.getString("appointmentFunction", "view");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.custom_customer_list, container, false);

		cclv = (CustomCustomerListView) view.findViewById(R.id.customCustomerListView);
		// Raw touches on the whole list view come to this fragment, and onTouch maps them to rows
		// itself.
		cclv.setOnTouchListener(this);

		return view;
	}

	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000L);
		// The session is ended in onStop. With a 60000 ms continue interval, a restart within a
		// minute continues the same Flurry session.
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
	}

	@Override
	public void onResume() {
		super.onResume();

		// A reply that arrives while the fragment is paused is not received, so a dialog left from
		// before the pause would otherwise stay on screen.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

		setHasOptionsMenu(true);

		FlurryAgent.logEvent("customerList");

		if (Network.isOnline(getActivity())) {
			online = true;
		}

		// Register a BroadcastReceiver receiver with an IntentFilter to receive
		// API
		// responses
		getActivity().registerReceiver(refreshAllDataReceiver, new IntentFilter(refreshAllDataApiAction));

		// Register a BroadcastReceiver receiver with an IntentFilter to receive
		// API
		// responses
		getActivity().registerReceiver(getMinimalCustomersReceiver, new IntentFilter(getMinimalCustomersApiAction));

		// Starting from an empty list on every resume keeps a second fetch from adding duplicates
		// to entries the receiver already appended.
		customers = new ArrayList<Map<String, String>>();

		customerSearch = (EditText) getView().findViewById(R.id.customerSearch);
		customerSearch.setHint(customerTerm + " Search");
		customerSearch.setOnEditorActionListener(this);

		String showCustomerSearch = apPreferences.getString("show_customer_search", "no");

		customerCount = Integer.parseInt(displayPreferences.getString("customerCount", "0"));

		// Example: with a stored count of 4500, the fetch is skipped and the user must search.
		// With a count of 120 and show_customer_search "no", every customer of locationId is
		// fetched. The full fetch sends location_id without countLimit, while a search sends
		// nameSearch and countLimit without location_id.
		if (showCustomerSearch.equalsIgnoreCase("yes") || customerCount > countLimit) {

			// Customers are not fetched up front here; the list is only
			// filled in through a search

		} else {

			final Map<String, String> customersHttpParams = new HashMap<String, String>();
			customersHttpParams.put("resource", "customers");
			customersHttpParams.put("action", "getminimalcustomers");
			customersHttpParams.put("location_id", locationId);

			// If the device is connected to a network, send off the data
			// asynchronously
			if (Network.isOnline(getActivity())) {

				RestTask customersTask = new RestTask(getActivity(), getMinimalCustomersApiAction, null, false);
				customersTask.execute(customersHttpParams);

				// The dialog is dismissed by getMinimalCustomersReceiver when the reply arrives.
				progress = ProgressDialog.show(getActivity(), null, "Fetching " + customerTermPlural, true);

			} else {

				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();

			}
		}

		// Clears any selection from before the pause.
		selected = -1;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registrations in onResume, which register both receivers again on the
		// next resume.
		getActivity().unregisterReceiver(refreshAllDataReceiver);
		getActivity().unregisterReceiver(getMinimalCustomersReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.customers_list_menu, menu);

		// Items are taken by position in customers_list_menu, so reordering that menu changes
		// which items are hidden. In "select" mode positions 2 to 4 are hidden; otherwise position
		// 2 is titled with the plural appointment term.
		MenuItem mi2 = menu.getItem(2);
		MenuItem mi3 = menu.getItem(3);
		MenuItem mi4 = menu.getItem(4);

		if (appointmentFunction.equalsIgnoreCase("select") == false) {

			mi2.setTitle(appointmentTermPlural);
		} else {

			mi2.setEnabled(false);
			mi2.setVisible(false);
			mi3.setEnabled(false);
			mi3.setVisible(false);
			mi4.setEnabled(false);
			mi4.setVisible(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean selectionMade = false;

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.refresh:

			otherViewSelectedCallback.onOtherViewSelected();

			Map<String, String> flurryParamsRefreshCustomers = new HashMap<String, String>();
			flurryParamsRefreshCustomers.put("accountNumber", loginPreferences.getString("accountNumber", ""));
			FlurryAgent.logEvent("refreshCustomers", flurryParamsRefreshCustomers, true);

			// Restarts the activity with its own intent, so its extras such as appointmentFunction
			// are kept and a new instance fetches again in onResume.
			Intent refreshIntent = getActivity().getIntent();
			getActivity().finish();
			startActivity(refreshIntent);

			selectionMade = true;

			return selectionMade;

		case R.id.help:

			Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
			startActivity(helpIntent);

			selectionMade = true;

			return selectionMade;

		case R.id.refreshAllData:

			if (Network.isOnline(getActivity())) {

				otherViewSelectedCallback.onOtherViewSelected();

				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("refreshAllData", flurryParams, true);

				final Map<String, String> allDataHttpParams = new HashMap<String, String>();
				allDataHttpParams.put("resource", "alldata");
				allDataHttpParams.put("action", "refreshalldata");

				// Start a restClient for refreshing the appointments
				RestTask allDataTask = new RestTask(getActivity(), refreshAllDataApiAction, staffOrRoomsId, false);

				// The reply goes to refreshAllDataReceiver, which also ends the "refreshAllData"
				// timed Flurry event started above.
				allDataTask.execute(allDataHttpParams);

				progress = ProgressDialog.show(getActivity(), null, "Refreshing All Data", true);

			} else {

				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();

			}

			selectionMade = true;

			return selectionMade;

		case R.id.logout:

			Intent broadcastIntent = new Intent();
			// Logout is not handled here. It is only broadcast, so whichever receivers listen for
			// this action must act on it.
			broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
			getActivity().sendBroadcast(broadcastIntent);

			selectionMade = true;

			return selectionMade;

		case R.id.viewDay:

			otherViewSelectedCallback.onOtherViewSelected();

			// appointmentMethod defaults to "SAPTS". Any value other than SAPTS or MAPTS opens no
			// screen, but the callback has already been called and true is still returned.
			if (loginPreferences.getString("appointmentMethod", "SAPTS").equalsIgnoreCase("SAPTS")) {
				Intent customAppointmentsDayIntent = new Intent(getActivity(), CustomAppointmentsDayActivity.class);
				startActivity(customAppointmentsDayIntent);
			} else if (loginPreferences.getString("appointmentMethod", "SAPTS").equalsIgnoreCase("MAPTS")) {
				Intent customMAPTSDayIntent = new Intent(getActivity(), CustomMAPTSDayActivity.class);
				startActivity(customMAPTSDayIntent);
			}

			selectionMade = true;

			return selectionMade;

		case R.id.createCustomer:

			if (Network.isOnline(getActivity())) {

				otherViewSelectedCallback.onOtherViewSelected();

				Intent createCustomerIntent = new Intent(getActivity(), CustomerCreateUpdateActivity.class);
				createCustomerIntent.putExtra("function", "create");

				// In "select" mode the creation screen is started for a result with request code
				// 1, and "select" is passed on to it.
				if (appointmentFunction.equalsIgnoreCase("select") == false) {
					startActivity(createCustomerIntent);
				} else {

					createCustomerIntent.putExtra("appointmentFunction", "select");
					startActivityForResult(createCustomerIntent, 1);
				}

			} else {

				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();

			}

			selectionMade = true;

			return selectionMade;

		default:
			break;
		}

		// Items not handled above return false, so other handlers may still process them.
		return selectionMade;
	}

	/**
	 * Captures the customer the user touches in the custom list view and
	 * passes it on to the parent activity.
	 * 
	 */
	public boolean onTouch(View v, MotionEvent e) {

		int xCoordinate;
		int yCoordinate;

		// Coordinates are relative to cclv, because the listener is attached to it, and they are
		// truncated to int before the containment test.
		xCoordinate = (int) e.getX();
		yCoordinate = (int) e.getY();

		if (e.getAction() == MotionEvent.ACTION_UP) {

			// Loop through the Array of RectF objects. Use the contains method
			// to see if the user selection is in the bounds of one of the
			// rectangles.
			int count = 0;
			// rectArray is assumed to line up index for index with customers. If rectangles
			// overlap, the last match wins; a touch outside all of them leaves selected at -1.
			selected = -1;
			for (RectF r : cclv.rectArray) {

				if (r.contains(xCoordinate, yCoordinate)) {
					selected = count;
				}

				count += 1;
			}

			// Before any data has arrived, customers is empty, so a touch on a drawn rectangle
			// does nothing. Example: touching the fourth rectangle sets selected to 3 and sends
			// customers.get(3) and customerStrings.get(3).
			if (selected >= 0 && customers.isEmpty() == false) {

				Map<String, String> customer = customers.get(selected);

				String customerString = customerStrings.get(selected);

				customerId = customer.get("customer_id");

				customerSelectedCallback.onCustomerSelected(customerId, customerString);

			} // end: if(selected >= 0)

		} // end: if(e.getAction() == MotionEvent.ACTION_UP)

		// Returning true consumes every touch, including down and move events, so the list view's
		// own touch handling never runs.
		return true;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent e) {

		// Capture the event when the user presses the ENTER button on the soft
		// keyboard
		if ((e == null || e.getAction() == KeyEvent.ACTION_UP) && view == customerSearch) {

			String nameSearch = view.getText().toString();

			// Show a message if user attempts to hit filter without including a
			// query
			if (nameSearch.equals("")) {

				// Example: a stored count of 120 (at most 4000) picks enterSearchQueryRefresh,
				// while 4500 picks enterSearchQuery.
				int id = customerCount <= countLimit ? R.string.enterSearchQueryRefresh : R.string.enterSearchQuery;

				// Create another alert stating that a query must be entered
				alertParameters.resetParameters();
				alertParameters.setDialog(CustomAlertDialogFragment.ALL_DATA_MESSAGE_DIALOG);
				alertParameters.setMessage(id);
				alertParameters.setCancelable(true);
				alertParameters.setNegativeButtonText(R.string.ok);
				CustomAlertDialogFragment filterAlertDialog = new CustomAlertDialogFragment(alertParameters);
				filterAlertDialog.show(getFragmentManager(), "dialog");

			} else {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				// Pass this data to Flurry for tracking:
				FlurryAgent.logEvent("filterCustomerList");

				// Clearing the list before the request makes the receiver's results replace the
				// old list rather than add to it.
				customers = new ArrayList<Map<String, String>>();

				final Map<String, String> customersHttpParams = new HashMap<String, String>();
				customersHttpParams.put("resource", "customers");
				customersHttpParams.put("action", "getminimalcustomers");
				customersHttpParams.put("nameSearch", nameSearch);
				customersHttpParams.put("countLimit", Integer.toString(countLimit));

				// If the device is connected to a network, send off the data
				// asynchronously
				if (Network.isOnline(getActivity())) {

					RestTask customersTask = new RestTask(getActivity(), getMinimalCustomersApiAction, null, false);
					customersTask.execute(customersHttpParams);

					progress = ProgressDialog.show(getActivity(), null, "Filtering " + customerTerm + " List", true);

				} else {

					Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG)
							.show();
				}
			}

		}

		return true;
	}

	/**
	 * Resets the shared alertParameters first so that settings from earlier dialogs don't carry
	 * over. Both receivers call this when the response is "authFirst".
	 */
	private void showTimedOutAlertDialog() {

		alertParameters.resetParameters();
		alertParameters.setDialog(CustomAlertDialogFragment.SESSION_TIMED_OUT_DIALOG);
		alertParameters.setCancelable(true);
		alertParameters.setTitle(R.string.timeOutTitle);
		alertParameters.setMessage(R.string.timeOutAlert);
		alertParameters.setNegativeButtonText(R.string.ok);

		CustomAlertDialogFragment sessionTimedOutDialog = new CustomAlertDialogFragment(alertParameters);

		sessionTimedOutDialog.show(getFragmentManager(), "dialog");
	}

	private BroadcastReceiver getMinimalCustomersReceiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {

			// The dialog is dismissed and cleared whatever the response, including when parsing
			// later fails.
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}

			try {

				// The extra carries only a status. On success, the JSON payload is read from
				// loginPreferences under "apiResult".
				String apiResult = intent.getStringExtra("httpResponse");

				// Service timed out
				if (apiResult.equalsIgnoreCase("authFirst")) {

					showTimedOutAlertDialog();

				}
				// Service succeeded
				else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {

					try {

						// Pull the data received from the API out of our
						// SharedPreferences object
						apiResult = loginPreferences.getString("apiResult", "");

						JSONObject customerObject = new JSONObject(apiResult);

						// This local shadows the field of the same name, so the stored count is
						// reached through CustomCustomerListFragment.this further down. A
						// non-numeric "count" throws NumberFormatException, which is handled by
						// the outer RuntimeException catch and not by the JSONException catch.
						int customerCount = Integer.parseInt(customerObject.getString("count"));

						// Example: a count of 250 parses 250 entries, while a count of 4000 is not
						// below the limit and shows tooManyResults.
						if (customerCount < countLimit) {

							JSONArray customerArray = customerObject.getJSONArray("data");

							/**
							 * Convert Array of JSON objects returned by HTTP
							 * response to ArrayList of Hash Maps
							 */
							customerStrings = new ArrayList<String>();

							if (customerCount == 0) {

								int id = CustomCustomerListFragment.this.customerCount <= countLimit ? R.string.noResultsFoundRefresh
										: R.string.noResultsFound;

								// Create an alert stating that no results
								// were found
								alertParameters.resetParameters();
								alertParameters.setDialog(CustomAlertDialogFragment.ALL_DATA_MESSAGE_DIALOG);
								alertParameters.setMessage(id);
								alertParameters.setCancelable(true);
								alertParameters.setNegativeButtonText(R.string.ok);
								CustomAlertDialogFragment filterAlertDialog = new CustomAlertDialogFragment(
										alertParameters);
								filterAlertDialog.show(getFragmentManager(), "dialog");

							} else {

								// The loop runs over the reported count rather than the array
								// length. Each customer's values are copied as strings through
								// getString.
								for (int i = 0; i < customerCount; i++) {

									Map<String, String> customer = new HashMap<String, String>();
									JSONObject customerData = customerArray.getJSONObject(i);

									// customerStrings and customers are appended in the same
									// iteration, which keeps their indices aligned for onTouch.
									customerStrings.add(customerData.toString());

									Iterator<String> niter = customerData.keys();
									while (niter.hasNext()) {
										String key = niter.next();
										customer.put(key, customerData.getString(key));
									}

									customers.add(customer);
								}
							}
						}

						else {

							// Create an alert stating that there are too
							// many results
							alertParameters.resetParameters();
							alertParameters.setDialog(CustomAlertDialogFragment.ALL_DATA_MESSAGE_DIALOG);
							alertParameters.setMessage(R.string.tooManyResults);
							alertParameters.setCancelable(true);
							alertParameters.setNegativeButtonText(R.string.ok);
							CustomAlertDialogFragment filterAlertDialog = new CustomAlertDialogFragment(
									alertParameters);
							filterAlertDialog.show(getFragmentManager(), "dialog");
						}

					} catch (JSONException e) {
						// After a parse failure, the view below is still updated with whatever
						// entries were added before the exception.
						Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
						Crashlytics.logException(e);
					}

					// Update the custom ListView with customer data
					cclv.invalidate();
					// Runs for zero results and too many results as well, so after a search the
					// view shows the list that was just cleared.
					cclv.SetConfig(customers);
					cclv.requestLayout();

				} // end: else if (apiResult.equalsIgnoreCase("connectionSucceeded"))

			} catch (RuntimeException e) {

				// Also reached when the "httpResponse" extra is null, because equalsIgnoreCase
				// then throws NullPointerException. The offline toast appears only if onResume
				// never saw a network.
				if (online == false) {
					Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();
				}

				Log.e(tag, "Could not parse API result: " + e.getMessage());
				Crashlytics.logException(e);

				// Pass this data to Flurry for tracking:
				Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
				flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
			}
		}

	};

	private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Remove the progress dialog from the screen
			if (progress != null) {
				// This receiver does not parse any payload; it only reports whether the refresh
				// succeeded or the session timed out.
				progress.dismiss();
			}

			// End the FlurryAgent timer for refreshing all data
			FlurryAgent.endTimedEvent("refreshAllData");

			// Any value other than the two checked below produces no message.
			String apiResult = intent.getStringExtra("httpResponse");

			// Service timed out
			if (apiResult.equalsIgnoreCase("authFirst")) {

				showTimedOutAlertDialog();

			}
			// Service succeeded
			else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {

				Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT).show();
			}

		}

	};
}
