/*
 * Shows one day's appointments for the selected staff member or room at a location in a
 * custom-drawn day view, and sends taps, long presses, arrow clicks and menu choices to other
 * screens or dialogs. Settings come from four SharedPreferences files read in onAttach. The shown
 * date lives in loginPrefs under "currentDate", and every day change writes a new value there,
 * then finishes and restarts the hosting activity so the whole screen reloads. onResume registers
 * three broadcast receivers and starts a RestTask for the day, and the matching receiver reads the
 * JSON stored under "apiResult" in loginPrefs, fills schedule and appointments, and hands them to
 * the view. onTouch and onLongClick share x, y, selected and longTouched, and they rely on
 * appointments having the same indexes as the view's rectArray.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.APIApplication;
import com.ixlezo.ixlezo.AppointmentCreateActivity;
import com.ixlezo.ixlezo.CustomAppointmentsListActivity;
import com.ixlezo.ixlezo.CustomAppointmentsMonthActivity;
import com.ixlezo.ixlezo.CustomCustomerListActivity;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomAppointmentsDayView;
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

public class CustomAppointmentsDayFragment extends SherlockFragment implements
		android.view.View.OnClickListener,
		android.view.View.OnLongClickListener,
		CustomAlertDialogFragment.CustomAlertDialogInterface,
		View.OnTouchListener {

	/**
	 * Log tag used by every Log.e call in this fragment.
	 */
	private static final String tag = "CustomAppointmentsDayFragment";

	/**
	 * Created in onCreate and handed to the location, staff, room and status dialogs; the staff
	 * and room menu items overwrite its tableName before opening their dialog.
	 */
	private SQLiteAdapter mDbHelper;
	/**
	 * today and currentDate are yyyyMMdd strings from loginPrefs; they are compared with equals
	 * for the same-day checks and parsed as integers for range checks, which works because the
	 * fields run from year to day, so a larger integer is a later day.
	 */
	private String today;
	private String currentDate;
	/**
	 * Single-letter codes compared case-insensitively against "v", "c", "a" and "u" to decide
	 * which menu items and touch actions are allowed.
	 */
	private String accessType;
	/**
	 * Last yyyyMMdd day with a schedule; a currentDate beyond it shows the dayNotAvailable text
	 * instead of the day view and hides menu item 1.
	 */
	private String lastDay;
	private String appointmentTerm;
	private String customerTermPlural;
	private String locationTerm;
	private String roomTerm;
	private String roomTermPlural;
	private String staffTerm;
	private String staffTermPlural;
	/**
	 * staffOrRoomsIdName is used as the request parameter key and compared with "employee_id" and
	 * "room_id"; staffOrRoomsId is its value and, for long presses, is matched against an
	 * appointment's employee_id.
	 */
	private String staffOrRoomsId;
	private String locationId;
	private String staffOrRoomsIdName;
	private String staffOrRoomsScreenName;
	/**
	 * Each of these account flags is only ever tested against "yes"; any other stored value,
	 * including an empty one, counts as off.
	 */
	private String roomSharing;
	private String locationName;
	private String quickReserveOff;
	private String quickReserveOffCC;
	private String noOverrides;
	private String disallowSameDayCC;
	private String viewOnlyStrict;
	private String viewOnlyAll;
	private String locationsShareStaff;
	/**
	 * Step between valid start times; a computed tap time that is not a multiple of it is replaced
	 * with open.
	 */
	private int defaultStartTime;
	/**
	 * Start time handed to the create screen or to the appointment-or-reserve dialog; set just
	 * before either is opened.
	 */
	private int startTime;

	private Map<String, String> schedule;
	private List<Map<String, String>> appointments;
	private ScrollView customAppointmentsDaySV;
	private TextView noScheduleTV;
	private ImageView yesterday;
	private ImageView tomorrow;
	private CustomAppointmentsDayView cadv;

	/**
	 * Parsed from displayPrefs in onAttach and used only to decide which menu and submenu items
	 * are shown.
	 */
	private int locationCount;
	private int employeeCount;
	private int roomCount;

	private SharedPreferences loginPreferences;
	private SharedPreferences.Editor loginPreferencesEditor;
	private SharedPreferences userPreferences;
	private SharedPreferences displayPreferences;
	private SharedPreferences.Editor displayPreferencesEditor;
	private SharedPreferences apPreferences;

	private String loggedInUser;

	/**
	 * Index into appointments picked by the last hit test, or -1 for none; every path that uses it
	 * sets it back to -1 before acting.
	 */
	private int selected;
	/**
	 * eventStart is taken on ACTION_DOWN and eventTime is the press length worked out on
	 * ACTION_UP; onLongClick logs whatever eventTime the last ACTION_UP left.
	 */
	private long eventStart;
	private long eventEnd;
	private long eventTime;
	/**
	 * Set when onLongClick opens the status dialog so the ACTION_UP that ends that press skips tap
	 * handling once and then clears the flag.
	 */
	private boolean longTouched = false;
	/**
	 * Only ever set to true, in onResume; the day receiver shows the offline toast on a failure
	 * only while it is still false.
	 */
	public boolean online = false;

	private String typeId;
	private String appointmentId;

	/**
	 * Opening time taken from the schedule's "open" value when the day's data arrives; stays 0
	 * until then. Used as the start time for the create menu item and as the fallback tap time.
	 */
	private int open;
	/**
	 * Saved vertical scroll offset; any value above 0 wins over the view's own current position
	 * when the scroll is restored.
	 */
	private int scrollTo;

	/**
	 * Set from the hosting activity in onAttach; attaching fails with ClassCastException if the
	 * activity lacks any of the three interfaces.
	 */
	OnAppointmentSelectedListener appointmentSelectedCallback;
	OnReserveSelectedListener reserveSelectedCallback;
	OnOtherViewSelectedListener otherViewSelectedCallback;

	/**
	 * Called with the appointment id and its raw JSON text when a tapped appointment's type_id is
	 * anything other than "6" or "8".
	 */
	public interface OnAppointmentSelectedListener {
		public void onAppointmentSelected(String appointmentId,
				String appointmentString);
	}

	/**
	 * Called for a tapped item whose type_id is "6" or "8", and only when the access type is not
	 * "v".
	 */
	public interface OnReserveSelectedListener {
		public void onReserveSelected(String appointmentId,
				String appointmentString);
	}

	/**
	 * Called before leaving this day for another view, a reload or a selection dialog.
	 */
	public interface OnOtherViewSelectedListener {
		public void onOtherViewSelected();
	}

	/**
	 * One parameter object shared by every dialog this fragment opens; each dialog path calls
	 * resetParameters and then sets only the fields it needs.
	 */
	CustomAlertDialogPrameters alertParameters;
	private ProgressDialog progress;
	/**
	 * Last touch position recorded by onTouch and read by onLongClick, which sets both to 0 once
	 * they hit an appointment.
	 */
	private float x;
	private float y;
	/**
	 * Raw JSON text of each appointment, kept at the same index as appointments and passed to the
	 * selection callbacks.
	 */
	private ArrayList<String> appointmentStrings;

	/**
	 * Empty public constructor so the framework can re-create the fragment; all setup happens in
	 * the lifecycle methods.
	 */
	public CustomAppointmentsDayFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		alertParameters = new CustomAlertDialogPrameters();

		loginPreferences = getActivity().getSharedPreferences("loginPrefs",
				Context.MODE_PRIVATE);
		loginPreferencesEditor = loginPreferences.edit();
		currentDate = loginPreferences.getString("currentDate", "");
		lastDay = loginPreferences.getString("lastDay", "");
		today = loginPreferences.getString("today", "");
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
		staffOrRoomsIdName = loginPreferences.getString(
				"staffOrRoomsIdName", "");
		staffOrRoomsScreenName = loginPreferences.getString(
				"staffOrRoomsScreenName", "");
		accessType = loginPreferences.getString("accessType", "");

		userPreferences = getActivity().getSharedPreferences("userPreferences",
				Context.MODE_PRIVATE);
		loggedInUser = userPreferences.getString("employee_id", "");

		// The loginPrefs location wins; when it has none, the location stored in userPreferences
		// is used and then written back to loginPrefs below so later reads find it there.
		locationId = loginPreferences.getString("locationId",
				userPreferences.getString("location_id", ""));
		locationName = loginPreferences.getString("locationName",
				userPreferences.getString("location_name", ""));

		loginPreferencesEditor.putString("locationId", locationId);
		loginPreferencesEditor.putString("locationName", locationName);
		loginPreferencesEditor.commit();

		displayPreferences = getActivity().getSharedPreferences("displayPrefs",
				Context.MODE_PRIVATE);
		displayPreferencesEditor = displayPreferences.edit();

		// The three counts, like appt_start_times_default below, are stored as strings and must
		// hold integers; Integer.parseInt throws NumberFormatException on the empty default, which
		// would end onAttach.
		locationCount = Integer.parseInt(displayPreferences.getString(
				"locationCount", ""));
		employeeCount = Integer.parseInt(displayPreferences.getString(
				"employeeCount", ""));
		roomCount = Integer.parseInt(displayPreferences.getString("roomCount",
				""));

		apPreferences = getActivity().getSharedPreferences("apPreferences",
				Context.MODE_PRIVATE);

		roomSharing = apPreferences.getString("room_sharing", "");
		quickReserveOff = apPreferences.getString("quick_reserve_off", "");
		quickReserveOffCC = apPreferences
				.getString("quick_reserve_off_cc", "");
		noOverrides = apPreferences.getString("no_overrides", "");
		viewOnlyStrict = apPreferences.getString("view_only_strict", "");
		viewOnlyAll = apPreferences.getString("view_only_all", "");
		disallowSameDayCC = apPreferences.getString("disallow_same_day_cc", "");
		locationsShareStaff = apPreferences.getString("locations_share_staff",
				"");
		defaultStartTime = Integer.parseInt(apPreferences.getString(
				"appt_start_times_default", ""));
		appointmentTerm = apPreferences.getString("appts_name", "");
		customerTermPlural = apPreferences.getString("customers_name_plural",
				"");
		locationTerm = apPreferences.getString("location_name", "");
		roomTerm = apPreferences.getString("rooms_name", "");
		roomTermPlural = apPreferences.getString("rooms_name_plural", "");
		staffTerm = apPreferences.getString("staff_name", "");
		staffTermPlural = apPreferences.getString("staff_name_plural", "");

		// Each cast is logged to Crashlytics and rethrown with a message naming the missing
		// interface, so a wrong host activity fails as soon as it attaches.
		try {
			appointmentSelectedCallback = (OnAppointmentSelectedListener) activity;
			alertParameters
					.setAppointmentSelectedCallback(appointmentSelectedCallback);
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString()
					+ " must implement OnAppointmentSelectedListener");
		}

		try {
			reserveSelectedCallback = (OnReserveSelectedListener) activity;
			alertParameters
					.setReserveSelectedCallback(reserveSelectedCallback);
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString()
					+ " must implement OnReserveSelectedListener");
		}

		try {
			otherViewSelectedCallback = (OnOtherViewSelectedListener) activity;
			alertParameters
					.setOtherViewSelectedCallback(otherViewSelectedCallback);
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			throw new ClassCastException(activity.toString()
					+ " must implement OnOtherViewSelectedListener");
		}

		// Copies the account terms and the current selection into the shared dialog parameters so
		// the dialogs can label and filter their choices.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// savedInstanceState is null on a first creation, so getInt throws NullPointerException;
		// it is caught and logged, leaving scrollTo at 0 so the view's own position is used.
		try {
			scrollTo = savedInstanceState.getInt("scrollTo");
		} catch (NullPointerException npe) {
			Log.e(tag, "No ScrollTo-si");
			Crashlytics.logException(npe);
		}
		mDbHelper = new SQLiteAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_appointments_day,
				container, false);

		cadv = (CustomAppointmentsDayView) view
				.findViewById(R.id.customAppointmentsDayView);
		// The same view gets both listeners: onTouch sees every event, including the ACTION_UP
		// that follows a long click, which is why longTouched exists.
		cadv.setOnTouchListener(this);
		cadv.setOnLongClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts a Flurry session that continues across gaps of up to 60 seconds; onStop ends it.
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(getActivity(),
				getString(R.string.flurryAPIKey));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Dismisses a progress dialog left over from a refresh that was still running when the
		// fragment paused.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

		APIApplication application = (APIApplication) getActivity()
				.getApplication();
		// Resets the shared touch flag so onTouch handles taps; while it is "1", onTouch ignores
		// every event.
		APIApplication.mTouchFlag = "0";

		setHasOptionsMenu(true);
		FlurryAgent.logEvent("dayView");

		Network networkConnected = new Network();
		if (networkConnected.isOnline(getActivity()) == true) {
			online = true;
		}

		// The current time in milliseconds is appended to the action name, so each resume
		// registers for, and gives RestTask, a name no earlier request used.
		Calendar currentDateTime = Calendar.getInstance();
		long currentTime = currentDateTime.getTimeInMillis();

		getActivity().registerReceiver(refreshAllDataReceiver,
				new IntentFilter(REFRESHALLDATA_API_ACTION));
		getActivity().registerReceiver(updateAppointmentReceiver,
				new IntentFilter(UPDATEAPPOINTMENT_API_ACTION));
		getActivity().registerReceiver(
				appointmentsForDateReceiver,
				new IntentFilter(APPOINTMENTSFORDATE_API_ACTION
						+ currentDate + currentTime));

		yesterday = (ImageView) getView().findViewById(R.id.yesterday);
		yesterday.setOnClickListener(this);

		tomorrow = (ImageView) getView().findViewById(R.id.tomorrow);
		tomorrow.setOnClickListener(this);

		// On a ParseException date stays null and is still passed to setTime.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = null;

		try {
			date = df.parse(currentDate);
		} catch (ParseException e) {
			Log.e(tag, "Couldn't set date: " + e.getMessage());
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		SimpleDateFormat df1 = new SimpleDateFormat("EEE, MMM dd, yyyy");
		TextView dateView = (TextView) getView()
				.findViewById(R.id.displayDate);
		dateView.setText(df1.format(cal.getTime()));

		// The integer forms of the two yyyyMMdd strings order days the same way as the dates
		// themselves.
		int currentDateInt = Integer.parseInt(currentDate);
		int lastDayInt = Integer.parseInt(lastDay);

		customAppointmentsDaySV = (ScrollView) getView().findViewById(
				R.id.customAppointmentsDayScrollView);

		// Past the last scheduled day no request is sent, and selected keeps whatever value it
		// already had.
		if (currentDateInt > lastDayInt) {
			noScheduleTV = (TextView) getView()
					.findViewById(R.id.noSchedule);
			customAppointmentsDaySV.setVisibility(View.GONE);
			noScheduleTV.setVisibility(View.VISIBLE);
			noScheduleTV.setText(R.string.dayNotAvailable);
		} else {

			boolean isToday = false;
			if (today.equals(currentDate)) {
				isToday = true;
			}
			// Configures the view before its data arrives so currentPosition can be read for the
			// first scroll.
			cadv.SetConfig(isToday, accessType, staffOrRoomsId, loggedInUser);
			int scrollPos = 0;

			if (scrollTo > 0) {
				scrollPos = scrollTo;
			} else {
				scrollPos = cadv.currentPosition;
			}

			final int scrollSetting = scrollPos;
			// Posted so the scroll runs after the ScrollView has been laid out; an immediate
			// scrollTo before layout would have no content height to scroll into.
			customAppointmentsDaySV.post(new Runnable() {
				@Override
				public void run() {
					customAppointmentsDaySV.scrollTo(0, scrollSetting);
				}
			});

			// Request for one day: the id is sent under staffOrRoomsIdName, so the server gets
			// either employee_id or room_id as the key.
			Map<String, String> httpParams = new HashMap<String, String>();
			httpParams.put("resource", "appointments");
			httpParams.put("action", "getappointmentsfordate");
			httpParams.put(staffOrRoomsIdName, staffOrRoomsId);
			httpParams.put("location_id", locationId);
			httpParams.put("date", currentDate);

			Network networkConnectedAppointmentsGet = new Network();
			if (networkConnectedAppointmentsGet
					.isOnline(getActivity()) == true) {
				RestTask task = new RestTask(getActivity(),
						APPOINTMENTSFORDATE_API_ACTION + currentDate
								+ currentTime, null, false);
				task.execute(httpParams);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
			// No appointment is selected until the user taps one.
			selected = -1;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the three receivers that onResume registered, including the day receiver
		// with its time-stamped action, so they never run while paused.
		getActivity().unregisterReceiver(refreshAllDataReceiver);
		getActivity().unregisterReceiver(updateAppointmentReceiver);
		getActivity().unregisterReceiver(appointmentsForDateReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only above HONEYCOMB is the live scroll offset read; on older levels the scrollTo value
		// already held is saved unchanged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			scrollTo = customAppointmentsDaySV.getScrollY();
		}
		outState.putInt("scrollTo", scrollTo);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	/**
	 * Menu items are fetched by position, so positions 1, 3 and 4, and positions 0 to 2 of item
	 * 4's submenu, must match the order in appointments_day_menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.appointments_day_menu, menu);

		MenuItem mi1 = menu.getItem(1);
		MenuItem mi3 = menu.getItem(3);
		mi3.setTitle(customerTermPlural);
		MenuItem mi4 = menu.getItem(4);

		// View-only access hides items 1 and 3, and hides item 4 as well unless view_only_all or
		// locations_share_staff is "yes".
		if (accessType.equalsIgnoreCase("v") == true) {
			mi1.setEnabled(false);
			mi1.setVisible(false);
			mi3.setEnabled(false);
			mi3.setVisible(false);
			if ((viewOnlyAll.equalsIgnoreCase("yes") != true)
					&& (locationsShareStaff.equalsIgnoreCase("yes") != true)) {
				mi4.setEnabled(false);
				mi4.setVisible(false);
			}
		} else if (accessType.equalsIgnoreCase("c") == true) {
			if ((disallowSameDayCC.equalsIgnoreCase("yes") == true)
					&& today.equals(currentDate)) {
				mi1.setEnabled(false);
				mi1.setVisible(false);
			}
		}

		if ((Integer.parseInt(currentDate) > Integer.parseInt(lastDay)) == true) {
			mi1.setEnabled(false);
			mi1.setVisible(false);
		}

		// With one location, one employee and either no rooms or room sharing off, there is
		// nothing to switch to, so the whole item 4 is hidden.
		if ((locationCount == 1) && (employeeCount == 1)
				&& ((roomCount < 1) || !roomSharing.equals("yes"))) {
			mi4.setEnabled(false);
			mi4.setVisible(false);
		} else {
			Menu sub4 = mi4.getSubMenu();
			MenuItem mi40 = sub4.getItem(0);
			MenuItem mi41 = sub4.getItem(1);
			MenuItem mi42 = sub4.getItem(2);

			// The location choice is hidden with a single location, or for access "a", "u" or "v"
			// when locations do not share staff; for example, three locations with access "a" and
			// locations_share_staff "no" hide it.
			if ((locationCount == 1)
					|| (((accessType.equalsIgnoreCase("a") == true)
							|| (accessType.equalsIgnoreCase("u") == true) || (accessType
								.equalsIgnoreCase("v") == true)) && (locationsShareStaff
							.equalsIgnoreCase("yes") != true))) {
				mi40.setEnabled(false);
				mi40.setVisible(false);
			} else {
				mi40.setTitle("Change " + locationTerm);
			}

			// The staff choice is hidden when the day is shown by employee_id and there is only
			// one employee, or the access type is "u".
			if (((employeeCount == 1) && (staffOrRoomsIdName
					.equalsIgnoreCase("employee_id") == true))
					|| ((accessType.equalsIgnoreCase("u") == true) && (staffOrRoomsIdName
							.equalsIgnoreCase("employee_id") == true))) {
				mi41.setEnabled(false);
				mi41.setVisible(false);
			} else {
				mi41.setTitle("Change " + staffTerm);
			}

			// The room choice needs room sharing on and at least one room, and is hidden when the
			// only room is already the one being shown.
			if ((roomSharing.equals("yes") != true)
					|| (roomCount < 1)
					|| ((roomCount == 1) && (staffOrRoomsIdName
							.equalsIgnoreCase("room_id") == true))) {
				mi42.setEnabled(false);
				mi42.setVisible(false);
			} else {
				mi42.setTitle("Change " + roomTerm);
			}
		}

	}

	/**
	 * Several items reload the screen by finishing the activity and starting it again with its own
	 * intent, which runs onResume afresh with the stored currentDate.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuItemSelected = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			otherViewSelectedCallback.onOtherViewSelected();
			Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
			flurryParamsRefreshDay.put("accountNumber",
					loginPreferences.getString("accountNumber", ""));
			FlurryAgent
					.logEvent("refreshDay", flurryParamsRefreshDay, true);

			Intent refreshIntent = getActivity().getIntent();
			getActivity().finish();
			startActivity(refreshIntent);
			menuItemSelected = true;
			break;

		case R.id.help:
			Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
			startActivity(helpIntent);
			menuItemSelected = true;
			break;

		// Starts a RestTask for all data and shows a progress dialog that refreshAllDataReceiver,
		// or the next onResume, dismisses; offline it only shows a toast.
		case R.id.refreshAllData:
			Network networkRefreshAllData = new Network();
			if (networkRefreshAllData.isOnline(getActivity()) == true) {

				otherViewSelectedCallback.onOtherViewSelected();

				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("accountNumber",
						loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("refreshAllData", flurryParams, true);

				Map<String, String> allDataHttpParams = new HashMap<String, String>();
				allDataHttpParams.put("resource", "alldata");
				allDataHttpParams.put("action", "refreshalldata");

				RestTask allDataTask = new RestTask(getActivity(),
						REFRESHALLDATA_API_ACTION, staffOrRoomsId, false);

				allDataTask.execute(allDataHttpParams);
				progress = ProgressDialog.show(getActivity(), null,
						"Refreshing All Data", true);

			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
			menuItemSelected = true;
			break;

		// Sends the logout broadcast action; this fragment takes no other step.
		case R.id.logout:
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixlezo.ixlezo."
					+ "ACTION_LOGOUT");
			getActivity().sendBroadcast(broadcastIntent);
			menuItemSelected = true;
			break;

		// When quick reserve is off for everyone, or for access "c", the create screen opens
		// directly at the opening time; otherwise the appointment-or-reserve dialog opens with
		// startTime set to open, which is 0 if the day's data has not arrived yet.
		case R.id.createAppointment:
			Network networkCreateAppointment = new Network();
			if (networkCreateAppointment.isOnline(getActivity()) == true) {

				if ((quickReserveOff.equalsIgnoreCase("yes") == true)
						|| ((quickReserveOffCC.equalsIgnoreCase("yes") == true) && (accessType
								.equalsIgnoreCase("c") == true))) {
					otherViewSelectedCallback.onOtherViewSelected();

					Intent createAppointmentIntent = new Intent(getActivity(),
							AppointmentCreateActivity.class);
					createAppointmentIntent.putExtra("currentDate", currentDate);
					createAppointmentIntent.putExtra("startTime", open);
					startActivity(createAppointmentIntent);

				} else {

					startTime = open;
					showAppointmentReserveSelectionDialog();

				}
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
			menuItemSelected = true;
			break;

		// Stores today as currentDate before the restart, so the reloaded screen shows the current
		// day.
		case R.id.viewToday:
			otherViewSelectedCallback.onOtherViewSelected();
			loginPreferencesEditor.putString("currentDate", today);
			loginPreferencesEditor.commit();
			Intent intent = getActivity().getIntent();
			getActivity().finish();
			startActivity(intent);
			menuItemSelected = true;
			break;

		case R.id.customers:
			otherViewSelectedCallback.onOtherViewSelected();

			Intent i = new Intent(getActivity(),
					CustomCustomerListActivity.class);
			i.putExtra("appointmentFunction", "view");
			i.putExtra("petChildOrCustomer", "customer");
			startActivity(i);
			menuItemSelected = true;
			break;

		// Opens the location selection dialog with the shared database helper; the dialog is
		// cancelable.
		case R.id.changeLocation:
			otherViewSelectedCallback.onOtherViewSelected();
			alertParameters.resetParameters();
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_LOCATION_DIALOG);
			alertParameters.setCancelable(true);

			alertParameters.setTitleString(locationTerm + " Selection");
			alertParameters.setmDbHelper(mDbHelper);
			CustomAlertDialogFragment changeLocationDialog = new CustomAlertDialogFragment(
					alertParameters);
			changeLocationDialog.show(getFragmentManager(), "dialog");

			menuItemSelected = true;
			break;

		case R.id.changeStaff:
			otherViewSelectedCallback.onOtherViewSelected();
			// The table stays switched after the dialog closes; the id name shown stays until a
			// choice restarts the screen. The dialog takes the table from mDbHelper.
			mDbHelper.tableName = "employees";
			alertParameters.resetParameters();
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_EMPLOYEE_ROOM_DIALOG);
			alertParameters.setCancelable(true);

			alertParameters.setTitleString(staffTerm + " Selection");
			alertParameters.setStaffOrRoomsIdName("employee_id");
			alertParameters.setmDbHelper(mDbHelper);
			CustomAlertDialogFragment changeEmployeeDialog = new CustomAlertDialogFragment(
					alertParameters);
			changeEmployeeDialog.show(getFragmentManager(), "dialog");
			menuItemSelected = true;
			break;

		case R.id.changeRoom:
			otherViewSelectedCallback.onOtherViewSelected();
			// As with staff, the table stays set to rooms.
			mDbHelper.tableName = "rooms";

			alertParameters.resetParameters();
			alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_EMPLOYEE_ROOM_DIALOG);
			alertParameters.setCancelable(true);

			alertParameters.setTitleString(roomTerm + " Selection");
			alertParameters.setStaffOrRoomsIdName("room_id");
			alertParameters.setmDbHelper(mDbHelper);
			CustomAlertDialogFragment changeRoomDialog = new CustomAlertDialogFragment(
					alertParameters);
			changeRoomDialog.show(getFragmentManager(), "dialog");
			menuItemSelected = true;
			break;

		case R.id.viewList:
			otherViewSelectedCallback.onOtherViewSelected();
			startActivity(new Intent(getActivity(),
					CustomAppointmentsListActivity.class));
			menuItemSelected = true;
			break;

		case R.id.viewMonth:
			otherViewSelectedCallback.onOtherViewSelected();
			startActivity(new Intent(getActivity(),
					CustomAppointmentsMonthActivity.class));
			menuItemSelected = true;
			break;
		}
		return menuItemSelected;
	}

	/**
	 * The local currentDate, read again from loginPrefs, hides the field of the same name. Moves
	 * are allowed up to the day after lastDay inclusive, so one day past the last schedule can be
	 * opened and shows the no-schedule text. For example, from lastDay, tomorrow gives lastDay
	 * plus one, which equals the limit and is accepted; from there, tomorrow gives lastDay plus
	 * two, which is ignored. Moving back always gives a smaller number and is accepted.
	 */
	public void onClick(View view) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String currentDate = loginPreferences.getString("currentDate", "");
		Date date = null;

		try {
			date = df.parse(currentDate);
		} catch (ParseException e) {
			Log.e(tag, "Couldn't set date: " + e.getMessage());
		}
		Calendar queryDate = Calendar.getInstance();
		queryDate.setTime(date);

		try {
			date = df.parse(lastDay);
		} catch (ParseException e) {
			Log.e(tag, "Couldn't set date: " + e.getMessage());
		}

		Calendar lastDate = Calendar.getInstance();
		lastDate.setTime(date);
		// Calendar.add rolls over month and year ends, so the day after lastDay is correct at any
		// month boundary.
		lastDate.add(Calendar.DAY_OF_MONTH, 1);

		String dayAfterLastDay = df.format(lastDate.getTime());

		String newDate = "";

		if (view == yesterday) {
			queryDate.add(Calendar.DAY_OF_MONTH, -1);
			newDate = df.format(queryDate.getTime());
		}

		if (view == tomorrow) {
			queryDate.add(Calendar.DAY_OF_MONTH, 1);
			newDate = df.format(queryDate.getTime());
		}

		if (Integer.parseInt(newDate) <= Integer.parseInt(dayAfterLastDay)) {
			otherViewSelectedCallback.onOtherViewSelected();
			loginPreferencesEditor.putString("currentDate", newDate);
			loginPreferencesEditor.commit();
			getActivity().finish();
			startActivity(getActivity().getIntent());
		}
	}

	/**
	 * Returns true only when a tap opened something and the activity consumed the event.
	 * Appointment taps go to the callbacks, and empty-area taps open the create screen or the
	 * appointment-or-reserve dialog.
	 */
	public boolean onTouch(View view, MotionEvent event) {

		boolean touchProcessed = false;
		boolean clear = false;

		// The press start is taken before the touch-flag check, so the duration is measured even
		// while touches are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			eventStart = event.getEventTime();
		}

		APIApplication application = (APIApplication) getActivity()
				.getApplication();
		if ((APIApplication.mTouchFlag.equalsIgnoreCase("1")) == true) {
			touchProcessed = false;
		} else {
			view.setId(R.id.reservedNamedId);

			int count = 0;
			// Coordinates are cut to whole pixels before being stored, and onLongClick reuses them
			// for its own hit test.
			x = (int) event.getX();
			y = (int) event.getY();

			// Only the ACTION_UP event acts; ACTION_DOWN and ACTION_MOVE only update x and y.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				eventEnd = event.getEventTime();
				eventTime = eventEnd - eventStart;

				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("eventTime", Long.toString(eventTime));
				// Every handled ACTION_UP is logged with its duration under dayViewLongPress,
				// whether or not it was long.
				FlurryAgent.logEvent("dayViewLongPress", flurryParams, true);

				if (longTouched == false) {
					// Every rectangle is checked and the last one containing the point wins;
					// selected is not cleared first, so it relies on being -1 from its last use.
					for (RectF rect : cadv.rectArray) {
						if (rect.contains(x, y)) {
							selected = count;
						}
						count++;
					}

					// Strict view-only access turns every tap on an appointment into "no
					// selection", and the empty-area branch also rejects "v", so nothing opens.
					if ((accessType.equalsIgnoreCase("v") == true)
							&& (viewOnlyStrict.equalsIgnoreCase("yes") == true)) {
						selected = -1;
					}

					if (selected >= 0) {

						// Crash report keys are set before appointments is indexed, so a report
						// carries the index and the list size that were used.
						Crashlytics.setString("accountNumber",
								loginPreferences.getString("accountNumber", ""));
						Crashlytics.setString("staffOrRoomsId",
								loginPreferences.getString("staffOrRoomsId", ""));
						Crashlytics.setString("accessType",
								loginPreferences.getString("accessType", ""));
						Crashlytics.setString("currentDate",
								loginPreferences.getString("currentDate", ""));
						Crashlytics.setString("loggedInUser", loggedInUser);
						Crashlytics.setInt("selected", selected);
						Crashlytics
								.setInt("AppointmentsArrayListSize", appointments.size());
						Map<String, String> appointment = appointments
								.get(selected);
						String appointmentString = appointmentStrings.get(selected);
						selected = -1;

						typeId = appointment.get("type_id");

						appointmentId = appointment.get("appt_id");

						clear = true;

						if (clear) {
							// type_id "6" or "8" goes to the reserve callback, except for
							// view-only access where nothing happens; every other type goes to the
							// appointment callback.
							if ((typeId.equals("6") == true)
									|| (typeId.equals("8") == true)) {

								if (!accessType.equalsIgnoreCase("v")) {
									reserveSelectedCallback
											.onReserveSelected(appointmentId,
													appointmentString);
									touchProcessed = getActivity()
											.onTouchEvent(event);

								} else {
									touchProcessed = false;
								}

							} else {
								appointmentSelectedCallback
										.onAppointmentSelected(appointmentId,
												appointmentString);
								touchProcessed = getActivity()
										.onTouchEvent(event);
							}
						} else {
							touchProcessed = false;
						}
					} else if ((accessType.equalsIgnoreCase("v") != true)
							&& (x > cadv.lineXLeft)
							&& (!noOverrides.equalsIgnoreCase("yes") || (y >= cadv.openPosition && y <= cadv.closePosition))
							&& (!accessType.equalsIgnoreCase("c")
									|| !disallowSameDayCC
											.equalsIgnoreCase("yes") || !today
										.equals(currentDate))) {

						startTime = 0;
						// Tap height is turned into a slot count and then a time. For example,
						// with firstLineY 40, incrementHeight 30, y 130 and a step of 15: floor(90
						// / 30) is 3, giving 45.
						int time = (int) (Math
								.floor((y - cadv.firstLineY)
										/ cadv.incrementHeight) * cadv.defaultStartTime);

						// Fall back to the opening time when the tapped slot is not a valid start time
						if (time % defaultStartTime != 0) {
							time = open;
						}

						startTime = time;

						// Goes straight to the create screen when quick reserve is off, off for
						// access "c", or when a tap outside open hours is allowed because
						// overrides are permitted; otherwise the appointment-or-reserve dialog
						// opens.
						if (quickReserveOff.equalsIgnoreCase("yes")
								|| (quickReserveOffCC.equalsIgnoreCase("yes") && accessType
										.equalsIgnoreCase("c"))
								|| (!noOverrides.equalsIgnoreCase("yes") && (y < cadv.openPosition || y > cadv.closePosition))) {

							Intent createAppointmentIntent = new Intent(
									getActivity(),
									AppointmentCreateActivity.class);
							createAppointmentIntent.putExtra("currentDate",
									currentDate);
							createAppointmentIntent.putExtra("startTime",
									startTime);
							startActivity(createAppointmentIntent);
							touchProcessed = getActivity().onTouchEvent(event);
						} else {

							showAppointmentReserveSelectionDialog();
							touchProcessed = getActivity().onTouchEvent(event);
						}

					} else {
						touchProcessed = false;
					}
				} else {
					// Consumes the flag set by onLongClick so only that one ACTION_UP is skipped.
					longTouched = false;
				}
			}
		}
		return touchProcessed;
	}

	/**
	 * Hit-tests with the x and y left by the last onTouch event and opens a status dialog for the
	 * pressed appointment; returning true also lets onTouch skip the release.
	 */
	public boolean onLongClick(View view) {
		boolean longClickProcessed = false;
		boolean clear = false;

		Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
		flurryParamsRefreshDay.put("eventTime", Long.toString(eventTime));
		flurryParamsRefreshDay.put("accountNumber",
				loginPreferences.getString("accountNumber", ""));
		FlurryAgent.logEvent("dayViewLongClick", flurryParamsRefreshDay);

		int count = 0;

		for (RectF rect : cadv.rectArray) {
			if (rect.contains(x, y)) {
				selected = count;
				x = 0;
				y = 0;
			}
			count++;
		}

		if ((accessType.equalsIgnoreCase("v") == true)
				&& (viewOnlyStrict.equalsIgnoreCase("yes") == true)) {
			selected = -1;
		}

		if (selected >= 0) {
			Map<String, String> appointment = appointments.get(selected);

			selected = -1;

			appointmentId = appointment.get("appt_id");

			typeId = appointment.get("type_id");
			clear = true;

			// Access "v" and "u" may only change the status of appointments whose employee_id
			// equals the shown staffOrRoomsId.
			if ((accessType.equalsIgnoreCase("v")
					|| (accessType.equalsIgnoreCase("u")))
					&& (!staffOrRoomsId.equals(appointment
							.get("employee_id")))) {
				clear = false;
			}

			if (clear) {
				// For type_id "6" or "8" no dialog opens and false is returned, so longTouched
				// stays false and the release is handled as a normal tap.
				if ((typeId.equals("6") == true)
						|| (typeId.equals("8") == true)) {

					longClickProcessed = false;

				} else {
					longTouched = true;
					alertParameters.resetParameters();
					alertParameters.setDialog(CustomAlertDialogFragment.LONG_TOUCH_DIALOG);
					alertParameters.setCancelable(true);
					alertParameters.setTitle(R.string.newStatus);
					alertParameters.setmDbHelper(mDbHelper);
					alertParameters.setAppointmentId(appointmentId);
					CustomAlertDialogFragment longTouchDialog = new CustomAlertDialogFragment(
							alertParameters);
					longTouchDialog.show(getFragmentManager(), "dialog");
					longClickProcessed = true;
				}
			}
		}

		return longClickProcessed;
	}

	/**
	 * Uses the startTime the caller set just before, either open from the menu or the time
	 * computed from a tap.
	 */
	private void showAppointmentReserveSelectionDialog() {
		alertParameters.resetParameters();
		alertParameters.setDialog(CustomAlertDialogFragment.APPOINTMENT_RESERVE_SELECTION_DIALOG);
		alertParameters.setCancelable(true);
		alertParameters.setTitleString(appointmentTerm + " or Reserve");
		alertParameters.setStartTime(startTime);
		CustomAlertDialogFragment AppointmentReserveSelectionDialog = new CustomAlertDialogFragment(
				alertParameters);
		AppointmentReserveSelectionDialog.show(getFragmentManager(), "dialog");
	}

	public void onCustomAlertDialogResult(int dialog, Object object) {
	}

	private final String REFRESHALLDATA_API_ACTION = "com.appointment-plus.appointments.getAllData";
	private final String UPDATEAPPOINTMENT_API_ACTION = "com.appointment-plus.appointments.updateAppointment";
	private final String APPOINTMENTSFORDATE_API_ACTION = "com.appointment-plus.appointments.getAppointmentsForDate";

	/**
	 * Handles the reply to the day request: "authFirst" opens the timed-out dialog, and
	 * "connectionSucceeded" reads the JSON from loginPrefs, which must hold a "schedule" object
	 * and a "data" array. Every value is stored as a string through getString. A null response or
	 * a missing "open" value ends in the RuntimeException handler below.
	 */
	private BroadcastReceiver appointmentsForDateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (progress != null) {
				progress.dismiss();
				progress = null;
			}

			String response = null;

			try {

				response = intent.getStringExtra("httpResponse");

				if (response.equalsIgnoreCase("authFirst")) {
					showTimedOutAlertDialog();
				} else if (response.equalsIgnoreCase("connectionSucceeded")) {
					JSONObject appointmentObject = null;
					JSONObject scheduleData = null;
					JSONArray appointmentArray = null;
					int i;
					int appointmentCount;

					try {
						String apiResult = loginPreferences.getString(
								"apiResult", "");

						appointmentObject = new JSONObject(apiResult);
						scheduleData = appointmentObject.getJSONObject("schedule");
						appointmentArray = appointmentObject.getJSONArray("data");
						// Fresh maps and lists are made on each reply, so the indexes in
						// appointments and appointmentStrings come from this reply only and stay
						// aligned with each other.
						schedule = new HashMap<String, String>();
						appointments = new ArrayList<Map<String, String>>();
						appointmentStrings = new ArrayList<String>();
						Map<String, String> appointment;
						Iterator<String> keys = scheduleData.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							schedule.put(key, scheduleData.getString(key));
						}
						JSONObject appointmentData;
						appointmentCount = appointmentArray.length();
						for (i = 0; i < appointmentCount; i++) {
							appointment = new HashMap<String, String>();
							appointmentData = appointmentArray.getJSONObject(i);
							appointmentStrings.add(appointmentData.toString());
							keys = appointmentData.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								appointment.put(key, appointmentData.getString(key));
							}
							appointments.add(appointment);
						}
					} catch (JSONException e) {
						Log.e(tag, "Couldn't parse JSON result: "
								+ e.getMessage());
						Crashlytics.logException(e);
					}

					open = Integer.parseInt(schedule.get("open"));

					boolean isToday = false;
					if (today.equals(currentDate)) {
						isToday = true;
					}
					cadv.SetConfig2(schedule, appointments, isToday);

					int scrollPos = 0;

					if (scrollTo > 0) {
						scrollPos = scrollTo;
					} else {
						scrollPos = cadv.currentPosition;
					}

					final int scrollSetting = scrollPos;
					customAppointmentsDaySV.post(new Runnable() {
						@Override
						public void run() {
							customAppointmentsDaySV.scrollTo(0, scrollSetting);
						}
					});

					// The default of true means the message shows only when the flag was stored as
					// false; it is set back to true before the dialog opens, so it appears once.
					boolean messageDisplayed = displayPreferences.getBoolean(
							"allDataMessageDisplayed", true);
					if (messageDisplayed == false) {
						displayPreferencesEditor.putBoolean(
								"allDataMessageDisplayed", true);
						displayPreferencesEditor.commit();
						alertParameters.resetParameters();
						alertParameters.setDialog(CustomAlertDialogFragment.ALL_DATA_MESSAGE_DIALOG);
						alertParameters.setMessage(R.string.allDataMessage);

						alertParameters.setStartTime(startTime);
						alertParameters.setCancelable(false);
						alertParameters
								.setNegativeButtonText(R.string.ok);
						CustomAlertDialogFragment allDataMessageDialog = new CustomAlertDialogFragment(
								alertParameters);
						allDataMessageDialog.show(getFragmentManager(),
								"dialog");
					}
				}

			} catch (RuntimeException re) {
				if (online == false) {
					Toast.makeText(context, R.string.offlineAlert,
							Toast.LENGTH_LONG).show();
				}
				Log.e(tag, "Could not parse API result: " + re.getMessage());
				Crashlytics.logException(re);
				Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
				flurryParamsRefreshDay.put("accountNumber",
						loginPreferences.getString("accountNumber", ""));
				FlurryAgent
						.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
			}
		}
	};

	/**
	 * Handles the reply to an appointment update: on a "success" result it shows a toast and
	 * restarts the activity to reload the day; any other result, or a JSON error, shows the
	 * could-not-update toast.
	 */
	private BroadcastReceiver updateAppointmentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (progress != null) {
				progress.dismiss();
			}

			// Ends the refreshAllData timed event, the same call the all-data receiver makes.
			FlurryAgent.endTimedEvent("refreshAllData");
			String response = intent.getStringExtra("httpResponse");

			if (response.equalsIgnoreCase("authFirst")) {
				showTimedOutAlertDialog();
			} else if (response.equalsIgnoreCase("connectionSucceeded")) {

				try {

					String apiResult = loginPreferences.getString("apiResult",
							"");
					JSONObject all = new JSONObject(apiResult);
					String status = all.getString("result");

					if ((status.equals("success") == false) == true) {
						Toast.makeText(context,
								appointmentTerm + " Could Not Be Updated",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, appointmentTerm + " Updated",
								Toast.LENGTH_SHORT).show();
						Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
						flurryParamsRefreshDay.put("accountNumber",
								loginPreferences.getString("accountNumber", ""));
						FlurryAgent.logEvent("appointmentStatusUpdated",
								flurryParamsRefreshDay);

						Intent refreshIntent = getActivity().getIntent();
						getActivity().finish();
						startActivity(refreshIntent);
					}
				} catch (JSONException e) {
					Toast.makeText(context,
							appointmentTerm + " Could Not Be Updated",
							Toast.LENGTH_SHORT).show();
					Crashlytics.logException(e);
				}
			}
		}
	};

	/**
	 * Handles the reply to the all-data refresh started from the menu; it only dismisses the
	 * progress dialog and shows a toast, with no reload of the day.
	 */
	private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (progress != null) {
				progress.dismiss();
			}

			FlurryAgent.endTimedEvent("refreshAllData");
			String response = intent.getStringExtra("httpResponse");

			if (response.equalsIgnoreCase("authFirst")) {
				showTimedOutAlertDialog();
			} else if (response.equalsIgnoreCase("connectionSucceeded")) {
				Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Opens a cancelable dialog with the time-out title and message and an OK button, built
	 * through the shared parameters.
	 */
	private void showTimedOutAlertDialog() {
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
