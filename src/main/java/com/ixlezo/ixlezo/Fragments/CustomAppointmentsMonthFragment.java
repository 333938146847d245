/*
 * Shows one month of appointments for the chosen staff member or room, lets the user move between
 * months or open a day, and reaches other screens from the options menu. Settings and display
 * terms are read from several SharedPreferences files in onAttach. onResume builds the month
 * bounds from the stored currentMonth, hands empty schedule and appointment lists to the month
 * view, and starts a RestTask for that range. The result comes back as a broadcast:
 * getAppointmentsReceiver fills those same lists from JSON saved in loginPrefs and passes them to
 * the view again. Month navigation and the today action write currentMonth to loginPrefs and
 * relaunch the host activity's intent, as refresh does without writing, so onResume must re-read
 * everything from preferences.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.AppointmentCreateActivity;
import com.ixlezo.ixlezo.CustomAppointmentsDayActivity;
import com.ixlezo.ixlezo.CustomAppointmentsListActivity;
import com.ixlezo.ixlezo.CustomCustomerListActivity;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomAppointmentsMonthView;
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
 * Acts as its own click listener for the two month arrows and as the touch listener for the month
 * grid.
 */
public class CustomAppointmentsMonthFragment extends SherlockFragment implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Shared with the selection dialogs through setmDbHelper; the menu handlers change its
	 * tableName before opening a dialog.
	 */
	private SQLiteAdapter mDbHelper;
	private SharedPreferences loginPreferences;
	/**
	 * One editor kept for the fragment's life; every write through it is committed at once, so a
	 * relaunched screen reads the new value.
	 */
	private SharedPreferences.Editor loginPreferencesEditor;
	private SharedPreferences userPreferences;
	private SharedPreferences displayPreferences;
	private SharedPreferences apPreferences;
	/**
	 * Compared case-insensitively against single letters such as v, u and a to decide which menu
	 * entries are hidden.
	 */
	private String accessType;
	private ProgressDialog progress;
	/**
	 * One parameter holder reused by every dialog this screen opens; each handler resets it before
	 * filling it in.
	 */
	CustomAlertDialogPrameters alertParameters;
	/**
	 * Index into camv.rectArray and camv.cellDatesArray of the touched day cell, or -1 when no
	 * cell has been hit since the last resume.
	 */
	private int selected;
	/**
	 * Raw JSON text of each appointment from the latest response, rebuilt on every successful
	 * parse.
	 */
	private ArrayList<String> appointmentStrings;
	/**
	 * The same list instances are handed to the month view in onResume and are then filled by
	 * getAppointmentsReceiver.
	 */
	private List<Map<String, String>> schedules;
	private List<Map<String, String>> appointments;
	/**
	 * Set in onResume from a connectivity check; when false, the response receiver's error path
	 * also shows the offline toast.
	 */
	private boolean online = false;
	private static final String tag = "CustomAppointmentsMonthFragment";

	//	Parameters
	private String staffOrRoomsScreenName;
	private String staffOrRoomsId;
	/**
	 * Request parameter name for the id, such as employee_id or room_id; it also decides which
	 * change entries the menu shows.
	 */
	private String staffOrRoomsIdName;
	private String locationId;
	private String locationName;
	private String locationsShareStaff;
	private String roomSharing;
	private String viewOnlyAll;
	private String quickReserveOff;
	private String currentDate;
	private String appointmentTerm;
	private String appointmentTermPlural;
	private String customerTermPlural;
	private String locationTerm;
	private String roomTerm;
	private String roomTermPlural;
	private String staffTerm;
	private String staffTermPlural;
	/**
	 * The three counts come from displayPrefs strings parsed with Integer.parseInt in onAttach.
	 */
	private int roomCount;
	private int locationCount;
	private int employeeCount;

	//	UI views
	private CustomAppointmentsMonthView camv;
	private ImageView nextMonth;
	private ImageView lastMonth;

	//	App Specific Dates and Time Fields
	private String currentMonth;
	/**
	 * Upper bound in yyyyMMdd form; the month arrows refuse to move to a date later than this.
	 */
	private String lastDay;
	/**
	 * Both bounds are yyyyMMdd strings, sent as start_date and end_date of the month query.
	 */
	private String monthViewStart; 
	private String monthViewEnd; 

	//	Calendar & Date fields
	private Calendar cal;

	//	API Fields
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	/**
	 * Each action string is passed to a RestTask and is also the IntentFilter action of the
	 * matching receiver, so the two uses must stay equal.
	 */
	private final String getAppointmentsApiAction = "com.appointment-plus.allData.getAppointments";

	/**
	 * Loads login, user, display and app settings and copies the ones the dialogs need into
	 * alertParameters; it runs before onCreate, so no view exists yet.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		alertParameters = new CustomAlertDialogPrameters();

		//		Preferences
		loginPreferences = getActivity().getSharedPreferences("loginPrefs",Activity.MODE_PRIVATE);
		loginPreferencesEditor = loginPreferences.edit();
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId","");
		staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName", "");
		staffOrRoomsScreenName = loginPreferences.getString("staffOrRoomsScreenName","");
		currentDate = loginPreferences.getString("currentDate","");
		accessType = loginPreferences.getString("accessType", "");
		userPreferences =  getActivity().getSharedPreferences("userPreferences",Activity.MODE_PRIVATE);
		// loginPrefs wins here; the userPreferences location is used only when loginPrefs has no
		// entry.
		locationId = loginPreferences.getString("locationId", userPreferences.getString("location_id","")); 
		locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name",""));

		// Writing the resolved location back means later reads find it in loginPrefs even when it
		// came from userPreferences.
		loginPreferencesEditor.putString("locationId", locationId);
		loginPreferencesEditor.putString("locationName", locationName);
		loginPreferencesEditor.commit();

		displayPreferences = getActivity().getSharedPreferences("displayPrefs",Activity.MODE_PRIVATE);
		locationCount = Integer.parseInt(displayPreferences.getString("locationCount", ""));
		employeeCount = Integer.parseInt(displayPreferences.getString("employeeCount",""));
		roomCount = Integer.parseInt(displayPreferences.getString("roomCount", ""));

		apPreferences = getActivity().getSharedPreferences("apPreferences",Activity.MODE_PRIVATE);
		roomSharing = apPreferences.getString("room_sharing", "");
		quickReserveOff = apPreferences.getString("quick_reserve_off","");
		viewOnlyAll = apPreferences.getString("view_only_all","");
		locationsShareStaff = apPreferences.getString("locations_share_staff", "");
		// Account-specific words for appointments, customers, locations, rooms and staff, used in
		// menu titles, dialog titles and the progress text.
		appointmentTerm = apPreferences.getString("appts_name","");
		appointmentTermPlural = apPreferences.getString("appts_name_plural", "");
		customerTermPlural = apPreferences.getString("customers_name_plural","");
		locationTerm = apPreferences.getString("location_name","");
		roomTerm = apPreferences.getString("rooms_name","");
		roomTermPlural = apPreferences.getString("rooms_name_plural","");
		staffTerm = apPreferences.getString("staff_name","");
		staffTermPlural = apPreferences.getString("staff_name_plural","");

		// Set once per attach; a handler can override one of them before a dialog, as the staff
		// and room cases do with setStaffOrRoomsIdName.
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
	 * The database helper is created once per fragment instance and is later passed to the
	 * dialogs.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//		Open SQLite database
		mDbHelper = new SQLiteAdapter(getActivity());
	}

	/**
	 * Inflates the layout and routes touches on the month grid to onTouch; the arrow buttons are
	 * wired later, in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_appointments_month,container,false);

		camv = (CustomAppointmentsMonthView)view.findViewById(R.id.customAppointmentsMonthView);
		camv.setOnTouchListener(this);

		return view;
	}

	/**
	 * Starts a Flurry session that onStop ends, so the two calls must stay paired.
	 */
	public void onStart() {
		super.onStart();
		
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
	}

	/**
	 * Rebuilds the whole month from loginPrefs on every resume: it parses currentMonth, shows its
	 * title, computes the month's end, resets the data lists and requests appointments and
	 * schedules for that range.
	 */
	@Override
	public void onResume() {
		super.onResume();

		//		Forces the progress dialog to be dismissed if it is open.
		if(progress != null){
			progress.dismiss();
			progress = null;
		}

		setHasOptionsMenu(true);

		//		Log Flurry event
		FlurryAgent.logEvent("monthView");

		//		Check network connectivity
		Network net = new Network();
		if(net.isOnline(getActivity()) == true){
			online = true;
		}

		//		Register BroadcastReceiver for allData API calls
		getActivity().registerReceiver(refreshAllDataReceiver,new IntentFilter(refreshAllDataApiAction));
		getActivity().registerReceiver(getAppointmentsReceiver, new IntentFilter(getAppointmentsApiAction));

		//		Buttons
		lastMonth = (ImageView) getView().findViewById(R.id.lastMonth);
		lastMonth.setOnClickListener(this);
		nextMonth = (ImageView) getView().findViewById(R.id.nextMonth);
		nextMonth.setOnClickListener(this);

		//		Calendar and Date
		currentMonth = loginPreferences.getString("currentMonth", "");
		lastDay = loginPreferences.getString("lastDay", "");

		// currentMonth is parsed as yyyyMMdd, the same form that onClick and the today action
		// write.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = null;
		try {
			date = df.parse(currentMonth);
		} catch (ParseException e) {
			Log.e(tag, "Couldn't set date: " + e.getMessage());
			Crashlytics.logException(e);
		}

		cal = Calendar.getInstance();
		cal.setTime(date);

		SimpleDateFormat df1 = new SimpleDateFormat("MMMM yyyy");
		TextView dateView = (TextView) getView().findViewById(R.id.displayMonth);
		dateView.setText(df1.format(cal.getTime()));

		// Number of days in the parsed month, e.g. 30 for April or 28 for February 2014.
		int actualMaxDate = cal.getActualMaximum(Calendar.DATE);

		monthViewStart = currentMonth;

		// A seven-character start string is reported to Flurry as the startTimeShort event.
		if (monthViewStart.length() == 7){
			FlurryAgent.logEvent("startTimeShort");
		}

		// The end date keeps yyyyMM and replaces the day with the month length, e.g. 20140301
		// becomes 20140331 and 20140201 becomes 20140228.
		monthViewEnd = currentMonth.substring(0, 6) + Integer.toString(actualMaxDate);

		// New empty lists on each resume; the view gets them now with mode 1, and the receiver
		// passes the same lists again with mode 2 once they are filled.
		schedules = new ArrayList<Map<String, String>>();
		appointments = new ArrayList<Map<String, String>>();

		camv.SetConfig(monthViewStart, lastDay, appointments, schedules, 1);

		//		Set up map of parameters for the API call to get appointments and schedules
		Map<String, String> httpParams = new HashMap<String, String>();

		httpParams.put("resource", "alldata");
		httpParams.put("action", "getappointmentsminimal,getschedule");
		// The id parameter's name comes from preferences, so the same call queries by employee_id
		// or by room_id.
		httpParams.put(staffOrRoomsIdName, staffOrRoomsId);
		httpParams.put("location_id", locationId);
		httpParams.put("start_date", monthViewStart);
		httpParams.put("end_date", monthViewEnd);

		// The task is given getAppointmentsApiAction, which getAppointmentsReceiver listens for;
		// the progress dialog opened here is closed in that receiver or on the next resume.
		if(net.isOnline(getActivity())) {
			RestTask task = new RestTask(getActivity(),getAppointmentsApiAction,null,false);
			task.execute(httpParams);
			progress = ProgressDialog.show(getActivity(),null,"Fetching " + appointmentTermPlural,true);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
		}

		// Clears any cell chosen before the pause.
		selected = -1;
	}
	
	/**
	 * Unregisters both receivers registered in onResume; a broadcast sent while the screen is
	 * paused does not reach this fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		getActivity().unregisterReceiver(refreshAllDataReceiver);
		getActivity().unregisterReceiver(getAppointmentsReceiver);
	}
	
	/**
	 * Closes the Flurry session opened in onStart.
	 */
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(getActivity());
	}
	
	/**
	 * Fetches menu items by position, so the order in appointments_month_menu matters: position 3
	 * is retitled with the customer term, and position 4 holds the change submenu with three
	 * entries.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.appointments_month_menu, menu);

		MenuItem mi1 = menu.getItem(1);
		MenuItem mi3 = menu.getItem(3);
		mi3.setTitle(customerTermPlural);
		MenuItem mi4 = menu.getItem(4);

		// For view-only access, positions 1 and 3 are hidden; position 4 stays only when
		// view_only_all or locations_share_staff is yes.
		if(accessType.equalsIgnoreCase("v") == true){
			//			Disable create appointment option for view only users
			mi1.setEnabled(false);
			mi1.setVisible(false);
			mi3.setEnabled(false);
			mi3.setVisible(false);

			if(viewOnlyAll.equalsIgnoreCase("yes") || locationsShareStaff.equalsIgnoreCase("yes")){
			} else {
				mi4.setEnabled(false);
				mi4.setVisible(false);	
			}
		}

		// The whole change submenu is hidden when there is one location, one employee, and either
		// no rooms or room sharing not set to yes, e.g. counts 1, 1, 0; otherwise each of its
		// three entries is checked on its own.
		if((locationCount == 1) && (employeeCount == 1) && (roomCount < 1 || roomSharing.equals("yes") != true)){
			mi4.setEnabled(false);
			mi4.setVisible(false);
		}else{
			Menu sub4 = mi4.getSubMenu();
			MenuItem mi40 = sub4.getItem(0);
			MenuItem mi41 = sub4.getItem(1);
			MenuItem mi42 = sub4.getItem(2);

			// By operator precedence, the location entry is hidden when there is one location, or
			// when the access type is a, u or v and locations do not share staff; otherwise it is
			// retitled with the location term.
			if(((locationCount == 1))||((accessType.equalsIgnoreCase("a") == true)||(accessType.equalsIgnoreCase("u") == true)||(accessType.equalsIgnoreCase("v") == true))&&(locationsShareStaff.equalsIgnoreCase("yes") != true)){
				mi40.setEnabled(false);
				mi40.setVisible(false);
			} else{
				mi40.setTitle("Change " + locationTerm);
			}

			// The staff entry is hidden when the screen is keyed by employee_id and either there
			// is one employee or the access type is u.
			if(((employeeCount == 1)&&(staffOrRoomsIdName.equalsIgnoreCase("employee_id") == true))||((accessType.equalsIgnoreCase("u")==true)&&(staffOrRoomsIdName.equalsIgnoreCase("employee_id") == true))){
				mi41.setEnabled(false);
				mi41.setVisible(false);

			} else {
				mi41.setTitle("Change " + staffTerm);
			}

			// The room entry is shown only with room sharing on and at least one room, and not
			// when there is exactly one room and the screen is already keyed by room_id; e.g.
			// roomCount 1 keyed by employee_id still shows it.
			if((roomSharing.equals("yes")==true)&&(roomCount >= 1)&&((roomCount != 1)||(staffOrRoomsIdName.equalsIgnoreCase("room_id") != true))){
				mi42.setTitle("Change " + roomTerm);	
			} else {
				mi42.setEnabled(false);
				mi42.setVisible(false);
			}
		}
	}

	/**
	 * Returns true for each id handled here and false otherwise, so unknown items fall through to
	 * other handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.changeStaff:
			// The shared helper's table is switched before the dialog, which reads its list from
			// mDbHelper. The id name shown stays until a choice restarts the screen.
			mDbHelper.tableName = "employees";

			//			Resets parameters from prior selection dialog
			alertParameters.resetParameters();

			//			Sets up the selection dialog to be used after the users have been pulled from the employees table
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_EMPLOYEE_ROOM_DIALOG);		

			alertParameters.setCancelable(true);
			alertParameters.setTitleString(staffTerm + " Selection");
			alertParameters.setStaffOrRoomsIdName("employee_id");
			alertParameters.setmDbHelper(mDbHelper);

			//			Run the dialog
			CustomAlertDialogFragment changeEmployeeDialog = new CustomAlertDialogFragment(alertParameters);
			changeEmployeeDialog.show(getFragmentManager(),"dialog");

			handled = true;
			break;

		case R.id.changeRoom:
			// As with staff, the shared helper's table is switched before the dialog reads its
			// list from mDbHelper.
			mDbHelper.tableName = "rooms";

			//			Resets parameters from prior selection dialog
			alertParameters.resetParameters();

			//			Sets up the selection dialog to be used after rooms have been pulled from DB 
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_EMPLOYEE_ROOM_DIALOG);

			alertParameters.setCancelable(true);
			alertParameters.setTitleString(roomTerm + " Selection");
			alertParameters.setStaffOrRoomsIdName("room_id");
			alertParameters.setmDbHelper(mDbHelper);

			//			Run the dialog
			CustomAlertDialogFragment changeRoomDialog = new CustomAlertDialogFragment(alertParameters);
			changeRoomDialog.show(getFragmentManager(),"dialog");

			handled = true;
			break;

		case R.id.changeLocation:
			alertParameters.resetParameters();

			// Uses the same shared helper but a separate dialog type from the staff and room
			// choices.
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_LOCATION_DIALOG);
			alertParameters.setCancelable(true);
			alertParameters.setTitleString(locationTerm + " Selection");
			alertParameters.setmDbHelper(mDbHelper);

			//			Run the dialog
			CustomAlertDialogFragment changeLocationDialog = new CustomAlertDialogFragment(alertParameters);
			changeLocationDialog.show(getFragmentManager(),"dialog");

			handled = true;
			break;


		case R.id.viewToday:
			String today = loginPreferences.getString("today","");

			String firstOfThisMonth;
			// The first six chars (yyyyMM) plus "01" give this month's first day, e.g. "20140315"
			// becomes "20140301".
			firstOfThisMonth = today.substring(0,6) + "01";

			loginPreferencesEditor.putString("currentMonth",firstOfThisMonth);
			loginPreferencesEditor.commit();

			// Finishing and relaunching the current intent makes onResume rebuild the view from
			// the new currentMonth.
			Intent currentMonthIntent = getActivity().getIntent();
			getActivity().finish();
			startActivity(currentMonthIntent);

			handled = true;
			break;

		case R.id.viewDay:
			Intent switchBackward = new Intent(getActivity(),CustomAppointmentsDayActivity.class);
			startActivity(switchBackward);

			handled = true;
			break;

		case R.id.viewList:
			Intent viewListIntent = new Intent(getActivity(),CustomAppointmentsListActivity.class);

			startActivity(viewListIntent);

			handled = true;
			break;

		case R.id.customers:
			Intent switchView = new Intent(getActivity(),CustomCustomerListActivity.class);
			startActivity(switchView);

			handled = true;
			break;

		case R.id.logout:
			//			Log-out from the application
			Intent intent = new Intent();
			intent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
			getActivity().sendBroadcast(intent);

			handled = true;
			break;

		case R.id.refresh:
			//			Log Flurry Event
			Map<String,String> flurryParamsRefreshMonth = new HashMap<String,String>();
			flurryParamsRefreshMonth.put("accountNumber", loginPreferences.getString("accountNumber",""));

			FlurryAgent.logEvent("refreshMonth",flurryParamsRefreshMonth,true);

			// A refresh is a relaunch of the same intent, which re-runs onResume and its API
			// request.
			Intent refreshMonthIntent = getActivity().getIntent();
			getActivity().finish();
			startActivity(refreshMonthIntent);

			handled = true;
			break;

		case R.id.createAppointment:      
			// Uses the static connectivity check at the moment of the tap rather than the online
			// flag set in onResume.
			if(Network.isOnline(getActivity())){
				// Unless quick reserve is switched off, the user first picks appointment or
				// reserve in a dialog with start time 0; with it off, the create screen opens
				// directly with the stored currentDate and a fixed start time of 720.
				if(quickReserveOff.equalsIgnoreCase("yes") != true){
					//				Reset passed parameters
					alertParameters.resetParameters();

					//				Modfy passed parameters
					alertParameters.setDialog(CustomAlertDialogFragment.APPOINTMENT_RESERVE_SELECTION_DIALOG);
					alertParameters.setCancelable(true);
					alertParameters.setTitleString(appointmentTerm + " or Reserve");
					alertParameters.setStartTime(0);

					//				Run dialog
					CustomAlertDialogFragment appointmentReserveSelectionDialog = new CustomAlertDialogFragment(alertParameters);
					appointmentReserveSelectionDialog.show(getFragmentManager(),"dialog");
				}else{
					Intent createAppointmentIntent = new Intent(getActivity(), AppointmentCreateActivity.class);

					createAppointmentIntent.putExtra("currentDate", currentDate);
					createAppointmentIntent.putExtra("startTime",720);

					startActivity(createAppointmentIntent);
				}
			}else{
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}

			handled = true;
			break;

		case R.id.help:
			Intent helpIntent = new Intent(getActivity(),HelpActivity.class);
			startActivity(helpIntent);

			handled = true;
			break;

		case R.id.refreshAllData:
			if(Network.isOnline(getActivity())){
				//				Log Flurry Event
				Map<String,String> flurryParams = new HashMap<String,String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber",""));

				FlurryAgent.logEvent("refreshAllData",flurryParams,true);

				//				Call Refresh All Data API
				Map<String, String> httpParams = new HashMap<String, String>();

				httpParams.put("resource", "alldata");
				httpParams.put("action", "refreshalldata");

				// Unlike the month query, this task is given staffOrRoomsId as its third argument;
				// its result arrives in refreshAllDataReceiver.
				RestTask task = new RestTask(getActivity(),refreshAllDataApiAction,staffOrRoomsId,false);
				task.execute(httpParams);
				// Closed in refreshAllDataReceiver or on the next resume.
				progress = ProgressDialog.show(getActivity(), null,"Refreshing All Data",true);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),R.string.offlineAlert,Toast.LENGTH_LONG).show();
			}

			handled = true;
			break;

		default:
			handled = false;
		}

		return handled;
	}

	/**
	 * Moves one month back or forward from currentMonth and relaunches the screen, but only when
	 * the new date is not after lastDay.
	 */
	public void onClick(View view) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = null;
		try {
			date = df.parse(currentMonth);
		} catch (ParseException e) {
			Log.e(tag, "Couldn't set date: " + e.getMessage());
			Crashlytics.logException(e);
		}
		// A fresh Calendar, so the cal field set in onResume is left untouched.
		Calendar queryDate = Calendar.getInstance();
		queryDate.setTime(date);

		String newDate = "";

		if (view == lastMonth) {
			Map<String,String> params = new HashMap<String,String>();
			params.put("past",loginPreferences.getString("accountNumber",""));
			FlurryAgent.logEvent("monthViewPast",params);
			// Calendar.add rolls the year as needed, e.g. 20140101 minus one month gives 20131201.
			queryDate.add(Calendar.MONTH, -1);
			newDate = df.format(queryDate.getTime());
		}

		if (view == nextMonth) {
			queryDate.add(Calendar.MONTH, 1);
			newDate = df.format(queryDate.getTime());
		}

		// Both values are yyyyMMdd, so integer order equals date order: with lastDay 20141231,
		// moving to 20141201 passes, while 20150101 is refused and the screen stays as it is.
		if (Integer.parseInt(newDate) <= Integer.parseInt(lastDay)) {
			loginPreferencesEditor.putString("currentMonth", newDate);
			loginPreferencesEditor.commit();

			Intent intent = getActivity().getIntent();
			getActivity().finish();
			startActivity(intent);

		}
	}

	/**
	 * Maps a finger lift to a day cell and opens that day; it returns true for every event,
	 * consuming all touches on the grid.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Coordinates are cut to whole pixels before the hit test.
		float x = (int) event.getX();
		float y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			int count = 0;
			// Every rectangle is tested, so if two overlap the later index wins; that index also
			// addresses cellDatesArray, so both arrays must be in the same order.
			for (RectF rect : camv.rectArray) {
				if (rect.contains(x, y)) {
					selected = count;
				}
				count++;
			}

			if (selected >= 0) {
				String date = camv.cellDatesArray.get(selected);

				// Committed before the day screen starts, so the chosen date is already stored in
				// loginPrefs.
				loginPreferencesEditor.putString("currentDate", date);
				loginPreferencesEditor.commit();

				Intent i = new Intent(getActivity(),CustomAppointmentsDayActivity.class);
				startActivity(i);
			}
		}
		return true;
	}

	//	Processes the result of the getAppointments method call
	private BroadcastReceiver getAppointmentsReceiver = new BroadcastReceiver() {
		// Turns the month query result into the schedule and appointment maps the view draws; any
		// RuntimeException, including one from a null httpResponse extra, is logged and reported
		// rather than thrown.
		public void onReceive(Context context, Intent intent) {	
			//			Stop Progress Dialog
			if(progress != null) {
				progress.dismiss();
				progress = null;
			}

			try{
				String apiResult = intent.getStringExtra("httpResponse");

				// httpResponse carries only a status word; the JSON body itself is read from the
				// apiResult entry of loginPrefs.
				if(apiResult.equalsIgnoreCase("authFirst")){
					//					The access token has timed out, show a Dialog letting the user know
					showTimedOutAlertDialog();
				}else if(apiResult.equalsIgnoreCase("connectionSucceeded")){
					try {
						apiResult = loginPreferences.getString("apiResult", "");
						JSONObject results = new JSONObject(apiResult);
						// Expected shape: allData.schedule.data and allData.appointments.data,
						// each an array of flat objects.
						JSONObject allDataResults = results.getJSONObject("allData");

						JSONArray schedulesArray = allDataResults.getJSONObject("schedule").getJSONArray("data");
						JSONArray appointmentsArray = allDataResults.getJSONObject("appointments").getJSONArray("data");

						//					Parse schedules from API result and add to list
						int scheduleLength = schedulesArray.length();
						for(int i = 0; i < scheduleLength; i++){
							// Every field is stored through getString, so numbers and nested
							// values end up in their string form.
							Map<String,String> schedule = new HashMap<String,String>();
							JSONObject jsonSchedule = schedulesArray.getJSONObject(i);

							Iterator<?> iter = jsonSchedule.keys();
							while(iter.hasNext()){
								String key = (String)iter.next();
								String value = jsonSchedule.getString(key);
								schedule.put(key,value);
							}

							// Appends to the list already handed to the view; the lists are
							// replaced only by the next onResume.
							schedules.add(schedule);
						}

						//					Parse scheduled appointments from API result and add to list
						appointmentStrings = new ArrayList<String>();
						int appointmentsLength = appointmentsArray.length();
						for(int i = 0; i < appointmentsLength; i++){
							Map<String,String> appointment = new HashMap<String,String>();
							JSONObject jsonAppointment = appointmentsArray.getJSONObject(i);

							appointmentStrings.add(jsonAppointment.toString());
							Iterator<?> iter = jsonAppointment.keys();							

							while(iter.hasNext()){
								String key = (String)iter.next();
								String value = jsonAppointment.getString(key);

								appointment.put(key, value);
							}							

							appointments.add(appointment);
						}
					} catch (JSONException e) {
						// A JSON error skips the rest of parsing but still reaches SetConfig
						// below, so the view gets whatever was added before the error.
						Log.e(tag,"Couldn't parse JSON result: " + e.getMessage());
						Crashlytics.logException(e);  
					}

					// Passed with mode 2 here, versus mode 1 in onResume, and reached only on
					// connectionSucceeded.
					camv.SetConfig(monthViewStart, lastDay, appointments, schedules, 2);
				}	
			}catch(RuntimeException re){
				//				Let the user know we couldn't parse the result sent to this method
				if(!online) {
					// The offline toast is shown only when onResume found no connection.
					Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();
				}

				Log.e(tag, "Could not parse API result: " + re.getMessage());
				Crashlytics.logException(re);

				//				Let Flurry know that it was a parsing failure
				Map<String,String> flurryParamsRefreshDay = new HashMap<String,String>();  
				flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber",""));

				FlurryAgent.logEvent("couldNotParseAPI",flurryParamsRefreshDay,true);
			}
		}
	};    

	/**
	 * Handles the refresh-all-data result: it closes the progress dialog, ends the timed Flurry
	 * event begun in the menu handler, and reports either success or a timed-out session.
	 */
	private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			//			Clear progress dialog
			if(progress != null){
				progress.dismiss();
			}

			FlurryAgent.endTimedEvent("refreshAllData");

			String apiResult = intent.getStringExtra("httpResponse");

			if(apiResult.equalsIgnoreCase("authFirst")){
				//				The access token has timed out, show a Dialog letting the user know
				showTimedOutAlertDialog();
			}else if(apiResult.equalsIgnoreCase("connectionSucceeded")){
				//				Show a toast when the data refresh succeeded
				Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Shows the session timeout dialog from string resources, resetting the shared parameters
	 * first so that fields from an earlier dialog do not carry over.
	 */
	private void showTimedOutAlertDialog(){
		//		Reset passed parameters
		alertParameters.resetParameters();

		//		Modfy passed parameters
		alertParameters.setDialog(CustomAlertDialogFragment.SESSION_TIMED_OUT_DIALOG);
		alertParameters.setCancelable(true);
		alertParameters.setTitle(R.string.timeOutTitle);
		alertParameters.setMessage(R.string.timeOutAlert);
		alertParameters.setNegativeButtonText(R.string.ok);

		//		Run dialog
		CustomAlertDialogFragment sessionTimedOutDialog = new CustomAlertDialogFragment(alertParameters);
		sessionTimedOutDialog.show(getFragmentManager(),"dialog");
	}
}
