/*
 * Shows one customer's details from a JSON string passed in the fragment arguments, and turns taps
 * on regions of the detail view into map, dialer or email intents. onCreate keeps the raw string,
 * and onResume parses it into a flat string map, hands that map to the view and registers this
 * fragment as the view's touch listener. onTouch then hit-tests the view's rectangles on
 * finger-up. The options menu shows only the history item, renamed with the appointment term that
 * onAttach reads from preferences; choosing it notifies the host activity and then starts the
 * history activity with the customer id. Flurry sessions open in onStart and close in onStop.
 */
package com.ixlezo.ixlezo.Fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.ixlezo.ixlezo.CustomerAppointmentHistoryActivity;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.Views.CustomAppointmentCustomerDetailView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnTouchListener lets onResume attach this fragment to the detail view, so every
 * touch on that view arrives in onTouch.
 */
public class CustomAppointmentCustomerDetailFragment extends SherlockFragment implements View.OnTouchListener {
	private static String tag = "CustomAppointmentCustomerDetailFragment";
	/**
	 * Stays null when the fragment has no arguments; onResume then takes one of its catch paths
	 * and the map it builds has no entries.
	 */
	private String customerString;
	/**
	 * Holds the customer's top-level JSON fields as strings. It is rebuilt on each resume, and
	 * onTouch reads address, phone and email values from it.
	 */
	private Map<String, String> customer;
	private CustomAppointmentCustomerDetailView cacdv;
	CustomAlertDialogPrameters alertParameters;
	OnCustomerAppointmentHistorySelectedListener customerAppointmentHistoryCallback;
	private SharedPreferences loginPreferences;
	private SharedPreferences apPreferences;
	private String customerId;
	/**
	 * Read from the "appts_name" preference with an empty default, so with no saved value the menu
	 * title becomes " History"; with "Visit" it becomes "Visit History".
	 */
	private String appointmentTerm;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		alertParameters = new CustomAlertDialogPrameters();
		// Read here so the term is ready before onCreateOptionsMenu builds the menu title.
		apPreferences = getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		appointmentTerm = apPreferences.getString("appts_name", "");
		
		try {
			// The host activity must listen for the appointment history selected event
			customerAppointmentHistoryCallback = (OnCustomerAppointmentHistorySelectedListener) activity;
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			// Rethrown with a clearer message after logging, so attaching to a host that lacks the
			// listener fails at once instead of at the first menu selection.
			throw new ClassCastException(activity.toString() + " must implement OnCustomerAppointmentHistorySelectedListener");
		}
	}
	
	/* The activity that creates an instance of this fragment must
	 * implement this interface in order to receive event callbacks.
	 */
	public interface OnCustomerAppointmentHistorySelectedListener {
		public void onCustomerAppointmentHistorySelected();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			customerString = args.getString("customerString");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.custom_appointment_customer_detail, container, false);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Set up Flurry
		FlurryAgent.setLogEnabled(false);
		// Keeps the same analytics session if the app returns within 60000 ms (60 seconds) of a
		// session end.
		FlurryAgent.setContinueSessionMillis(60000L);
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
		
	}

	@Override
	public void onResume() {
		super.onResume();
				
		FlurryAgent.logEvent("appointmentCustomerDetail");
		
		// Instantiate the options menu
		setHasOptionsMenu(true);
		
		// Set up the login preferences but do not commit
		loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		
		// A new map on every resume, created before the try block, so a failed parse leaves it
		// non-null, holding whatever entries were added before the failure, possibly none.
		customer = new HashMap<String, String>();
		
		try {
			JSONObject customerObject = new JSONObject(customerString);
			
			// iterate through the JSON object and obtain the key/value pairs
			Iterator<String> keys = customerObject.keys();
		    // Each key of the JSON object is copied once, and getString stores its value as a
		    // string.
		    while( keys.hasNext() ){
		    	String key = keys.next();
		    	customer.put(key, customerObject.getString(key));
		    }
		    // Null when the JSON has no "customer_id" key; that null is then passed as the history
		    // intent's extra.
		    customerId = customer.get("customer_id");
		}
		catch(JSONException e){
			Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
			Crashlytics.logException(e);
		}
		catch(NullPointerException e){
			Log.e(tag, "JSON object is null: " + e.getMessage());
			Crashlytics.logException(e);
		}

		// Set up the custom appointment customer detail view
		cacdv = (CustomAppointmentCustomerDetailView) getView().findViewById(R.id.customAppointmentCustomerDetailView);
		// The view gets the map even when parsing failed, in which case it may have no entries.
		cacdv.SetConfig(customer);
        // Registered only after the map exists, so onTouch never sees a null customer map.
        cacdv.setOnTouchListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Pairs with onStartSession in onStart, so each visible period of the fragment is one
		// Flurry session.
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.customer_detail_menu, menu);
		
		// Only enable the appointment history menu option of those available
		int menuItemCount = menu.size();
		for(int i = 0; i < menuItemCount; i++){
			MenuItem mi = menu.getItem(i);
			// Titles are compared case-insensitively to the literal; the matching item is renamed,
			// and every other item from the menu resource is disabled and hidden.
			if(((String)mi.getTitle()).equalsIgnoreCase("Appointment History")){
				mi.setTitle(appointmentTerm + " History");
			}
			else{
				mi.setEnabled(false);
				mi.setVisible(false);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the history item returns true, so other ids are left for other handlers.
		boolean selected = true;
		
		switch(item.getItemId()){
			case R.id.appointmentHistory:
				
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("from", "appointmentCustomerDetail");
				FlurryAgent.logEvent("CustomerAppointmentHistoryFrom", flurryParams, true);
				
				// The host activity is notified before the history activity starts.
				customerAppointmentHistoryCallback.onCustomerAppointmentHistorySelected();
				
				// Start the appointment history activity
				Intent appointmentHistoryIntent = new Intent(getActivity(), CustomerAppointmentHistoryActivity.class);
				appointmentHistoryIntent.putExtra("customerId", customerId);
				startActivity(appointmentHistoryIntent);
				break;
				
			default:
				selected = false;
				break;
		}
		
		return selected;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The int casts drop the fraction before widening back to float, so a touch at 12.7 is
		// tested as 12.0.
		float x = (int) event.getX();
		float y = (int) event.getY();
		
		// Acting only on finger-up makes a full tap trigger an action. Each rectangle is checked
		// on its own, so a point inside several of them launches every matching action.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			if(cacdv.addressRect.contains(x, y)){
				// Open Google Maps to show the customer's address
				
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("customerDetailsAddress", flurryParams);
				
				String addressLine1 = customer.get("address1");
				String addressLine2;
				// An empty or missing second line is left out so the address has no doubled ", ".
				if(customer.get("address2") == null || customer.get("address2").equals("")){
					addressLine2 = "";
				}
				else{
					addressLine2 = ", " + customer.get("address2");
				}
				// For city "Springfield", state "IL" and zip "62701" this yields ", Springfield,
				// IL 62701".
				String cityStateZip = ", " + customer.get("city") + ", " + customer.get("state") + " " + customer.get("zip");
				
				// The geo URI with coordinates 0,0 and a q parameter asks the map application to
				// search for the address text.
				String address = "geo:0,0?q=" + addressLine1 + addressLine2 + cityStateZip;
				Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
				
				try{
					startActivity(googleMapsIntent);
				}
				catch(ActivityNotFoundException e){
					Toast.makeText(getActivity(), R.string.device_no_mapping_application_message, Toast.LENGTH_SHORT).show();
					// The exception's localized message is used as the log tag.
					Log.e(e.getLocalizedMessage(), e.getMessage());
				}
			}
			
			if(cacdv.cellPhoneRect.contains(x, y)){
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("customerDetailsPhone", flurryParams);

				// Start the phone dialer with the customer's cell phone number to call
				String phoneNumber = "tel:" + customer.get("cell_phone");
				Intent callCellPhoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
				
				try{
					startActivity(callCellPhoneIntent);
				}
				catch(ActivityNotFoundException e){
					Toast.makeText(getActivity(), R.string.device_phone_calls_not_supported_message, Toast.LENGTH_SHORT).show();
					Log.e(e.getLocalizedMessage(), e.getMessage());
					Crashlytics.logException(e);
				}
			}
			
			if(cacdv.dayPhoneRect.contains(x, y)){
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("customerDetailsPhone", flurryParams);

				// Start the phone dialer with the customer's daytime phone number to call
				String phoneNumber = "tel:" + customer.get("day_phone");
				Intent callDayPhoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
				
				try{
					startActivity(callDayPhoneIntent);
				}
				catch(ActivityNotFoundException e){
					Toast.makeText(getActivity(), R.string.device_phone_calls_not_supported_message, Toast.LENGTH_SHORT).show();
					Log.e(e.getLocalizedMessage(), e.getMessage());
					Crashlytics.logException(e);
				}
			}
			
			if(cacdv.nightPhoneRect.contains(x, y)){
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("customerDetailsPhone", flurryParams);

				// Start the phone dialer with the customer's night time phone number to call
				String phoneNumber = "tel:" + customer.get("night_phone");
				Intent callNightPhoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
				
				try{
					startActivity(callNightPhoneIntent);
				}
				catch(ActivityNotFoundException e){
					Toast.makeText(getActivity(), R.string.device_phone_calls_not_supported_message, Toast.LENGTH_SHORT).show();
					Log.e(e.getLocalizedMessage(), e.getMessage());
					Crashlytics.logException(e);
				}
			}
			
			if(cacdv.emailRect.contains(x, y)){
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
				FlurryAgent.logEvent("customerDetailsEmail", flurryParams);

				String email = customer.get("email");
				
				// Start the email application with the customer's email address
				Intent emailIntent = new Intent( Intent.ACTION_SEND );
				// EXTRA_EMAIL expects an array of recipient addresses, here just the one.
				emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{ email } );
				emailIntent.setType( "text/plain" );
				// The chooser lets the user pick which sending app handles the intent.
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		}

		// Returning true consumes every event, including ACTION_DOWN, which the view must consume
		// in order to receive the later ACTION_UP.
		return true;
	}
}
