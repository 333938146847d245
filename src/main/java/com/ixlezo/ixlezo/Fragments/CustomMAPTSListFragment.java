/*
 * Shows a scrolling list of appointment slots for a date range, for the staff member or room
 * picked at login, and turns taps and menu choices into navigation. onAttach copies settings from
 * four SharedPreferences files into fields and into alertParameters, the one parameter object
 * every dialog here reuses. onResume registers two broadcast receivers and then calls
 * updateMAPTSList, which starts a RestTask; its result comes back as a broadcast.
 * getAppointmentsReceiver then rebuilds slots and slotStrings from the JSON kept in the apiResult
 * preference and hands them to the list view. onTouch hit-tests the view's rectangle arrays, and
 * the date arrows change the stored range and restart the activity.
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
import com.actionbarsherlock.view.SubMenu;
import com.ixlezo.ixlezo.AppointmentCreateActivity;
import com.ixlezo.ixlezo.CustomCustomerListActivity;
import com.ixlezo.ixlezo.CustomMAPTSDayActivity;
import com.ixlezo.ixlezo.CustomMAPTSMonthActivity;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomMAPTSListView;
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
 * The fragment is its own touch listener so onCreateView can attach it to the list view. Any host
 * activity must implement both callback interfaces below, or onAttach throws.
 */
public class CustomMAPTSListFragment extends SherlockFragment implements View.OnTouchListener {
	private static final String tag = "CustomMAPTSListFragment";
	/**
	 * Besides drawing, it supplies the rectangle and divider-date arrays that onTouch hit-tests
	 * after each tap.
	 */
	private CustomMAPTSListView cmlv;
	private ScrollView customMAPTSListSV;
	private SharedPreferences loginPreferences;
	private SharedPreferences.Editor loginPreferencesEditor;
	private String staffOrRoomsId;
	private String staffOrRoomsIdName;
	private String staffOrRoomsScreenName;
	private String currentDate;
	/**
	 * A yyyyMMdd string compared as an integer against listViewEnd. Digits in that order keep date
	 * order, so 20240301 > 20240229 holds numerically.
	 */
	private String lastDay;
	private SharedPreferences userPreferences;
	private String locationId;
	private String locationName;
	private SharedPreferences displayPreferences;
	private SharedPreferences.Editor displayPreferencesEditor;
	private int locationCount;
	private int employeeCount;
	private int roomCount;
	/**
	 * listViewStart, listViewEnd and listViewScrollTo are yyyyMMdd strings. They are read from
	 * displayPrefs in onAttach and are rewritten there when the range changes.
	 */
	private String listViewStart;
	private String listViewEnd;
	private String listViewScrollTo;
	private SharedPreferences apPreferences;
	private String quickReserveOff;
	private String quickReserveOffCC;
	private String viewOnlyStrict;
	private String viewOnlyAll;
	private String locationsShareStaff;
	private String locationTerm;
	private String staffTerm;
	private String staffTermPlural;
	private String roomSharing;
	private String roomTerm;
	private String roomTermPlural;
	private String accessType;
	private String appointmentTerm;
	private String appointmentTermPlural;
	private String customerTermPlural;
	/**
	 * Both are cast to int before being stored, so fractional pixel positions are dropped before
	 * the hit tests.
	 */
	private float x;
	private float y;
	/**
	 * eventStart is set on ACTION_DOWN and used on ACTION_UP to time the whole press.
	 */
	private long eventStart;
	private long eventEnd;
	private long eventTime;
	/**
	 * An index into the array that whatSelected names. -1 means nothing is selected, and each
	 * handled tap sets it back to -1.
	 */
	private int selected;
	private int whatSelected; // 0 = none, 1 = nav arrows, 2 = slots, 3 = dividers
	/**
	 * onTouch takes the index of the hit rectangle in cmlv.rectArray and reads both slots and
	 * slotStrings at that index. All three must therefore list slots in the same order.
	 */
	private List<Map<String, String>> slots;
	/**
	 * Holds the connectivity check from the last onResume. The appointments receiver reads it when
	 * a result cannot be handled.
	 */
	private boolean online = false;
	/**
	 * Set to a yyyyMMdd format in onTouch. onOptionsItemSelected uses its own local format of the
	 * same name.
	 */
	private SimpleDateFormat df;
	/**
	 * At most one progress dialog is tracked. It is shown when a request starts, and both onResume
	 * and the receivers dismiss it.
	 */
	private ProgressDialog progress;
	private ArrayList<String> slotStrings;
	private int scrollTo;
	/**
	 * Shared by every dialog this fragment opens. Each dialog path calls resetParameters before
	 * setting its own values.
	 */
	CustomAlertDialogPrameters alertParameters;
	
	// Callback interface the parent activity implements for slot selection
	public interface OnSlotSelectedListener {
		/**
		 * Called with the JSON text of a tapped slot whose slotsOccupied is not 0.
		 */
		public void onSlotSelected(String slotString);
	}

	// Callback interface the parent activity implements for switching views
	public interface OnOtherViewSelectedListener {
		/**
		 * Called before each menu action that leaves this list or opens a selection dialog.
		 */
		public void onOtherViewSelected();
	}
		
	/**
	 * Both are set from the host activity in onAttach. They are never null after a successful
	 * attach.
	 */
	OnSlotSelectedListener slotSelectedCallback;
	OnOtherViewSelectedListener otherViewSelectedCallback;

	/**
	 * Set from the tapped slot in onTouch. It must be set before
	 * showAppointmentReserveSelectionDialog reads it.
	 */
	private int startTime;
	
	// SQL Adapter
	private SQLiteAdapter mDbHelper;

	/**
	 * All settings are copied into fields here, before onCreateView and onResume run. A restarted
	 * activity therefore picks up whatever was committed to the preferences before the restart.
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
		// A location stored in loginPrefs wins. Otherwise the user's default from userPreferences
		// is used. Writing the result back below means later reads of loginPrefs find it directly.
		locationId = loginPreferences.getString("locationId", userPreferences.getString("location_id", ""));
		locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name", ""));
		
		loginPreferencesEditor.putString("locationId", locationId);
		loginPreferencesEditor.putString("locationName", locationName);
		loginPreferencesEditor.commit();

		displayPreferences = getActivity().getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		displayPreferencesEditor = displayPreferences.edit();
		
		// The three counts must already be stored as integer strings. With the empty default,
		// parseInt throws a NumberFormatException during attach.
		locationCount = Integer.parseInt(displayPreferences.getString("locationCount", ""));
		employeeCount = Integer.parseInt(displayPreferences.getString("employeeCount", ""));
		roomCount = Integer.parseInt(displayPreferences.getString("roomCount", ""));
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
		
        // Make sure parent activity implements nav listeners
        try {
        	// A failed cast is logged to Crashlytics and rethrown with a clearer message, so
        	// attaching to the wrong activity stops right away.
        	slotSelectedCallback = (OnSlotSelectedListener)activity;
        } catch (ClassCastException e) {
        	Crashlytics.logException(e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnSlotSelectedListener");
        }
        
        // Make sure parent activity implements nav listeners
        try {
        	otherViewSelectedCallback = (OnOtherViewSelectedListener)activity;
        } catch (ClassCastException e) {
        	Crashlytics.logException(e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnOtherViewSelectedListener");
        }

		// These values are loaded into the shared parameters once per attach, so the dialogs know
		// the current location, date and terms.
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
	 * The adapter is created once per fragment and handed to the change-location, staff and room
	 * dialogs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize database adapter
		mDbHelper = new SQLiteAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_mapts_list, container, false);
		cmlv = (CustomMAPTSListView)view.findViewById(R.id.customMAPTSListView);
		// Every touch on the list view goes to onTouch. Without this line no tap would be handled.
		cmlv.setOnTouchListener(this);
		return view;
	}
	
	/**
	 * Each onStart opens an analytics session that onStop ends. A new start within 60000 ms
	 * continues the previous session.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Start Flurry session
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
	}

	/**
	 * Runs on each return to the screen, so the list is fetched again every time.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Clears a progress dialog left over from a request whose result never reached this
		// fragment.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

		getActivity().setTitle(staffOrRoomsScreenName);

		FlurryAgent.logEvent("maptsListView");
		// Makes onCreateOptionsMenu run for this fragment.
		setHasOptionsMenu(true);
		
		// Are we online?
		Network nettest = new Network();
		
		// Stored for getAppointmentsReceiver, which checks it when a result cannot be handled.
		online = nettest.isOnline(getActivity());

		// Register to receive refresh all data API result
		getActivity().registerReceiver(refreshAllDataReceiver,
			new IntentFilter(refreshAllDataApiAction));

		// Register to receive date range API result
		getActivity().registerReceiver(getAppointmentsReceiver,
			new IntentFilter(getAppointmentsApiAction));

		// Called only after both receivers are registered, so a quick result broadcast is not
		// missed.
		updateMAPTSList();
	}
	
	/**
	 * Needs getView() to be non-null, so it can only run after onCreateView. It also resets the
	 * tap selection each time.
	 */
	public void updateMAPTSList () {
		customMAPTSListSV = (ScrollView)getView().findViewById(R.id.customMAPTSListScrollView);

		// No slots are kept from the previous list until the receiver fills a new one.
		slots = new ArrayList<Map<String, String>>();

		// If listViewEnd is beyond lastDay, set listViewEnd to lastDay
		if (Integer.parseInt(listViewEnd) > Integer.parseInt(lastDay)) {
			// Example: with listViewEnd 20240630 and lastDay 20240615, the end becomes 20240615
			// and is saved for later screens.
			listViewEnd = lastDay;
			displayPreferencesEditor.putString("listViewEnd", listViewEnd);
			displayPreferencesEditor.commit();
		}

		// Set up a map for the API parameters
		Map<String, String> httpParams = new HashMap<String, String>();
		// Asks the server for all slots between listViewStart and listViewEnd, inclusive, for one
		// calendar and one location.
		httpParams.put("resource", "slots");
		httpParams.put("action", "getslotsfordaterange");
		httpParams.put("start_date", listViewStart);
		httpParams.put("end_date", listViewEnd);
		// Sent under employeeId whether staffOrRoomsId holds an employee id or a room id.
		httpParams.put("employeeId", staffOrRoomsId);
		httpParams.put("location_id", locationId);
		
		// If there is network connectivity, call API to get data for date range
		if (Network.isOnline(getActivity())) {
			// The task is built with getAppointmentsApiAction, the same action
			// getAppointmentsReceiver listens for, so the reply is routed there.
			RestTask mRestTask = new RestTask(getActivity(), getAppointmentsApiAction, null, false);
			mRestTask.execute(httpParams);
			// The receiver dismisses this dialog when the result arrives.
			progress = ProgressDialog.show(getActivity(), null, "Fetching " + appointmentTermPlural, true);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			// The view is given the emptied list, so no slot drawn before stays to be tapped.
			cmlv.SetConfig(slots, listViewScrollTo);
			cmlv.requestLayout();
		}
		
		// Clears any half-finished selection, because onTouch only checks slots and dividers while
		// whatSelected is 0.
		selected = -1;
		whatSelected = 0;
	}

	/**
	 * Unregisters the same two receivers onResume registered, keeping each registration paired
	 * with one removal.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Unregister refresh all data API receiver
		getActivity().unregisterReceiver(refreshAllDataReceiver);

		// Unregister date range API receiver
		getActivity().unregisterReceiver(getAppointmentsReceiver);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// End Flurry session
		FlurryAgent.onEndSession(getActivity());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
	}

	/**
	 * Menu items are found by position in appointments_list_menu. Item 1 is always hidden, item 3
	 * shows the customer term, and item 4 is the change submenu holding location, staff and room
	 * at positions 0 to 2. Reordering the resource changes which items these rules affect.
	 */
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.appointments_list_menu, menu);
		MenuItem mi1 = menu.getItem(1);
		MenuItem mi3 = menu.getItem(3);
		mi3.setTitle(customerTermPlural);
		MenuItem mi4 = menu.getItem(4);
		mi1.setEnabled(false);
		mi1.setVisible(false);
		// View-only users never see the customer item. The change submenu stays only if they may
		// view all calendars or staff are shared between locations.
		if (accessType.equalsIgnoreCase("v")) {
			mi3.setEnabled(false);
			mi3.setVisible(false);

			// If view access of All is off, disable change menu
			if (!viewOnlyAll.equalsIgnoreCase("yes") && !locationsShareStaff.equalsIgnoreCase("yes")) {
				mi4.setEnabled(false);
				mi4.setVisible(false);
			}
		}

		// If only one location and employee - disable change menu
		if (locationCount == 1 && employeeCount == 1 && (!(roomCount >= 1) || !roomSharing.equals("yes"))) {
			// Example: one location, one employee and two rooms with roomSharing "no" hides the
			// menu. With roomSharing "yes", the menu stays so the room can be changed.
			mi4.setEnabled(false);
			mi4.setVisible(false);
		} else {
			SubMenu sub4 = mi4.getSubMenu();
			MenuItem mi40 = sub4.getItem(0);
			MenuItem mi41 = sub4.getItem(1);
			MenuItem mi42 = sub4.getItem(2);
			// && binds tighter than ||, so one location alone hides the item. Otherwise it is
			// hidden for access types a, u and v unless staff are shared. Example: 3 locations,
			// access "a", sharing "no" gives hidden.
			if (locationCount == 1 || (accessType.equalsIgnoreCase("a") || accessType.equalsIgnoreCase("u") || accessType.equalsIgnoreCase("v")) && !locationsShareStaff.equalsIgnoreCase("yes")) {
				mi40.setEnabled(false);
				mi40.setVisible(false);
			} else {
				mi40.setTitle("Change " + locationTerm);
			}

			// Hide Staff menu item when the staff member can't be changed
			if (employeeCount == 1 && staffOrRoomsIdName.equalsIgnoreCase("employee_id") || 
					accessType.equalsIgnoreCase("u") && staffOrRoomsIdName.equalsIgnoreCase("employee_id")) {
				// && binds before ||. The item hides when the current calendar is an employee and
				// either there is only one employee or the access type is u.
				mi41.setEnabled(false);
				mi41.setVisible(false);
			} else {
				mi41.setTitle("Change " + staffTerm);
			}

			// If room count is less than 1 or room_sharing is 'off' - disable change Room menu
			if (roomSharing.equals("yes") && roomCount >= 1 && !(roomCount == 1 && staffOrRoomsIdName.equalsIgnoreCase("room_id"))) {
				// Shown when rooms are shared and at least one exists, except when the only room
				// is the one already selected. Example: roomCount 1 with room_id gives hidden.
				mi42.setTitle("Change " + roomTerm);
			} else {
				mi42.setEnabled(false);
				mi42.setVisible(false);
			}
		}
	}

	/**
	 * Returns true for each handled id. The default returns false so other handlers can process
	 * the item.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		
		// Refresh Menu Item
		case R.id.refresh:
			otherViewSelectedCallback.onOtherViewSelected();
			
			// Capture event in Flurry with params
			Map<String, String> flurryParamsRefreshList = new HashMap<String, String>();
			flurryParamsRefreshList.put("accountNumber", loginPreferences.getString("accountNumber", ""));
			FlurryAgent.logEvent("maptsRefreshList", flurryParamsRefreshList, true);
			
			Date date = null;
			
			// Set date format
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			
			// Get today's date
			String today = loginPreferences.getString("today", "");
			
			String currentMonth = loginPreferences.getString("currentMonth", "");
			
			try {
				// currentMonth must be yyyyMMdd. The refreshed range covers the whole month
				// containing that date.
				date = df.parse(currentMonth);
			} catch (ParseException e) {
				Log.e(tag, "Couldn't set date: " + e.getMessage());
			}
			Calendar queryDate = Calendar.getInstance();
			queryDate.setTime(date);
			// getActualMinimum and getActualMaximum follow the month's real length. Example:
			// 20240215 gives 20240201 through 20240229.
			queryDate.set(Calendar.DATE, queryDate.getActualMinimum(Calendar.DATE));
			// These locals shadow the fields, so only the stored preferences change here. The
			// restarted screen reads them back.
			String listViewStart = df.format(queryDate.getTime());
			queryDate.set(Calendar.DATE, queryDate.getActualMaximum(Calendar.DATE));
			String listViewEnd = df.format(queryDate.getTime());
			
			// Save to preferences
			displayPreferencesEditor.putString("listViewStart", listViewStart);
			displayPreferencesEditor.putString("listViewEnd", listViewEnd);
			displayPreferencesEditor.putString("listViewScrollTo", today);
			// The list scrolls to today after the restart.
			displayPreferencesEditor.commit();
			
			// Refresh current list
			Intent refreshIntent = getActivity().getIntent();
			// Finishing and starting the same intent rebuilds the screen, which then reads the
			// updated range from displayPrefs.
			getActivity().finish();
			startActivity(refreshIntent);
			return true;
		
		// Help Menu Item
		case R.id.help:
			Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
			startActivity(helpIntent);
			return true;

		// Refresh All Data Menu Item
		case R.id.refreshAllData:
			// When offline, only the toast is shown and no request is made.
			if (Network.isOnline(getActivity())) {
				otherViewSelectedCallback.onOtherViewSelected();

				// Capture event in Flurry with params
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("refreshAllData", flurryParams, true);

				// Call the refresh all data API
				Map<String, String> allDataHttpParams = new HashMap<String, String>();
				allDataHttpParams.put("resource", "alldata");
				allDataHttpParams.put("action", "refreshalldata");

				// Its result is broadcast with refreshAllDataApiAction, which only
				// refreshAllDataReceiver handles.
				RestTask refreshAllDataTask = new RestTask(getActivity(), refreshAllDataApiAction, staffOrRoomsId, false);
				refreshAllDataTask.execute(allDataHttpParams);
				
				// Show dialog
				progress = ProgressDialog.show(getActivity(), null, "Refreshing All Data", true);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
			return true;

		// Logout Menu Item
		case R.id.logout:
			// Send broadcast to logout
			Intent logoutIntent = new Intent();
	        // Any receiver registered for this action handles the logout. This fragment only sends
	        // the broadcast.
	        logoutIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
	        getActivity().sendBroadcast(logoutIntent);
	        return true;

		// View Today Menu Item
		case R.id.viewToday:
			otherViewSelectedCallback.onOtherViewSelected();
			return true;

		// Customers Menu Item
		case R.id.customers:
			otherViewSelectedCallback.onOtherViewSelected();
			Intent customersIntent = new Intent(getActivity(), CustomCustomerListActivity.class);
			startActivity(customersIntent);
			return true;

		// Change Location Menu Item
		case R.id.changeLocation:
			otherViewSelectedCallback.onOtherViewSelected();
			// Values set in earlier dialogs are cleared so they do not carry over into the
			// location dialog.
			alertParameters.resetParameters();
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_LOCATION_DIALOG);
			alertParameters.setCancelable(true);
			alertParameters.setTitleString(locationTerm + " Selection");
			alertParameters.setmDbHelper(mDbHelper);
			CustomAlertDialogFragment changeLocationDialog = new CustomAlertDialogFragment(alertParameters);
	    	changeLocationDialog.show(getFragmentManager(), "dialog");
	    	return true;

		// Change Staff Menu Item
		case R.id.changeStaff:
			otherViewSelectedCallback.onOtherViewSelected();
			// Sets the table name before the dialog is built, so the dialog lists employees. The
			// room case does the same for rooms. The id name shown stays until a choice restarts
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
	    	return true;

		// Change Room Menu Item
		case R.id.changeRoom:
			otherViewSelectedCallback.onOtherViewSelected();
			// Points the shared adapter at rooms, so the dialog lists rooms instead of employees.
			mDbHelper.tableName = "rooms";
			alertParameters.resetParameters();
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_EMPLOYEE_ROOM_DIALOG);
			alertParameters.setCancelable(true);
			alertParameters.setTitleString(roomTerm + " Selection");
			alertParameters.setStaffOrRoomsIdName("room_id");
			alertParameters.setmDbHelper(mDbHelper);
			CustomAlertDialogFragment changeRoomDialog = new CustomAlertDialogFragment(alertParameters);
	    	changeRoomDialog.show(getFragmentManager(), "dialog");
	    	return true;

		// View Day
		case R.id.viewDay:
			otherViewSelectedCallback.onOtherViewSelected();
			startActivity(new Intent(getActivity(), CustomMAPTSDayActivity.class));
			return true;
			
		// View Month
		case R.id.viewMonth:
			otherViewSelectedCallback.onOtherViewSelected();
			startActivity(new Intent(getActivity(), CustomMAPTSMonthActivity.class));
			return true;

		default:
			return false;
		}
	}

	/**
	 * ACTION_DOWN only records its time, and all hit testing happens on ACTION_UP. Returning true
	 * for every event keeps the whole gesture coming to this listener.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) eventStart = event.getEventTime();

		// Figure out where the user touched
		x = (int)event.getX();
		y = (int)event.getY();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			eventEnd = event.getEventTime();
			// Measured from the last ACTION_DOWN. It is logged for every tap, whatever was hit.
			eventTime = eventEnd - eventStart;
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("eventTime", Long.toString(eventTime));
			FlurryAgent.logEvent("maptsListViewLongPress", flurryParams, true);
			int count = 0;

			// First check to see if touched within date nav arrows rectangle
			for (RectF navRect : cmlv.navRectArray) {
				if (navRect.contains(x,y)) {
					selected = count;
					whatSelected = 1;
				}
				count += 1;
			}

			// Slots are checked only when no arrow was hit. This relies on whatSelected having
			// been reset to 0 by the previous tap or by updateMAPTSList.
			if (whatSelected == 0) {
				// Since not in a nav arrow let's check to see if we're within a slot range
				count = 0;
				for (RectF rect : cmlv.rectArray) {
					if (rect.contains(x,y)) {
						selected = count;
						whatSelected = 2;
					}
					count += 1;
				}

				// Strict view-only users cannot open slots. Clearing the selection makes the
				// switch below do nothing, and leaves the dividers to be checked.
				if ((accessType.equalsIgnoreCase("v") && viewOnlyStrict.equalsIgnoreCase("yes"))) {
					selected = -1;
					whatSelected = 0;
				}
			}

			// Dividers are checked last, after no arrow or slot matched, including when a strict
			// view-only user hit a slot.
			if (whatSelected == 0) {
				// We're not in a slot so let's check for a day divider selection
				count = 0;
				for (RectF divRect : cmlv.dividerRectArray) {
					if (divRect.contains(x,y)) {
						selected = count;
						whatSelected = 3;
					}
					count += 1;
				}
			}

			// We found a selection!
			if (selected >= 0) {
				// Based on what type of rectangle we tapped - process it
				switch (whatSelected) {
				// Date nav
				case 1:
					// Update the starting date for list view if <<
					df = new SimpleDateFormat("yyyyMMdd");
					// The restart below happens only when proceed is true. The forward arrow sets
					// it only while the new end is still within lastDay's month.
					boolean proceed = false;
					switch (selected) {
					// <<
					case 0:
						// Reset selection vars
						selected = -1;
						whatSelected = 0;
						proceed = true;
						Map<String, String> params = new HashMap<String, String>();
						params.put("past", loginPreferences.getString("accountNumber", ""));
						FlurryAgent.logEvent("listViewPast", params);
						// Re-read from the preferences so repeated taps before the restart build
						// on the stored value.
						listViewStart = displayPreferences.getString("listViewStart", "");
						Date firstDate = null;
						try {
							firstDate = df.parse(listViewStart);
						} catch (ParseException e) {
							Log.e(tag, "Couldn't set date: " + e.getMessage());
							Crashlytics.logException(e);
						}
						Calendar lastMonth = Calendar.getInstance();
						lastMonth.setTime(firstDate);
						lastMonth.add(Calendar.MONTH, -1);
						// Example: a start of 20240315 moves back to 20240201. The end stays the
						// same, so the range grows backward, and the view scrolls to the new first
						// day.
						lastMonth.set(Calendar.DATE, lastMonth.getActualMinimum(Calendar.DATE));
						listViewStart = df.format(lastMonth.getTime());
						displayPreferencesEditor.putString("listViewStart", listViewStart);
						displayPreferencesEditor.putString("listViewScrollTo", listViewStart);
						break;

						// >>
					case 1:
						// Reset selection vars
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
						nextMonth.add(Calendar.MONTH, 1);
						// Example: an end of 20240131 plus one month clamps to 20240229, which is
						// already that month's last day. The new end is 20240229, and the scroll
						// target is 20240201.
						nextMonth.set(Calendar.DATE, nextMonth.getActualMaximum(Calendar.DATE));
						listViewEnd = df.format(nextMonth.getTime());
						displayPreferencesEditor.putString("listViewEnd", listViewEnd);
						displayPreferencesEditor.putString("listViewScrollTo", listViewEnd.substring(0, 6) + "01");
						// Only the yyyyMM part is compared. Example: with lastDay 20240215, a new
						// end of 20240331 gives 202403 > 202402, so nothing is committed and no
						// restart happens.
						if (Integer.parseInt(listViewEnd.substring(0, 6)) <= Integer.parseInt(lastDay.substring(0, 6))) {
							
							// Update the ending date for the list view
							proceed = true;
						}
						break;
					}
					// Refresh the activity
					if (proceed) {
						// The commit must come before the restart so the new screen reads the
						// changed range in onAttach.
						displayPreferencesEditor.commit();
						getActivity().finish();
						startActivity(getActivity().getIntent());
					}
					break;

					// Available slot
				case 2:
					// Load data into our map
					Map<String, String> slot = slots.get(selected);
					// The slot's raw JSON text is read at the same index as its parsed map.
					String slotString = slotStrings.get(selected);

					// Reset selection vars
					selected = -1;
					whatSelected = 0;

					// Gather slot specific data
					int slotsOccupied = Integer.parseInt(slot.get("slotsOccupied"));
					// The slot's start_time must be an integer string. It is kept in the field for
					// the reserve dialog.
					startTime = Integer.parseInt(slot.get("start_time"));

					// If no slots occupied - open selection dialog
					if (slotsOccupied == 0) {
						// When quick reserve is off for everyone, or off for access type c, a free
						// slot goes straight to appointment creation with its date and start time.
						// Otherwise the user chooses in a dialog.
						if (quickReserveOff.equalsIgnoreCase("yes") || (quickReserveOffCC.equalsIgnoreCase("yes") && accessType.equalsIgnoreCase("c"))) {
							// Load the action opening intent
							Intent createAppointmentIntent = new Intent(getActivity(), AppointmentCreateActivity.class);

							// Pass along the data we've collected as extras for the intent
							createAppointmentIntent.putExtra("currentDate", slot.get("date"));
							createAppointmentIntent.putExtra("startTime", startTime);

							// Execute the intent to open a Create Activity
							startActivity(createAppointmentIntent);							
						} else {
							// The tapped slot's date replaces the date set in onAttach.
							alertParameters.setCurrentDate(slot.get("date"));
							showAppointmentReserveSelectionDialog();
						}

					} else {
						// Tell parent activity to open slot dialog
						slotSelectedCallback.onSlotSelected(slotString);
					}
					break;

					// Header row
				case 3:
					// dividerDatesArray is indexed like dividerRectArray, so the hit divider gives
					// its own day.
					String selectedDate = cmlv.dividerDatesArray.get(selected);

					// Reset selection vars
					selected = -1;
					whatSelected = 0;

					// Stored under currentDate before the day screen starts.
					loginPreferencesEditor.putString("currentDate", selectedDate);
					loginPreferencesEditor.commit();

					// Open day activity for date selected
					Intent i = new Intent(getActivity(), CustomMAPTSDayActivity.class);
					startActivity(i);
					break;
				}
			}
		}

		// The event is always consumed, even when nothing was hit.
		return true;
	}

	/**
	 * Needs startTime to be set first. onTouch sets it just before calling this method.
	 */
	private void showAppointmentReserveSelectionDialog() {
		alertParameters.resetParameters();
		alertParameters.setDialog(CustomAlertDialogFragment.APPOINTMENT_RESERVE_SELECTION_DIALOG);
		alertParameters.setCancelable(true);
		alertParameters.setTitleString(appointmentTerm + " or Reserve");
		alertParameters.setStartTime(startTime);
		CustomAlertDialogFragment appointmentReserveSelectionDialog = new CustomAlertDialogFragment(alertParameters);
    	appointmentReserveSelectionDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Used by both receivers when the server answers authFirst.
	 */
	private void showTimedOutAlertDialog() {
		// If session not connected, alert user that they need to log back in
		alertParameters.resetParameters();
		alertParameters.setDialog(CustomAlertDialogFragment.SESSION_TIMED_OUT_DIALOG);
		alertParameters.setCancelable(true);
		alertParameters.setTitle(R.string.timeOutTitle);
		alertParameters.setMessage(R.string.timeOutAlert);
		alertParameters.setNegativeButtonText(R.string.ok);
		CustomAlertDialogFragment sessionTimedOutDialog = new CustomAlertDialogFragment(alertParameters);
    	sessionTimedOutDialog.show(getFragmentManager(), "dialog");
	}

    // Handler for refreshAllDataReceiver broadcast
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contxt, Intent intent) {
			if (progress != null) {
				progress.dismiss();
			}
			FlurryAgent.endTimedEvent("refreshAllData");
			String httpResponse = intent.getStringExtra("httpResponse");
			
			// authFirst opens the time-out dialog and connectionSucceeded shows a toast. Any other
			// response only closes the progress dialog.
			if (httpResponse.equalsIgnoreCase("authFirst")) {
				showTimedOutAlertDialog();
			} else if (httpResponse.equalsIgnoreCase("connectionSucceeded")) {
				Toast.makeText(contxt, "All Data Refreshed", Toast.LENGTH_SHORT).show();
			}
		}
	};
    
    // Handler for getAppointmentsReceiver broadcast
	private final String getAppointmentsApiAction = "com.appointment-plus.slots.getSlotsForDateRange";
	private BroadcastReceiver getAppointmentsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contxt, Intent intent) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			
			// The outer catch handles runtime errors such as a NullPointerException when the
			// httpResponse extra is missing. It logs them and keeps the app running.
			try {
				String httpResponse = intent.getStringExtra("httpResponse");
				
				if (httpResponse.equalsIgnoreCase("authFirst")) {
					showTimedOutAlertDialog();
				} else if (httpResponse.equalsIgnoreCase("connectionSucceeded")) {
					JSONObject apiResult = null;
					JSONArray slotsJSONArray = null;
					String apiResultString = "";
					try {
						// The slot data is read from the apiResult preference, not from the
						// broadcast intent.
						apiResultString = loginPreferences.getString("apiResult", "");
						apiResult = new JSONObject(apiResultString);
						slotsJSONArray = apiResult.getJSONArray("data");
						// Both lists are rebuilt from each result, so they stay the same length and
						// in step even when a second result follows one request.
						slotStrings = new ArrayList<String>();
						slots = new ArrayList<Map<String, String>>();

						// data is an array of days, each holding a slots array. They are flattened
						// day by day, in the server's order, into one list.
						for (int j = 0, m = slotsJSONArray.length(); j < m; j++) {
							JSONObject jsonObject = slotsJSONArray.getJSONObject(j);
							JSONArray daySlotsJSONArray = jsonObject.getJSONArray("slots");

							for (int i = 0, l = daySlotsJSONArray.length(); i < l; i++) {
								Map<String, String> slot = new HashMap<String, String>();
								JSONObject daySlotJSONObject = daySlotsJSONArray.getJSONObject(i);
								String daySlotString = daySlotJSONObject.toString();
								slotStrings.add(daySlotString);
								@SuppressWarnings("rawtypes")
								Iterator iter = daySlotJSONObject.keys();

								while (iter.hasNext()){
									String key = (String) iter.next();
									// getString converts each value to text, so numbers and nested
									// JSON become strings in the map.
									String value = daySlotJSONObject.getString(key);
									slot.put(key, value);
								}
								slots.add(slot);
							}
						}
					} catch (JSONException e) {
						// On a parse error, the lists keep whatever was added before the failure,
						// and the view below is still updated with them.
						Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
						Crashlytics.logException(e);
					}

					// The view gets the new slots together with the date to scroll to.
					cmlv.SetConfig(slots, listViewScrollTo);
					cmlv.requestLayout();
					// Posted so the scroll runs after the layout requested above, when
					// cmlv.scrollToPosition can reflect the new list.
					customMAPTSListSV.post(new Runnable() {
						@Override
						public void run() {
							customMAPTSListSV.scrollTo(0, cmlv.scrollToPosition);
						}
					});
				}
			} catch (RuntimeException re) {
				// online holds the check made in the last onResume, so this toast shows when that
				// check found no connection.
				if (!online) {
					Toast.makeText(contxt, R.string.offlineAlert, Toast.LENGTH_LONG).show();
				}

				// The same runtime failure is also sent to analytics under couldNotParseAPI with
				// the account number.
				Log.e(tag, "Could not parse API result: " + re.getMessage());

				// Capture event in Flurry with params
				Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
				flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
			}
		}
	};
}
