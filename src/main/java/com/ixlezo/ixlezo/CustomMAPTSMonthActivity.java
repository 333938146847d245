/*
 * Shows one month of appointment slots for the selected staff member or room at a location, and
 * lets the user change month, open a day, and switch location, staff or room. onResume reads the
 * month, location and staff/room from shared preferences and configures the month view with empty
 * lists. It then starts a RestTask, whose result returns as a broadcast to getSlotsReceiver; that
 * receiver parses the JSON stored in loginPrefs and reconfigures the view. Navigation writes new
 * values into loginPrefs and restarts the activity with its own intent, so loginPrefs is the state
 * shared across reloads and screens.
 */
package com.ixlezo.ixlezo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomMAPTSMonthView;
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

public class CustomMAPTSMonthActivity extends SherlockActivity implements View.OnClickListener, View.OnTouchListener {

	private static final String tag = "CustomMAPTSMonthActivity";
	
	private ActionBar actionBar;
	/**
	 * Both action strings are passed to RestTask as the broadcast action and used as IntentFilters
	 * in onResume, so each response reaches only its matching receiver.
	 */
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	private final String getSlotsApiAction = "com.appointment-plus.allData.getAppointments";
	/**
	 * One dialog is shared by both requests; whichever receiver or onResume runs next dismisses
	 * it.
	 */
	private ProgressDialog progress;
	private ImageView lastMonth, nextMonth;
	private CustomMAPTSMonthView cmmv;
	private SQLiteAdapter mDbHelper;
	private Calendar cal;
	/**
	 * slotStrings holds the raw JSON text of each slot; daysOff holds the entries of the
	 * response's "daysOff" array.
	 */
	private ArrayList<String> slotStrings, daysOff;
	/**
	 * monthViewStart and monthViewEnd are yyyyMMdd bounds for the slots request. lastDay is the
	 * latest date onClick will navigate to. The three flags from apPreferences are compared with
	 * "yes".
	 */
	private String monthViewStart, monthViewEnd, currentMonth, locationId, locationName, staffOrRoomsId, staffOrRoomsIdName, staffOrRoomsScreenName, lastDay, roomSharing=" ", viewOnlyAll = " ", locationsShareStaff = " ", accessType=" ";
	private String appointmentTermPlural, customerTermPlural, locationTerm, staffTerm, roomTerm, roomTermPlural;
	/**
	 * The same list instances are handed to the month view, so entries added here are the ones it
	 * draws. Each schedules map holds "date" and "count"; each slots map holds one slot's keys.
	 */
	private List<Map<String, String>> slots, schedules;
	/**
	 * selected is an index into cmmv.rectArray and cmmv.cellDatesArray, reset to -1 on every
	 * resume. The three counts come from displayPrefs and decide which menu items appear.
	 */
	private int selected, locationCount, employeeCount, roomCount;
	private SharedPreferences userPreferences, loginPreferences, displayPreferences, apPreferences;
	/**
	 * Every write through this editor is followed by commit(), so the value is stored before the
	 * activity restarts or another screen opens.
	 */
	private SharedPreferences.Editor loginPreferencesEditor;
	
	@Override
	public void onStart() {
		super.onStart();
        FlurryAgent.setLogEnabled(false);
		// With a 60000 ms continue interval, a restart within a minute continues the same Flurry
		// session instead of opening a new one.
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the session opened in onStart; the calls must stay paired.
		FlurryAgent.onEndSession(this);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_mapts_month);
        
     	actionBar = getSupportActionBar();
	    actionBar.setDisplayShowHomeEnabled(false);
    	actionBar.setIcon(R.drawable.ic_tranparent_icon);

	    // One helper serves the location, employee and room lists; its tableName is set before
	    // each query to choose the table.
	    mDbHelper = new SQLiteAdapter(this);
     	
    }
    
	//Handle any API calls
    private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver(){
	    @Override 
	    public void onReceive(Context context, Intent intent) {
			if (progress != null) {
				progress.dismiss();
			}    	
			// Ends the timed event that onOptionsItemSelected opened with logEvent(..., true).
			FlurryAgent.endTimedEvent("refreshAllData");

			// Only the status travels in the "httpResponse" extra. "authFirst" forces the timeout
			// alert; any status other than the two checked gives no feedback.
			String apiResult = intent.getStringExtra("httpResponse");
			if (apiResult.equalsIgnoreCase("authFirst")) {
				showSessionTimedOutAlert();
	    	} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
	    		Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT).show();
	    	}
	    }
    };
    
	private BroadcastReceiver getSlotsReceiver = new BroadcastReceiver(){
	    @Override 
	    public void onReceive(Context context, Intent intent) {
	    	if (progress != null) {
		    	progress.dismiss();
		    	progress = null;
	    	}
	    	// Catches RuntimeException as well, e.g. a NullPointerException when the intent has no
	    	// "httpResponse" extra.
	    	try {
		    	String apiResult = intent.getStringExtra("httpResponse");
	    		if (apiResult.equalsIgnoreCase("authFirst")) {
	    			showSessionTimedOutAlert();
		    	} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
					try {
						//Get JSON data
				    	apiResult = loginPreferences.getString("apiResult", "");
	
				    	// The response body is read from the "apiResult" entry of loginPrefs, not
				    	// from the intent. An empty stored value makes this constructor throw
				    	// JSONException.
				    	JSONObject apiResultData = new JSONObject(apiResult);

						//Get Days Off
				    	JSONArray daysOffArray = apiResultData.getJSONArray("daysOff");
				    	int daysOffCount = daysOffArray.length();
				    	for (int i=0; i<daysOffCount; i++) {
				    		// Appends to the list created in onResume; since every reload creates
				    		// a new list, entries do not pile up across restarts.
				    		daysOff.add(daysOffArray.getString(i));
				    	}
	
						//Get appointments
				    	slotStrings = new ArrayList<String>();
	
				    	// Each element of "data" is one date that has a count and its own "slots"
				    	// array.
				    	JSONArray dateArray = apiResultData.getJSONArray("data");
	
				        int dateCount = dateArray.length();
				        for (int i=0; i<dateCount; i++) {
				        	JSONObject dateData = dateArray.getJSONObject(i);
				            Map<String, String> schedule = new HashMap<String, String>();
				            // getString converts number values to text, so "count" is stored as a
				            // string whatever its JSON type.
				            schedule.put("date", dateData.getString("date"));
				            schedule.put("count", dateData.getString("count"));
				            schedules.add(schedule);
				            
				            JSONArray slotArray = dateData.getJSONArray("slots");
				            
				            int slotCount = slotArray.length();
				            for (int j=0; j<slotCount; j++) {
				                  
				                  Map<String, String> slot = new HashMap<String, String>();
				                  JSONObject slotData = slotArray.getJSONObject(j);
				                  // Keeps the slot's full JSON text next to the parsed map, one
				                  // entry per slot in the same order.
				                  slotStrings.add(slotData.toString());
				                  
				                  @SuppressWarnings("unchecked")
								  Iterator<String> iter = slotData.keys();
				                  while (iter.hasNext()) {
				                        String key = iter.next();
				                        slot.put(key, slotData.getString(key));
				                  }
				                  // Slots from all dates go into one flat list; the day a slot
				                  // belongs to must come from the slot's own fields.
				                  slots.add(slot);
				            	}
				        }
	
			        } catch (JSONException e) {
		    			// A parse error partway through keeps whatever was already added, and the
		    			// view is still configured below with that partial data.
		    			Log.e(tag, "Couldn't parse JSON result: "+e.getMessage());
	    				Crashlytics.logException(e);
				    }

					// Runs after the catch, so the view is reconfigured even if parsing failed.
					// The last argument is 2 here and 1 in onResume.
					cmmv.SetConfig(monthViewStart, lastDay, slots, schedules, daysOff, 2);
		    	}
	    	} catch (RuntimeException re) {
        		Log.e(tag, "Could not parse API result: "+re.getMessage());
	    		Crashlytics.logException(re);
	    		
	    		// Logs the parse failure to Flurry with the account number so it can be matched to
	    		// a user.
	    		Map <String, String> flurryParamsRefreshDay = new HashMap<String, String>();
	    		flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
	    		FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
	    	}
	    }
    };
    
    @Override
	public void onPause() {
		super.onPause();
    	// Only the two API receivers are unregistered here, matching their registration in
    	// onResume. logoutReceiver stays registered until onDestroy, so a paused instance still
    	// finishes on logout.
    	unregisterReceiver(refreshAllDataReceiver);
    	unregisterReceiver(getSlotsReceiver);
	}
	
	//Close this screen on logout
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver(){
	    @Override 
	    public void onReceive(Context context, Intent intent) {
	    	// The logout broadcast can come from this screen's menu, the timeout alert, or any
	    	// other sender of the same action.
	    	finish();
	    }
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
    	unregisterReceiver(logoutReceiver);
	}
    
    @Override
    public void onResume() {
    	super.onResume();

		//Clear any stale ProgressDialogs
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
 
		FlurryAgent.logEvent("maptsMonthView");
		
	    // Registering here and unregistering in onPause means responses only update the view while
	    // the activity is in the foreground.
	    registerReceiver(refreshAllDataReceiver, new IntentFilter(refreshAllDataApiAction));
	    registerReceiver(getSlotsReceiver, new IntentFilter(getSlotsApiAction));
	    registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
	     
        lastMonth = (ImageView) findViewById(R.id.lastMonth);
    	lastMonth.setOnClickListener(this);
    	
    	nextMonth = (ImageView) findViewById(R.id.nextMonth);
    	nextMonth.setOnClickListener(this);
       
 		userPreferences = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
        loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPreferencesEditor = loginPreferences.edit();

        //If locationId is missing in loginPreferences, check userPreferences
        locationId = loginPreferences.getString("locationId", userPreferences.getString("location_id", ""));
        locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name", ""));
               
        staffOrRoomsId 	= loginPreferences.getString("staffOrRoomsId", "");
        staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName", "");
        staffOrRoomsScreenName = loginPreferences.getString("staffOrRoomsScreenName", "");
        accessType = loginPreferences.getString("accessType", "");
    
        displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
        // Integer.parseInt needs these keys to hold integer strings; the "" default alone would
        // throw NumberFormatException.
        locationCount = Integer.parseInt(displayPreferences.getString("locationCount", ""));
        employeeCount = Integer.parseInt(displayPreferences.getString("employeeCount", ""));
        roomCount = Integer.parseInt(displayPreferences.getString("roomCount", ""));

        apPreferences = getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
        roomSharing	= apPreferences.getString("room_sharing", "");
        viewOnlyAll = apPreferences.getString("view_only_all", "");
        locationsShareStaff = apPreferences.getString("locations_share_staff", "");
        
        appointmentTermPlural	= apPreferences.getString("appts_name_plural", "");
        customerTermPlural 	= apPreferences.getString("customers_name_plural", "");
        locationTerm 			= apPreferences.getString("location_name", "");
        roomTerm 				= apPreferences.getString("rooms_name", "");
        roomTermPlural 		= apPreferences.getString("rooms_name_plural", "");
        staffTerm 				= apPreferences.getString("staff_name", "");
        
		//Set the title
		setTitle(staffOrRoomsScreenName);

        //Set locationId and Name to loginPreferences
        loginPreferencesEditor.putString("locationId", locationId);
        // Writes the location back, including any fallback from userPreferences, so later reads
        // and other screens find it in loginPrefs.
        loginPreferencesEditor.putString("locationName", locationName);
        loginPreferencesEditor.commit();
		
        //Get current month
	    currentMonth = loginPreferences.getString("currentMonth", "");
	    // lastDay is a yyyyMMdd string; onClick compares it numerically with the target month.
	    lastDay = loginPreferences.getString("lastDay", "");

	    //Calculate daterange
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	    Date date = null;
		try {
			// currentMonth must be yyyyMMdd; the same pattern is used again in onClick and for
			// monthViewEnd.
			date = df.parse(currentMonth);
		} catch (ParseException e) {
        	Log.e(tag, "Couldn't set date: "+e.getMessage());
		}
	    
	    cal = Calendar.getInstance();
	    cal.setTime(date);
	    
		SimpleDateFormat df1 = new SimpleDateFormat("MMMM yyyy");
		
		TextView dateView = (TextView) findViewById(R.id.displayMonth);
		dateView.setText(df1.format(cal.getTime()));
		
	    // Gives the number of days in the month, 28 to 31, so it always has two digits.
	    int actualMaxDate = cal.getActualMaximum(Calendar.DATE);
	     
	    monthViewStart = currentMonth;	    
	    // Keeps the yyyyMM prefix and appends the day count; for a 30-day month the end date is
	    // the six-character prefix followed by "30", still eight characters long.
	    monthViewEnd = currentMonth.substring(0, 6)+Integer.toString(actualMaxDate);

        schedules = new ArrayList<Map<String, String>>();
		slots = new ArrayList<Map<String, String>>();
		daysOff = new ArrayList<String>();
		
		cmmv = (CustomMAPTSMonthView) findViewById(R.id.customMAPTSMonthView);
		// The view is configured before the request, so the grid appears at once and is filled
		// when getSlotsReceiver calls SetConfig again.
		cmmv.SetConfig(monthViewStart, lastDay, slots, schedules, daysOff, 1);
		cmmv.setOnTouchListener(this);
		
		Map<String, String> httpParams = new HashMap<String, String>();
		httpParams.put("resource", "slots");
		httpParams.put("action", "getslotsfordaterange");
		httpParams.put("start_date", monthViewStart);
		httpParams.put("end_date", monthViewEnd);
		// employeeId carries staffOrRoomsId even when a room is selected.
		httpParams.put("employeeId", staffOrRoomsId);
		httpParams.put("location_id", locationId);

		// When offline no request is sent, so the view keeps its empty lists until a reload.
		if (Network.isOnline(this)) {
			RestTask task = new RestTask(this, getSlotsApiAction, null, false);
			@SuppressWarnings("unchecked")
			Map<String, String>[] maps = (Map<String, String>[]) new Map[]{httpParams};
			task.execute(maps);
		
			// The dialog is shown after the task starts; getSlotsReceiver dismisses it and sets it
			// to null.
			progress = ProgressDialog.show(this, null, "Fetching "+appointmentTermPlural, true);
		} else {
			Toast.makeText(getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();	        					
		}

		selected = -1;
    }

	@Override
	public void onClick(View b) {

		// Recomputes from currentMonth each click rather than from cal, since navigation always
		// restarts the activity.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	    Date date = null;
		try {
			date = df.parse(currentMonth);
		} catch (ParseException e) {
        	Log.e(tag, "Couldn't set date: "+e.getMessage());
        	Crashlytics.logException(e);
		}

		Calendar queryDate = Calendar.getInstance();
		queryDate.setTime(date);

		String newDate = "";

		if (b == lastMonth) {
			Map <String, String> params = new HashMap<String, String>();
			params.put("past", loginPreferences.getString("accountNumber", ""));
			FlurryAgent.logEvent("monthViewPast", params);

			// Calendar.add keeps the day of month and clamps it to the target month's length.
			queryDate.add(Calendar.MONTH, -1);
	        newDate = df.format(queryDate.getTime());
	    }

		if (b == nextMonth) {
			queryDate.add(Calendar.MONTH, 1);
	        newDate = df.format(queryDate.getTime());
		}

		// yyyyMMdd strings compare as integers in date order, and eight digits fit in an int. Only
		// forward moves can fail the check, since an earlier month is always smaller than a
		// current month that passed it.
		if (Integer.parseInt(newDate) <= Integer.parseInt(lastDay)) {
			loginPreferencesEditor.putString("currentMonth", newDate);
			loginPreferencesEditor.commit();
			// Restarting with the same intent reruns onResume, which reads the new currentMonth
			// and fetches that month.
			Intent r = getIntent();
			finish();
			startActivity(r);
		}
		
	}

    @Override    
    public boolean onTouch(View v, MotionEvent event) {
    	
	    int count = 0;
    	// The coordinates are truncated to whole pixels before the hit test.
    	float x = (int)event.getX();
	    float y = (int)event.getY();

    	switch (event.getAction()) { 
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_UP:
		    // Every rectangle is tested, so if several contain the point, the last one in
		    // rectArray decides selected.
		    for (RectF rect : cmmv.rectArray) {
			    if(rect.contains(x,y)) {
			    	selected = count;
			    }
			    count++;
		    }
		    
		    //Open the selected day
	    	if (selected >= 0) {
	    		// cellDatesArray is indexed in parallel with rectArray, so the hit index picks
	    		// that cell's date.
	    		String date = cmmv.cellDatesArray.get(selected);
				loginPreferencesEditor.putString("currentDate", date);
				loginPreferencesEditor.commit();
				// The day screen is expected to read "currentDate" from loginPrefs, which is why
				// it is committed first.
				Intent i = new Intent(getApplicationContext(), CustomMAPTSDayActivity.class);
				startActivity(i);
	    	}
        	break;
        case MotionEvent.ACTION_MOVE:
        	break;
    	}    
    	// Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP to this
    	// listener.
    	return true;
    }    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.appointments_month_menu, menu);
    	
    	// Items are fetched by position, so these indices depend on the order in
    	// appointments_month_menu. Item 1 is hidden in every case.
    	MenuItem mi1 = menu.getItem(1);
    	MenuItem mi3 = menu.getItem(3); //All Customers Menu Item
    	mi3.setTitle(customerTermPlural);
    	MenuItem mi4 = menu.getItem(4); //Other Options Menu Item
    	
        mi1.setEnabled(false);
	    mi1.setVisible(false);

        if (accessType.equalsIgnoreCase("v")) {
        	mi1.setEnabled(false);
            mi1.setVisible(false);
        	mi3.setEnabled(false);
            mi3.setVisible(false);
            // For access type "v", Other Options stays only if view_only_all or
            // locations_share_staff is "yes".
            if (!viewOnlyAll.equalsIgnoreCase("yes") && !locationsShareStaff.equalsIgnoreCase("yes")) {
        		mi4.setEnabled(false);
                mi4.setVisible(false);
        	}
        }
        // Other Options is hidden when there is one location and one employee, unless shared rooms
        // exist. For example, locationCount 1, employeeCount 1, roomCount 2 with room_sharing
        // "yes" keeps it visible.
        if (locationCount == 1 && employeeCount == 1 && !(roomCount>=1 && roomSharing.equals("yes"))) {
    		mi4.setEnabled(false);
            mi4.setVisible(false);
        } else {
        	// The submenu's three items are also taken by position: location, staff, room.
        	Menu sub4 = mi4.getSubMenu();

        	MenuItem mi40 = sub4.getItem(0);
        	MenuItem mi41 = sub4.getItem(1);
        	MenuItem mi42 = sub4.getItem(2);

        	// Changing location is hidden with a single location, or for access types "a", "u" or
        	// "v" when locations do not share staff.
        	if (locationCount == 1 || ((accessType.equalsIgnoreCase("a") || accessType.equalsIgnoreCase("u") || accessType.equalsIgnoreCase("v")) && !locationsShareStaff.equalsIgnoreCase("yes"))) {
        		mi40.setEnabled(false);
            	mi40.setVisible(false);
    		} else {
    			mi40.setTitle("Change "+locationTerm);
    		}

    		// Since && binds tighter than ||, staff change is hidden when a staff member is
    		// selected and either there is one employee or the access type is "u".
    		if ((employeeCount == 1) && staffOrRoomsIdName.equalsIgnoreCase("employee_id") ||
    				(accessType.equalsIgnoreCase("u") && staffOrRoomsIdName.equalsIgnoreCase("employee_id"))) {
        		mi41.setEnabled(false);
            	mi41.setVisible(false);
    		} else {
    			mi41.setTitle("Change "+staffTerm);
    		}

    		// Room change needs room sharing and at least one room. With exactly one room that is
    		// already selected, there is nothing to change to.
    		if (!roomSharing.equals("yes") || roomCount < 1 || (roomCount == 1 && staffOrRoomsIdName.equalsIgnoreCase("room_id"))) {
        		mi42.setEnabled(false);
            	mi42.setVisible(false);
    		} else {
    			mi42.setTitle("Change "+roomTerm);
    		}
        }
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
			case R.id.refresh:
				Map <String, String> flurryParamsRefreshMonth = new HashMap<String, String>();
				flurryParamsRefreshMonth.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("maptsRefreshMonth", flurryParamsRefreshMonth, true);

				// Refresh reloads the month by restarting the activity, which repeats the slots
				// request in onResume.
				Intent refreshIntent = getIntent();
				finish();
				startActivity(refreshIntent);
				return true;
		    case R.id.help:
		    	Intent helpIntent = new Intent(this, HelpActivity.class);
	        	startActivity(helpIntent);
		    	return true;
			case R.id.refreshAllData:

				if (Network.isOnline(this)) {
					Map <String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
					FlurryAgent.logEvent("refreshAllData", flurryParams, true);
					
					Map<String, String> allDataHttpParams = new HashMap<String, String>();
					allDataHttpParams.put("resource", "alldata");
					allDataHttpParams.put("action", "refreshalldata");
										
					// Unlike the slots request, this task gets staffOrRoomsId as its third
					// argument; its result goes to refreshAllDataReceiver.
					RestTask allDataTask = new RestTask(this, refreshAllDataApiAction, staffOrRoomsId, false);
					@SuppressWarnings("unchecked")
					Map<String, String>[] maps = (Map<String, String>[]) new Map[]{allDataHttpParams};
					allDataTask.execute(maps);
					
					progress = ProgressDialog.show(this, null, "Refreshing All Data", true);
				} else {
					Toast.makeText(getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();	        					
				}
				return true;
		    case R.id.logout:

		    	Intent intent = new Intent();
		    	intent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
		    	// This activity also receives the broadcast through logoutReceiver and finishes
		    	// itself.
		    	sendBroadcast(intent);
						    	
		    	return true;
		    case R.id.viewToday:
		    	String thisMonth = loginPreferences.getString("today", "");
		    	// Keeps the yyyyMM prefix of the stored "today" value and appends day 01, so the
		    	// reload opens this month.
		    	thisMonth = thisMonth.substring(0, 6)+"01";
				loginPreferencesEditor.putString("currentMonth", thisMonth);
				loginPreferencesEditor.commit();
				Intent today = getIntent();
				finish();
				startActivity(today);
		    	return true;
		    case R.id.customers:
		    	Intent c = new Intent(getApplicationContext(), CustomCustomerListActivity.class);	
		    	startActivity(c);
		    	return true;
		    case R.id.changeLocation:
		    	showChangeLocationDialog();
		        return true;
		    case R.id.changeStaff:
		    	// staffOrRoomsIdName changes in memory here but reaches loginPrefs only when the
		    	// user picks an entry in the dialog.
		    	staffOrRoomsIdName = "employee_id";
		    	mDbHelper.tableName = "employees";
		    	showChangeEmployeeRoomDialog(staffTerm);
		        return true;
		    case R.id.changeRoom:
		    	staffOrRoomsIdName = "room_id";
		    	mDbHelper.tableName = "rooms";
		    	showChangeEmployeeRoomDialog(roomTerm);
		        return true;
			case R.id.viewDay:
				Intent d = new Intent(getApplicationContext(), CustomMAPTSDayActivity.class);	
				startActivity(d);
				return true;
		    case R.id.viewList:
		    	Intent l = new Intent(getApplicationContext(), CustomMAPTSListActivity.class);	
		    	startActivity(l);
		    	return true;
		    default:
		        return false;
		}
	}	
	
	private void showChangeLocationDialog() {
	    // The dialog shows the "location_name" column. The cursor is closed in the dismiss
	    // listener, after the dialog no longer reads it.
	    mDbHelper.tableName = "locations";
		mDbHelper.open();
		final Cursor cursor = mDbHelper.fetchAllRecords();
		mDbHelper.close();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true)
					.setTitle(locationTerm+" Selection")
					.setCursor(cursor, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cursor.moveToPosition(which);
						// c_id and location_name are saved together so the name always matches the
						// id.
						locationId = cursor.getString(cursor.getColumnIndex("c_id"));
						locationName = cursor.getString(cursor.getColumnIndex("location_name"));
						loginPreferencesEditor.putString("locationId", locationId);
						loginPreferencesEditor.putString("locationName", locationName);
						
						loginPreferencesEditor.commit();
						
						// After choosing a location, the user must also choose staff or a room,
						// because the old selection may not belong to the new location.
						if (roomSharing.equalsIgnoreCase("yes")) {
							showEmployeeRoomsSelectionDialog();
						} else {
							staffOrRoomsIdName = "employee_id";
					    	mDbHelper.tableName = "employees";
					    	showChangeEmployeeRoomDialog(staffTerm);
						}
						dialog.dismiss();
					}
				}, "location_name");
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				cursor.close();
			}
		});
		alert.show();
	}
	
	private void showEmployeeRoomsSelectionDialog() {
		//Let the user choose between staff and rooms
		String[] items = {staffTerm, roomTermPlural};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true)
		.setTitle(staffTerm+" or "+roomTermPlural)
		.setItems(items, 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				    case 0:
				    	staffOrRoomsIdName = "employee_id";
				    	mDbHelper.tableName = "employees";
				    	showChangeEmployeeRoomDialog(staffTerm);
						break;
				    case 1:
				    	staffOrRoomsIdName = "room_id";
				    	mDbHelper.tableName = "rooms";
				    	showChangeEmployeeRoomDialog(roomTerm);
						break;
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showChangeEmployeeRoomDialog(String stafforRoom) {
		mDbHelper.open();
		// Lists only records for locationId, which may have just been changed by
		// showChangeLocationDialog, from the table set by the caller.
		final Cursor cursor = mDbHelper.fetchByLocationSorted(locationId);
		mDbHelper.close();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true)
					.setTitle(stafforRoom+" Selection")
					.setCursor(cursor, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cursor.moveToPosition(which);
						staffOrRoomsId = cursor.getString(cursor.getColumnIndex("id"));
						staffOrRoomsScreenName = cursor.getString(cursor.getColumnIndex("screen_name"));
						// Id, id type and screen name are saved together, and the restart reloads
						// the month for the new selection and shows its name as the title.
						loginPreferencesEditor.putString("staffOrRoomsId", staffOrRoomsId);
						loginPreferencesEditor.putString("staffOrRoomsIdName", staffOrRoomsIdName);
						loginPreferencesEditor.putString("staffOrRoomsScreenName", staffOrRoomsScreenName);
						loginPreferencesEditor.commit();
						dialog.dismiss();
						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
					
				}, "screen_name");
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				cursor.close();
			}
		});
		alert.show();
	}

    //Logout the user
	private void showSessionTimedOutAlert() {
    	// The alert cannot be dismissed without pressing OK, which broadcasts logout and opens
    	// LoginActivity with the extra "logout" set to 1.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.timeOutAlert)
    		   .setCancelable(false)
    		   .setTitle("Session Timeout")
    		   .setNegativeButton("OK", 
    				   new DialogInterface.OnClickListener() {
    					   public void onClick(DialogInterface dialog, int id) {
    						   FlurryAgent.logEvent("tokenExpiredLogout");    						   

    						   Intent intent = new Intent();
    						   intent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
    						   sendBroadcast(intent);
    						  
    						   Intent i = new Intent(getApplicationContext(), LoginActivity.class);
    						   i.putExtra("logout", 1);
    						   startActivity(i);
    						   dialog.dismiss();
    					   }
    				   }
    		   );
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
}
