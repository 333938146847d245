/*
 * Drives a home-screen list widget that shows either appointments or time slots. The
 * appointmentMethod login preference picks which, as "SAPTS" or "MAPTS". A refresh or widget
 * update broadcast reads the staff, location and date-range preferences, registers a one-off
 * receiver for the result action and starts a RestTask. The result broadcast then re-enters
 * onReceive, which parses the stored JSON into the appointments or slots maps and calls onUpdate.
 * Once onupdate_go is set, onUpdate formats every row in updateWidgetListView and passes the rows
 * as intent extras to WidgetService, whose factory turns them into list rows. The fields carry
 * state from the request to the result, so both steps must run on the same object.
 */
package com.ixlezo.ixlezo.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.Tasks.RestTask;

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

@SuppressLint("NewApi")
public class AppointmentListWidget extends AppWidgetProvider {

	/**
	 * Filled from the result JSON in SAPTS mode, one map per appointment with every JSON value
	 * stored as a string; read by updateWidgetListView.
	 */
	private List<Map<String, String>> appointments;
	/**
	 * MAPTS counterpart: every slot of every returned date, flattened into one list in the order
	 * the dates arrive.
	 */
	private List<Map<String, String>> slots;
	
	/**
	 * Accepted alongside the two standard widget actions as a trigger to start a fetch.
	 */
	private static final String getWidgetRefresh = "com.ixlezo.action.getRefresh";
	private ArrayList<String> slotStrings;
	/**
	 * Date range sent with the request; SAPTS takes it from display preferences, MAPTS overwrites
	 * it with a range around today.
	 */
	private String listViewStart;
	private String listViewEnd;
	private String staffOrRoomsId;
	/**
	 * Request parameter name under which staffOrRoomsId is sent in SAPTS mode.
	 */
	private String staffOrRoomsIdName;
	private String locationId;
	
	private SharedPreferences loginPreferences;
	private SharedPreferences displayPreferences;
	private SharedPreferences userPreferences;
	
	/**
	 * Static, so the same counter is read by WidgetAppointmentListProvider when it rebuilds the
	 * widget id.
	 */
	public static int random;
	private String staffTerm;
	/**
	 * Default mode only; it is read again from loginPrefs at the start of every onReceive.
	 */
	private String appointmentMethod = "SAPTS";
	/**
	 * The result branch matches this with contains, so any action that includes this text is
	 * treated as a result.
	 */
	private final String getAppointmentsApiAction = "com.appointment-plus.action.getAppointments";
	private ArrayList<String> appointmentStrings;
	/**
	 * Stays false until a result has been parsed into this object, so an update that comes before
	 * any data does not draw from unfilled fields.
	 */
	private boolean onupdate_go = false;
	Intent svcIntent;

	/**
	 * Redraws only after a result has been parsed; otherwise it only hands the call to the base
	 * class.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_list);		

		if (onupdate_go && appWidgetIds.length > 0) {  		
			// Only the first widget instance is redrawn; a result after every instance was removed
			// draws nothing.
			remoteViews = updateWidgetListView(context, appWidgetIds[0]);
			AppWidgetManager appWidgetManager1 = AppWidgetManager
					.getInstance(context);
			appWidgetManager1.updateAppWidget(appWidgetIds[0], remoteViews);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Handles both halves of a refresh: the update actions and the custom refresh start a request,
	 * and the result action parses and draws. With no active network it shows a toast and neither
	 * half runs.
	 */
	public void onReceive(Context context, Intent intent) {
		if (checkInternetConnection(context)) {
			AppWidgetManager appWidgetManager1 = AppWidgetManager.getInstance(context);
			loginPreferences = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
			// Read on every call so the branch taken matches the current login preference.
			appointmentMethod = loginPreferences.getString("appointmentMethod", "SAPTS");
			appointments = new ArrayList<Map<String, String>>();
			String httpResponse = intent.getStringExtra("httpResponse");

			try {

				if (intent.getAction().contains(getAppointmentsApiAction)) {
					// The response body comes from loginPrefs under apiResult, not from the
					// intent; an empty or malformed value throws JSONException, which is only
					// logged, and the widget is left as it was.
					String apiResult = loginPreferences.getString("apiResult", "");
					JSONObject appointmentObject = new JSONObject(apiResult);
					JSONArray appointmentArray = appointmentObject.getJSONArray("data");
					
					if (appointmentMethod.equals("SAPTS")) {
						
						appointmentStrings = new ArrayList<String>();
						int appointmentCount = appointmentArray.length();
						for (int i = 0; i < appointmentCount; i++) {
							Map<String, String> appointment = new HashMap<String, String>();
							JSONObject appointmentData = appointmentArray.getJSONObject(i);
							appointmentStrings.add(appointmentData.toString());
							Iterator<String> keys = appointmentData.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								appointment.put(key, appointmentData.getString(key));
							}

							appointments.add(appointment);
						}
						
						ComponentName thisAppWidget = new ComponentName(context.getPackageName(), AppointmentListWidget.class.getName());
						// Ids of every placed instance are fetched, but onUpdate draws only the
						// first.
						int[] appWidgetIds = appWidgetManager1.getAppWidgetIds(thisAppWidget);
						// Must be set before the call, or onUpdate would skip drawing.
						onupdate_go = true;
						this.onUpdate(context, appWidgetManager1, appWidgetIds);				

					} else if (appointmentMethod.equals("MAPTS")) {
						
						// The result data is a list of dates, each holding a slots array; the
						// nested loops flatten it and keep the date order.
						slots = new ArrayList<Map<String, String>>();
						slotStrings = new ArrayList<String>();	
						JSONObject slotObject = new JSONObject(apiResult);
				    	JSONArray dateArray = slotObject.getJSONArray("data");
				    	int dateCount = dateArray.length();
				    	for(int i = 0; i < dateCount; i++) {
				    		JSONObject dateData = dateArray.getJSONObject(i);
				    		JSONArray slotArray = dateData.getJSONArray("slots");
				    		int slotCount = slotArray.length();
				    		for (int j = 0; j < slotCount; j++) {
				    			Map<String, String> slot = new HashMap<String, String>();
				    			JSONObject slotData = slotArray.getJSONObject(j);
				    			slotStrings.add(slotData.toString());
								Iterator<String> keys = slotData.keys();
				    			while (keys.hasNext())
								{	
				    				String key = keys.next();
				    				slot.put(key, slotData.getString(key));
								}
				    			slots.add(slot);
				    		}
				    	}
				    	
						ComponentName thisAppWidget = new ComponentName(context.getPackageName(), AppointmentListWidget.class.getName());
						int[] appWidgetIds = appWidgetManager1.getAppWidgetIds(thisAppWidget);
						onupdate_go = true;
						this.onUpdate(context, appWidgetManager1, appWidgetIds);

					}
					
				} else if (intent.getAction().equals(
						AppWidgetManager.ACTION_APPWIDGET_UPDATE)
						|| intent.getAction().equals(
								AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
						|| intent.getAction().equals(getWidgetRefresh)) {
					
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat param_date_format = new SimpleDateFormat("yyyyMMdd");
					
					staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
					staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName", "");
					userPreferences = context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
					// Falls back to location_id from userPreferences when loginPrefs has no
					// locationId.
					locationId = loginPreferences.getString("locationId", userPreferences.getString("location_id", ""));
					staffTerm = loginPreferences.getString("staffOrRoomsScreenName", "");
					
					displayPreferences = context.getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
					listViewStart = displayPreferences.getString("listViewStart", "");
					listViewEnd = displayPreferences.getString("listViewEnd", "");				
					
					// A one-off receiver hands the result broadcast to this object, which holds
					// staffTerm and the other fields set above, and stops listening once it arrives.
					context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
						public void onReceive(Context context, Intent intent) {
							context.getApplicationContext().unregisterReceiver(this);
							AppointmentListWidget.this.onReceive(context, intent);
						}
					}, new IntentFilter(getAppointmentsApiAction));
					
					// SAPTS sends the display-preference range together with the staff or room id,
					// under the key named by staffOrRoomsIdName.
					if (appointmentMethod.equals("SAPTS")) {
						
						Map<String, String> httpParams = new HashMap<String, String>();
						httpParams.put("resource", "appointments");
						httpParams.put("action", "getappointmentsminimal");
						httpParams.put(staffOrRoomsIdName, staffOrRoomsId);
						httpParams.put("start_date", listViewStart);
						httpParams.put("end_date", listViewEnd);

						RestTask restTask = new RestTask(context, getAppointmentsApiAction, null, false);
						restTask.execute(httpParams);
						
					} else if (appointmentMethod.equals("MAPTS")) {
						
						// MAPTS ignores the stored range and asks for yesterday through four days
						// from today: minus one day, then plus five, six calendar days in yyyyMMdd
						// form.
						cal.add(Calendar.DATE, -1);
						listViewStart = param_date_format.format(cal.getTime());
						cal.add(Calendar.DATE, 5);
						listViewEnd = param_date_format.format(cal.getTime());
						Map<String, String> httpParams = new HashMap<String, String>();						
						httpParams.put("resource", "slots");
						httpParams.put("action", "getslotsfordaterange");
						httpParams.put("start_date", listViewStart);
						httpParams.put("end_date", listViewEnd);
						httpParams.put("employeeId", staffOrRoomsId);
						httpParams.put("location_id", locationId);
						RestTask restTask = new RestTask(context, getAppointmentsApiAction, null, false);
						restTask.execute(httpParams);
						
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Toast.makeText(context ,"No Internet Connection", Toast.LENGTH_LONG).show();
		}		

		// Always called, so the base class still passes the standard widget actions to onUpdate,
		// which draws nothing until onupdate_go is set.
		super.onReceive(context, intent);

	}

	/**
	 * Builds the views for one widget instance: header text, a refresh button and a remote list
	 * adapter whose intent extras carry every row already formatted as text.
	 */
	private RemoteViews updateWidgetListView(Context context, int appWidgetId) {

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat(
				"EEE, MMM dd, yyyy hh:mm:ss aaa");
		String formattedDate = df.format(c.getTime());

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_list);
		remoteViews.removeAllViews(R.layout.widget_list);
		// Tapping refresh broadcasts ACTION_APPWIDGET_UPDATE back to this class, which takes the
		// fetch branch of onReceive.
		Intent intent = new Intent(context, AppointmentListWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.refresh, pendingIntent);
		remoteViews.setTextViewText(R.id.staff_name, staffTerm+"\t\t\t");
		remoteViews.setTextViewText(R.id.lst, "Last Updated:-"+formattedDate);
		// A new offset goes into the data URI on every draw, so the adapter intent differs from the
		// last one and the service builds a new factory with the new extras instead of reusing a
		// cached one. The provider subtracts it again.
		AppointmentListWidget.random++;
		// SAPTS fills four parallel lists with one entry per appointment at the same index; the
		// provider reads them under these extra keys and indexes all four with one counter.
		if(appointmentMethod.equals("SAPTS")){
			ArrayList<String> apptLabel = new ArrayList<String>();			
	        ArrayList<String> apptdatetime=new ArrayList<String>();
	        ArrayList<String> appt_clr=new ArrayList<String>();
	        ArrayList<String> appt_date=new ArrayList<String>();
	            
	        for(Map<String,String> appointment : appointments){
	        	appt_date.add(appointment.get("date"));
	        	apptdatetime.add(convertDate(appointment.get("date")));
	        	appt_clr.add(appointment.get("appointmentStatusColor"));
	        	String appoint_text=appointment.get("apptST");
	        	// A seven-char start time is padded to 10 columns and any other length to 11. For
	        	// example, seven chars gains three spaces and eight chars also gains three; a
	        	// start longer than 11 chars is not cut, and the label follows it directly.
	        	if((appoint_text.length()-7)==0){
	        		apptLabel.add(padRight(appoint_text,10)+appointment.get("apptLabel"));	        		
	        	}
	        	else{
	        		apptLabel.add(padRight(appoint_text,11)+appointment.get("apptLabel"));
	        	}
	        }
	        svcIntent = new Intent(context, WidgetService.class);
	        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
	     			appWidgetId);
	        svcIntent.putStringArrayListExtra("appts", apptLabel);
	        svcIntent.putStringArrayListExtra("apptdatetime", apptdatetime);
	        svcIntent.putStringArrayListExtra("appointmentStatusColor",appt_clr);
	        svcIntent.putStringArrayListExtra("appt_date", appt_date);
			svcIntent.setData(Uri.fromParts("content", String.valueOf(random+appWidgetId) , null));	
			remoteViews.setRemoteAdapter(appWidgetId, R.id.listViewWidget,
					svcIntent);
			remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);
			
		}
		else if(appointmentMethod.equals("MAPTS")){
	        ArrayList<String> slotST=new ArrayList<String>();
	        ArrayList<String> slotST_dt=new ArrayList<String>();
	        ArrayList<String> displaydate=new ArrayList<String>();
	        // The first pass finds the longest time-range text so the second can pad every range
	        // to that width. Date lists fill in the first pass and slot text in the second, both
	        // in slot order, so indices match.
	        int width=0;
	        for(Map<String,String> slot : slots){
	    		int startTime = Integer.parseInt(slot.get("start_time"));
	    		int endTime = Integer.parseInt(slot.get("end_time"));
	    		String t=Times.getSlotTime(startTime,false)+" - "+Times.getSlotTime(endTime,false);	    		
	    		slotST_dt.add(slot.get("date"));
	    		displaydate.add(convertDate(slot.get("date")));
	    		int apptSTWidth=t.length();
        		if(apptSTWidth>width){
        			width=apptSTWidth;
        		}
	    	}
	        for(Map<String,String> slot : slots){
	    		int startTime = Integer.parseInt(slot.get("start_time"));
	    		int endTime = Integer.parseInt(slot.get("end_time"));
	    		String tem=Times.getSlotTime(startTime,false)+" - "+Times.getSlotTime(endTime,false);
	    		// Pads to width + 20. Example: with width 19, every range fills 39 chars, then
	    		// "occupied/capacity" follows.
	    		slotST.add(padRight(tem,width+20)+slot.get("slotsOccupied")+"/"+slot.get("num_appts_per_slot"));
	    	}
	        svcIntent = new Intent(context, WidgetService.class);
	        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
			svcIntent.putStringArrayListExtra("slotST", slotST);
			svcIntent.putStringArrayListExtra("slotST_dt",slotST_dt);
			svcIntent.putStringArrayListExtra("displaydate",displaydate);
			svcIntent.setData(Uri.fromParts("content", String.valueOf(random+appWidgetId) , null));	
			remoteViews.setRemoteAdapter(appWidgetId, R.id.listViewWidget,
					svcIntent);
			remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);
		}
		return remoteViews;
	}
	
	/**
	 * Turns a yyyyMMdd date into the "EEE, MMM dd, yyyy" form used for list headings, using the
	 * default locale and time zone; a parse failure is only logged.
	 */
	private String convertDate(String old_date){
        SimpleDateFormat df=new SimpleDateFormat ("yyyyMMdd"); 
        Date date=null;
		try {
			date = df.parse(old_date);
		} catch (ParseException e) {
			Log.e("Couldn't set date: ",e.getMessage());
		}
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);
        SimpleDateFormat df1=new SimpleDateFormat ("EEE, MMM dd, yyyy");
        return df1.format(cal.getTime());
	}
	
	/**
	 * Left-justifies s in a field of n characters by appending spaces, so padRight("ab", 5) gives
	 * "ab   "; a string of n or more characters comes back unchanged.
	 */
	public static String padRight(String s, int n) {
		return String.format("%1$-"+n+"s", s);  
	}

	/**
	 * A network counts as available when the active one is connected or still connecting; no
	 * active network means offline.
	 */
	private boolean checkInternetConnection(Context con) {
		boolean mobileNetworkConnection=false;
		ConnectivityManager cm = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			NetworkInfo.State network = netInfo.getState();
			if (network == NetworkInfo.State.CONNECTED
					|| network == NetworkInfo.State.CONNECTING) {
				mobileNetworkConnection = true;
			} else {
				mobileNetworkConnection = false;
			}
		} else {
			mobileNetworkConnection = false;
		}
		return mobileNetworkConnection;
	}

}
