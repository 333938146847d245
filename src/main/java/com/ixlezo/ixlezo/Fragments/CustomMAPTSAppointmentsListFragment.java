/*
 * Shows the appointments booked in one time slot, which arrives as a JSON "slotString" in the
 * fragment arguments or saved state. onStart reads the arguments and onResume parses the slot and
 * registers the broadcast receivers. onResume then calls updateMAPTSAppointmentsList, which starts
 * a RestTask. getAppointmentsReceiver reads the stored reply, rebuilds the appointment lists and
 * hands them to the custom list view. Taps are matched against the view's rectangles and passed to
 * the host activity's callbacks, and long presses open a status dialog. The receivers are live
 * only between onResume and onPause, and the displayPrefs flag "goingToAppointment" tells onPause
 * whether a tap is leaving for an appointment.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.AppointmentCreateActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomMAPTSAppointmentsListView;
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

public class CustomMAPTSAppointmentsListFragment extends SherlockFragment implements View.OnTouchListener, View.OnLongClickListener {

	/**
	 * Values parsed from the current slot. reserved starts at "0" so onCreateOptionsMenu can
	 * compare it before any slot has been parsed.
	 */
	private String appointmentId, typeId, date, startTime, endTime, slotString,
	staffOrRoomsId, reserved = "0", accessType, viewOnlyStrict,
	appointmentTerm, appointmentTermPlural, locationId, locationName;

	private SharedPreferences apPreferences, loginPreferences, userPreferences, displayPreferences;

	private SharedPreferences.Editor loginPreferencesEditor, displayPreferencesEditor;

	/**
	 * Replaced with a new list on each refresh rather than cleared, so the view gets a fresh
	 * instance from SetConfig.
	 */
	private List<Map<String, String>> appointments;

	/**
	 * Every slot field is stored as a string through getString, so numeric fields such as
	 * slotsOccupied must be parsed with Integer.parseInt.
	 */
	private Map<String, String> slot;

	private ArrayList<String> appointmentStrings;

	private SQLiteAdapter mDbHelper;

	private ProgressDialog progress;

	private CustomMAPTSAppointmentsListView cmalv;

	private static final String tag = "CustomMAPTSAppointmentsListFragment";

	CustomAlertDialogPrameters alertParameters;

	/**
	 * selected is -1 when nothing is chosen; otherwise it is the index of the hit rectangle, used
	 * as an index into appointments and appointmentStrings.
	 */
	private int selected, appointmentsPerSlot, slotsOccupied, startTimeInt,
	endTimeInt;

	/**
	 * Last touch position, recorded by onTouch and reused by onLongClick, which receives no
	 * coordinates of its own.
	 */
	private float x, y;

	/**
	 * longTouched is set when onLongClick opens the status dialog and is consumed by the next
	 * ACTION_UP so the same gesture is not also handled as a tap. online is the network state seen
	 * in onResume.
	 */
	private boolean longTouched = false, online = false;

	/**
	 * eventTime is the press length in milliseconds: down at 1000 and up at 1650 gives 650. It is
	 * reset to 0 on each list refresh.
	 */
	private long eventTime, eventStart, eventEnd;

	/**
	 * The host activity must implement both listener interfaces; onAttach casts the activity to
	 * each one.
	 */
	public interface OnAppointmentSelectedListener{
		public void onAppointmentSelected(String appointmentId, String appointmentString);
	}

	OnAppointmentSelectedListener appointmentSelectedCallback;

	public interface OnReserveSelectedListener{
		public void onReserveSelected(String appointmentId, String appointmentString);
	}

	OnReserveSelectedListener reserveSelectedCallback;

	/**
	 * Loads all preferences once per attach. The location falls back from loginPrefs to
	 * userPreferences and is written back to loginPrefs, so later reads find it there. For
	 * example, a missing locationId with location_id "12" in userPreferences yields "12", and "12"
	 * is stored.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		alertParameters = new CustomAlertDialogPrameters();
		loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		loginPreferencesEditor = loginPreferences.edit();
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
		accessType = loginPreferences.getString("accessType", "");
		userPreferences  = getActivity().getSharedPreferences("userPreferences",  Context.MODE_PRIVATE);
		locationId = loginPreferences.getString("locationId", userPreferences.getString("location_id", ""));
		locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name", ""));
		loginPreferencesEditor.putString("locationId", locationId);
		loginPreferencesEditor.putString("locationName", locationName);
		loginPreferencesEditor.commit();
		displayPreferences = getActivity().getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		displayPreferencesEditor = displayPreferences.edit();
		apPreferences = getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		viewOnlyStrict = apPreferences.getString("view_only_strict", "");
		appointmentTerm = apPreferences.getString("appts_name", "");
		appointmentTermPlural = apPreferences.getString("appts_name_plural", "");

		// The cast failure is logged to Crashlytics and rethrown with a message naming the
		// activity, so attaching to a host without the listener fails at once.
		try {
			appointmentSelectedCallback = (OnAppointmentSelectedListener) activity;
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString() + " must implement OnAppointmentSelectedListener");
		}

		try {
			reserveSelectedCallback = (OnReserveSelectedListener) activity;
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString() + " must implement OnReserveSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new SQLiteAdapter(getActivity());
		// On first creation savedInstanceState is null; the resulting NullPointerException is only
		// logged, and slotString is then taken from the arguments in onStart.
		try {
			slotString = savedInstanceState.getString("slotString");
		} catch (NullPointerException npe) {
			Log.e(tag,"No slotString-si");
			Crashlytics.logException(npe);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.custom_mapts_appointments_list, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		// Flurry continues the same session if the fragment starts again within 60000 ms, which is
		// 60 seconds.
		FlurryAgent.setContinueSessionMillis(60000l);
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
		// onStart runs after onCreate, so a slotString in the arguments replaces one restored from
		// saved state.
		Bundle args = getArguments();
		if (args != null){
			slotString = args.getString("slotString");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A dialog left over from before a pause is closed here, because its receiver was
		// unregistered and could not dismiss it.
		if (progress != null){
			progress.dismiss();
			progress = null;
		}
		setHasOptionsMenu(true);
		online = Network.isOnline(getActivity());
		// Sets the slot counts before the menu is built. A null or malformed slotString is only
		// logged and leaves the previous counts in place.
		slot = new HashMap<String, String>();
		try {
			final JSONObject slotObject = new JSONObject(slotString);
			Iterator<String> keys = slotObject.keys();
			while (keys.hasNext() ) {
				String key = keys.next();
				slot.put(key, slotObject.getString(key));
			}
			slotsOccupied = Integer.parseInt(slot.get("slotsOccupied"));
			appointmentsPerSlot = Integer.parseInt(slot.get("num_appts_per_slot"));
		} catch (JSONException je) {
			Log.e(tag,"JSON Exception: " + je.getMessage());
			Crashlytics.logException(je);
		} catch (NullPointerException npe) {
			Log.e(tag,"JSON Null: " + npe.getMessage());
			Crashlytics.logException(npe);
		}
		// Cleared on each resume, so onPause sees true only when a tap made after this resume
		// opened an appointment.
		displayPreferencesEditor.putBoolean("goingToAppointment", false);
		displayPreferencesEditor.commit();
		// Every receiver registered here is unregistered in onPause, so broadcasts that arrive
		// while paused are not handled.
		getActivity().registerReceiver(refreshAllDataReceiver, new IntentFilter(refreshAllDataApiAction));
		getActivity().registerReceiver(getAppointmentsReceiver, new IntentFilter(getAppointmentsForSlotApiAction));
		getActivity().registerReceiver(updateAppointmentReceiver, new IntentFilter(updateAppointmentApiAction));
		updateMAPTSAppointmentsList(slotString);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The main view title is hidden when the pause comes from opening an appointment and shown
		// otherwise.
		if (displayPreferences.getBoolean("goingToAppointment", false)){
			displayPreferencesEditor.putBoolean("displayMainViewTitle", false);
		} else {
			displayPreferencesEditor.putBoolean("displayMainViewTitle", true);
		}
		displayPreferencesEditor.commit();
		getActivity().unregisterReceiver(refreshAllDataReceiver);
		getActivity().unregisterReceiver(updateAppointmentReceiver);
		getActivity().unregisterReceiver(getAppointmentsReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the slot after the fragment is recreated.
		outState.putString("slotString", slotString);
	}

	/**
	 * Resets the appointment list, parses the slot, sets the title and starts the fetch.
	 * The list starts empty on each call, and getAppointmentsReceiver fills a new one from the reply.
	 * selected is always back to -1 when this returns.
	 */
	public void updateMAPTSAppointmentsList(String slotString) {
		// A fresh press length is kept for each list load, so listViewLongClick logs 0 until a tap
		// completes.
		eventTime = 0l;
		appointments =  new ArrayList<Map<String, String>>();
		slot = new HashMap<String, String>();
		try {
			final JSONObject slotObject = new JSONObject(slotString);
			Iterator<String> keys = slotObject.keys();
			while (keys.hasNext() ) {
				String key = keys.next();
				slot.put(key, slotObject.getString(key));
			}
			date = slot.get("date");
			startTime = slot.get("start_time");
			endTime = slot.get("end_time");
			// Both times must parse as integers; the integer forms feed the title and the
			// create-appointment intent.
			startTimeInt = Integer.parseInt(startTime);
			endTimeInt = Integer.parseInt(endTime);
			slotsOccupied = Integer.parseInt(slot.get("slotsOccupied"));
			appointmentsPerSlot = Integer.parseInt(slot.get("num_appts_per_slot"));
			reserved = slot.get("reserved");
			// The date is converted from yyyyMMdd to "EEE, MMM dd" and followed by the start and
			// end slot times.
			getActivity().setTitle(Months.convertDate(date,"yyyyMMdd","EEE, MMM dd")  + ", " 
					+ Times.getSlotTime(startTimeInt, true) + " - " + Times.getSlotTime(endTimeInt, true));
			// The view is looked up on each call, so this needs getView() to be non-null. A null
			// view raises the NullPointerException handled below.
			cmalv = (CustomMAPTSAppointmentsListView) getView().findViewById(R.id.customMAPTSAppoinmentsListView);
			cmalv.emptyView = false;
			cmalv.setOnTouchListener(this);
			cmalv.setOnLongClickListener(this);
			this.slotString = slotString;
			// Request parameters that RestTask sends. The slot bounds, staff or room id and
			// location together identify the slot on the server.
			final Map<String, String> httpParams = new HashMap<String, String>();
			httpParams.put("resource", "slots");
			httpParams.put("action", "getappointmentsforslot");
			httpParams.put("date", date);
			httpParams.put("slotStartTime", startTime);
			httpParams.put("slotEndTime", endTime);
			httpParams.put("employeeId", staffOrRoomsId);
			httpParams.put("location_id", locationId);
			// When offline no request is made; the toast shows and the view is given the emptied
			// list. Otherwise the progress dialog is dismissed by the receiver for this action.
			if (Network.isOnline(getActivity())) {
				// RestTask is given the same action string that getAppointmentsReceiver listens
				// for, which is how the reply gets back to this fragment.
				final RestTask getAppointments = new RestTask(getActivity(), getAppointmentsForSlotApiAction,
						null, false);
				getAppointments.execute(httpParams);
				// The indeterminate progress dialog is shown after the task starts and stays up
				// until a receiver dismisses it.
				progress = ProgressDialog.show(getActivity(), null, "Fetching " + appointmentTermPlural, true);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
				cmalv.SetConfig(appointments);
				cmalv.requestLayout();
			}
		} catch (JSONException e) {
			Log.e(tag,"Couldn't parse JSON result: " + e.getMessage());
		} catch (NullPointerException npe) {
			Log.e(tag, "SlotString is null: " + npe.getMessage());
		}
		selected = -1;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mapts_appointments_list_menu, menu);
		// When the day fragment container is present, the first eight items are hidden and the add
		// item is at index 9; otherwise it is at index 1.
		if (getActivity().findViewById(R.id.custom_mapts_day_fragment_container) != null){
			final MenuItem mi9 = menu.getItem(9);
			mi9.setTitle("Add " + appointmentTerm);
			for (int i = 0; i < 8; i++) {
				MenuItem mi = menu.getItem(i);
				mi.setEnabled(false);
				mi.setVisible(false);
			}
			// Add is hidden for access type "v", for a reserved slot ("1"), or for a full slot
			// when prompt_for_overrides is "no" (the default when unset). For example, 3 occupied
			// of 3 per slot hides it under "no" but keeps it under "yes".
			if (accessType.equalsIgnoreCase("v") ||
					(slotsOccupied >= appointmentsPerSlot &&
					apPreferences.getString("prompt_for_overrides", "no").equalsIgnoreCase("no"))
					|| reserved.equals("1")) {
				mi9.setEnabled(false);
				mi9.setVisible(false);
			}
		} else {
			final MenuItem mi1 = menu.getItem(1);
			mi1.setTitle("Add " + appointmentTerm);
			if (accessType.equalsIgnoreCase("v") ||
					(slotsOccupied >= appointmentsPerSlot &&
					apPreferences.getString("prompt_for_overrides", "no").equalsIgnoreCase("no"))
					|| reserved.equals("1")) {
				mi1.setEnabled(false);
				mi1.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids return false, so the event can be handled elsewhere.
		boolean retVal = true;
		switch (item.getItemId()) {
			case R.id.createAppointment:
				if (Network.isOnline(getActivity())) {
					final Intent createAppointmentIntent = new Intent(getActivity(), AppointmentCreateActivity.class);
					// The create screen receives the slot date as a string and the start time as
					// an int.
					createAppointmentIntent.putExtra("currentDate", date);
					createAppointmentIntent.putExtra("startTime", startTimeInt);
					startActivity(createAppointmentIntent);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.refreshCMALF:
				final Map<String, String> flurryParamsRefreshList = new HashMap<String, String>();
				flurryParamsRefreshList.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				// Logged as a timed Flurry event before the list is reloaded for the same slot.
				FlurryAgent.logEvent("refreshmaptsApptList", flurryParamsRefreshList, true);
				this.updateMAPTSAppointmentsList(slotString);
				break;
			default:
				retVal = false;
				break;
		}
		return retVal;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The press start is recorded on ACTION_DOWN; ACTION_UP subtracts it to get eventTime.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			eventStart = event.getEventTime();
		}
		// Returning false lets the view run its own touch handling, which is what detects the long
		// click that calls onLongClick.
		boolean retVal = false;
		// The coordinates are cut to whole pixels before being stored as floats: 120.7 becomes
		// 120.0.
		x = (int) event.getX();  
		y = (int) event.getY();  
		if (event.getAction() == MotionEvent.ACTION_UP) {
			eventEnd = event.getEventTime();
			eventTime = eventEnd - eventStart;
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("eventTime", Long.toString(eventTime));
			FlurryAgent.logEvent("listViewLongPress", flurryParams, true);
			if (!longTouched) {
				int count = 0;
				// Every rectangle is tested without stopping, so when rectangles overlap the last
				// one containing the point wins.
				for (RectF rect : cmalv.rectArray) {
					if (rect.contains(x, y)) {
						selected = count;
					}
					count++;
				}
				// Access type "v" with view_only_strict "yes" makes taps select nothing.
				if (accessType.equalsIgnoreCase("v") && viewOnlyStrict.equalsIgnoreCase("yes")){
					selected = -1;
				}
				if (selected >= 0) {
					final Map<String, String> appointment = appointments.get(selected);
					final String appointmentString = appointmentStrings.get(selected);
					// selected is reset before the callbacks run, so the next touch starts with no
					// selection.
					selected = -1;
					typeId = appointment.get("type_id");
					appointmentId = appointment.get("appt_id");
					displayPreferencesEditor.putBoolean("goingToAppointment", true);
					displayPreferencesEditor.commit();
					// Type ids "6" and "8" go to the reserve callback, and only when the access
					// type is not "v"; every other type goes to the appointment callback.
					if (typeId.equals("6") || typeId.equals("8")) {
						if (!accessType.equalsIgnoreCase("v")){
							reserveSelectedCallback.onReserveSelected(appointmentId, appointmentString);
							// The return value becomes whatever the activity's onTouchEvent
							// returns for this ACTION_UP.
							retVal = getActivity().onTouchEvent(event);
						}
					} else {
						appointmentSelectedCallback.onAppointmentSelected(appointmentId, appointmentString);
						retVal = getActivity().onTouchEvent(event);
					}
				}
			} else {
				// The ACTION_UP that ends a long press only clears the flag, so no tap is reported
				// for it.
				longTouched = false;
			}
		}
		return retVal;
	}

	@Override
	public boolean onLongClick(View view) {
		// x and y come from the latest onTouch event, and eventTime still holds the previous
		// completed press, or 0 after a refresh.
		boolean retVal = false;
		final Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
		flurryParamsRefreshDay.put("eventTime", Long.toString(eventTime));
		flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
		FlurryAgent.logEvent("listViewLongClick", flurryParamsRefreshDay);
		int count = 0;
		for (RectF rect : cmalv.rectArray) {
			if (rect.contains(x, y)) {
				selected = count;
				// After a hit the point is moved to (0,0), so the remaining rectangles are tested
				// against the origin.
				x = 0;
				y = 0;
			}
			count++;
		}
		if (accessType.equalsIgnoreCase("v") &&
				viewOnlyStrict.equalsIgnoreCase("yes")){
			selected = -1;
		}
		if (selected >= 0) {
			final Map<String, String> appointment = appointments.get(selected);
			selected = -1;
			appointmentId = appointment.get("appt_id");
			typeId = appointment.get("type_id");
			// Types "6" and "8" open no dialog: the method returns false and longTouched stays
			// false, so the following ACTION_UP is handled as a tap.
			if (!typeId.equals("6") && !typeId.equals("8")) {
				longTouched = true;
				// The shared parameters object is reset first so that values from an earlier
				// dialog do not carry over.
				alertParameters.resetParameters();
				alertParameters.setDialog(CustomAlertDialogFragment.LONG_TOUCH_DIALOG);
				alertParameters.setCancelable(true);
				alertParameters.setTitle(R.string.newStatus);
				alertParameters.setmDbHelper(mDbHelper);
				alertParameters.setAppointmentId(appointmentId);
				alertParameters.setAppointmentTerm(appointmentTerm);
				alertParameters.setLocationId(locationId);
				final CustomAlertDialogFragment longTouchDialog = new CustomAlertDialogFragment(alertParameters);
				longTouchDialog.show(getFragmentManager(), "dialog");
				retVal = true;
			}
		}
		return retVal;
	}
	
	/**
	 * The broadcast actions RestTask replies on. The slot action is also the loginPrefs key under
	 * which its reply body is stored.
	 */
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	private final String updateAppointmentApiAction = "com.appointment-plus.appointments.updateAppointment";
	private final String getAppointmentsForSlotApiAction = "com.appointment-plus.slots.getAppointmentsForSlot";

	/**
	 * The "httpResponse" extra holds only a status word; the response body is read from the
	 * loginPrefs entry named after this action. A missing extra throws a NullPointerException, which the
	 * outer RuntimeException catch handles.
	 */
	private BroadcastReceiver getAppointmentsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nulled after dismissal so that onResume does not dismiss the same dialog again.
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			try {
				String apiResult = intent.getStringExtra("httpResponse");
				// If the API result is 'authFirst', display alert dialog.
				if (apiResult.equalsIgnoreCase("authFirst")) {
					showTimedOutAlertDialog();
				} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
					// Parse the result and add the appointments to the list
					String result = null;
					JSONArray jsonArray;
					try {
						result = loginPreferences.getString(getAppointmentsForSlotApiAction, "");
						final JSONObject jsonReader = new JSONObject(result);
						jsonArray = jsonReader.getJSONArray("data");
						// Both lists are rebuilt for each response and filled in the same order, so
						// a tapped index selects the matching entry in both.
						appointmentStrings =  new ArrayList<String>();
						appointments =  new ArrayList<Map<String, String>>();
						int countArr = jsonArray.length();
						for (int j = 0; j < countArr; j++) {
							final Map<String, String> map = new HashMap<String, String>();
							final JSONObject appointmentJSON = jsonArray.getJSONObject(j);
							appointmentStrings.add(appointmentJSON.toString());
							Iterator<String> keys = appointmentJSON.keys();
							while (keys.hasNext() ) {
								String key = keys.next();
								map.put(key, appointmentJSON.getString(key));
							}
							appointments.add(map);
						}
					} catch (JSONException e) {
						Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
						Crashlytics.logException(e);
					}
					// SetConfig runs even after a parse error. The view then gets the old list if
					// parsing failed before the lists were replaced, or a partly filled one if it
					// failed midway.
					try {
						cmalv.SetConfig(appointments);
						cmalv.requestLayout();
					} catch (NullPointerException npe) {
						Log.e(tag, "Could not run SetConfig: " + npe.getMessage());
						Crashlytics.logException(npe);
					} catch (IllegalArgumentException iae) {
						Log.e(tag, "Could not run SetConfig: " + iae.getMessage());
						Crashlytics.logException(iae);
					}
				}
			} catch (RuntimeException re) {
				// The offline toast is shown only when onResume found no network; other failures
				// are only logged and sent to Crashlytics and Flurry.
				if (!online) {
					Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();
				}
				Log.e(tag,"Could not parse API result: " + re.getMessage());
				Crashlytics.logException(re);
				final Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
				flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
			}
		}
	};

	/**
	 * Reads the reply body from the loginPrefs key "apiResult". A "success" result reloads the
	 * current slot through updateMAPTSAppointmentsList; any other result, or unparsable JSON,
	 * shows the failure toast.
	 */
	private BroadcastReceiver updateAppointmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is dismissed but the field keeps its reference.
			if (progress != null) {
				progress.dismiss();
			}
			FlurryAgent.endTimedEvent("refreshAllData");
			String apiResult = intent.getStringExtra("httpResponse");
			// If the API result is 'authFirst', display alert dialog.
			if (apiResult.equalsIgnoreCase("authFirst")) {
				showTimedOutAlertDialog();
			} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
				String result;
				try {
					result = loginPreferences.getString("apiResult", "");
					final JSONObject jObject = new JSONObject(result);
					String resultCode = jObject.getString("result");
					if (resultCode.equals("success")) {
						Toast.makeText(context, appointmentTerm + " Updated", Toast.LENGTH_SHORT).show();
						final Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
						flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
						FlurryAgent.logEvent("appointmentStatusUpdated", flurryParamsRefreshDay);
						updateMAPTSAppointmentsList(slotString);
					} else {
						Toast.makeText(context, appointmentTerm + " Could Not Be Updated", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(context, appointmentTerm + " Could Not Be Updated", Toast.LENGTH_SHORT).show();
					Crashlytics.logException(e);
				}
			}
		}
	};

	/**
	 * Only reports the refresh outcome; the list is not reloaded here.
	 */
	private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (progress != null) {
				progress.dismiss();
			}
			FlurryAgent.endTimedEvent("refreshAllData");
			String apiResult = intent.getStringExtra("httpResponse");
			// If the API result is 'authFirst', display alert dialog.
			if (apiResult.equalsIgnoreCase("authFirst")) {
				showTimedOutAlertDialog();
			} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
				Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Shared by all three receivers when the reply is "authFirst". The shared parameters are reset
	 * first so appointment details from a long-press dialog do not leak into this one.
	 */
	private void showTimedOutAlertDialog() {
		alertParameters.resetParameters();
		alertParameters.setDialog(CustomAlertDialogFragment.SESSION_TIMED_OUT_DIALOG);
		alertParameters.setCancelable(true);
		alertParameters.setTitle(R.string.timeOutTitle);
		alertParameters.setMessage(R.string.timeOutAlert);
		alertParameters.setNegativeButtonText(R.string.ok);
		final CustomAlertDialogFragment sessionTimedOutDialog = new CustomAlertDialogFragment(alertParameters);
		sessionTimedOutDialog.show(getFragmentManager(), "dialog");
	}
}
