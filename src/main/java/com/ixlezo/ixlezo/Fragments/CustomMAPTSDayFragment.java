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
import com.ixlezo.ixlezo.AppointmentCreateActivity;
import com.ixlezo.ixlezo.CustomCustomerListActivity;
import com.ixlezo.ixlezo.CustomMAPTSListActivity;
import com.ixlezo.ixlezo.CustomMAPTSMonthActivity;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomMAPTSDayView;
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

public class CustomMAPTSDayFragment extends SherlockFragment implements View.OnClickListener, View.OnTouchListener {
    /*
     * A Fragment with a custom calendar day view.
     */

    private static final String tag = "CustomMAPTSDayFragment";

    OnSlotSelectedListener slotSelectedCallback;	// container Activity must implement this interface
    OnOtherViewSelectedListener otherViewSelectedCallback;

    // Declare
    private CustomMAPTSDayView cmdv;
    CustomAlertDialogPrameters alertParameters;
    private SQLiteAdapter mDbHelper;
    private ScrollView customMAPTSDaySV;
    private TextView noScheduleTV;
    private ImageView yesterday, tomorrow;
    private ProgressDialog progress;
    private int startTime, employeeCount, roomCount, locationCount, firstAvailableSlot, firstEmptySlot, selected, scrollTo;
    private boolean online = false;
    private long currentTime, eventTime, eventStart, eventEnd;
    private float x, y;
    private String currentDate, lastDay, today, staffOrRoomsId, staffOrRoomsIdName, staffOrRoomsScreenName,
            roomSharing, quickReserveOff, quickReserveOffCC, noOverrides, disallowSameDayCC, viewOnlyStrict, viewOnlyAll,
            locationsShareStaff, accessType, appointmentTerm, customerTermPlural, locationId, locationName, 
            locationTerm, roomTerm, roomTermPlural, staffTerm, staffTermPlural;
    private Map<String, String> schedule;
    private List<Map<String, String>> slots;
    private ArrayList<String> slotStrings;
    // SharedPreferences
    private SharedPreferences loginPreferences, userPreferences, apPreferences, displayPreferences;

    // Editors
    private SharedPreferences.Editor loginPreferencesEditor, displayPreferencesEditor;

    /**
     * Refresh All Data uses this fixed name. Per-date requests append the date and a timestamp to
     * the second name.
     */
    private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData", 
            appointmentsForDateApiAction = "com.appointment-plus.appointments.getAppointmentsForDate";

    // Constructor
    public CustomMAPTSDayFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // This is called when the Fragment is associated with an Activity
        super.onAttach(activity);

        alertParameters = new CustomAlertDialogPrameters();

        // Get SharedPreferences
        loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPreferencesEditor = loginPreferences.edit();
        currentDate = loginPreferences.getString("currentDate", "");
        lastDay = loginPreferences.getString("lastDay", "");
        today = loginPreferences.getString("today", "");
        staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
        staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName", "");
        staffOrRoomsScreenName = loginPreferences.getString("staffOrRoomsScreenName", "");
        accessType = loginPreferences.getString("accessType", "");
        userPreferences = getActivity().getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
        // The value stored in loginPreferences wins over userPreferences. It is written back so
        // later reads find it under loginPreferences.
        locationId = loginPreferences.getString("locationId", userPreferences.getString("location_id", ""));
        locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name", ""));
        loginPreferencesEditor.putString("locationId", locationId);
        loginPreferencesEditor.putString("locationName", locationName);
        loginPreferencesEditor.commit();
        displayPreferences = getActivity().getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
        displayPreferencesEditor = displayPreferences.edit();
        // These counts must be stored as numeric strings. A missing key yields "" and
        // Integer.parseInt throws NumberFormatException.
        locationCount = Integer.parseInt(displayPreferences.getString("locationCount", ""));
        employeeCount = Integer.parseInt(displayPreferences.getString("employeeCount", ""));
        roomCount = Integer.parseInt(displayPreferences.getString("roomCount", ""));
        apPreferences = getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
        roomSharing = apPreferences.getString("room_sharing", "");
        quickReserveOff = apPreferences.getString("quick_reserve_off", "");
        quickReserveOffCC = apPreferences.getString("quick_reserve_off_cc", "");
        noOverrides = apPreferences.getString("no_overrides", "");
        viewOnlyStrict = apPreferences.getString("view_only_strict", "");
        viewOnlyAll = apPreferences.getString("view_only_all", "");
        disallowSameDayCC = apPreferences.getString("disallow_same_day_cc", "");
        locationsShareStaff = apPreferences.getString("locations_share_staff", "");
        appointmentTerm = apPreferences.getString("appts_name", "");
        customerTermPlural = apPreferences.getString("customers_name_plural", "");
        locationTerm = apPreferences.getString("location_name", "");
        roomTerm = apPreferences.getString("rooms_name", "");
        roomTermPlural = apPreferences.getString("rooms_name_plural", "");
        staffTerm = apPreferences.getString("staff_name", "");
        staffTermPlural = apPreferences.getString("staff_name_plural", "");

        // This makes sure that the host Activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // The host Activity must implement both OnSlotSelectedListener and
            // OnOtherViewSelectedListener. Attaching to any other Activity fails here.
            slotSelectedCallback = (OnSlotSelectedListener) activity;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnSlotSelectedListener");
        }
        try {
            otherViewSelectedCallback = (OnOtherViewSelectedListener) activity;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnOtherViewSelectedListener");
        }

        // Set CADF parameters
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

        try {
            // On first creation savedInstanceState is null. The exception is caught and scrollTo
            // stays 0, so updateMAPTSDay falls back to cmdv.currentPosition.
            scrollTo = savedInstanceState.getInt("scrollTo");
        } catch (NullPointerException npe) {
            Log.e(tag, "No ScrollTo-si");
            Crashlytics.logException(npe);
        }

        mDbHelper = new SQLiteAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.custom_mapts_day, container, false);

        // Set up custom object listener for both landscape and portrait modes
        cmdv = (CustomMAPTSDayView) view.findViewById(R.id.customMAPTSDayView);
        cmdv.setOnTouchListener(this);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Flurry
        FlurryAgent.setLogEnabled(false);
        // A new session started within 60000 ms of the previous one ending continues it. The
        // finish-and-restart navigation used throughout stays in one session.
        FlurryAgent.setContinueSessionMillis(60000);
        FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a progress dialog left from Refresh All Data.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        getActivity().setTitle(staffOrRoomsScreenName);
        FlurryAgent.logEvent("maptsDayView");

        // Declare this Activity to receive callbacks when options are selected
        setHasOptionsMenu(true);

        // Is device online?
        if(Network.isOnline(getActivity())){
            online = true;
        }

        // Set up the long receiver intent for monitoring background activities
        Calendar currentDateTime = Calendar.getInstance();
        // Assigned once per resume. Together with currentDate it forms the broadcast suffix shared
        // by the receiver and the RestTask.
        currentTime = currentDateTime.getTimeInMillis();
        getActivity().registerReceiver(refreshAllDataReceiver, new IntentFilter(refreshAllDataApiAction));
        // The action is suffixed with the viewed date and the time captured just above, so each
        // resume listens on a new name. Broadcasts from tasks started under an earlier resume or
        // another date carry an older suffix and are not delivered here. currentTime must be set
        // before both this registration and updateMAPTSDay, which builds the same string for the
        // task.
        getActivity().registerReceiver(appointmentsForDateReceiver, new IntentFilter(appointmentsForDateApiAction + currentDate + currentTime));

        updateMAPTSDay();
    }

    /**
     * Must run after onCreateView because it looks up views through getView(). It is called from
     * onResume, so every resume sends a new slot request.
     */
    public void updateMAPTSDay() {
        // This method sets up the display for the current date
        // Browsing day-to-day is handled here
        // Set up arrows for scrolling
        yesterday = (ImageView) getView().findViewById(R.id.yesterday);
        yesterday.setOnClickListener(this);
        tomorrow = (ImageView) getView().findViewById(R.id.tomorrow);
        tomorrow.setOnClickListener(this);

        // Set up date display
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

        TextView dateView = (TextView) getView().findViewById(R.id.displayDate);
        dateView.setText(df1.format(cal.getTime()));

        // Compare date to next available date
        int currentDateInt = Integer.parseInt(currentDate);
        int lastDayInt = Integer.parseInt(lastDay);

        customMAPTSDaySV = (ScrollView) getView().findViewById(R.id.customMAPTSDayScrollView);
        // Same yyyyMMdd integer comparison as onClick. A date after lastDay hides the schedule and
        // sends no request.
        if (currentDateInt > lastDayInt) {	// Is this day available for scheduling?
            noScheduleTV = (TextView) getView().findViewById(R.id.noSchedule);
            customMAPTSDaySV.setVisibility(View.GONE);
            noScheduleTV.setVisibility(View.VISIBLE);
            noScheduleTV.setText("This day is not available for scheduling.");
        } else {	// If this day is available
            schedule = new HashMap<String, String>();
            slots = new ArrayList<Map<String, String>>();

            // Is current date today?
            boolean isToday = false;
            if (today.equals(currentDate)) {
                isToday = true;
            }

            cmdv.SetConfig(isToday);
            // A positive saved position takes precedence over the view's own position. A saved
            // value of 0 counts as none. The scroll is posted so it runs after the ScrollView has
            // laid out its content.
            final int scrollY = scrollTo > 0 ? scrollTo : cmdv.currentPosition;
            customMAPTSDaySV.post(new Runnable() {
                public void run() {
                    customMAPTSDaySV.scrollTo(0, scrollY);
                }
            });

            // Get data and start task
            Map<String, String> httpParams = new HashMap<String, String>();
            httpParams.put("resource", "slots");
            httpParams.put("action", "getslotsforday");
            httpParams.put("date", currentDate);
            httpParams.put("employeeId", staffOrRoomsId);
            httpParams.put("location_id", locationId);
            if(Network.isOnline(getActivity())){
                // This action string must equal the one registered in onResume (base action +
                // currentDate + currentTime), or appointmentsForDateReceiver never gets the
                // result.
                RestTask task = new RestTask(getActivity(), appointmentsForDateApiAction + currentDate + currentTime, null, false);
                task.execute(httpParams);
            }else{
                Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
            }

            // Reset before the request's reply arrives. The receiver fills firstAvailableSlot and
            // firstEmptySlot only while they are still 0, and -1 in selected means no slot is
            // picked.
            selected = -1;
            firstAvailableSlot = 0;
            firstEmptySlot = 0;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Balances the two registerReceiver calls in onResume. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, so registration and removal must stay
        // paired across onResume and onPause.
        getActivity().unregisterReceiver(refreshAllDataReceiver);
        getActivity().unregisterReceiver(appointmentsForDateReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store scrollview's y value
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            scrollTo = customMAPTSDaySV.getScrollY();
        }
        outState.putInt("scrollTo", scrollTo);
    }

    @Override
    public void onStop(){
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Inflate the menu; this adds items to the action bar if it is present
        inflater.inflate(R.menu.appointments_day_menu, menu);

        MenuItem mi1, mi3, mi4;

        // These indices depend on the item order in appointments_day_menu: 1 Create Appointment, 3
        // Customers, 4 Change. Reordering the XML changes which items these rules touch.
        mi1 = menu.getItem(1);	// Create Appointment
        mi3 = menu.getItem(3);  // Customers
        mi3.setTitle(customerTermPlural);
        mi4 = menu.getItem(4);	// Change

        // Hide menu items if user is a View user.
        if (accessType.equalsIgnoreCase("v")) {
            mi1.setEnabled(false);			// Disable and hide "Create Appointment"
            mi1.setVisible(false);

            mi3.setEnabled(false);   // Disable and hide "Customers"
            mi3.setVisible(false);

            // Keep "Change" only if View user sees all or locations share staff
            if (!viewOnlyAll.equalsIgnoreCase("yes") && !locationsShareStaff.equalsIgnoreCase("yes")) {
                mi4.setEnabled(false);		// Disable and hide "Change"
                mi4.setVisible(false);
            }
        }

        // If user's accessType is c and same day is disallowed, hide "Create Appointment" for today
        if (accessType.equalsIgnoreCase("c") && disallowSameDayCC.equalsIgnoreCase("yes")) {
            if (today.equals(currentDate)) {
                mi1.setEnabled(false);
                mi1.setVisible(false);
            }
        }

        // Hide "Create Appointment" if day is not available for scheduling
        boolean disabled = false;
        if (Integer.parseInt(currentDate) > Integer.parseInt(lastDay)) {
            disabled = true;
            mi1.setEnabled(!disabled);
            mi1.setVisible(!disabled);
        }

        // Hide "Change" menu if there are no items in the submenu
        if (!(locationCount == 1 && employeeCount == 1 && (roomCount < 1 || !roomSharing.equals("yes")))) {
            // Hide unneeded options from Change menu
            Menu sub4 = mi4.getSubMenu();
            // Submenu positions 0, 1 and 2 must stay Location, Staff and Room in the menu XML.
            MenuItem mi40 = sub4.getItem(0);	// Change Location
            MenuItem mi41 = sub4.getItem(1);    // Change Staff
            MenuItem mi42 = sub4.getItem(2);	// Change Room

            // Change Location menu: hide if there is only one locations or user level is a, u or v and locations do not share staff
            if (locationCount == 1 || ((accessType.equalsIgnoreCase("a") || accessType.equalsIgnoreCase("u") || accessType.equalsIgnoreCase("v")) && !locationsShareStaff.equalsIgnoreCase("yes"))) {
                mi40.setEnabled(false);
                mi40.setVisible(false);
            } else {
                mi40.setTitle("Change " + locationTerm);
            }
            // Change Staff menu: hide if there is only one employee
            if ((employeeCount == 1 && staffOrRoomsIdName.equalsIgnoreCase("employee_id")) || (accessType.equalsIgnoreCase("u") && staffOrRoomsIdName.equalsIgnoreCase("employee_id"))) {
                mi41.setEnabled(false);
                mi41.setVisible(false);
            }
            else {
                mi41.setTitle("Change " + staffTerm);
            }
            // Change Room menu: hide if room sharing is not on or room count is less than 1 or user is screening a single room and no other rooms
            if (roomSharing.equals("yes") && roomCount >= 1 && (roomCount != 1 || !staffOrRoomsIdName.equalsIgnoreCase("room_id"))) {
                mi42.setTitle("Change " + roomTerm);
            }
            else {
                mi42.setEnabled(false);
                mi42.setVisible(false);
            }
        } else {
            mi4.setEnabled(false);		// Disable and hide 'Change'
            mi4.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take action based on the menu item that the user selected
        // This method lists each action to be taken according to the specified menu item id
        switch(item.getItemId()) {
        case R.id.refresh:	// Refresh the Activity
            otherViewSelectedCallback.onOtherViewSelected();

            // Flurry Notification
            Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
            flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
            FlurryAgent.logEvent("maptsRefreshDay", flurryParamsRefreshDay, true);

            // Restarting the Activity with its own intent reloads the current date from
            // preferences.
            Intent refreshIntent = getActivity().getIntent();
            getActivity().finish();
            startActivity(refreshIntent);
            return true;

        case R.id.help:		// Yes, we need help! Call HelpActivity
            Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
            startActivity(helpIntent);
            return true;

        case R.id.refreshAllData:	// Is the phone online? If yes refresh data; if no alert.
            if (Network.isOnline(getActivity())) {
                otherViewSelectedCallback.onOtherViewSelected();

                // Flurry Event
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
                FlurryAgent.logEvent("refreshAllData", flurryParams, true);

                // Refresh all data -- runs in async task
                Map<String, String> allDataHttpParams = new HashMap<String, String>();
                allDataHttpParams.put("resource", "alldata");
                allDataHttpParams.put("action", "refreshalldata");
                RestTask allDataTask = new RestTask(getActivity(), refreshAllDataApiAction, staffOrRoomsId, false);
                allDataTask.execute(allDataHttpParams);
                progress = ProgressDialog.show(getActivity(), null, "Refreshing All Data", true);
            } else {	// No, system is offline
                Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
            }
            return true;

        // Logout is a broadcast; whatever is registered for this action carries it out.
        case R.id.logout:	// Log user out
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
            getActivity().sendBroadcast(broadcastIntent);
            return true;

        case R.id.createAppointment:	// Create appointment; open AppointmentCreateActivity
            // A slot's appointments shown over the day take their own Add, at the slot's time.
            if (getFragmentManager().findFragmentById(R.id.custom_mapts_day_fragment_container) instanceof CustomMAPTSAppointmentsListFragment) {
                return false;
            }
            // Check for quick reserve.
            // If not quick reserve check for offline. If offline warn user; if online go on
            // Don't do quick reserve for CCs if quickReserveOffCC is "yes"
            if (quickReserveOff.equalsIgnoreCase("yes") || (quickReserveOffCC.equalsIgnoreCase("yes") && accessType.equalsIgnoreCase("c")) || firstEmptySlot == 0) {

                if (Network.isOnline(getActivity())) {
                    otherViewSelectedCallback.onOtherViewSelected();

                    Intent createAppointmentIntent = new Intent(getActivity(), AppointmentCreateActivity.class); // get the context and class which will be launched

                    createAppointmentIntent.putExtra("currentDate", currentDate); // then add data to intent so it can be retrieved (if needed) in the launched Activity
                    createAppointmentIntent.putExtra("startTime", firstAvailableSlot);

                    startActivity(createAppointmentIntent);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
                }
            } else {	// If yes launch CustomAlertDialogFragment for options
                // showAppointmentReserveSelectionDialog reads the startTime field, so it must be
                // set first.
                startTime = firstAvailableSlot;
                showAppointmentReserveSelectionDialog();
            }
            return true;

        case R.id.viewToday:	// View today
            otherViewSelectedCallback.onOtherViewSelected();

            // Put today's date into SharedPreferences
            loginPreferencesEditor.putString("currentDate", today);
            loginPreferencesEditor.commit();

            // Refresh screen
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            startActivity(intent);

            return true;

        case R.id.customers:	// Customers
            otherViewSelectedCallback.onOtherViewSelected();

            Intent customerIntent = new Intent(getActivity(), CustomCustomerListActivity.class);
            customerIntent.putExtra("appointmentFunction", "view");
            customerIntent.putExtra("petChildOrCustomer", "customer");
            startActivity(customerIntent);
            return true;

        case R.id.changeLocation:
            otherViewSelectedCallback.onOtherViewSelected();

            alertParameters.resetParameters();
            alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_LOCATION_DIALOG);
            alertParameters.setCancelable(true);
            alertParameters.setTitleString(locationTerm + " Selection");
            alertParameters.setmDbHelper(mDbHelper);

            // Call CADF
            CustomAlertDialogFragment changeLocationDialog = new CustomAlertDialogFragment(alertParameters);
            changeLocationDialog.show(getFragmentManager(), "dialog");
            return true;

        case R.id.changeStaff:
            otherViewSelectedCallback.onOtherViewSelected();

            // Sets mDbHelper.tableName to the matching table before the dialog is created. The
            // field that onCreateOptionsMenu tests stays until a choice restarts the screen.
            mDbHelper.tableName = "employees";

            alertParameters.resetParameters();
            alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_EMPLOYEE_ROOM_DIALOG);
            alertParameters.setCancelable(true);
            alertParameters.setTitleString(staffTerm + " Selection");
            alertParameters.setStaffOrRoomsIdName("employee_id");
            alertParameters.setmDbHelper(mDbHelper);

            // Call CADF
            CustomAlertDialogFragment changeEmployeeDialog = new CustomAlertDialogFragment(alertParameters);
            changeEmployeeDialog.show(getFragmentManager(), "dialog");
            return true;

        case R.id.changeRoom:
            otherViewSelectedCallback.onOtherViewSelected();

            // Same as the staff case, but for rooms: the dialog takes room_id and the rooms table.
            mDbHelper.tableName = "rooms";

            alertParameters.resetParameters();
            alertParameters.setDialog(CustomAlertDialogFragment.CHANGE_EMPLOYEE_ROOM_DIALOG);
            alertParameters.setCancelable(true);
            alertParameters.setTitleString(roomTerm + " Selection");
            alertParameters.setStaffOrRoomsIdName("room_id");
            alertParameters.setmDbHelper(mDbHelper);

            // Call CADF
            CustomAlertDialogFragment changeRoomDialog = new CustomAlertDialogFragment(alertParameters);
            changeRoomDialog.show(getFragmentManager(), "dialog");
            return true;

        case R.id.viewList:		// View list
            otherViewSelectedCallback.onOtherViewSelected();
            startActivity(new Intent(getActivity(), CustomMAPTSListActivity.class));
            return true;

        case R.id.viewMonth: 	// View month
            otherViewSelectedCallback.onOtherViewSelected();
            startActivity(new Intent(getActivity(), CustomMAPTSMonthActivity.class));
            return true;

        default:
            return false;
        }
    }

    @Override 
    public void onClick(View view) {
        // This method sets the currentDate to be one day before or after the viewed day depending on which
        // arrow is pressed. Moving forward stops after the day following the last schedulable day.

        String currentDate = loginPreferences.getString("currentDate", "");

        // Set up date display
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date date = null;
        try {
            date = df.parse(currentDate);
        } catch (ParseException e) {
            Log.e(tag, "Couldn't set date: " + e.getMessage());
        }
        Calendar queryDate = Calendar.getInstance();
        queryDate.setTime(date);

        // Set up day after last day for scheduling
        try {
            date = df.parse(lastDay);
        } catch (ParseException e) {
            Log.e(tag, "Couldn't set date: " + e.getMessage());
        }
        Calendar lastDate = Calendar.getInstance();
        lastDate.setTime(date);
        lastDate.add(Calendar.DATE, +1);
        String dayAfterLastDay = df.format(lastDate.getTime());

        String newDate = "";

        if (view == yesterday) {	// Previous day
            queryDate.add(Calendar.DATE, -1);
            newDate = df.format(queryDate.getTime());
        }
        if (view == tomorrow) {		// Next day
            queryDate.add(Calendar.DATE, +1);
            newDate = df.format(queryDate.getTime());
        }
        // Dates are yyyyMMdd strings, so their integer values compare in calendar order. Forward
        // browsing stops at the day after lastDay, which can be shown but reads "not available".
        // Calendar.add rolls month and year ends, so a lastDay on a month's last day allows the
        // first of the next month.
        if(Integer.parseInt(newDate) <= Integer.parseInt(dayAfterLastDay)){
            // This puts the incremented or decremented day into SharedPreferences
            // currentDate represents the date currently being viewed
            loginPreferencesEditor.putString("currentDate", newDate);
            loginPreferencesEditor.commit();

            // Calling the intent here refreshes the activity from the top
            getActivity().finish();
            startActivity(getActivity().getIntent());
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // eventStart is kept from ACTION_DOWN so ACTION_UP can compute the press length in
        // milliseconds. A press of 1200 ms logs eventTime "1200". Every release is logged,
        // whatever its length.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            eventStart = event.getEventTime();
        }
        int count = 0;
        x = (int) event.getX();
        y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            eventEnd = event.getEventTime();
            eventTime = eventEnd - eventStart;

            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("eventTime", Long.toString(eventTime));
            FlurryAgent.logEvent("maptsDayViewLongPress", flurryParams, true);

            // Determine which slot was pressed
            for (RectF rect: cmdv.rectArray) {
                if (rect.contains(x, y)) {
                    selected = count;
                }
                count++;
            }

            // Don't let view only users select slots if viewOnlyStrict is yes
            if (accessType.equalsIgnoreCase("v") && viewOnlyStrict.equalsIgnoreCase("yes")) {
                selected = -1;
            }

            // If a slot was pressed launch screen
            if (selected >= 0 && !slots.isEmpty()) {
                Map<String, String> slot = slots.get(selected);
                String slotString = slotStrings.get(selected);

                // Reset selected slot to prevent accidental reserves
                selected = -1;

                // Determine whether slot is occupied
                int slotsOccupied = Integer.parseInt(slot.get("slotsOccupied"));

                startTime = Integer.parseInt(slot.get("start_time"));
                if (slotsOccupied == 0) {	// If slot not occupied create appointment or offer quick reserve
                    // A free slot goes straight to appointment creation in three cases: quick
                    // reserve is off, quick reserve is off for "c" users and this user is "c", or
                    // overrides are allowed and the tap lies above cmdv.openPosition or below
                    // cmdv.closePosition. Every other free slot offers the appointment-or-reserve
                    // dialog.
                    if (quickReserveOff.equalsIgnoreCase("yes") || (quickReserveOffCC.equalsIgnoreCase("yes") && accessType.equalsIgnoreCase("c")) || (!noOverrides.equalsIgnoreCase("yes") && (y < cmdv.openPosition || y > cmdv.closePosition))) {
                        Intent createAppointmentIntent = new Intent(getActivity(), AppointmentCreateActivity.class); // get the context and class which will be launched

                        createAppointmentIntent.putExtra("currentDate", currentDate); // then add data to intent so it can be retrieved (if needed) in the launched Activity
                        createAppointmentIntent.putExtra("startTime", startTime);

                        startActivity( createAppointmentIntent );
                    } else {    // If quick reserve is allowed launch CustomAlertDialogFragment
                        showAppointmentReserveSelectionDialog();
                    }
                } else {	// If slot occupied notify the container Activity
                    // For an occupied slot, the host receives the slot's raw JSON text taken from
                    // slotStrings.
                    slotSelectedCallback.onSlotSelected(slotString);
                }
            }
        }
        // Returning true consumes ACTION_DOWN, which is what makes the view deliver the later
        // ACTION_UP to this listener.
        return true;
    }

    /**
     * Uses the startTime field. Callers set it before calling, from firstAvailableSlot or from the
     * tapped slot.
     */
    private void showAppointmentReserveSelectionDialog() {
        // Call CADF --- make sure online first
        if (Network.isOnline(getActivity())) {
            otherViewSelectedCallback.onOtherViewSelected();

            alertParameters.resetParameters();
            alertParameters.setDialog(CustomAlertDialogFragment.APPOINTMENT_RESERVE_SELECTION_DIALOG);
            alertParameters.setCancelable(true);
            alertParameters.setTitleString(appointmentTerm + " or Reserve");
            alertParameters.setStartTime(startTime);

            CustomAlertDialogFragment appointmentReserveSelectionDialog = new CustomAlertDialogFragment(alertParameters);
            appointmentReserveSelectionDialog.show(getFragmentManager(), "dialog");
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
        }
    }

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
     * Handles the reply for the day's slots. It fills schedule, slots and slotStrings, then
     * configures cmdv and restores the scroll position.
     */
    private BroadcastReceiver appointmentsForDateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }

            try {
                String apiResult = intent.getStringExtra("httpResponse");
                // "authFirst" shows the session time-out dialog. "connectionSucceeded" means the
                // body was stored in loginPreferences under "apiResult" and is read from there,
                // not from the intent. Any other value is ignored. A missing extra yields a
                // NullPointerException, which the RuntimeException handler below catches.
                if(apiResult.equalsIgnoreCase("authFirst")) {
                    showTimedOutAlertDialog();
                } else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
                    try {
                        // Get schedule and slots; load into arrays
                        apiResult = loginPreferences.getString("apiResult", "");
                        JSONObject slotObject = new JSONObject(apiResult);
                        // Declare JSONObjects and JSONArrays
                        JSONObject scheduleData = slotObject.getJSONObject("schedule"), slotData;
                        JSONArray slotArray = slotObject.getJSONArray("data");
                        // Schedule
                        Iterator<String> scheduleKeys = scheduleData.keys();
                        while (scheduleKeys.hasNext()) {
                            String key = scheduleKeys.next();
                            // Entries go into the map created in updateMAPTSDay, so each displayed
                            // day starts from an empty schedule.
                            schedule.put(key, scheduleData.getString(key));
                        }
                        // Slots
                        slotStrings = new ArrayList<String>(); // instantiate here for Intent
                        int slotCount = slotArray.length();
                        for (int i = 0; i < slotCount; ++i) {
                            Map<String, String> slot = new HashMap<String, String>();
                            slotData = slotArray.getJSONObject(i);

                            // A non-numeric field throws NumberFormatException. That is a
                            // RuntimeException, so it skips the view update below and goes to the
                            // outer handler.
                            int startTime = Integer.parseInt(slotData.getString("start_time"));
                            int appointmentsPerSlot = Integer.parseInt(slotData.getString("num_appts_per_slot"));
                            int slotsOccupied = Integer.parseInt(slotData.getString("slotsOccupied"));

                            // Records the start_time of the first slot, in response order, that
                            // still has room. With num_appts_per_slot 2 and slotsOccupied 1 the
                            // slot counts as available but not empty. A zero value means none has
                            // been found yet, so a slot whose start_time is 0 is never recorded.
                            if (firstAvailableSlot == 0 && slotsOccupied < appointmentsPerSlot) {
                                firstAvailableSlot = startTime;
                            }

                            // Records the first slot with no bookings at all. It stays 0 when
                            // every slot has at least one booking, and then the Create Appointment
                            // menu skips the quick-reserve dialog.
                            if (firstEmptySlot == 0 && slotsOccupied == 0){
                                firstEmptySlot = startTime;
                            }

                            slotStrings.add(slotData.toString());

                            Iterator<String> keys = slotData.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                slot.put(key, slotData.getString(key));
                            }
                            slots.add(slot);
                        }
                    } catch (JSONException je) {
                        Log.e(tag, "Couldn't parse JSON result: " + je.getMessage());
                        Crashlytics.logException(je);
                    }

                    // Is current date today?
                    boolean isToday = false;
                    if (today.equals(currentDate)) {
                        isToday = true;
                    }

                    // Scroll is applied again once slot data is loaded, with the same rule as in
                    // updateMAPTSDay. A saved position wins over cmdv.currentPosition.
                    cmdv.SetConfig2(schedule, slots, isToday);
                    final int scrollY = scrollTo > 0 ? scrollTo : cmdv.currentPosition;
                    customMAPTSDaySV.post(new Runnable() {
                        public void run() {
                            customMAPTSDaySV.scrollTo(0, scrollY);
                        }
                    });

                    // Notify about Refresh All Data only the first time here
                    if (!displayPreferences.getBoolean("allDataMessageDisplayed", true)) {
                        displayPreferencesEditor.putBoolean("allDataMessageDisplayed", true);
                        displayPreferencesEditor.commit();
                        alertParameters.resetParameters();
                        alertParameters.setDialog(CustomAlertDialogFragment.ALL_DATA_MESSAGE_DIALOG);
                        alertParameters.setMessage(R.string.allDataMessage);
                        // This is the startTime field, which holds the last value set by a tap or
                        // the menu, or 0.
                        alertParameters.setStartTime(startTime);
                        alertParameters.setCancelable(false);
                        alertParameters.setNegativeButtonText(R.string.ok);
                        CustomAlertDialogFragment allDataMessageDialog = new CustomAlertDialogFragment(alertParameters);
                        allDataMessageDialog.show(getFragmentManager(), "dialog");
                    }
                }
            } catch (RuntimeException re) {
                // online reflects only the check in onResume and is never set back to false, so
                // this toast appears only if the device was offline at every resume of this
                // instance.
                if (!online) {
                    Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();
                }

                Log.e(tag, "Could not parse API result: " + re.getMessage());
                Crashlytics.logException(re);
                // Flurry Event
                Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
                flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
                FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
            }
        }
    };

    /**
     * Unlike the per-date receiver, this one leaves progress set after dismissing it. onResume
     * dismisses it again and clears it.
     */
    private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (progress != null) {
                progress.dismiss();
            }

            // Flurry Event
            FlurryAgent.endTimedEvent("refreshAllData");

            String apiResult = intent.getStringExtra("httpResponse");
            if(apiResult.equalsIgnoreCase("authFirst")) {
                showTimedOutAlertDialog();
            } else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
                Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT).show();
            }
        }
    };

    // Activity must implement this interface
    public interface OnSlotSelectedListener {
        public void onSlotSelected(String slotString);
    }

    /**
     * Called before the fragment starts another screen, dialog or refresh.
     */
    public interface OnOtherViewSelectedListener {
        public void onOtherViewSelected();
    }
}
