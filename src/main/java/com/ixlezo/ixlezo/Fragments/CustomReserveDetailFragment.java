/*
 * Shows the details of one reserve in a fragment and lets the user update it, cancel it, open help
 * or log out from the options menu. The reserve arrives as a JSON string, from the fragment
 * arguments in onStart or from saved state in onCreate. Each onResume registers two broadcast
 * receivers and calls updateReserveDetail, which draws the string into CustomReserveDetailView and
 * sends a RestTask for a fresh copy. RestTask answers by broadcast with only a status word, and
 * the receivers read the response body back from shared preferences. A successful cancel is
 * reported to the host activity through OnReserveDeletedListener.
 */
package com.ixlezo.ixlezo.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.APIApplication;
import com.ixlezo.ixlezo.HelpActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.ReserveUpdateActivity;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.ixlezo.ixlezo.Views.CustomReserveDetailView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also a touch listener on its root view; onTouch returns false, so touches pass through to the
 * views underneath.
 */
public class CustomReserveDetailFragment extends SherlockFragment implements View.OnTouchListener{
    private static String tag = "CustomReserveDetailFragment";
    
	/**
	 * Handles the refresh broadcast; built in onCreate, registered in onResume and unregistered in
	 * onPause.
	 */
	private BroadcastReceiver getReserveReceiver;
	private BroadcastReceiver reserveCancelReceiver;
	/**
	 * Spinner shown while a cancel request runs; the cancel receiver dismisses it, and onResume
	 * clears any that is left over.
	 */
	private ProgressDialog progress;
	
    private SharedPreferences loginPreferences;
    private SharedPreferences apPreferences;
    /**
     * One parameter object shared by every dialog this fragment opens; each use calls
     * resetParameters first so earlier settings don't carry over.
     */
    CustomAlertDialogPrameters alertParameters;
    /**
     * Read once in onAttach; a value of "v" hides the cancel menu item.
     */
    private String accessType;
    /**
     * Read once in onAttach; "yes" hides both the update and the cancel menu items.
     */
    private String quickReserveOff;
    OnReserveDeletedListener mCallback;
    
	/**
	 * Id and raw JSON of the shown reserve; both are written in onSaveInstanceState and sent to
	 * the update screen.
	 */
	private String reserveId;
	private String reserveString;
	private String reserveDate;
	private String reserveStartTime;
	private String reserveEndTime;
	private String reserveStaffName;
	private String reserveRoomName;
	private String reserveReason;
	
	/**
	 * Set only in updateReserveDetail, so the refresh receiver draws into it only after that
	 * method has found the view.
	 */
	private CustomReserveDetailView crdv;
	
	/**
	 * Rebuilt on each parse and passed with the timed "reserveCancel" analytics event.
	 */
	private Map<String, String> flurryParams;
	
	// Container Activity must implement this interface
    public interface OnReserveDeletedListener {
        /**
         * Called after the server confirms a cancel, and also passed to the cancel-failed dialog.
         */
        public void onReserveDeleted();
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		alertParameters = new CustomAlertDialogPrameters();
		// Getting user type and quick reserve setting from preferences
        loginPreferences = getActivity().getSharedPreferences("loginPrefs", Activity.MODE_PRIVATE);
        accessType = loginPreferences.getString("accessType", "");
        apPreferences = getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
        quickReserveOff = apPreferences.getString("quick_reserve_off", "");
		try {
	   		// The cast makes the host activity's contract explicit; a host without the interface
	   		// is logged and then fails at once with a clearer message.
	   		mCallback = (OnReserveDeletedListener) activity;
	   } catch (ClassCastException e) {
	   		Crashlytics.logException(e);
	   		throw new ClassCastException(activity.toString() + " must implement OnReserveDeletedListener");
	   }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // On first creation savedInstanceState is null; the NullPointerException is caught and
        // both fields stay null until onStart reads the arguments.
        try {
        	reserveId = savedInstanceState.getString("reserveId");
        	reserveString = savedInstanceState.getString("reserveString");
        } catch (NullPointerException npe) {
        	Log.e(tag, "No Reserve ID-si");
        	Crashlytics.logException(npe);
        }
        
        // API receivers
		//****************************************************************************************//
		// When user refreshes reserve detail fragment with a reserve ID
		// Takes data from reserve ID and puts into reserve string
		getReserveReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		        try {
					// If the extra is missing, the equalsIgnoreCase call below throws, and the
					// outer RuntimeException catch shows the offline toast.
					String apiResult = intent.getStringExtra("httpResponse");
					
					// Authentication required
					if (apiResult.equalsIgnoreCase("authFirst")) {
						showTimedOutAlertDialog();
					} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
						// Getting reserve attributes from the stored API result
						try {
							// The broadcast carries only a status; the JSON body is read from
							// preferences under the same key as the broadcast action.
							apiResult = loginPreferences.getString("com.appointment-plus.appointments.getReserve", "");
							
							// Only the first element of "data" is used; an empty array throws a
							// JSONException, which is logged and leaves the view as it was.
							JSONObject reserveObject = new JSONObject(apiResult).getJSONArray("data").getJSONObject(0);
							reserveString = reserveObject.toString();
							reserveDate = reserveObject.getString("date");
							reserveStartTime = reserveObject.getString("start_time");
							reserveEndTime = reserveObject.getString("end_time");
							reserveStaffName = reserveObject.getString("staff_screen_name");
							reserveRoomName = reserveObject.getString("room_name");
							reserveReason = reserveObject.getString("reason");
							
							String advance;
							// Both values are compared as plain integers, e.g. date 15 with today
							// 20 gives "beforeToday". A non-numeric value or an empty "today"
							// throws NumberFormatException, which only the outer catch handles.
							int date = Integer.parseInt(reserveDate);
							int today = Integer.parseInt(loginPreferences.getString("today", ""));
							if (date == today) {
								advance = "today";
							} else if (date < today) {
								advance = "beforeToday";
							} else {
								advance = "afterToday";
							}
							
							flurryParams = new HashMap<String, String>();
							flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
							flurryParams.put("time", reserveStartTime);
							flurryParams.put("advance", advance);
							
							// SetConfig sits between invalidate and requestLayout so the view
							// redraws and is measured again for the new text.
							crdv.invalidate();
							crdv.SetConfig(reserveDate, reserveStartTime, reserveEndTime, reserveStaffName, reserveRoomName, reserveReason);
							crdv.requestLayout();			
						} catch (JSONException e) {
							Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
							Crashlytics.logException(e);
						} catch (NullPointerException npe) {
							Log.e(tag, "ReserveString is null: " + npe.getMessage());
							Crashlytics.logException(npe);
						}
					}		  
		        } catch (RuntimeException re) {
					// Any other runtime failure is treated as an unreadable response: the user
					// sees the offline toast and an analytics event records it.
					Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();
					Log.e(tag, "Could not parse API result: " + re.getMessage());
					Crashlytics.logException(re);
					
					Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
					flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
					FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
				}
			}
		};
		//****************************************************************************************//
		
		//****************************************************************************************//
		// When user clicks cancel reserve fragment
		reserveCancelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Ends the timed event that cancelReserve starts with logEvent(..., true).
				FlurryAgent.endTimedEvent("reserveCancel");
				
				// Dismisses progress dialog
				if (progress != null)
			   		progress.dismiss();
				
				// Starts as "fail", so a missing result or a JSON error leads to the failure
				// dialog.
				String response = "fail";
				String apiResult = intent.getStringExtra("httpResponse");
				
				// You haven't authenticated yet
				if (apiResult.equalsIgnoreCase("authFirst")) {
					showTimedOutAlertDialog();
				} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
					try {
						// Unlike the refresh, the cancel body is read from the shared "apiResult"
						// key.
						apiResult = loginPreferences.getString("apiResult", "");
						JSONObject obj = new JSONObject(apiResult);
						
						response = obj.getString("result");
					} catch (JSONException e) {
						Log.e(tag, "Could not cancel reserve");
						Crashlytics.logException(e);
					}
					
					// Only a result of "success", in any letter case, counts as a cancel.
					if (response.equalsIgnoreCase("success")) {
						Toast.makeText(context, "Reserve Canceled", Toast.LENGTH_SHORT).show();
						
						// Notify the container activity that the reserve was deleted
						mCallback.onReserveDeleted();
					} else {
						// Cancel failed alert
						alertParameters.resetParameters();
						alertParameters.setDialog(CustomAlertDialogFragment.ALL_DATA_MESSAGE_DIALOG);
						alertParameters.setCancelable(true);
						alertParameters.setTitle(R.string.cancelError);
						alertParameters.setMessage(R.string.reserveCancelFailed);
						alertParameters.setNegativeButtonText(R.string.ok);
						// The failure dialog also gets the listener, so it can report back to the
						// host.
						alertParameters.setReserveDeleteCallback(mCallback);
						CustomAlertDialogFragment cancelFailedDialog = new CustomAlertDialogFragment(alertParameters);
						cancelFailedDialog.show(getFragmentManager(), "dialog");
					}
				}
			}
		};	
		//****************************************************************************************//		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_reserve_detail, container, false);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.linerClick);
		// The listener is on the inflated root; the LinearLayout lookup above has no further
		// effect.
		view.setOnTouchListener(this);
		return view;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // Disable Flurry logging
	    FlurryAgent.setLogEnabled(false);
	    // Configure session timeout (60 seconds)
	    FlurryAgent.setContinueSessionMillis(60000);
	    // The session opened here is closed in onStop. Logging is off and a 60000 ms pause keeps
	    // the same session alive.
	    FlurryAgent.onStartSession(getActivity() , getString(R.string.flurryAPIKey));

		// During startup, check if arguments are passed to the fragment. This is the
		// case when the user clicks on a reserve.
		Bundle args = getArguments();

		// onStart runs after onCreate, so when arguments exist they replace any values restored
		// from saved state.
		if (args != null) {
			// Set reserve based on arguments passed in
			reserveId = args.getString("reserveId");
			reserveString = args.getString("reserveString");
		}
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		// We need to dismiss the progress dialog from canceling the reserve if it still exists when we come back to the screen
		if (progress != null) {
			// Clearing the field too means a later cancel receiver won't dismiss a dialog that is
			// already gone.
			progress.dismiss();
			progress = null;
		}
		
		// Tablet check
		boolean tabletSize = getResources().getBoolean(R.bool.isTablet);

	    // mTouchFlag is a static field, so the value set here ("0" on tablets, "1" otherwise) is
	    // seen across the whole app.
	    if (tabletSize) {
	    	APIApplication application = (APIApplication) getActivity().getApplication();
	        APIApplication.mTouchFlag = "0";
	    } else {
	    	APIApplication application = (APIApplication) getActivity().getApplication();
	        APIApplication.mTouchFlag = "1";
	    }
	    
		// With this fragment we have an action menu
		setHasOptionsMenu(true);
		
		// Start broadcast receivers
		getActivity().registerReceiver(getReserveReceiver, new IntentFilter("com.appointment-plus.appointments.getReserve"));      
		// Both receivers are registered before updateReserveDetail sends its request, so the reply
		// broadcast has a listener.
		getActivity().registerReceiver(reserveCancelReceiver, new IntentFilter("com.appointment-plus.appointments.cancelReserve"));
		// Runs on every resume, so the view is redrawn and fetched again after, for example,
		// returning from ReserveUpdateActivity.
		updateReserveDetail(reserveId, reserveString);
	}
	
	@Override
	public void onPause () {
		super.onPause();

		// Stop broadcast receivers
		getActivity().unregisterReceiver(getReserveReceiver);
		// Matches the two registrations in onResume, so each pause and resume pair stays balanced.
		getActivity().unregisterReceiver(reserveCancelReceiver);
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate after the fragment is recreated.
		outState.putString("reserveId", reserveId);
		outState.putString("reserveString", reserveString);
	}
	
	@Override
	public void onStop() {
	   super.onStop();

	   // Stop Flurry session
	   FlurryAgent.onEndSession(getActivity());
	}
	
	/**
	 * Draws the given JSON right away, then asks the server for the latest copy, whose reply goes
	 * to getReserveReceiver. A JSON or null-pointer failure is logged, leaving the fields
	 * unchanged and sending no request. When offline, only a toast is shown and the view keeps the
	 * given data.
	 */
	public void updateReserveDetail(String reserveId, String reserveString) {
		try {			
			JSONObject reserveObject = new JSONObject(reserveString);
			reserveDate = reserveObject.getString("date");
			reserveStartTime = reserveObject.getString("start_time");
			reserveEndTime = reserveObject.getString("end_time");
			reserveStaffName = reserveObject.getString("staff_screen_name");
			reserveRoomName = reserveObject.getString("room_name");
			reserveReason = reserveObject.getString("reason");
			
			// Determines if the reserve is before, on, or after the current day
			String advance;
			int date = Integer.parseInt(reserveDate);
			int today = Integer.parseInt(loginPreferences.getString("today", ""));
			if (date == today) {
				advance = "today";
			} else if (date < today) {
				advance = "beforeToday";
			} else {
				advance = "afterToday";
			}
			
			flurryParams = new HashMap<String, String>();
			flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
			flurryParams.put("time", reserveStartTime);
			flurryParams.put("advance", advance);
			
			// Update custom reserve detail view to contain detail on that reserve
			crdv = (CustomReserveDetailView)getView().findViewById(R.id.customReserveDetailView);
			crdv.SetConfig(reserveDate, reserveStartTime, reserveEndTime, reserveStaffName, reserveRoomName, reserveReason);

			// Update member variables
			this.reserveId = reserveId;
			this.reserveString = reserveString;
			
			// Fetch the latest reserve from the API
			Map<String, String> httpParams = new HashMap<String, String>();
			httpParams.put("resource", "appointments");
			httpParams.put("action", "getappointment");
			httpParams.put("appt_id", reserveId);
			
			if (Network.isOnline(getActivity())) {
				// The action string is the one getReserveReceiver listens for; the reply body is
				// stored under that same key.
				RestTask task = new RestTask(getActivity(), "com.appointment-plus.appointments.getReserve", null, false);
				task.execute(httpParams);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
			Crashlytics.logException(e);
		} catch (NullPointerException npe) {
			Log.e(tag, "ReserveString is null: " + npe.getMessage());
			Crashlytics.logException(npe);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.appointment_detail_menu, menu);
		
		// We go through each menu option and disable/enable depending on where we are
		if (getActivity().findViewById(R.id.custom_mapts_appointments_list_fragment) != null) {
			MenuItem mi2 = menu.getItem(2);
			MenuItem mi3 = menu.getItem(3);
			if (quickReserveOff.equalsIgnoreCase("yes")) {
				mi2.setEnabled(false);
				mi2.setVisible(false);
				mi3.setEnabled(false);
				mi3.setVisible(false);
	    	}
	    	if (accessType.equalsIgnoreCase("v")) {
	    		mi3.setEnabled(false);
	    		mi3.setVisible(false);
	    	}
	    	menu.getItem(2).setTitle(R.string.reserveUpdate);
	    	menu.getItem(3).setTitle(R.string.reserveCancel);
		} else {
			// In this layout the same rules apply to items 8 (update) and 9 (cancel). With
			// quickReserveOff "yes" and accessType "v", both are hidden.
			MenuItem mi8 = menu.getItem(8);
			MenuItem mi9 = menu.getItem(9);
			if (quickReserveOff.equalsIgnoreCase("yes")) {
				mi8.setEnabled(false);
				mi8.setVisible(false);
				mi9.setEnabled(false);
				mi9.setVisible(false);
	    	}
	    	if (accessType.equalsIgnoreCase("v")) {
	    		mi9.setEnabled(false);
	    		mi9.setVisible(false);
	    	}
	    	menu.getItem(8).setTitle(R.string.reserveUpdate);
			menu.getItem(9).setTitle(R.string.reserveCancel);
			
			// Without any day or list container, only items 6 and 7 are hidden
			if (getActivity().findViewById(R.id.custom_appointments_day_fragment_container) == null &&
				getActivity().findViewById(R.id.custom_mapts_day_fragment_container) == null &&
				getActivity().findViewById(R.id.custom_appointments_list_fragment_container) == null &&
				getActivity().findViewById(R.id.custom_mapts_list_fragment_container) == null) {
				MenuItem mi6 = menu.getItem(6);
				mi6.setEnabled(false);
				mi6.setVisible(false);
				MenuItem mi7 = menu.getItem(7);
				mi7.setEnabled(false);
				mi7.setVisible(false);
			// Otherwise we disable the rest of the menu
			} else {
				// Hides positions 0 to 7, so of the first ten items only update and cancel, at 8
				// and 9, can remain.
				for (int i = 0;i < 8;i++) {
					MenuItem mi = menu.getItem(i);
					mi.setEnabled(false);
					mi.setVisible(false);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	// Returns true whether or not the network is up, so an offline tap is fully handled by
	    	// the toast.
	    	case R.id.updateAppointment:
	    		// Network check
				if (Network.isOnline(getActivity())) {
					Intent updateReserveIntent = new Intent(getActivity(), ReserveUpdateActivity.class);
					updateReserveIntent.putExtra("reserveId", reserveId);
					updateReserveIntent.putExtra("reserve", reserveString);
					startActivity(updateReserveIntent);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
				}
	            return true;
	    	case R.id.deleteAppointment:
	    		// Network check
				if (Network.isOnline(getActivity())) {
					alertParameters.resetParameters();
					// The confirm dialog gets the reserve id; the fragment itself does nothing
					// until a cancel broadcast arrives.
					alertParameters.setDialog(CustomAlertDialogFragment.CANCEL_RESERVE_DIALOG);
					alertParameters.setCancelable(true);
					alertParameters.setTitle(R.string.reserveCancel);
					alertParameters.setMessage(R.string.reserveCancelConfirm);
					alertParameters.setPositiveButtonText(R.string.yes);
					alertParameters.setNegativeButtonText(R.string.no);
					alertParameters.setReserveId(reserveId);
					CustomAlertDialogFragment cancelConfirmDialog = new CustomAlertDialogFragment(alertParameters);
					cancelConfirmDialog.show(getFragmentManager(), "dialog");
				} else {
					Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
				}
	            return true;
			case R.id.help:
				Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
				startActivity(helpIntent);
				return true;
	    	case R.id.logout:
	        	// Logs out via broadcast
	        	Intent broadcastIntent = new Intent();
	        	// Logout is done by whoever listens for this broadcast action, not by the
	        	// fragment.
	        	broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
	        	getActivity().sendBroadcast(broadcastIntent);
	        	return true;	
	        default:
	            // Returning false lets the host activity or other fragments handle the item.
	            return false;
	    }	
	}
	
	/**
	 * Sends the cancel request, starts the timed analytics event and shows a non-cancelable
	 * spinner. reserveCancelReceiver later ends the event and dismisses the spinner.
	 */
	private void cancelReserve() {
		Map<String, String> httpParams = new HashMap<String, String>();
		httpParams.put("resource", "appointments");
		httpParams.put("action", "cancelreserve");
		httpParams.put("appt_id", reserveId);
		
		RestTask task = new RestTask(getActivity(), "com.appointment-plus.appointments.cancelReserve", null, false);
		task.execute(httpParams);
		FlurryAgent.logEvent("reserveCancel", flurryParams, true);
		
		progress = ProgressDialog.show(getActivity(), null, "Canceling Reserve", true);
	}
	
	/**
	 * Shown by both receivers when the status is "authFirst".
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
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	return false;
    }
}
