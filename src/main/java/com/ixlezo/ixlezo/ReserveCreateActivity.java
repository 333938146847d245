/*
 * Builds and submits a form that creates a reserve for one staff member or one room at the current
 * location. onCreate reads the selected resource, location and account settings from two
 * shared-preference files, then draws one label row and one input row per field into a scroll
 * view. Each input gets a numeric view id, and saveReserve reads the inputs back by those ids and
 * checks the required fields. submitReserve then sends the request through RestTask. The outcome
 * comes back as a broadcast that createReserveReceiver handles: it shows a success toast, a
 * failure dialog or a session-timeout dialog.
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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.Objects.Dates;
import com.ixlezo.ixlezo.Objects.Employees;
import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.Objects.Rooms;
import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveCreateActivity extends SherlockActivity {

	/**
	 * Log tag used by the receiver when the API result cannot be parsed.
	 */
	private static String tag = "ReserveCreateActivity";
    /**
     * Shared between the RestTask request and the receiver's intent filter, so the result
     * broadcast reaches this activity's receiver.
     */
    private final String createReserveAction = "com.appointment-plus.reserves.createReserve";
    private SharedPreferences loginPreferences;
    private SharedPreferences apPreferences;
    /**
     * Rebuilt on each save and filled only with fields that have a value; submitReserve then adds
     * the fixed API parameters.
     */
    private Map<String, String> httpParams;
    private String locationId;
    private String staffOrRoomsId;
    private String staffOrRoomsIdName;

    /**
     * Slot time passed in by the caller, used to preselect the matching entry in the start-time
     * spinner.
     */
    private int startTime;
    private int defaultStartTime;
    private String currentDate;
	private int maxDays;
    /**
     * Maps each field name to its input's view id, which is also its row position, 0 to 4, so
     * saveReserve can walk ids 0 to viewCount-1.
     */
    private Map<String, Integer> fieldIds;
    private Map<String, String> displayNames;
    private ArrayList<String> fields;
    /**
     * Holds both id fields, but only the one present in fields is drawn, because the loop iterates
     * fields.
     */
    private ArrayList<String> fieldsToShow;
    /**
     * Field names that must have a value before submitting; each listed label is drawn in red.
     */
    private ArrayList<String> requiredFields;
    private ProgressDialog progress;
    private JSONObject createResponse;
    private Context context;
    /**
     * Number of input rows drawn, which is the upper bound of the id loop in saveReserve.
     */
    private int viewCount;
    /**
     * Event parameters for analytics; the advance and time keys are overwritten on each save while
     * the account number stays.
     */
    private Map<String, String> flurryParams;
    private LinearLayout ll;
    private ScrollView sv;
    private ActionBar actionBar;
    private String staffTerm;
    private String roomTerm;

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Locks the screen to portrait after any configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onStart() {
		super.onStart();
        FlurryAgent.setLogEnabled(false);
        // An analytics session resumed within 60000 ms, one minute, continues the previous session
        // instead of starting a new one.
        FlurryAgent.setContinueSessionMillis(60000L);
        FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the registration in onCreate, so a create result that arrives while the
		// activity is away is still received.
		unregisterReceiver(createReserveReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.create_update_menu, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for unknown items lets the framework handle them.
        boolean retVal = true;
        switch (item.getItemId()) {
        	case R.id.save:
        		saveReserve();
        		break;
        	case R.id.cancel:
        		finish();
        		break;
        	default: retVal = false;
        }
        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setIcon(R.drawable.ic_tranparent_icon);
        
		setContentView(R.layout.appointment_create_update);
		context = this;
		
		fieldIds = new HashMap<String, Integer>();
		displayNames = new HashMap<String, String>();
		fields = new ArrayList<String>();
		fieldsToShow = new ArrayList<String>();
		requiredFields = new ArrayList<String>();
		
        // Without extras, startTime stays 0 and currentDate stays null, so the time and date
        // spinners fall back to their prompt or first entry.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	startTime = extras.getInt("startTime");
        	currentDate = extras.getString("currentDate");
        }
		
        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
		locationId = loginPreferences.getString("locationId", "");
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
		staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName", "");
		apPreferences = getSharedPreferences("apPreferences", MODE_PRIVATE);
		// Both preferences must hold integer strings; a missing key yields "" and parseInt throws
		// NumberFormatException, ending onCreate.
		maxDays = (Integer.parseInt(apPreferences.getString("service_advance_admin", "")));
		defaultStartTime = (Integer.parseInt(apPreferences.getString("appt_start_times_default", "")));
		staffTerm = apPreferences.getString("staff_name", "");
		roomTerm = apPreferences.getString("rooms_name", "");
		
		flurryParams = new HashMap<String, String>();
		flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));

		// The stored id name picks staff or room; any value other than employee_id is treated as a
		// room.
		if(staffOrRoomsIdName.equalsIgnoreCase("employee_id")){
			fields.add("employee_id");
		} else {
			fields.add("room_id");
		}
    	fields.add("duration");
    	fields.add("date");
    	fields.add("start_time");
    	fields.add("reason");
		fieldsToShow.add("employee_id");
		fieldsToShow.add("room_id");
    	fieldsToShow.add("duration");
    	fieldsToShow.add("date");
    	fieldsToShow.add("start_time");
    	fieldsToShow.add("reason");
    	displayNames.put("employee_id", staffTerm);
    	displayNames.put("room_id", roomTerm);
    	displayNames.put("duration", "Duration");
    	displayNames.put("date", "Date");
    	displayNames.put("start_time", "Time");
    	displayNames.put("reason", "Reason");
		// Both ids start as required. The loop removes the one not in use, and saveReserve checks a
		// copy, dropping each field that has a value.
		requiredFields.add("employee_id");
		requiredFields.add("room_id");
    	requiredFields.add("duration");
    	requiredFields.add("date");
    	requiredFields.add("start_time");
    	if(staffOrRoomsIdName.equalsIgnoreCase("employee_id")){
    		fieldIds.put("employee_id", 0);
    	} else {
    		fieldIds.put("room_id", 0);
    	}
    	fieldIds.put("duration", 1);
    	fieldIds.put("date", 2);
    	fieldIds.put("start_time", 3);
    	fieldIds.put("reason", 4);
    	
    	sv = (ScrollView) findViewById(R.id.appointmentCreateUpdateScrollView);
        ll = new LinearLayout(this);
        ll.setBackgroundColor(Color.WHITE);
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);
        
        viewCount = 0;
        // All five entries of fields are shown, so viewCount ends at 5 and the input ids match
        // fieldIds one to one.
        for(String str:fields){
        	if(fieldsToShow.contains(str)){
        		LayoutParams rllp1;
        		RelativeLayout rltv = new RelativeLayout(this);
        		rltv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        		rllp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        		rllp1.rightMargin = 5;
        		rllp1.leftMargin = 10;
        		rllp1.topMargin = 5;
        		rllp1.bottomMargin = 5;
        		TextView tv = new TextView(this);
        		tv.setLayoutParams(rllp1);
        		tv.setText(displayNames.get(str));
        		// All labels share id 1001, which lies outside the 0 to 4 range, so saveReserve
        		// never reads a label.
        		tv.setId(1001);
        		tv.setTextColor(requiredFields.contains(str)? Color.RED:Color.BLACK);
        		rltv.addView(tv);
        		ll.addView(rltv);

        		RelativeLayout rlct = new RelativeLayout(this);
        		rlct.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        		LayoutParams rllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        		rllp.rightMargin = 5;
        		rllp.leftMargin = 10;
        		
        		// The id field needs both checks, because fieldsToShow contains both ids while
        		// only the one in use is in fields.
        		if(str.equalsIgnoreCase("employee_id") && staffOrRoomsIdName.equalsIgnoreCase("employee_id")){
					requiredFields.remove("room_id");
        			Spinner sp = drawSpinner(str, Employees.getEmployeeScreenNames(this, locationId), true);
        			sp.setLayoutParams(rllp);
        			rlct.addView(sp);
        			// The offset of one skips the "Select" prompt at index 0; if the current
        			// resource is not in the list, indexOf gives -1 and the selection lands on the
        			// prompt.
        			sp.setSelection((Employees.getEmployeeScreenNames(this, locationId).indexOf(Employees.getEmployeeScreenName(staffOrRoomsId, this)) + 1));
        		} else if(str.equalsIgnoreCase("room_id") && staffOrRoomsIdName.equalsIgnoreCase("room_id")){
					requiredFields.remove("employee_id");
        			Spinner sp = drawSpinner(str, Rooms.getRoomNames(this, locationId), true);
        			sp.setLayoutParams(rllp);
        			rlct.addView(sp);
        			sp.setSelection((Rooms.getRoomNames(this, locationId).indexOf(Rooms.getRoomName(staffOrRoomsId, this)) + 1));
        		} else if(str.equalsIgnoreCase("duration")){
        			// Duration has no prompt row, so its first real entry is preselected and
        			// always counts as a value.
        			Spinner sp = drawSpinner(str, Times.getDurations(defaultStartTime), false);
        			sp.setLayoutParams(rllp);
        			rlct.addView(sp);
        		} else if(str.equalsIgnoreCase("date")){
        			Spinner sp = drawSpinner(str, Dates.getDatesList(maxDays), true);
        			sp.setLayoutParams(rllp);
        			rlct.addView(sp);
        			// The display list and the AP-format list are expected to share positions; a
        			// currentDate that is not found gives index -1 plus 1, which selects the
        			// prompt.
        			sp.setSelection((Dates.getAPDatesList(maxDays).indexOf(currentDate) + 1));
        		} else if(str.equalsIgnoreCase("start_time")){
        			ArrayList<String> timeList = Times.getStartTimes(0, 0, defaultStartTime);
        			Spinner sp;
        			// The converted list keeps the same length and order as timeList, so spinner
        			// positions still line up with the raw list used when selecting and saving.
        			if(Times.getTimeFormate(context) == 24){
        				ArrayList<String> militaryTimeList = new ArrayList<String>();
        				for(int cnt=0; cnt<timeList.size(); cnt++){
        					militaryTimeList.add(Times.convert24HoursMinTimeFormate(timeList.get(cnt)));
        				}
    					sp = drawSpinner(str, militaryTimeList, true);
        			} else {
    					sp = drawSpinner(str, timeList, true);
        			}
        			sp.setLayoutParams(rllp);
        			rlct.addView(sp);
        			// Matching in the unconverted list works in both the 12- and 24-hour formats,
        			// because the positions are the same.
        			sp.setSelection((Times.getStartTimes(0, 0, defaultStartTime).indexOf(Times.getSlotTime(startTime, false)) + 1));
        		} else {
        			EditText et = drawEditText(str);
        			et.setLayoutParams(rllp);
        			rlct.addView(et);
        		}
        		
        		ll.addView(rlct);
        		viewCount++;
        	}
        }
        // Only this app's own result broadcast may reach the receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        	registerReceiver(createReserveReceiver, new IntentFilter(createReserveAction), RECEIVER_NOT_EXPORTED);
        else
        	registerReceiver(createReserveReceiver, new IntentFilter(createReserveAction));
    }
    
    private EditText drawEditText(String fieldName){
    	EditText et = new EditText(this);
    	// Only reason reaches this method; its tag carries the field name that saveReserve reads
    	// back.
    	et.setId(fieldIds.get(fieldName));
    	et.setTag(fieldName);
    	
    	return et;
    }
    
    private Spinner drawSpinner(String fieldName, List<String> list, boolean addSelectOption){
    	Spinner sp = new Spinner(this);
    	sp.setPrompt(displayNames.get(fieldName));
    	sp.setId(fieldIds.get(fieldName));
    	sp.setTag(fieldName);
    	
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	// Inserting the prompt at position 0 shifts every real entry up by one, which saveReserve
    	// undoes by decrementing the position.
    	if(addSelectOption)
    		adapter.insert("Select " + displayNames.get(fieldName), 0);
    	sp.setAdapter(adapter);
    	
    	return sp;
    }
    
    public void saveReserve(){
    	httpParams = new HashMap<String, String>();
    	// Work on a copy so the required list stays intact for later saves
    	ArrayList<String> missingFields = new ArrayList<String>(requiredFields);

    	// Relies on the input ids being exactly 0 to viewCount-1, as assigned through fieldIds.
    	for(int i=0; i<viewCount; i++){
    		View tempView = findViewById(i);
    		String fieldName = "";
    		String data = "";

    		// Compares the exact runtime class name, so only plain EditText and Spinner views are
    		// read; any other view leaves data empty.
    		if(tempView.getClass().toString().equalsIgnoreCase("class android.widget.EditText")) {
    			EditText et = (EditText) findViewById(i);
    			fieldName = et.getTag().toString();
    			data = et.getText().toString();

    		} else if (tempView.getClass().toString().equalsIgnoreCase("class android.widget.Spinner")) {
    			Spinner sp = (Spinner) findViewById(i);
    			fieldName = sp.getTag().toString();
    			int position = sp.getSelectedItemPosition();

    			// Position 0 is the prompt for every spinner except duration; for example, picking
    			// the third employee gives position 3, which becomes index 2 in the employee list.
    			if(position > 0 || fieldName.equalsIgnoreCase("duration")){
    				if(!fieldName.equalsIgnoreCase("duration"))
        				position--;
        			if(fieldName.equalsIgnoreCase("employee_id")){
        				data = Employees.getEmployeeId(position, locationId, this);
        			} else if(fieldName.equalsIgnoreCase("room_id")){
        				data = Rooms.getRoomId(position, locationId, this);
        			} else if(fieldName.equalsIgnoreCase("duration")){
        				data = Times.getDurationRaw(position, defaultStartTime);
        			} else if(fieldName.equalsIgnoreCase("date")){
        				data = Months.convertDate((sp.getSelectedItem().toString()), "EEE, MMM d, yyyy", "yyyyMMdd");
        				// The yyyyMMdd integers sort chronologically, because year, month and day
        				// digits go from most to least significant; the stored "today" must use
        				// the same format or parseInt throws.
        				int date = Integer.parseInt((Months.convertDate((sp.getSelectedItem().toString()), "EEE, MMM d, yyyy", "yyyyMMdd")));
        				int today = Integer.parseInt((loginPreferences.getString("today", "")));
        				String advance;
        				if(date == today){
        					advance = "today";
        				} else if(date < today){ 
        					advance = "beforeToday";
        				} else {
        					advance = "afterToday";
        				}
        				flurryParams.put("advance", advance);
        			} else if(fieldName.equalsIgnoreCase("start_time")){
        				// The raw start time is looked up by position in the same list that fed
        				// the spinner, after the prompt has been removed from the position.
        				data = Times.getStartTimeRaw(position, 0, 0, defaultStartTime);
        				flurryParams.put("time", Times.getStartTimeRaw(position, 0, 0, defaultStartTime));
        			}
        		}
    		}
    		
    		// Empty values are neither sent nor removed from missingFields, so a required field
    		// left blank stays listed.
    		if(data.length() > 0){
    			httpParams.put(fieldName, data);
    			missingFields.remove(fieldName);
    		}
    		
    	}

    	// Lists the display names of the missing required fields instead of submitting, for
    	// example "Date" and "Time" if both were left on their prompt.
    	if(missingFields.size() > 0){
    		String[] requiredArray = new String[missingFields.size()];
    		int count = 0;
    		for(String str:missingFields){
    			requiredArray[count] = displayNames.get(str);
    			count++;
    		}
    		alertRequired(requiredArray);
    	} else if (httpParams.size() > 0) {
    		submitReserve();
    	}
    	
    }
    
    private void alertRequired(String[] requiredArray){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Complete Required Fields")
                .setItems(requiredArray, null)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void submitReserve(){

        // Fixed parameters for the create-appointment API call are added after the form values and
        // override any form field with the same key.
        httpParams.put("resource", "appointments");
        httpParams.put("action", "createappointment");
        httpParams.put("type_id", "6");
        httpParams.put("c_id", locationId);

        
        // When offline, nothing is sent and no progress dialog or timed event is started, so the
        // receiver is not expected to fire.
        if(Network.isOnline(this)){
            // The action string here is the one the receiver filters on, which ties the request to
            // its result.
            RestTask task = new RestTask(this, createReserveAction, null, false);
        	task.execute(httpParams);
            // Started as a timed event and ended in the receiver when the result broadcast
            // arrives.
            FlurryAgent.logEvent("reserveCreate", flurryParams, true);
            progress = ProgressDialog.show(this, null, "Creating Reserve", true);
        } else {
        	Toast toast = Toast.makeText(getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG);
			toast.show();
        }
    }

    
    private BroadcastReceiver createReserveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Runs for every result, including ones that are neither a timeout nor a success, so
        	// the progress dialog never stays up.
        	FlurryAgent.endTimedEvent("reserveCreate");
        	if(progress != null)
        		progress.dismiss();
        	
        	String errors = "";
        	String friendlyErrors = "";
        	String apiResult = intent.getStringExtra("httpResponse");
        	// "authFirst" means the session has expired; any httpResponse other than this and
        	// "connectionSucceeded" is ignored after the dialog is dismissed.
        	if(apiResult.equalsIgnoreCase("authFirst")){
        		showSessionTimedOutAlert();
        	} else if(apiResult.equalsIgnoreCase("connectionSucceeded")){
        		String response;
	    		try {
		        	// The response body is read from login preferences rather than from the
		        	// intent.
		        	apiResult = loginPreferences.getString("apiResult", "");
		        	createResponse = new JSONObject(apiResult);
		        	// A missing result key throws JSONException and is treated as a failure.
		        	response = createResponse.getString("result");
		        	if(!response.equals("success")){
		        		errors = createResponse.getString("errors");
		        		friendlyErrors = ": " + createResponse.getString("friendlyErrors");
		        		// The raw string is checked for validateErrors, and if present, its entry
		        		// under key "0" replaces the friendlyErrors text, on a new line.
		        		if(apiResult.contains("validateErrors")){
		        			friendlyErrors = "\n" + createResponse.getJSONObject("validateErrors").getString("0");
		        		}
		        	}
	    		} catch(JSONException e) {
	    			// A parse failure falls through to the failure dialog with whatever
	    			// friendlyErrors text was built before the exception, possibly empty.
	    			response = "fail";
	    			Log.e(tag, "Couldn't parse JSON result: " + e.getMessage() ) ;
		        	Log.e(tag, "Could not parse API result.");
	    			Crashlytics.logException(e);
	    		}
	    		
	    		// Only a result of success closes the form; any other value keeps it open so the
	    		// user can correct the fields and save again.
	    		if(response.equalsIgnoreCase("success")){
	    			Toast toast = Toast.makeText(context, "Reserve Created", Toast.LENGTH_SHORT);
	    			toast.show();
	    			finish();
	    		} else {
	    			showNotCreatedAlert(friendlyErrors);
	    			Log.w(tag, errors);
	    		}
        	}
        }
    };
    
    private void showNotCreatedAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message gets either ": " plus friendlyErrors or a newline plus the first validation
        // error appended to it, or nothing after a parse failure.
        builder.setMessage("Reserve Create Failed"+message)
                .setCancelable(true)
                .setTitle("Create Error")
	                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.dismiss();
	                    }
	                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void showSessionTimedOutAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must press OK, which starts the logout flow.
        builder.setMessage(R.string.timeOutAlert)
                .setCancelable(false)
                .setTitle("Session Timeout")
	                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	FlurryAgent.logEvent("tokenExpiredLogout");
	                    	//Send Logout Action
	            			Intent broadcastIntent = new Intent();
	            			// Broadcasts the logout action before opening the login screen.
	            			broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
	            			sendBroadcast(broadcastIntent);
	            			//Start login Activity
	                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
	                        // The logout extra tells LoginActivity that it was opened after a
	                        // forced logout.
	                        i.putExtra("logout", 1);
	                        startActivity(i);
	                        dialog.dismiss();
	                    }
	                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
