/*
 * Edits an existing reserve and sends the change to the server. onCreate reads the reserve JSON
 * from the intent and settings from two preference files, then builds a form of label and widget
 * rows whose widgets get ids 0 to 4 by field. The Save menu item runs saveReserve, which walks
 * those ids, turns each widget back into a raw request value, and either lists blank required
 * fields in a dialog or passes the parameters to submitReserve. submitReserve starts a RestTask
 * tagged with updateReserveAction. The task's result comes back as a broadcast to
 * updateReserveReceiver, registered in onCreate and removed in onDestroy, which closes the screen
 * on success or shows an error or session timeout dialog. Flurry sessions cover the activity's
 * start and stop, and a timed event covers the request.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveUpdateActivity  extends SherlockActivity {

	private static String tag = "ReserveUpdateActivity";

	private ProgressDialog progress;
	/**
	 * Parsed body of the last update reply, which the receiver builds from the stored "apiResult"
	 * preference rather than from the broadcast itself.
	 */
	private JSONObject updateResponse;
	/**
	 * Raw JSON text from the "reserve" extra; onCreate flattens it into the reserve map, with
	 * every value read as a string.
	 */
	private String reserveString;
	private Map<String, String> reserve;
	private LinearLayout ll;
	private ScrollView sv;
	private ArrayList<String> fields;
	/**
	 * Decides which of the per-field blocks in onCreate draw a row; it holds the same five keys as
	 * fields.
	 */
	private ArrayList<String> fieldsToShow;

	/**
	 * Fields whose labels are drawn red and that saveReserve will not submit blank; reason is the
	 * one shown field outside this list.
	 */
	private ArrayList<String> requiredFields;

	/**
	 * Widget id per field; the ids are contiguous from 0 so saveReserve can find every widget with
	 * findViewById(0) up to viewCount - 1.
	 */
	private Map<String,Integer> fieldIds;
	private Map<String,String> displayNames;
	/**
	 * Count of field widgets drawn; with all five rows it is 5, which is saveReserve's loop bound.
	 */
	private int viewCount;

	private Context context;
	private Map<String,String> httpParams;
	private ActionBar actionBar;
	private int maxDays;
	private int defaultStartTime;
	private String staffTerm;
	private String roomTerm;
	private String locationId;
	private SharedPreferences loginPreferences;
	private SharedPreferences apPreferences;

	/**
	 * Index of the reserve's current length within the duration list before the "Select" entry is
	 * added, or -1 when that length is not in the list.
	 */
	private int originalDurationPosition;
	private String reserveId;
	/**
	 * Equal to "employee_id" (any case) when the reserve belongs to a staff member; any other
	 * value makes the form use room_id.
	 */
	private String staffOrRoomsIdName;

	// Flurry variables
	private Map<String,String> flurryParams;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the screen in portrait after every configuration change, so the dynamically built
		// form is not laid out in landscape.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		// A restart within 60000 ms (60 seconds) continues the same analytics session instead of
		// opening a new one.
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));		
	}	

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);	
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This is paired with the registration in onCreate, so a result broadcast that arrives
		// while the activity is away is still received.
		unregisterReceiver(updateReserveReceiver);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.create_update_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for any other item id, so those items are left unhandled here.
		boolean isOptionSelected = false;
		switch (item.getItemId()) {
		case R.id.save:
			isOptionSelected = true;
			saveReserve();
			break;
		case R.id.cancel:
			isOptionSelected = true;
			finish();
			break;
		}
		return isOptionSelected;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setIcon(R.drawable.ic_tranparent_icon);
        
		setContentView(R.layout.appointment_create_update);

		context = this;
		fieldIds = new HashMap<String,Integer>();
		displayNames = new HashMap<String,String>();
		reserve = new HashMap<String,String>();
		fields = new ArrayList<String>();
		fieldsToShow = new ArrayList<String>();
		requiredFields = new ArrayList<String>();

		// When the intent has no extras, reserveId and reserveString stay null.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			reserveId = extras.getString("reserveId");
			reserveString = extras.getString("reserve");
		}

		loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
		locationId = loginPreferences.getString("locationId", "");
		staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName", "");
		apPreferences = getSharedPreferences("apPreferences",MODE_PRIVATE);
		// Both preferences must hold integer strings; a missing key yields the empty default, and
		// parseInt then throws NumberFormatException.
		maxDays = Integer.parseInt(apPreferences.getString("service_advance_admin", ""));
		defaultStartTime = Integer.parseInt(apPreferences.getString("appt_start_times_default", ""));
		staffTerm = apPreferences.getString("staff_name", "");
		roomTerm = apPreferences.getString("rooms_name", "");

		// Copies each top-level key of the reserve JSON into the map; on a parse error the map
		// keeps whatever keys were copied before the failure.
		try {
			JSONObject reserveObject = new JSONObject(reserveString);
			Iterator<?> keys = reserveObject.keys();

			while( keys.hasNext() ){
				String key = (String) keys.next();
				reserve.put(key, reserveObject.getString(key));
			}
		} catch (JSONException e) {
			Log.e(tag,"Couldn't parse JSON result: "+e.getMessage());
			Crashlytics.logException(e);
		}

		// Flurry params
		flurryParams = new HashMap<String,String>();
		flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));

		// Only one of employee_id or room_id is added, so only one owner row is drawn; for
		// example, a stored "room_id" gives a room row labelled with the room term.
		fields.add(staffOrRoomsIdName.equalsIgnoreCase("employee_id")?"employee_id":"room_id");
		fields.add("duration");
		fields.add("date");
		fields.add("start_time");
		fields.add("reason");

		fieldsToShow.add(staffOrRoomsIdName.equalsIgnoreCase("employee_id")?"employee_id":"room_id");
		fieldsToShow.add("duration");
		fieldsToShow.add("date");
		fieldsToShow.add("start_time");
		fieldsToShow.add("reason");

		displayNames.put("employee_id",staffTerm);
		displayNames.put("room_id",roomTerm);
		displayNames.put("duration", "Duration");
		displayNames.put("date", "Date");
		displayNames.put("start_time", "Time");
		displayNames.put("reason", "Reason");

		// Add any required fields here.
		requiredFields.add(staffOrRoomsIdName.equalsIgnoreCase("employee_id")?"employee_id":"room_id");
		requiredFields.add("duration");
		requiredFields.add("date");
		requiredFields.add("start_time");

		// The chosen owner key takes id 0; the other owner key never gets an id, which is why only
		// its matching block below may run.
		fieldIds.put(staffOrRoomsIdName.equalsIgnoreCase("employee_id")?"employee_id":"room_id", 0);
		fieldIds.put("duration", 1);
		fieldIds.put("date", 2);
		fieldIds.put("start_time", 3);
		fieldIds.put("reason", 4);

		sv = (ScrollView) findViewById(R.id.appointmentCreateUpdateScrollView);
		ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(ll);
		EditText et;
		Spinner sp;
		RelativeLayout rlct;

		// Shared layout for every field widget, with a 10 px left and 5 px right margin.
		RelativeLayout.LayoutParams rllpct = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rllpct.rightMargin = 5;
		rllpct.leftMargin = 10;

		// Runs only when the owner is an employee; the room block below runs in the other case.
		String fieldName = "employee_id";
		if(fieldsToShow.contains(fieldName)){
			RelativeLayout rl = setupLayout(fieldName,true);
			ll.addView(rl);
			et = drawEditText(fieldName,true);			
			// Shows the staff name read-only; saveReserve turns this name back into an employee
			// id.
			et.setText(reserve.get("staff_screen_name"));
			et.setEnabled(false);

			et.setLayoutParams(rllpct);
			rlct = setupContentLayout();
			rlct.addView(et);
			ll.addView(rlct);
			viewCount++;
		}

		fieldName = "room_id";
		if(fieldsToShow.contains(fieldName)){
			RelativeLayout rl = setupLayout(fieldName,true);
			ll.addView(rl);
			et = drawEditText(fieldName,true);
			et.setText(reserve.get("room_name"));
			et.setEnabled(false);

			et.setLayoutParams(rllpct);
			rlct = setupContentLayout();
			rlct.addView(et);
			ll.addView(rlct);
			viewCount++;
		}

		fieldName = "duration";
		if(fieldsToShow.contains(fieldName)){
			RelativeLayout rl = setupLayout(fieldName,false);
			ll.addView(rl);
			// Duration choices are built from defaultStartTime, with a "Select Duration" entry
			// first.
			sp = drawSpinner(fieldName,Times.getDurations(defaultStartTime),true,false);

			int startTime = Integer.parseInt(reserve.get("start_time"));
			int endTime = Integer.parseInt(reserve.get("end_time"));

			// The stored length is end_time minus start_time, formatted the same way as the list
			// entries so indexOf can match one.
			originalDurationPosition = Times.getDurations(defaultStartTime).indexOf(Times.formatDuration(0,endTime-startTime));
			// Adds one to skip the "Select" entry; a length not in the list gives -1 + 1 = 0, so
			// the prompt is shown instead.
			sp.setSelection(originalDurationPosition+1);

			sp.setLayoutParams(rllpct);
			rlct = setupContentLayout();
			rlct.addView(sp);
			ll.addView(rlct);
			viewCount++;
		}

		fieldName = "date";
		if(fieldsToShow.contains(fieldName)){
			RelativeLayout rl = setupLayout(fieldName,false);
			ll.addView(rl);

			// Dates the user may pick, limited by the maxDays advance setting.
			ArrayList<String> dateList = Dates.getDatesList(maxDays);

			sp = new Spinner(this);
			sp.setPrompt(displayNames.get(fieldName));
			sp.setId(fieldIds.get(fieldName));
			sp.setTag(fieldName);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this,android.R.layout.simple_spinner_item, dateList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Puts the "Select Date" prompt at position 0 ahead of the real dates.
			adapter.insert("Select "+displayNames.get(fieldName),0);

			// The reserve's stored yyyyMMdd date is converted to the display format so it can be
			// matched against the list entries.
			if(dateList.indexOf(Months.convertDate(reserve.get("date"),"yyyyMMdd","EEE, MMM dd, yyyy"))>=0){
				sp.setAdapter(adapter);
				sp.setSelection(dateList.indexOf(Months.convertDate(reserve.get("date"),"yyyyMMdd","EEE, MMM dd, yyyy")));
			} else {
				// A reserve date that is not in the list is inserted just after the prompt and
				// selected, so the current value still shows.
				adapter.insert(Months.convertDate(reserve.get("date"),"yyyyMMdd","EEE, MMM dd, yyyy"),1);
				sp.setAdapter(adapter);
				sp.setSelection(1);
			}

			sp.setLayoutParams(rllpct);
			rlct = setupContentLayout();
			rlct.addView(sp);
			ll.addView(rlct);
			viewCount++;
		}

		fieldName = "start_time";
		if(fieldsToShow.contains(fieldName)){
			RelativeLayout rl = setupLayout(fieldName,false);
			ll.addView(rl);

			// Start-time slots from the same helper whose positions saveReserve maps back with
			// getStartTimeRaw.
			ArrayList<String> timeList = Times.getStartTimes(0, 0, defaultStartTime);

			// On a 24-hour device, every entry and the reserve's own slot go through the same
			// conversion, so the selection lookup can still match.
			if(Times.getTimeFormate(context)==24){
				ArrayList<String> militaryTimeList = new ArrayList<String>();
				for(int cnt=0;cnt<timeList.size();cnt++){
					militaryTimeList.add(Times.convert24HoursMinTimeFormate(timeList.get(cnt)));
				}

				sp = drawSpinner(fieldName,militaryTimeList,true,false);
				sp.setSelection(militaryTimeList.indexOf(Times.convert24HoursMinTimeFormate(Times.getSlotTime(Integer.parseInt(reserve.get("start_time")),false))));
			} else {
				sp = drawSpinner(fieldName,timeList,true,false);
				sp.setSelection(timeList.indexOf(Times.getSlotTime(Integer.parseInt(reserve.get("start_time")),false)));
			}

			sp.setLayoutParams(rllpct);
			rlct = setupContentLayout();
			rlct.addView(sp);
			ll.addView(rlct);
			viewCount++;
		}

		fieldName = "reason";
		if(fieldsToShow.contains(fieldName)){
			RelativeLayout rl = setupLayout(fieldName,false);
			ll.addView(rl);
			et = drawEditText(fieldName,false);
			et.setText(reserve.get("reason"));

			et.setLayoutParams(rllpct);
			rlct = setupContentLayout();
			rlct.addView(et);
			ll.addView(rlct);
			viewCount++;
		}

		// Only this app's own result broadcast may reach the receiver
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(updateReserveReceiver, new IntentFilter(updateReserveAction), RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(updateReserveReceiver, new IntentFilter(updateReserveAction));
	}

	/**
	 * Empty full-size holder for one field widget, added under that field's label row.
	 */
	private RelativeLayout setupContentLayout(){
		RelativeLayout rlct = new RelativeLayout(this);
		rlct.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		return rlct;
	}

	/**
	 * Builds the label row for a field; the initial flag is not read here.
	 */
	private RelativeLayout setupLayout(String fieldName, boolean initial){
		RelativeLayout rltv = new RelativeLayout(this);
		rltv.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		TextView tv = new TextView(this);
		RelativeLayout.LayoutParams rllptv = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rllptv.rightMargin = 5;
		rllptv.leftMargin = 10;
		rllptv.topMargin = 5;
		rllptv.bottomMargin = 5;
		tv.setLayoutParams(rllptv);
		tv.setText(displayNames.get(fieldName));
		// Gives every label the same id, 1001, which lies outside 0 to 4, so saveReserve's id walk
		// never reaches a label.
		tv.setId(1001);
		tv.setTextColor(requiredFields.contains(fieldName)?Color.RED:Color.BLACK); // red:black
		rltv.addView(tv);

		return rltv;
	}

	private EditText drawEditText(String fieldName, boolean initial){
		EditText et = new EditText(this);
		et.setId(fieldIds.get(fieldName));
		et.setTag(fieldName);

		return et;
	}

	/**
	 * With addSelectOption, "Select <name>" is placed at position 0 and every real choice moves up
	 * by one, which saveReserve reverses.
	 */
	private Spinner drawSpinner(String fieldName, List<String> list, boolean addSelectOption, boolean initial){
		Spinner sp = new Spinner(this);
		sp.setPrompt(displayNames.get(fieldName));
		sp.setId(fieldIds.get(fieldName));
		sp.setTag(fieldName);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this,android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if(addSelectOption)
			adapter.insert("Select "+displayNames.get(fieldName),0);
		sp.setAdapter(adapter);

		return sp;
	}

	/**
	 * The required fields that still count as missing are tracked in a copy, so an unfilled field
	 * can be reported without changing requiredFields.
	 */
	public void saveReserve(){
		httpParams = new HashMap<String,String>();
		// Work on a copy so the required list stays intact for later saves
		ArrayList<String> missingFields = new ArrayList<String>(requiredFields);

		for(int i = 0; i < viewCount; i++){
			// Looks up each field widget by its fieldIds id, from 0 up to viewCount - 1.
			View tempView = findViewById(i);

			String data = "";
			String fieldName = "";

			// Compares exact class names, so only plain EditText and Spinner widgets are read; any
			// other class leaves fieldName and data empty.
			if(tempView.getClass().toString().equalsIgnoreCase("class android.widget.EditText")){
				EditText et = (EditText) findViewById(i);
				fieldName = et.getTag().toString();
				
				if(fieldName.equalsIgnoreCase("employee_id"))
					data = Employees.getEmployeeIdByName(et.getText().toString(), this);
				else if(fieldName.equalsIgnoreCase("room_id"))
					data = Rooms.getRoomIdByName(et.getText().toString(), this);
				else
					data = et.getText().toString();

			} else if(tempView.getClass().toString().equalsIgnoreCase("class android.widget.Spinner")){
				Spinner sp = (Spinner) findViewById(i);
				fieldName = sp.getTag().toString();
				int position = sp.getSelectedItemPosition();
				// Position 0 is the "Select" prompt, so data stays "" and a required spinner then
				// counts as missing.
				if(position>0){
					// Drops the prompt's offset so the index matches the raw list built from
					// defaultStartTime.
					--position;
					if(fieldName.equalsIgnoreCase("duration")){
						data = Times.getDurationRaw(position,defaultStartTime);
					} else if(fieldName.equalsIgnoreCase("date")){
						data = Months.convertDate(sp.getSelectedItem().toString(),"EEE, MMM d, yyyy","yyyyMMdd");
						
						// Flurry vars
						int date = Integer.parseInt(Months.convertDate(sp.getSelectedItem().toString(),"EEE, MMM d, yyyy","yyyyMMdd"));
						// Compares both values as yyyyMMdd integers, whose numeric order follows
						// calendar order; the "today" preference must hold such a string or
						// parseInt throws.
						int today = Integer.parseInt(loginPreferences.getString("today", ""));

						String advance;

						if(date==today){
							advance = "today";
						} else if(date < today){
							advance = "beforeToday";
						} else {
							advance = "afterToday";
						}
						flurryParams.put("advance", advance);
						
					} else if(fieldName.equalsIgnoreCase("start_time")){
						data = Times.getStartTimeRaw(position, 0, 0, defaultStartTime);
						flurryParams.put("time", Times.getStartTimeRaw(position, 0, 0, defaultStartTime));
					}
				}
			}

			// A required field is sent and cleared from missingFields only when its trimmed value
			// is non-empty; optional fields such as reason are sent even when empty.
			if(missingFields.contains(fieldName)){
				if(data.trim().length()>0){
					httpParams.put(fieldName, data);
					missingFields.remove(fieldName);
				}
			} else {
				httpParams.put(fieldName, data);
			}
		}

		// Any field left over, for example a duration still on "Select", is shown by its display
		// name and nothing is sent.
		if(missingFields.size()>0){
			String[] requiredArray = new String[missingFields.size()];
			int count = 0;
			for(String str : missingFields){
				requiredArray[count] = displayNames.get(str);
				count++;
			}
			alertRequired(requiredArray);
		} else if(httpParams.size()>0){
			submitReserve();
		}
	}

	/**
	 * Lists the unfilled fields as dialog items; the only action is closing the dialog.
	 */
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

	/**
	 * Tags the RestTask result broadcast so it matches the receiver's IntentFilter.
	 */
	private final String updateReserveAction = "com.appointment-plus.reserves.createReserve";

	/**
	 * Adds the fixed resource, action and type values plus the reserve and location ids to the
	 * form values gathered by saveReserve.
	 */
	private void submitReserve(){
		httpParams.put("resource", "appointments");
		httpParams.put("action", "updateappointment");
		httpParams.put("type_id", "6");
		httpParams.put("appt_id", reserveId);
		httpParams.put("c_id", locationId);

		if(Network.isOnline(this)){
			// The RestTask runs the request and reports through a broadcast carrying
			// updateReserveAction.
			RestTask task = new RestTask(this,updateReserveAction,null,false);
			task.execute(httpParams);

			// Send Flurry Event
			FlurryAgent.logEvent("reserveUpdate", flurryParams, true);
			
			// Send Progress Bar
			progress = ProgressDialog.show(this, null,"Updating Reserve", true);
		} else {
			// Offline, no request, event or progress dialog is started, so the user can try Save
			// again.
			Toast.makeText(getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Ends the timed event and dismisses the progress dialog for every result, then handles only
	 * the "authFirst" and "connectionSucceeded" codes.
	 */
	private BroadcastReceiver updateReserveReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			FlurryAgent.endTimedEvent("reserveUpdate");
			
			if(progress!=null)
				progress.dismiss();

			String errors = "";
			String friendlyErrors = "";

			// The broadcast carries a status code in "httpResponse"; the response body itself is
			// read from preferences.
			String apiResult = intent.getStringExtra("httpResponse");
			if(apiResult.equalsIgnoreCase("authFirst")) {
				showSessionTimedOutAlert();
			} else if(apiResult.equalsIgnoreCase("connectionSucceeded")) {

				String response;
				try {

					// Reads the reply that the request stored under "apiResult" in the login
					// preferences.
					apiResult = loginPreferences.getString("apiResult", "");
					updateResponse = new JSONObject(apiResult);
					response = updateResponse.getString("result");

					if(!response.equals("success")){
						// Only the first entry of each error array is used; friendlyErrors gets a
						// ": " prefix so it can follow the alert's fixed text.
						errors = updateResponse.getJSONArray("errors").getString(0);
						friendlyErrors = ": "+updateResponse.getJSONArray("friendlyErrors").getString(0);
					}

				} catch (JSONException e) {
					// A reply that cannot be parsed counts as a failure; friendlyErrors stays "",
					// so the alert shows only "Reserve Update Failed".
					response = "fail";
					Log.e(tag,"Couldn't parse JSON result: "+e.getMessage());
					Log.e(tag, "Could not parse API result.");
				}

				// Success shows a short toast and closes the form; any other result keeps the form
				// open so the user can edit and save again.
				if(response.equalsIgnoreCase("success")){
					Toast.makeText(context, "Reserve Updated", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					showNotCreatedAlert(friendlyErrors);
					Log.w(tag,errors);
				}
			}
		}
	};

	/**
	 * The message is appended directly to "Reserve Update Failed", so callers pass either "" or
	 * text that starts with ": ".
	 */
	private void showNotCreatedAlert(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Reserve Update Failed"+message)
		.setCancelable(true)
		.setTitle("Update Error")
		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showSessionTimedOutAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user has to press OK, which starts the logout.
		builder.setMessage(R.string.timeOutAlert)
		.setCancelable(false)
		.setTitle("Session Timeout")
		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FlurryAgent.logEvent("tokenExpiredLogout");
				// Broadcasts the logout action to listeners elsewhere in the app, then opens
				// LoginActivity with the "logout" extra set to 1.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
				sendBroadcast(broadcastIntent);
				Intent i = new Intent(getApplicationContext(),LoginActivity.class);
				i.putExtra("logout", 1);
				startActivity(i);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
