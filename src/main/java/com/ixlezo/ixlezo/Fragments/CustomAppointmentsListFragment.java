/*
 * Shows one staff member's or room's appointments as a scrolling list over a date range kept in
 * the displayPrefs preferences, and turns taps, long presses and menu choices into navigation,
 * dialogs and requests. onAttach copies settings from four SharedPreferences files into fields and
 * requires the host activity to implement the three listener interfaces declared here. onResume
 * registers three broadcast receivers and starts a RestTask; the reply comes back as a broadcast,
 * and getAppointmentsReceiver then parses the JSON that loginPrefs holds under apiResult into the
 * appointments lists and passes them to the custom list view. onTouch and onLongClick share the
 * fields x, y, selected, whatSelected and longTouched, which they use to hit-test the rectangle
 * lists that view exposes. Many actions save new preference values and then finish and restart the
 * host activity with its own intent, so the screen reloads with those values.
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
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.APIApplication;
import com.ixlezo.ixlezo.AppointmentCreateActivity;
import com.ixlezo.ixlezo.CustomAppointmentsDayActivity;
import com.ixlezo.ixlezo.CustomAppointmentsMonthActivity;
import com.ixlezo.ixlezo.CustomCustomerListActivity;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomAppointmentsListView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the touch listener and the long-click listener of the list view, so both callbacks
 * read and write the same hit-test fields.
 */
public class CustomAppointmentsListFragment extends SherlockFragment implements View.OnTouchListener, View.OnLongClickListener {
	private static final String tag = "CustomAppointmentsListFragment";
	private ProgressDialog progress;
	private ScrollView customAppointmentsListSV;
	CustomAlertDialogPrameters alertParameters;
	/**
	 * Set when onLongClick opens the status dialog, so that onTouch clears it on the following
	 * ACTION_UP instead of treating that release as a tap.
	 */
	private boolean longTouched = false;
	private String loggedInUser;
	private String staffOrRoomsIdName;
	private String staffOrRoomsId;
	private String staffOrRoomsScreenName;
	private int locationCount;
	private String locationId;
	private String locationName;
	private int employeeCount;
	private int roomCount;
	private String currentDate;
	private String accessType;
	private String listViewStart;
	private String listViewEnd;
	private String listViewScrollTo;
	private String customerTermPlural;
	private String roomSharing;
	private String locationsShareStaff;
	private String quickReserveOff;
	private String quickReserveOffCC;
	private String viewOnlyStrict;
	private String viewOnlyAll;	
	private String staffTerm;
	private String staffTermPlural;
	private String roomTerm;
	private String roomTermPlural;
	private String locationTerm;
	private String appointmentTerm;
	private String appointmentTermPlural;
	/**
	 * Coordinates of the latest touch event, truncated to whole pixels in onTouch. onLongClick
	 * receives no event, so it reuses these values.
	 */
	private float x;
	private float y;
	/**
	 * Press timing in milliseconds, taken from MotionEvent event times. When onLongClick logs
	 * eventTime it still holds the duration of the previous completed touch, because a long click
	 * fires before its own release.
	 */
	private long eventStart;
	private long eventEnd;
	private long eventTime;
	private int scrollTo;
	private boolean online = false;
	private String typeId;
	private String appointmentId;
	private String lastDay;
	/**
	 * Index into whichever rectangle list matched, or -1 when nothing is selected; onResume and
	 * every consuming branch of onTouch reset it.
	 */
	private int selected;
	/**
	 * Says which list selected refers to: 0 none, 1 navigation rectangles, 2 appointment
	 * rectangles, 3 day-divider rectangles.
	 */
	private int whatSelected;
	private CustomAppointmentsListView calv;
	private SQLiteAdapter mDbHelper;
	OnAppointmentSelectedListener appointmentSelectedCallback;
	OnReserveSelectedListener reserveSelectedCallback;
	OnOtherViewSelectedListener otherViewSelectedCallback;
	/**
	 * Reassigned only in the navigation branch of onTouch; the refresh menu item uses its own
	 * local format instead.
	 */
	private SimpleDateFormat df;
	private SharedPreferences loginPreferences;
	private SharedPreferences.Editor loginPreferencesEditor;
	private SharedPreferences userPreferences;
	private SharedPreferences displayPreferences;
	private SharedPreferences.Editor displayPreferencesEditor;
	private SharedPreferences apPreferences;
	/**
	 * One map per appointment holding every JSON key with its value as a string. Taps and long
	 * presses look rows up by the position of the matching rectangle in calv.rectArray.
	 */
	private List<Map<String, String>> appointments;
	/**
	 * JSON text of each appointment, in the same order as appointments, so one index serves both
	 * lists; the text is handed to the selection callbacks.
	 */
	private ArrayList<String> appointmentStrings;

	//Constructor
	public CustomAppointmentsListFragment(){}

	//Interfaces
	public interface OnAppointmentSelectedListener {
		/**
		 * Receives the appointment id and the JSON text of the whole appointment object.
		 */
		public void onAppointmentSelected(String id, String jsonAppointmentArray);
	}

	public interface OnReserveSelectedListener {
		public void onReserveSelected(String id, String jsonReserveArray);
	}

	public interface OnOtherViewSelectedListener {
		public void onOtherViewSelected();
	}

	/**
	 * Each RestTask is given one of these actions, and onResume registers a receiver filtered on
	 * the same string, so each reply reaches its matching receiver.
	 */
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	private final String updateAppointmentApiAction = "com.appointment-plus.appointments.updateAppointment";
	private final String getAppointmentsApiAction = "com.appointment-plus.allData.getAppointments";

	/**
	 * Reads everything once per attach, after super.onAttach, so getActivity() is available. If
	 * the host does not implement a listener it logs the cast failure and rethrows it with the
	 * interface name, stopping the attach.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		

		alertParameters = new CustomAlertDialogPrameters();

		loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		loginPreferencesEditor = loginPreferences.edit();
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
		staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName", "");		
		staffOrRoomsScreenName = loginPreferences.getString("staffOrRoomsScreenName", "");
		currentDate = loginPreferences.getString("currentDate", "");
		accessType = loginPreferences.getString("accessType", "");
		lastDay = loginPreferences.getString("lastDay", "");

		userPreferences = getActivity().getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
		loggedInUser = userPreferences.getString("employee_id", "");

		// Prefers the location kept in loginPrefs and falls back to the user's own location from
		// userPreferences; the result is written back so later reads of loginPrefs find it.
		locationId = loginPreferences.getString("locationId", userPreferences.getString("location_id", ""));
		locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name", ""));
		loginPreferencesEditor.putString("locationId", locationId);
		loginPreferencesEditor.putString("locationName", locationName);
		loginPreferencesEditor.commit();

		displayPreferences = getActivity().getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		displayPreferencesEditor = displayPreferences.edit();
		// Each count is kept as a string and must hold a decimal integer, because Integer.parseInt
		// throws NumberFormatException on anything else, the empty default included.
		locationCount = Integer.parseInt(displayPreferences.getString("locationCount", ""));
		employeeCount = Integer.parseInt(displayPreferences.getString("employeeCount", ""));
		roomCount = Integer.parseInt(displayPreferences.getString("roomCount", ""));
		// Range bounds and the scroll target are yyyyMMdd strings, the format onTouch and onResume
		// use to parse and compare them.
		listViewStart = displayPreferences.getString("listViewStart", "");
		listViewEnd = displayPreferences.getString("listViewEnd", "");
		listViewScrollTo = displayPreferences.getString("listViewScrollTo", "");		

		apPreferences = getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		roomSharing = apPreferences.getString("room_sharing", "");
		quickReserveOff = apPreferences.getString("quick_reserve_off", "");
		quickReserveOffCC = apPreferences.getString("quick_reserve_off_cc", "");
		viewOnlyStrict = apPreferences.getString("view_only_strict", "");
		viewOnlyAll = apPreferences.getString("view_only_all", "");
		locationsShareStaff = apPreferences.getString("locations_share_staff", "");
		appointmentTerm = apPreferences.getString("appts_name", "");
		appointmentTermPlural = apPreferences.getString("appts_name_plural", "");
		customerTermPlural = apPreferences.getString("customers_name_plural", "");
		locationTerm = apPreferences.getString("location_name", "");
		roomTerm = apPreferences.getString("rooms_name", "");
		roomTermPlural = apPreferences.getString("rooms_name_plural", "");
		staffTerm = apPreferences.getString("staff_name", "");
		staffTermPlural = apPreferences.getString("staff_name_plural", "");

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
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
		try {
			otherViewSelectedCallback = (OnOtherViewSelectedListener) activity;
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString() + " must implement OnOtherViewSelectedListener");
		}

		// Seeds the shared dialog parameter object with the context values needed by the dialogs
		// this screen opens.
		alertParameters.setAppointmentTerm(appointmentTerm);
		alertParameters.setCurrentDate(currentDate);
		alertParameters.setRoomSharing(roomSharing);
		alertParameters.setStaffOrRoomsId(staffOrRoomsId);
		alertParameters.setStaffOrRoomsIdName(staffOrRoomsIdName);
		alertParameters.setStaffOrRoomsScreenName(staffOrRoomsScreenName);
		alertParameters.setStaffTerm(staffTerm);
		alertParameters.setStaffTermPlural(staffTermPlural);
		alertParameters.setRoomTerm(roomTerm);
		alertParameters.setRoomTermPlural(roomTermPlural);
		alertParameters.setLocationId(locationId);
		alertParameters.setLocationName(locationName);
	}

	/**
	 * Runs once per fragment instance, so the same helper is reused across resumes and passed into
	 * the dialogs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The staff and room menu items later change tableName on this helper before handing it to
		// a dialog.
		mDbHelper = new SQLiteAdapter(getActivity());
	}

	/**
	 * Inflates the layout and connects the custom list view to this fragment for touch and
	 * long-click events.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_appointments_list, container, false);

		calv=(CustomAppointmentsListView) view.findViewById(R.id.customAppoinmentsListView);
		calv.setOnTouchListener(this);
		calv.setOnLongClickListener(this);

		return view;
	}

	/**
	 * The analytics session starts here and ends in onStop, matching the period the fragment is
	 * visible; the continue-session setting is 60000 ms.
	 */
	@Override
	public void onStart() {
		super.onStart();

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
	}

	/**
	 * Each resume fetches the list again: it dismisses any leftover progress dialog, registers the
	 * receivers, clamps the range end and requests the appointments.
	 */
	@Override
	public void onResume() {		
		super.onResume();
		
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		
		//Make sure touch flag isn't set
		APIApplication myapp = (APIApplication) getActivity().getApplication();
		APIApplication.mTouchFlag = "0";
		setHasOptionsMenu(true);

		FlurryAgent.logEvent("listView");	

		// The online flag is only ever set to true here; getAppointmentsReceiver checks it before
		// it shows the offline toast.
		Network mNetwork = new Network();
		if (mNetwork.isOnline(getActivity())) {
			online = true;
		}

		//Method used is registerReceiver()
		getActivity().registerReceiver(refreshAllDataReceiver, new IntentFilter(refreshAllDataApiAction));
		getActivity().registerReceiver(getAppointmentsReceiver, new IntentFilter(getAppointmentsApiAction));
		// All three receivers are unregistered in onPause, so replies that arrive while the
		// fragment is paused do not reach it. The two calls must stay paired, because
		// Context.unregisterReceiver throws for a receiver that was never registered.
		getActivity().registerReceiver(updateAppointmentReceiver, new IntentFilter(updateAppointmentApiAction));

		//Use this to set a scroll container
		customAppointmentsListSV = (ScrollView) getView().findViewById(R.id.customAppointmentsListScrollView);

		// A fresh list on every resume, because getAppointmentsReceiver appends rows rather than
		// replacing the list.
		appointments = new ArrayList<Map<String, String>>();

		//Make sure the end of the list does not go past the last day.
		int end = Integer.parseInt(listViewEnd);
		// Both values are eight-digit yyyyMMdd strings, so comparing them as integers follows
		// calendar order. A later end is cut back to lastDay and saved.
		if ( end > Integer.parseInt(lastDay)) {
			listViewEnd = lastDay;
			displayPreferencesEditor.putString("listViewEnd", listViewEnd);
			displayPreferencesEditor.commit();
		}

		// The id parameter's key is whatever staffOrRoomsIdName holds; the change dialogs are
		// given employee_id or room_id for it, so one request serves both staff and rooms.
		HashMap<String, String> hParams = new HashMap<String, String>();
		hParams.put("resource", "appointments");
		hParams.put("action", "getappointmentsminimal");
		hParams.put(staffOrRoomsIdName, staffOrRoomsId);
		hParams.put("start_date", listViewStart);
		hParams.put("end_date", listViewEnd);
		
		if (Network.isOnline(getActivity())) {
			// The reply reaches getAppointmentsReceiver, which closes the progress dialog shown
			// just below.
			RestTask task = new RestTask(getActivity(), getAppointmentsApiAction, null, false);
			task.execute(hParams);
			progress = ProgressDialog.show(getActivity(), null, "Fetching " + appointmentTermPlural , true);
		} else {
			Toast.makeText(
					getActivity().getApplicationContext(), 
					R.string.offlineAlert,
					Toast.LENGTH_LONG
					).show();
		}

		//Set selected to a value that the OnTouch event can understand
		selected=-1;
		whatSelected=0;

	}	

	/**
	 * Reverses the registrations made in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();

		getActivity().unregisterReceiver(refreshAllDataReceiver);
		getActivity().unregisterReceiver(getAppointmentsReceiver);
		getActivity().unregisterReceiver(updateAppointmentReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getActivity());		 
	}

	/**
	 * Items are looked up by position: 1, 3 and 4 in the menu and 0 to 2 in item 4's submenu. The
	 * order in appointments_list_menu must therefore match these indexes.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.appointments_list_menu, menu);

		MenuItem mi1, mi3, mi4;

		mi1 = menu.getItem(1);
		mi3 = menu.getItem(3);
		mi3.setTitle(customerTermPlural);
		mi4 = menu.getItem(4);

		// View-only access hides items 1 and 3; item 4 stays only if view_only_all or
		// locations_share_staff is "yes".
		if(accessType.equalsIgnoreCase("v")) {
			mi1.setEnabled(false);
			mi1.setVisible(false);

			mi3.setEnabled(false);
			mi3.setVisible(false);

			if (!(viewOnlyAll.equalsIgnoreCase("yes") || locationsShareStaff.equalsIgnoreCase("yes"))) {
				mi4.setEnabled(false);
				mi4.setVisible(false);
			}
		}

		//If there's only one location and one employee, and no rooms or room sharing not set.
		if (  ((locationCount == 1 && employeeCount == 1) ) && (!(roomCount >= 1) || !roomSharing.equals("yes")) ) {

			// Example: one location, one employee and two rooms with room_sharing not "yes" hides
			// item 4. With room_sharing "yes", the else branch builds the submenu instead.
			mi4.setEnabled(false);
			mi4.setVisible(false);

		} else {

			//Submenu
			Menu sub4 = mi4.getSubMenu();

			// Going by the titles set below, submenu items 0, 1 and 2 change location, staff and
			// room.
			MenuItem mi40 = sub4.getItem(0);
			MenuItem mi41 = sub4.getItem(1);
			MenuItem mi42 = sub4.getItem(2);

			//If only one location or accessType is a or u or v AND lsshare is not set to "yes" disable
			if (locationCount == 1 ||  ( ( accessType.equalsIgnoreCase("a") || accessType.equalsIgnoreCase("u") || accessType.equalsIgnoreCase("v") ) && !locationsShareStaff.equalsIgnoreCase("yes") ) )  {

				mi40.setEnabled(false);
				mi40.setVisible(false);
			} else {
				mi40.setTitle("Change " + locationTerm);
			}

			//Only one employee or accessType is u, while searching by employee
			if (  (employeeCount == 1) && staffOrRoomsIdName.equalsIgnoreCase("employee_id")  ||  (accessType.equalsIgnoreCase("u") && staffOrRoomsIdName.equalsIgnoreCase("employee_id"))  )  {

				mi41.setEnabled(false);
				mi41.setVisible(false);

			} else {
				mi41.setTitle("Change " + staffTerm);
			}

			//If roomSharing == true AND roomCount >= 1 AND NOT (roomCount = 1 AND staffOrRoomsIdName equals "room_id")
			if ( (roomSharing.equals("yes")) && (roomCount >= 1) && !( (roomCount == 1) && staffOrRoomsIdName.equalsIgnoreCase("room_id") ) ) {
				mi42.setTitle("Change " + roomTerm);

			} else {
				mi42.setEnabled(false);
				mi42.setVisible(false);
			}
		}
	}		


	/**
	 * Returns true for each id listed here and false otherwise. Every branch except logout, help
	 * and the offline paths notifies the host through onOtherViewSelected before it acts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refreshAllData:
			if (Network.isOnline(getActivity())) {
				otherViewSelectedCallback.onOtherViewSelected();

				Map<String,String> flurryParams = new HashMap<String,String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("refreshAllData", flurryParams, true);

				//Change string vars to hashmap
				HashMap<String, String> hParams = new HashMap<String, String>();        
				hParams.put("resource", "alldata");
				hParams.put("action", "refreshalldata");

				// The reply goes to refreshAllDataReceiver, which only shows a toast, so the list
				// itself is not reloaded by this request.
				RestTask task = new RestTask(getActivity(), refreshAllDataApiAction, staffOrRoomsId, false);
				task.execute(hParams);
				progress = ProgressDialog.show(getActivity(), null, "Refreshing All Data", true);			
			} else {
				Toast.makeText(
						getActivity().getApplicationContext(), 
						R.string.offlineAlert,
						Toast.LENGTH_LONG
						).show();

			}
			handled = true;
			break;
		case R.id.createAppointment:
			if (Network.isOnline(getActivity())) {
				otherViewSelectedCallback.onOtherViewSelected();

				// Skips the appointment-or-reserve choice when quick reserve is off for everyone,
				// or is off for access type "c" and the user has that type.
				if (quickReserveOff.equalsIgnoreCase("yes") || (quickReserveOffCC.equalsIgnoreCase("yes") && accessType.equalsIgnoreCase("c"))) {
					Intent tapIntent = new Intent(getActivity(), AppointmentCreateActivity.class);
					tapIntent.putExtra("currentDate", currentDate);
					tapIntent.putExtra("startTime", 720);
					startActivity(tapIntent);

				} else {
					// Otherwise a dialog lets the user choose between an appointment and a
					// reserve; its start time is 0.
					alertParameters.resetParameters();
					alertParameters.setDialog(CustomAlertDialogFragment.APPOINTMENT_RESERVE_SELECTION_DIALOG);
					alertParameters.setCancelable(true);
					alertParameters.setTitleString(appointmentTerm + " or Reserve");
					alertParameters.setStartTime(0);
					CustomAlertDialogFragment appointmentReserveSelectionDialog = new CustomAlertDialogFragment(alertParameters);
					appointmentReserveSelectionDialog.show(getFragmentManager(), "dialog");
				}

			} else {
				Toast.makeText(
						getActivity().getApplicationContext(), 
						R.string.offlineAlert,
						Toast.LENGTH_LONG
						).show();
			}
			handled = true;
			break;
		// Only notifies the host; this fragment opens no screen for this item.
		case R.id.viewToday:
			otherViewSelectedCallback.onOtherViewSelected();
			handled = true;
			break;
		case R.id.viewDay:
			otherViewSelectedCallback.onOtherViewSelected();
			Intent viewDayIntent = new Intent(getActivity(), CustomAppointmentsDayActivity.class);
			startActivity(viewDayIntent);
			handled = true;
			break;
		case R.id.viewMonth:
			otherViewSelectedCallback.onOtherViewSelected();
			Intent viewMonthIntent = new Intent(getActivity(), CustomAppointmentsMonthActivity.class);
			startActivity(viewMonthIntent);
			handled = true;
			break;
		case R.id.customers:
			otherViewSelectedCallback.onOtherViewSelected();
			Intent customerListIntent = new Intent(getActivity(), CustomCustomerListActivity.class);
			startActivity(customerListIntent);
			handled = true;
			break;
		case R.id.changeLocation:
			otherViewSelectedCallback.onOtherViewSelected();

			alertParameters.resetParameters();
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_LOCATION_DIALOG);
			alertParameters.setCancelable(true);
			alertParameters.setTitleString(locationTerm + " Selection");
			alertParameters.setmDbHelper(mDbHelper);
			CustomAlertDialogFragment changeLocationDialog = new CustomAlertDialogFragment(alertParameters);
			changeLocationDialog.show(getFragmentManager(), "dialog");			
			handled = true;
			break;
		case R.id.changeStaff:
			otherViewSelectedCallback.onOtherViewSelected();

			// The helper's table switches before the dialog reads it through alertParameters. The
			// id name shown stays until a choice, written to loginPrefs by the dialog, restarts
			// the screen.
			mDbHelper.tableName = "employees";

			alertParameters.resetParameters();
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_EMPLOYEE_ROOM_DIALOG);
			alertParameters.setCancelable(true);
			alertParameters.setTitleString(staffTerm + " Selection");
			alertParameters.setStaffOrRoomsIdName("employee_id");
			alertParameters.setmDbHelper(mDbHelper);
			CustomAlertDialogFragment changeEmployeeDialog = new CustomAlertDialogFragment(alertParameters);
			changeEmployeeDialog.show(getFragmentManager(), "dialog");
			handled = true;
			break;
		case R.id.changeRoom:
			otherViewSelectedCallback.onOtherViewSelected();

			// Same sequence as the staff item, but the helper reads the rooms table and the dialog
			// uses the room_id key.
			mDbHelper.tableName = "rooms";

			alertParameters.resetParameters();
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_EMPLOYEE_ROOM_DIALOG);
			alertParameters.setCancelable(true);
			alertParameters.setTitleString(roomTerm + " Selection");
			alertParameters.setStaffOrRoomsIdName("room_id");
			alertParameters.setmDbHelper(mDbHelper);
			CustomAlertDialogFragment changeRoomDialog = new CustomAlertDialogFragment(alertParameters);
			changeRoomDialog.show(getFragmentManager(), "dialog");
			handled = true;
			break;
		// Sends the logout action as a broadcast; none of the receivers in this fragment listen
		// for it.
		case R.id.logout:
			Intent logout = new Intent();
			logout.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
			getActivity().sendBroadcast(logout);
			handled = true;
			break;
		// Resets the range to the whole month that currentMonth falls in, sets the scroll target
		// to today, and restarts the screen. The local listViewStart and listViewEnd shadow the
		// fields of the same names.
		case R.id.refresh:
			otherViewSelectedCallback.onOtherViewSelected();

			Map<String,String> flurryParamsRefreshList = new HashMap<String,String>();
			flurryParamsRefreshList.put("accountNumber", loginPreferences.getString("accountNumber", ""));

			FlurryAgent.logEvent("refreshList", flurryParamsRefreshList, true);

			Date date = null;

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			String today = loginPreferences.getString("today", "");
			String currentMonth = loginPreferences.getString("currentMonth", "");

			try {
				date = df.parse(currentMonth);
			} catch (ParseException e) {
				Log.e(tag, "Couldn't set date: " + e.getMessage());
			}

			// getActualMinimum gives day 1, and getActualMaximum gives that month's real last day,
			// for example 28 for February in a non-leap year.
			Calendar firstDayOfMonth = Calendar.getInstance();
			firstDayOfMonth.setTime(date);
			firstDayOfMonth.set(Calendar.DAY_OF_MONTH, firstDayOfMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
			String listViewStart = df.format(firstDayOfMonth.getTime());

			firstDayOfMonth.set(Calendar.DAY_OF_MONTH, firstDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
			String listViewEnd = df.format(firstDayOfMonth.getTime());

			displayPreferencesEditor.putString("listViewStart", listViewStart);
			displayPreferencesEditor.putString("listViewEnd", listViewEnd);
			displayPreferencesEditor.putString("listViewScrollTo", today);
			displayPreferencesEditor.commit();

			// commit writes synchronously, and the restarted screen's onAttach and onResume read
			// the values just saved.
			Intent refreshIntent = getActivity().getIntent();
			getActivity().finish();
			startActivity(refreshIntent);

			handled = true;
			break;
		case R.id.help:
			Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
			startActivity(helpIntent);
			handled = true;
			break;
		default:
			break;
		}		
		return handled;
	}

	/**
	 * Only ACTION_UP does more than record the timestamp and the coordinates. On release it
	 * searches the navigation, then appointment, then divider rectangles, and each later search
	 * runs only if the earlier ones found nothing. The loops do not break, so when rectangles
	 * overlap the last match wins.
	 */
	@Override	
	public boolean onTouch(View v, MotionEvent event) {
		//if touch started save the time
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			eventStart = event.getEventTime();
		}			

		boolean handled=false;		
		int count = 0;

		// Truncated to whole pixels, then stored in the float fields that onLongClick reads.
		x = (int) event.getX();
		y = (int) event.getY();

		//End of MotionEvent
		if (event.getAction() == MotionEvent.ACTION_UP) {

			eventEnd = event.getEventTime();
			eventTime = eventEnd - eventStart;

			Map<String,String> flurryParams = new HashMap<String,String>();
			flurryParams.put("eventTime", Long.toString(eventTime));

			// Logged on every release, short taps included.
			FlurryAgent.logEvent("listViewLongPress", flurryParams, true);

			// A release that ends a long press which opened the dialog is absorbed here; no tap
			// action runs for it.
			if (!longTouched) {

				// Assumes selected is -1 and whatSelected is 0 when the release starts; onResume
				// sets them that way, and each consuming branch below resets them.
				for (RectF navRect: calv.navRectArray) {
					if (navRect.contains(x,y)) {					
						//Assign it to int 'selected' so the OnLongClick can evaluate against this method
						selected=count;					
						whatSelected=1;					
					}
					count++;
				}

				if (whatSelected==0) {
					count = 0;
					for (RectF r: calv.rectArray) {
						if (r.contains(x,y)) {
							//Assign it to int 'selected' so the OnLongClick can evaluate against this method
							selected=count;
							whatSelected=2;
						}
						count++;
					}
					// Strict view-only discards the appointment hit, so the tap opens no
					// appointment.
					if (accessType.equalsIgnoreCase("v") && viewOnlyStrict.equalsIgnoreCase("yes")) {
						selected = -1;
						whatSelected = 0;
					}
				}

				if (whatSelected==0) {
					count = 0;
					for (RectF r: calv.dividerRectArray) {
						if (r.contains(x,y)) {	
							//Assign it to int 'selected' so the OnLongClick can evaluate against this method
							selected=count;
							whatSelected=3;							
						}
						count++;
					}
				}

				// Navigation index 0 extends the range back by a month and index 1 extends it
				// forward. Only when proceed ends up true are the changes committed and the screen
				// restarted.
				if (selected>=0) {
					boolean proceed = false;

					switch(whatSelected) {
					case 1:
						df = new SimpleDateFormat("yyyyMMdd");

						proceed = false;	
						switch(selected) {
						// Moves the start to day 1 of the month before it, and the scroll target
						// goes there as well; the end stays, so the list grows to cover one more
						// month.
						case 0:
							selected = -1;
							whatSelected = 0;
							proceed = true;

							Map<String,String> params = new HashMap<String,String>();
							params.put("past", loginPreferences.getString("accountNumber", ""));
							FlurryAgent.logEvent("listViewPast", params);

							listViewStart = displayPreferences.getString("listViewStart", "");
							Date firstDate = null;
							try {
								firstDate = df.parse(listViewStart);
							} catch (ParseException e) {
								Log.e(tag, "Couldn't set date: " + e.getMessage());
								Crashlytics.logException(e);
							}

							Calendar previousMonth = Calendar.getInstance();
							previousMonth.setTime(firstDate);
							previousMonth.add(Calendar.MONTH,  -1);
							previousMonth.set(Calendar.DAY_OF_MONTH, previousMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
							listViewStart = df.format(previousMonth.getTime());							
							displayPreferencesEditor.putString("listViewStart", listViewStart);
							displayPreferencesEditor.putString("listViewScrollTo", listViewStart);
							break;
						// Moves the end to the last day of the following month and scrolls to day
						// 1 of that month.
						case 1:							
							selected = -1;
							whatSelected = 0;

							listViewEnd = displayPreferences.getString("listViewEnd", "");								
							Date lastDate = null;
							try {
								lastDate = df.parse(listViewEnd);
							} catch (ParseException e) {
								Log.e(tag, "Couldn't set date: " + e.getMessage());
								Crashlytics.logException(e);
							}

							Calendar nextMonth = Calendar.getInstance();
							nextMonth.setTime(lastDate);
							nextMonth.add(Calendar.MONTH,  1);
							nextMonth.set(Calendar.DAY_OF_MONTH, nextMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
							listViewEnd = df.format(nextMonth.getTime());

							displayPreferencesEditor.putString("listViewEnd", listViewEnd);
							displayPreferencesEditor.putString("listViewScrollTo", listViewEnd.substring(0, 6) + "01");

							// Compares the six-digit yyyyMM prefixes as integers, so the range may
							// reach lastDay's month but no later month. Otherwise nothing is
							// committed here and the screen stays as it is.
							if ( Integer.parseInt(listViewEnd.substring(0, 6)) <= Integer.parseInt(lastDay.substring(0, 6)) ) {
								proceed = true;
							}
							break;
						}

						// Commits before restarting, so the new instance fetches the widened
						// range.
						if (proceed) {
							displayPreferencesEditor.commit();							
							getActivity().finish();
							startActivity(getActivity().getIntent());
							handled = true;
						}
						break;
					case 2:
						// The matched index selects both the parsed map and its JSON text.
						Map<String, String> appointment = appointments.get(selected);
						String appointmentString = appointmentStrings.get(selected);
						whatSelected=0;
						typeId = appointment.get("type_id");
						appointmentId = appointment.get("appt_id");
						selected = -1;

						//View-only and user access may only open their own appointments.
						boolean clear = true;
						if ( (accessType.equalsIgnoreCase("v") || accessType.equalsIgnoreCase("u")) && !loggedInUser.equals(appointment.get("employee_id")) ) {
							clear = false;
						}

						if (clear) {
							//Make sure this isn't a reserve
							if ( typeId.equals("6") || typeId.equals("8")) {
								// Type ids 6 and 8 go to the reserve callback, except under
								// view-only access, where a tap on one does nothing.
								if (!accessType.equalsIgnoreCase("v")) {							
									reserveSelectedCallback.onReserveSelected(appointmentId, appointmentString);							
									// Handle touch events from children and return it to main activity.
									handled = getActivity().onTouchEvent(event);										
								}
							} else {
								// The tap is also forwarded to the host activity's onTouchEvent,
								// and its result becomes this method's return value.
								appointmentSelectedCallback.onAppointmentSelected(appointmentId, appointmentString);		
								// Handle touch events from children and return it to main activity.
								handled = getActivity().onTouchEvent(event);
							}						
						}

						break;
					case 3:
						otherViewSelectedCallback.onOtherViewSelected();

						// A divider tap saves that divider's date as currentDate and opens the day
						// view, which reads it from loginPrefs.
						String date = calv.dividerDatesArray.get(selected);
						selected = -1;
						whatSelected = 0;

						loginPreferencesEditor.putString("currentDate", date);
						loginPreferencesEditor.commit();

						Intent i = new Intent(getActivity(), CustomAppointmentsDayActivity.class);	
						startActivity(i);
						handled = true;
						break;
					}

				}
			} else {
				longTouched = false;
			}			
		}
		return handled;
	}

	/**
	 * Runs without coordinates, so it hit-tests the x and y stored by the latest onTouch, and it
	 * checks appointment rectangles only. If nothing matches, selected keeps its earlier value,
	 * normally -1.
	 */
	@Override
	public boolean onLongClick(View v) {

		boolean handled = false;

		int count = 0;

		Map<String,String> flurryParamsRefreshDay = new HashMap<String,String>();
		flurryParamsRefreshDay.put("eventTime", Long.toString(eventTime));
		flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
		FlurryAgent.logEvent("listViewLongClick", flurryParamsRefreshDay);

		for (RectF r: calv.rectArray) {
			if (r.contains(x,y)) {
				selected=count;								

				//Reset x and y so we can compare with the onTouch event
				x = 0;
				y = 0;
			}
			count++;
		}
		// Strict view-only access drops the hit, so long presses never open the status dialog for
		// it.
		if (accessType.equalsIgnoreCase("v") && viewOnlyStrict.equalsIgnoreCase("yes")) {
			selected = -1;
		}

		if (selected>=0) {
			Map<String,String> appointment = appointments.get(selected);						
			selected = -1;
			appointmentId = appointment.get("appt_id");
			typeId = appointment.get("type_id");

			boolean clear = true;
			// For user access the long-press check compares employee_id with staffOrRoomsId, the
			// staff or room being shown. View-only access, as on a tap, reaches only its own.
			if ((accessType.equalsIgnoreCase("u") && !staffOrRoomsId.equals(appointment.get("employee_id")))
					|| (accessType.equalsIgnoreCase("v") && !loggedInUser.equals(appointment.get("employee_id")))) {
				// A refused appointment makes the method return false, so the long click is not
				// consumed.
				clear = false;
			}

			if (clear) {
				//Make sure this isn't a reserve
				if ( !typeId.equals("6") && !typeId.equals("8")) {					
					// Makes onTouch absorb the release that follows this long press.
					longTouched = true;

					alertParameters.resetParameters();
					alertParameters.setDialog(CustomAlertDialogFragment.LONG_TOUCH_DIALOG);
					alertParameters.setCancelable(true);	
					alertParameters.setTitle(R.string.newStatus);
					// The dialog receives the database helper and the appointment id;
					// updateAppointmentReceiver, registered in onResume, listens for replies to
					// the update action.
					alertParameters.setmDbHelper(mDbHelper);
					alertParameters.setAppointmentId(appointmentId);
					CustomAlertDialogFragment longTouchDialog = new CustomAlertDialogFragment(alertParameters);
					longTouchDialog.show(getFragmentManager(), "dialog");

					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * All three receivers call this when the reply is "authFirst".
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

	/**
	 * Takes the response status from the httpResponse extra but reads the body from loginPrefs
	 * under apiResult, so that value must be stored before the broadcast arrives.
	 */
	private BroadcastReceiver getAppointmentsReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			if (progress != null) {
				progress.dismiss();
				progress = null;
			}

			try {
				// A missing extra leaves result null; the NullPointerException from the comparison
				// below is caught by the RuntimeException handler.
				String result = intent.getStringExtra("httpResponse");

				//If user needs to login again
				if (result.equalsIgnoreCase("authFirst")) {

					showTimedOutAlertDialog();

				} else if (result.equalsIgnoreCase("connectionSucceeded")) {														

					try {

						//Get the apiResults from loginPreferences
						String apiResult = loginPreferences.getString("apiResult", "");
						//Convert to a JSON Object
						JSONObject appointmentsJSON = new JSONObject(apiResult);
						//Apply it to an array
						JSONArray appointmentsJSONArray = appointmentsJSON.getJSONArray("data");

						//Store a list of appointments so we can access appointment details when onTouched happens
						appointmentStrings = new ArrayList<String>();
						int length = appointmentsJSONArray.length();

						// Each element of "data" is flattened with getString, so numbers and
						// nested values are stored in their string form.
						for (int i = 0; i < length; i++){
							Map<String, String> appointment = new HashMap<String, String>();
							JSONObject jObject = appointmentsJSONArray.getJSONObject(i);

							appointmentStrings.add(jObject.toString());

							Iterator<String> iter = jObject.keys();
							while ( iter.hasNext() ) {

								String key = iter.next();
								String value = jObject.getString(key);
								appointment.put(key, value);
							}

							appointments.add(appointment);
						}						

					} catch (JSONException e) {
						// Rows parsed before the error stay in the lists and are still passed to
						// the view below.
						Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
						Crashlytics.logException(e);
					}	

					//Send the data to the list view
					calv.SetConfig(appointments, listViewScrollTo, accessType, staffOrRoomsId, loggedInUser);
					calv.requestLayout();
					// Posted so that the scroll runs after the pending layout pass instead of
					// before it.
					customAppointmentsListSV.post(new Runnable() {
						@Override
						public void run() {
							customAppointmentsListSV.scrollTo(0, calv.scrollToPosition);
						}
					});
				}
			} catch (RuntimeException re) {
				// Any runtime failure is logged to Crashlytics and Flurry; the offline toast
				// appears only if the device was not found online in onResume.
				if (!online) {
					Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();					
				}

				Log.e(tag, "Could not parse API result: " + re.getMessage());
				Crashlytics.logException(re);
				Map<String,String> flurryParamsRefreshDay = new HashMap<String,String>();
				flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
			}
		}
	};	

	/**
	 * Handles the reply to an appointment update, which loginPrefs holds under apiResult; its
	 * "result" field decides between the failure and success toasts.
	 */
	private BroadcastReceiver updateAppointmentReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			if (progress != null ) {
				progress.dismiss();
			}

			FlurryAgent.endTimedEvent("refreshAllData");

			String result = intent.getStringExtra("httpResponse");			

			//If user needs to login again
			if (result.equalsIgnoreCase("authFirst")) {

				showTimedOutAlertDialog();

			} else if (result.equalsIgnoreCase("connectionSucceeded")) {

				try {

					//Get the apiResults from loginPreferences
					String apiResult = loginPreferences.getString("apiResult", "");
					//Convert to a JSON Object
					JSONObject appointmentsJSON = new JSONObject(apiResult);

					//Check the result of the update
					String resultMessage = appointmentsJSON.getString("result");
					// Any value other than "success", like a JSON error, gives the failure toast,
					// and the screen stays as it is.
					if (!resultMessage.equals("success")) {
						Toast.makeText(context, appointmentTerm + " Could Not Be Updated", Toast.LENGTH_SHORT).show();
					} else {

						Toast.makeText(context, appointmentTerm + " Updated", Toast.LENGTH_SHORT).show();

						Map<String,String> flurryParamsRefreshDay = new HashMap<String,String>();
						flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
						FlurryAgent.logEvent("appointmentStatusUpdated", flurryParamsRefreshDay);
						
						// On success the screen restarts, so the list is fetched again with the
						// new status.
						Intent refreshIntent = getActivity().getIntent();
						getActivity().finish();
						startActivity(refreshIntent);
 
					}				

				} catch (JSONException e) {
					Toast.makeText(context, appointmentTerm + " Could Not Be Updated", Toast.LENGTH_SHORT).show();
					Crashlytics.logException(e);
				}
			}				
		}
	};

	/**
	 * Handles the full-data refresh reply; it dismisses the progress dialog and shows a toast, but
	 * does not reload the list.
	 */
	private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			if (progress != null) {
				progress.dismiss();
			}

			FlurryAgent.endTimedEvent("refreshAllData");

			String result = intent.getStringExtra("httpResponse");

			//If user needs to login again
			if (result.equalsIgnoreCase("authFirst")) {

				showTimedOutAlertDialog();

			} else if (result.equalsIgnoreCase("connectionSucceeded")) {

				// Only "authFirst" and "connectionSucceeded" lead to any visible response; any
				// other value just closes the progress dialog.
				Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
