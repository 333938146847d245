/*
 * Shows one appointment's details in a custom view and keeps them current through REST calls whose
 * results come back as broadcasts. The appointment id and its JSON come from the fragment
 * arguments or saved state. onResume registers three receivers, opens the appointment-level field
 * table and calls updateAppointmentDetail, which draws the local JSON at once and requests the
 * full record. The get-appointment receiver fills in the appointment, customer and notes and
 * redraws; after that, a tap on the customer area passes the customer JSON to the host activity.
 * Menu items start an edit, a cancel confirmation, a full data refresh, help or logout, using
 * login, wording and access settings that onAttach reads from shared preferences.
 */
package com.ixlezo.ixlezo.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.ixlezo.ixlezo.AppointmentUpdateActivity;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomAppointmentDetailView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the touch listener of the detail view, so taps on the drawn customer area
 * reach onTouch.
 */
public class CustomAppointmentDetailFragment extends SherlockFragment implements View.OnTouchListener {
	private static String tag = "CustomAppointmentDetailFragment";
	
	/**
	 * Looked up in updateAppointmentDetail; the get-appointment receiver redraws through it, so
	 * that method must have run before a fetch result arrives.
	 */
	private CustomAppointmentDetailView cadv;
	/**
	 * Cursor over the appointmentLevelFields table, handed to the view with every SetConfig call.
	 */
	private Cursor appointmentLevelFieldsCursor;
	private SQLiteAdapter appointmentLevelFieldsDbHelper;
	private Map<String, String> customer;
	private Map<String, String> appointment;
	private ArrayList<String> notesList;
	/**
	 * Appointment JSON, first taken from arguments or saved state; after a successful fetch it
	 * becomes the server's full record, which is also what the edit screen receives.
	 */
	private String appointmentString;
	/**
	 * Set only when a fetch response parses as far as its customer object; it is the value handed
	 * to the host on a customer tap.
	 */
	private String customerString;
	private String appointmentId;
	private SharedPreferences loginPreferences;
	private SharedPreferences apPreferences;
	private SharedPreferences userPreferences;
	/**
	 * True only after the latest get-appointment response parsed fully; until then customer taps
	 * are ignored.
	 */
	private boolean ready = false;
	/**
	 * User-facing word for an appointment, taken from "appts_name" and empty when unset; used in
	 * menu titles, toasts and dialog text.
	 */
	private String appointmentTerm;
	/**
	 * An access type of "v" hides the cancel menu item.
	 */
	private String accessType;
	private String staffOrRoomsId;
	private ProgressDialog progress;
	/**
	 * Built in updateAppointmentDetail and reused by cancelAppointment for its timed analytics
	 * event.
	 */
	private Map<String, String> flurryParams;
	CustomAlertDialogPrameters alertParameters;
	OnAppointmentCustomerDetailListener appointmentCustomerDetailCallback;
	OnAppointmentDeletedListener appointmentDeletedCallback;
	
	/**
	 * Each action string is both the action a RestTask result is broadcast on and the filter of
	 * the matching receiver.
	 */
	private final String refreshAllDataApiAction = "com.appointment-plus.appointments.getAllData";
	private final String getAppointmentApiAction = "com.appointment-plus.appointments.getAppointment";
	private final String appointmentCancelApiAction = "com.appointment-plus.appointments.cancelAppointment";
	
	/**
	 * Implemented by the host activity to open the customer's details from the JSON string.
	 */
	public interface OnAppointmentCustomerDetailListener {
		public void OnAppointmentCustomerDetail(String customerString);
	}
	
	/**
	 * Implemented by the host activity and called after the server confirms a cancellation.
	 */
	public interface OnAppointmentDeletedListener {
		public void onAppointmentDeleted();
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        alertParameters = new CustomAlertDialogPrameters();
        
        // Missing preference values default to empty strings, so a later comparison such as
        // accessType against "v" simply does not match.
        loginPreferences = this.getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        accessType = loginPreferences.getString("accessType", "");
        staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
        
        apPreferences = this.getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
    	appointmentTerm = apPreferences.getString("appts_name", "");
    	
    	userPreferences = this.getActivity().getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
    	
    	try {
    		appointmentCustomerDetailCallback = (OnAppointmentCustomerDetailListener) activity;
        } catch (ClassCastException e) {
        	Crashlytics.logException(e);
            throw new ClassCastException(activity.toString()
                + " must implement OnAppointmentCustomerDetailListener");
        }

    	try {
    		appointmentDeletedCallback = (OnAppointmentDeletedListener) activity;
        } catch (ClassCastException e) {
        	Crashlytics.logException(e);
            throw new ClassCastException(activity.toString()
                + " must implement OnAppointmentDeletedListener");
        }
    	
    	// The shared alert parameter object carries the appointment wording into every dialog
    	// built from it.
    	alertParameters.setAppointmentTerm(appointmentTerm);
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appointmentLevelFieldsDbHelper = new SQLiteAdapter(this.getActivity());
        
        // On first creation savedInstanceState is null, so the NullPointerException is expected
        // here; it is logged and both fields stay null until onStart reads the arguments.
        try {
        	appointmentId = savedInstanceState.getString("appointmentId");
            appointmentString = savedInstanceState.getString("appointmentString");
        } catch (NullPointerException npe) {
        	Log.e(tag, "No Appointment ID-si");
        	Crashlytics.logException(npe);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.custom_appointment_detail, container, false);
	}
	
	/**
	 * Arguments are read here, after onCreate, so when present they replace the values restored
	 * from saved state. The analytics session started here ends in onStop.
	 */
	public void onStart() {
		super.onStart();
		
		/*
		 * Flurry
		 */
		FlurryAgent.setLogEnabled(false);
        // A new analytics session start within 60000 ms (60 seconds) of the last end continues the
        // previous session.
        FlurryAgent.setContinueSessionMillis(60000);
        FlurryAgent.onStartSession(this.getActivity(), getString(R.string.flurryAPIKey));
		
    	Bundle args = getArguments();
    	if (args != null) {
    		appointmentId = args.getString("appointmentId");
    		appointmentString = args.getString("appointmentString");
    	}
	
	}
	
	@Override
    public void onResume() {
        super.onResume();
                
        // A progress dialog left over from before the pause is dismissed and dropped.
        if (progress != null) {
        	progress.dismiss();
			progress = null;
        }
        
        setHasOptionsMenu(true);
        
        // Receivers exist only between onResume and onPause, so results broadcast while the
        // fragment is paused never reach it.
        this.getActivity().registerReceiver(refreshAllDataReceiver, new IntentFilter(refreshAllDataApiAction));
        this.getActivity().registerReceiver(getAppointmentReceiver, new IntentFilter(getAppointmentApiAction));
        this.getActivity().registerReceiver(appointmentCancelReceiver, new IntentFilter(appointmentCancelApiAction));
        
        // The table name must be set before open and fetch. The cursor is refetched on every
        // resume because onPause closes the adapter; the last resume's one is closed first.
        appointmentLevelFieldsDbHelper.tableName = "appointmentLevelFields";
        if (appointmentLevelFieldsCursor != null) {
        	appointmentLevelFieldsCursor.close();
        }
    	appointmentLevelFieldsDbHelper.open();
    	appointmentLevelFieldsCursor = appointmentLevelFieldsDbHelper.fetchAllRecords();
        
        updateAppointmentDetail(appointmentId, appointmentString);
    }
	
	@Override
    public void onPause() {
		super.onPause();
		
        // Closes the database; the cursor field keeps its reference until the next resume or
        // onDestroy closes it.
        appointmentLevelFieldsDbHelper.close();
        
        this.getActivity().unregisterReceiver(refreshAllDataReceiver);
        this.getActivity().unregisterReceiver(getAppointmentReceiver);
        this.getActivity().unregisterReceiver(appointmentCancelReceiver);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this.getActivity());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (appointmentLevelFieldsCursor != null) {
			appointmentLevelFieldsCursor.close();
		}
	}
	
	/**
	 * Saves the id and JSON that onCreate restores; arguments read in onStart still take priority.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
		outState.putString("appointmentId", appointmentId);
		outState.putString("appointmentString", appointmentString);
	}
	
	/**
	 * Parses the appointment JSON into a flat map of string values, files the appointment before,
	 * on or after the stored "today", and draws the view with empty customer and notes. It then
	 * saves the id and JSON and, when online, asks the server for the full record, whose reply
	 * arrives on getAppointmentReceiver.
	 */
	public void updateAppointmentDetail(String appointmentId, String appointmentString) {
		customer = new HashMap<String, String>();
		appointment = new HashMap<String, String>();
		notesList = new ArrayList<String>();
		
		try {
			JSONObject appointmentObject = new JSONObject(appointmentString);
			
			@SuppressWarnings("unchecked")
			Iterator<String> keys = appointmentObject.keys();
			
			while (keys.hasNext()){
				String key = keys.next();
				appointment.put(key, appointmentObject.getString(key));
			}
			
			String advance;
			// Dates are compared as plain integers: for example, date 7 against today 9 gives
			// "beforeToday", and equal values give "today".
			int date = Integer.parseInt(appointment.get("date"));
			int today = Integer.parseInt(loginPreferences.getString("today", ""));
			
			if (date == today) {
				advance = "today";
			} else if (date < today) {
				advance = "beforeToday";
			} else {
				advance = "afterToday";
			}
			
			flurryParams = new HashMap<String, String>();
			
			/*
			 * Flurry
			 */
			flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
			flurryParams.put("time", appointment.get("start_time"));
			flurryParams.put("advance", advance);
			
			// If the fragment has no view yet, this throws a NullPointerException, which the
			// handler below logs.
			cadv = (CustomAppointmentDetailView) this.getView().findViewById(R.id.customAppointmentDetailView);
			cadv.emptyView = false;
			// At this point notes and customer are still empty; the get-appointment receiver calls
			// SetConfig again once they are filled.
			cadv.SetConfig(appointment, appointmentLevelFieldsCursor, notesList, customer);
			cadv.setOnTouchListener(this);
			
			// Stored only after parsing succeeds, so a JSON failure leaves the previous id and
			// string in place.
			this.appointmentId = appointmentId;
			this.appointmentString = appointmentString;
			
			Map<String, String> httpParams = new HashMap<String, String>();
			
			httpParams.put("resource", "appointments");
			httpParams.put("action", "getappointment");
			httpParams.put("appt_id", appointmentId);
			
			// When offline no request is sent, so the view keeps showing only the local fields.
			if(Network.isOnline(getActivity())) {
				RestTask task = new RestTask(this.getActivity(), getAppointmentApiAction, null, false);
				task.execute(httpParams);
			} else {
				Toast.makeText(this.getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException je) {
			Log.e(tag, "Couldn't parse JSON result: " +  je.getMessage());
			Crashlytics.logException(je);
		} catch(NullPointerException npe) {
			Log.e(tag, "AppointmentString is null: " + npe.getMessage());
			Crashlytics.logException(npe);
		}
	}
    
    /**
     * Handles the get-appointment result: a timeout dialog on "authFirst", or, on
     * "connectionSucceeded", the full record is parsed, the view is refreshed and ready records
     * whether parsing got through.
     */
    private BroadcastReceiver getAppointmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	/*
	    	 * Get Broadcast Extras
	    	 */
			String apiResult;
			
			try {
				apiResult = intent.getStringExtra("httpResponse");
				
				// "authFirst" marks an expired session.
				if (apiResult.equalsIgnoreCase("authFirst")){
					showTimedOutAlertDialog();			
				} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
					
					customer = new HashMap<String, String>();
					appointment = new HashMap<String, String>();
					
					try {
						// The broadcast carries only a status word in "httpResponse". The response
						// body itself is read from the login preference named after this action, so
						// it must be written before the broadcast is sent.
						apiResult = loginPreferences.getString(getAppointmentApiAction, "");
						// Only the first element of the "data" array is used.
						JSONObject appointmentData = new JSONObject(apiResult).getJSONArray("data").getJSONObject(0);
						
						// Replaces the stored JSON with the full record, so edits and saved state
						// use the server's version from now on.
						appointmentString = appointmentData.toString();
						
						@SuppressWarnings("unchecked")
						Iterator<String> keys = appointmentData.keys();
						
						while (keys.hasNext()){
							String key = keys.next();
							appointment.put(key, appointmentData.getString(key));
						}
						
						// A record without a "customer" object or a "notes" array ends parsing
						// with ready set to false.
						customerString = appointmentData.getJSONObject("customer").toString();
						
						JSONArray notesArray = appointmentData.getJSONArray("notes");
						int notesLength = notesArray.length();
						
						for (int i=0; i<notesLength; i++) {
							// Each note's yyyyMMdd date is reformatted as "MMM dd, yyyy" and
							// followed by ": " and the note text, then appended to the list that
							// updateAppointmentDetail created.
							String date = notesArray.getJSONObject(i).getString("date");
							notesList.add(Months.convertDate(date, "yyyyMMdd", "MMM dd, yyyy") + ": " + notesArray.getJSONObject(i).getString("notes"));
						}
						
						ready = true;
					} catch (JSONException e) {
						Log.e(tag, "Couldn't parse JSON result: " +  e.getMessage());
						Crashlytics.logException(e);
						ready = false;
					}
					
					// Redraws even after a parse failure, using whatever fields were filled before
					// the error.
					cadv.invalidate();
					cadv.SetConfig(appointment, appointmentLevelFieldsCursor, notesList, customer);
					cadv.requestLayout();
				}
			} catch (RuntimeException re) {
				Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();
				Log.e(tag, "Could not parse API result: " +  re.getMessage());
				Crashlytics.logException(re);
				
				Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
				flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
			}
		}	
	};
    
	/**
	 * Handles the cancel result: it ends the timed event that cancelAppointment started, dismisses
	 * the progress dialog, and then either reports success or shows a failure dialog.
	 */
	private BroadcastReceiver appointmentCancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			FlurryAgent.endTimedEvent("appointmentCancel");
			
			if (progress != null) {
				progress.dismiss();
			}
			
			/*
	    	 * Get Broadcast Extras
	    	 */
			String apiResult = intent.getStringExtra("httpResponse");
			// Starts as "fail", so a JSON error below leads to the failure dialog.
			String response = "fail";
			
			if (apiResult.equalsIgnoreCase("authFirst")){
				showTimedOutAlertDialog();			
			} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {

				try {
					// Unlike the get-appointment result, the cancel body is read from the generic
					// "apiResult" preference and not from a key named after the action.
					apiResult = loginPreferences.getString("apiResult", "");
					JSONObject appointmentCancelJSON = new JSONObject(apiResult);
					response = appointmentCancelJSON.getString("result");
				} catch (JSONException je) {
					Log.e(tag, "Could not cancel appointment");
					Crashlytics.logException(je);
				}
				
				if (response.equalsIgnoreCase("success")) {
					Toast.makeText(context, appointmentTerm + " Canceled", Toast.LENGTH_SHORT).show();
					// The host is told only after the server reports "success".
					appointmentDeletedCallback.onAppointmentDeleted();
				} else {
					alertParameters.resetParameters();
			        alertParameters.setDialog(CustomAlertDialogFragment.ALL_DATA_MESSAGE_DIALOG);
			        alertParameters.setCancelable(true);
			        alertParameters.setTitle(R.string.deleteError);
			        alertParameters.setNegativeButtonText(R.string.ok);
			        // The failure dialog also receives the deletion callback.
			        alertParameters.setAppointmentDeletedCallback(appointmentDeletedCallback);
			        alertParameters.setMessageString(appointmentTerm + " cancel failed.  The " + appointmentTerm.toLowerCase() + " may have already been canceled, please refresh the grid.");
			        CustomAlertDialogFragment app_term_dilaog = new CustomAlertDialogFragment(alertParameters);
			        app_term_dilaog.show(getFragmentManager(), "dialog");
				}
			}
		}	
	};
    
	/**
	 * Handles the full-refresh result: it dismisses the progress dialog, ends the timed event
	 * started from the menu, and then shows either the timeout dialog or a confirmation toast.
	 */
	private BroadcastReceiver refreshAllDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	
			if (progress != null) {
				progress.dismiss();
			}
			
			FlurryAgent.endTimedEvent("refreshAllData");
			
	    	/*
	    	 * Get Broadcast Extras
	    	 */
			String apiResult = intent.getStringExtra("httpResponse");
			
			if (apiResult.equalsIgnoreCase("authFirst")){
				
				showTimedOutAlertDialog();

			} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
				Toast.makeText(context, "All Data Refreshed", Toast.LENGTH_SHORT).show();
			}
		}	
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.appointment_detail_menu, menu);
		
		MenuItem mi;
		
		if (this.getActivity().findViewById(R.id.custom_mapts_appointments_list_fragment) != null) {
			mi = menu.getItem(3);
			
			if(accessType.equalsIgnoreCase("v")) {
				mi.setEnabled(false);
				mi.setVisible(false);
			}
			
			menu.getItem(2).setTitle("Edit " + appointmentTerm);
			menu.getItem(3).setTitle("Cancel " + appointmentTerm);
		} else {
			// Without any of these four containers only positions 6 and 7 are hidden; with any of
			// them, positions 0 through 7 are all hidden.
			if (this.getActivity().findViewById(R.id.custom_appointments_day_fragment_container) == null
					&& this.getActivity().findViewById(R.id.custom_mapts_day_fragment_container) == null
					&& this.getActivity().findViewById(R.id.custom_appointments_list_fragment_container) == null
					&& this.getActivity().findViewById(R.id.customer_appointment_history_fragment_container) == null) {
				
				mi = menu.getItem(6);
				mi.setEnabled(false);
				mi.setVisible(false);
				mi = menu.getItem(7);
				mi.setEnabled(false);
				mi.setVisible(false);
			} else {
				for (int i=0; i<8; i++) {
					mi = menu.getItem(i);
					mi.setEnabled(false);
					mi.setVisible(false);
				}
			}
			
			mi = menu.getItem(9);
			if(accessType.equalsIgnoreCase("v")) {
				mi.setEnabled(false);
				mi.setVisible(false);
			}
			
			menu.getItem(8).setTitle("Edit " + appointmentTerm);
			menu.getItem(9).setTitle("Cancel " + appointmentTerm);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.updateAppointment:
        	if(Network.isOnline(getActivity())) {
        		// The edit screen gets the id together with the current appointment JSON.
        		Intent updateAppointmentIntent = new Intent(getActivity(), AppointmentUpdateActivity.class);
        		updateAppointmentIntent.putExtra("appointmentId", appointmentId);
        		updateAppointmentIntent.putExtra("appointment", appointmentString);
        		startActivity(updateAppointmentIntent);
        	} else {
				Toast.makeText(this.getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
            return true;
        case R.id.deleteAppointment:
        	if(Network.isOnline(getActivity())) {
        		alertParameters.resetParameters();
                alertParameters.setDialog(CustomAlertDialogFragment.CANCEL_CONFIRM_DIALOG);
                alertParameters.setCancelable(true);
                alertParameters.setTitle(0);
                alertParameters.setMessage(0);
                alertParameters.setPositiveButtonText(R.string.yes);
                alertParameters.setNegativeButtonText(R.string.no);
                alertParameters.setTitleString(appointmentTerm + " Cancel");
                alertParameters.setMessageString("Please confirm that you want to cancel this " + appointmentTerm.toLowerCase() + ".");
                // The appointment id travels with the confirmation dialog's parameters.
                alertParameters.setAppointmentId(appointmentId);
                CustomAlertDialogFragment cancelConfirmDialog = new CustomAlertDialogFragment(alertParameters);
            	cancelConfirmDialog.show(getFragmentManager(), "dialog");
        	} else {
				Toast.makeText(this.getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
        	return true;
        case R.id.help:
        	Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
        	startActivity(helpIntent);
        	return true;
        case R.id.refreshAllData:
        	if(Network.isOnline(getActivity())) {
        		Map<String, String> flurryParams = new HashMap<String, String>();
    			flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
    			FlurryAgent.logEvent("refreshAllData", flurryParams, true);
    			
    			Map<String, String> allDataHttpParams = new HashMap<String, String>();
    			
    			allDataHttpParams.put("resource", "alldata");
    			allDataHttpParams.put("action", "refreshalldata");
    			
    			// The staff-or-rooms id goes to the refresh task; its result arrives on
    			// refreshAllDataReceiver, which dismisses the progress dialog shown below.
    			RestTask allDataTask = new RestTask(this.getActivity(), refreshAllDataApiAction, staffOrRoomsId, false);
    			allDataTask.execute(allDataHttpParams);
    			
    			/*
    			 * Show Progress Dialog
    			 */
    			progress = ProgressDialog.show(this.getActivity(), null, "Refreshing All Data", true);
        	} else {
				Toast.makeText(this.getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
            return true;
        case R.id.logout:
        	// Logout is requested by broadcast, so any registered receiver of this action handles
        	// it.
        	Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
			this.getActivity().sendBroadcast(broadcastIntent);
            return true;
        }
        
        return false;
    }
    
    /**
     * Coordinates are truncated to whole pixels before the hit test, and only ACTION_UP counts as
     * a tap. Returning true on every event makes the view consume the whole gesture.
     */
    public boolean onTouch(View view, MotionEvent event) {
		float x = (int) event.getX();
        float y = (int) event.getY();
        
        if (event.getAction() == MotionEvent.ACTION_UP) {
        	if (ready && cadv.customerRect.contains(x, y)) {
        		appointmentCustomerDetailCallback.OnAppointmentCustomerDetail(customerString);
        	}
        }
        
		return true;
	}
    
    /**
     * Sends the cancel request and starts a timed analytics event with the parameters built in
     * updateAppointmentDetail. A progress dialog stays up until appointmentCancelReceiver
     * dismisses it.
     */
    private void cancelAppointment() {
    	Map<String, String> httpParams = new HashMap<String, String>();
    	
    	httpParams.put("resource", "appointments");
    	httpParams.put("action", "cancelappointment");
    	httpParams.put("appt_id", appointmentId);
    	
    	RestTask task = new RestTask(this.getActivity(), appointmentCancelApiAction, null, false);
    	task.execute(httpParams);
    	FlurryAgent.logEvent("appointmentCancel", flurryParams, true);
    	/*
		 * Show Progress Dialog
		 */
		progress = ProgressDialog.show(this.getActivity(), null, "Canceling " + appointmentTerm, true);
    }
    
    /**
     * Resets the shared parameter object first, so settings from an earlier dialog do not carry
     * over into the timeout dialog.
     */
    private void showTimedOutAlertDialog() {
		/*
		 * Show Timed Out Alert Dialog
		 */
		alertParameters.resetParameters();
		alertParameters.setDialog(CustomAlertDialogFragment.SESSION_TIMED_OUT_DIALOG);
		alertParameters.setCancelable(true);
		alertParameters.setTitle(R.string.timeOutTitle);
		alertParameters.setMessage(R.string.timeOutAlert);
		alertParameters.setNegativeButtonText(R.string.ok);
		CustomAlertDialogFragment sessionTimedOutDialog = new CustomAlertDialogFragment(alertParameters);
		sessionTimedOutDialog.show(getFragmentManager(), "dialog");
	}
}
