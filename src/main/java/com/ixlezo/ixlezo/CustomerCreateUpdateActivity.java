/*
 * Builds a customer create or update form at run time from the rows of the customerFieldset table,
 * sends the entered values to a REST endpoint, and reports the outcome. onCreate reads the launch
 * extras and preferences, then walks the field-set cursor to fill fieldsMap, fields,
 * requiredFields, viewOnlyFields and dataMap, and adds a label row and an input row for each
 * field. Each input gets its build index as view id and its field name as tag. saveCustomer relies
 * on those ids to read every input back, checks the required fields and calls submitCustomer,
 * which starts a RestTask. The reply arrives through httpRequestReceiver, which is only registered
 * between onResume and onPause.
 */
package com.ixlezo.ixlezo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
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
import com.ixlezo.ixlezo.Objects.CustomerStatusTypes;
import com.ixlezo.ixlezo.Objects.CustomerTypes;
import com.ixlezo.ixlezo.Objects.Dates;
import com.ixlezo.ixlezo.Objects.Employees;
import com.ixlezo.ixlezo.Objects.Gender;
import com.ixlezo.ixlezo.Objects.LeadTypes;
import com.ixlezo.ixlezo.Objects.Locations;
import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.Objects.PaymentTypes;
import com.ixlezo.ixlezo.Objects.States;
import com.ixlezo.ixlezo.Objects.YesNo;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCreateUpdateActivity extends SherlockActivity {
	/**
	 * Log tag shared by every Log.e call in this class.
	 */
	private static String tag = "CustomCustomerCreateUpdateActivity";
	/**
	 * The same string is handed to RestTask in submitCustomer and used as the receiver's
	 * IntentFilter in onResume; the receiver expects an intent carrying an httpResponse extra.
	 */
	private final String apiAction = "com.appointment-plus.customers.createCustomer";
	/**
	 * Set from the launch extras; "update" (any case) switches the action, the progress text, the
	 * toast and the alerts to update wording, and any other value means create.
	 */
	private String function;
	/**
	 * "select" makes goBackToLastview return newCustomer to the caller; back and Cancel overwrite
	 * it with "selectCancel"; it defaults to "" when no extra is given.
	 */
	private String appointmentFunction;
	/**
	 * Id of the customer being edited, sent as customer_id only when function is "update".
	 */
	private String customerId;
	private String customerString;
	/**
	 * When "yes", the name returned to a select caller is the employer field instead of "last,
	 * first".
	 */
	private String useEmployer;
	/**
	 * Slots filled during saveCustomer: 0 holds employer, 1 last_name and 2 first_name;
	 * submitCustomer reads them to build the returned name.
	 */
	private String[] nameArray;
	/**
	 * Comes from loginPrefs locationId, falling back to userPreferences location_id; used to list
	 * and resolve employees for rep_id.
	 */
	private String locationId;
	/**
	 * Count of input views built so far, which is also the id given to the next input. The n-th
	 * input therefore has id n-1, and saveCustomer visits ids 0 to viewCount-1.
	 */
	private int viewCount;
	private int fieldCount;
	private SharedPreferences apPreferences;
	private SharedPreferences loginPreferences;
	private SharedPreferences userPreferences;
	private SQLiteAdapter customerFieldSetDbHelper;
	private Cursor customerFieldSetCursor;
	/**
	 * Field names whose page_cust value is "R"; their labels are red and they must be non-blank to
	 * save.
	 */
	private ArrayList<String> requiredFields;
	/**
	 * Field names whose page_cust value is "V"; their inputs are created disabled.
	 */
	private ArrayList<String> viewOnlyFields;
	/**
	 * Maps field_name to display_name; used for labels, spinner prompts, "Select" entries and the
	 * missing-fields list.
	 */
	private Map<String, String> fieldsMap;
	/**
	 * Non-empty values from the customer being edited, used only to pre-fill inputs.
	 */
	private Map<String, String> dataMap;
	/**
	 * Flattened copy of the customer JSON from the extras, each value read as a string.
	 */
	private Map<String, String> customer;
	private Map<String, String> httpParams;
	/**
	 * Field names in cursor order, indexed by cursor position, which sets the order of the form.
	 */
	private String[] fields;

    private String customerTerm;
    private LinearLayout ll;
    private ScrollView sv;
    /**
     * Held so that updateBirthDate can rewrite its text after a date is picked.
     */
    private EditText birthDate;
    /**
     * Returned to a select caller as JSON: name is put in submitCustomer, and c_id and customer_id
     * are added by the receiver.
     */
    private JSONObject newCustomer;
    private ProgressDialog progress;
	/**
	 * Passed to showDialog by the birth date field and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 0;

    /**
     * Date used to open the picker and to encode birth_date on save. It starts as tomorrow and is
     * replaced by a stored birth date or a picked one; mMonth is 0-based like Calendar.MONTH.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                // Stores the picked date, with monthOfYear 0-based, and refreshes the birth date
                // text.
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateBirthDate();
                }
            };

	private ActionBar actionBar;


	/**
	 * Handles the RestTask result for both create and update, closing the progress dialog and
	 * either leaving the screen or alerting.
	 */
	private BroadcastReceiver httpRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String apiResult;
			String response;
			String clientId;
			String customerId;
			String dialog = "Created";
			String flurryLog = "Create";
			JSONObject createResponse;
			JSONObject data;
	
			// Switches the toast word and the event name to the update form so they match what
			// submitCustomer started.
			if(function.equalsIgnoreCase("update")){
				dialog = "Updated";
				flurryLog = "Update";
			}
			// Ends the timed event that submitCustomer opened under the same "customer" +
			// Create/Update name.
			FlurryAgent.endTimedEvent("customer" + flurryLog);
					
			if(progress != null){
				progress.dismiss();
			}
			
			// Starts as "fail", so a missing or unparsable result falls through to
			// showNotCreatedAlert.
			response = "fail";
			apiResult = intent.getStringExtra("httpResponse");
			// "authFirst" shows the session timeout alert; any value other than it or
			// "connectionSucceeded" only dismisses the progress dialog.
			if(apiResult.equalsIgnoreCase("authFirst")) 
				showSessionTimedOutAlert();
			else if (apiResult.equalsIgnoreCase("connectionSucceeded")){
				try {
					// The body is read from loginPreferences rather than the intent, in the shape
					// {"result": ..., "data": {"c_id": ..., "customer_id": ...}}. result is read
					// before data, so a parse error after it keeps the value it already got.
					apiResult = loginPreferences.getString("apiResult","");
					createResponse = new JSONObject(apiResult);
					response = createResponse.getString("result");
					data = createResponse.getJSONObject("data");
					clientId = data.getString("c_id");
					customerId = data.getString("customer_id");
					newCustomer.put("c_id", clientId);
					newCustomer.put("customer_id", customerId);
				} catch (JSONException e) {
					Log.e(tag, "Could not create customer");
                    Crashlytics.logException(e);
				}
				
				// Success shows, for example, "<customerTerm> Created" and leaves the screen; any
				// other result keeps the form open with its values so the user can retry.
				if(response.equalsIgnoreCase("success")){
					Toast.makeText(context, customerTerm + " " + dialog, Toast.LENGTH_SHORT).show();
				    goBackToLastview();
				} 
				else{
					showNotCreatedAlert();
				}	
				
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		// Sessions resumed within 60000 ms, one minute, continue the same analytics session.
		FlurryAgent.setContinueSessionMillis(60000);
	    FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Back is treated like Cancel, so a select caller gets no result.
	 */
	public void onBackPressed() {
		appointmentFunction = "selectCancel";
		goBackToLastview();
	}
	
	private void goBackToLastview(){
		Intent selectIntent;
		
		// In "select" mode the caller gets newCustomer as JSON, after a successful save: name,
		// c_id and customer_id. Back acts as Cancel.
		if(appointmentFunction.equalsIgnoreCase("select")){
			selectIntent = new Intent();
			selectIntent.putExtra("customer", newCustomer.toString());
			setResult(RESULT_OK, selectIntent);
			
			finish();
		}
		else if(appointmentFunction.equalsIgnoreCase("selectCancel")){
			finish();
		}
		else
			finish();		
	}

	@Override 
	public void onPause(){
    	super.onPause();
		// Closes the helper opened in onCreate. The receiver is unregistered here to pair with
		// onResume, so a reply arriving while paused is not delivered to this screen.
		customerFieldSetDbHelper.close();
		unregisterReceiver(httpRequestReceiver);
    }

	@Override 
	public void onResume(){
    	super.onResume();
		// Registered on each resume, matching the unregister in onPause.
		registerReceiver(httpRequestReceiver, new IntentFilter(apiAction));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        getSupportMenuInflater().inflate(R.menu.create_update_menu, menu);
	        return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch(item.getItemId())
        {
            // Save runs validation and may submit; Cancel leaves without a result, like back.
            case R.id.save:
                saveCustomer();
                handled = true;
                break;
            case R.id.cancel:
            	appointmentFunction = "selectCancel";
            	goBackToLastview();
            	handled = true;
                break;
        }
        return handled;
    }
	
	/**
	 * Reads the launch extras and preferences, loads the field set and builds one label row and
	 * one input row per field.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setIcon(R.drawable.ic_tranparent_icon);
		setContentView(R.layout.customer_create_update);
		customerFieldSetDbHelper = new SQLiteAdapter(this);
		
		fieldsMap = new HashMap<String, String>();
		dataMap = new HashMap<String, String>();
		newCustomer = new JSONObject();
		customer = new HashMap<String, String>();

	    // Defaults the picker to tomorrow; saveCustomer treats a birth date still equal to
	    // tomorrow as "not entered".
	    Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
	    mYear = c.get(Calendar.YEAR);
	    mMonth = c.get(Calendar.MONTH);
	    mDay = c.get(Calendar.DAY_OF_MONTH);

		appointmentFunction = "";
		Bundle extras = getIntent().getExtras(); 
		
		// Without extras, function and customerId stay unset and appointmentFunction stays "".
		if (extras != null) {
			function = extras.getString("function");
			if(function.equalsIgnoreCase("update")){
				customerId = extras.getString("customerId");
				customerString = extras.getString("customer");
				try {
					// Copies every top-level key of the customer JSON as a string; a parse error
					// leaves customer partly filled or empty.
					JSONObject customerObject = new JSONObject(customerString);
					for (@SuppressWarnings("unchecked")Iterator<String> iterator = customerObject.keys(); iterator.hasNext();) {
					      String key = iterator.next();
					      customer.put(key, customerObject.getString(key));
					}	
				} catch (JSONException e) {
					Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
                    Crashlytics.logException(e);
				}
					
			}
			
			appointmentFunction = extras.getString("appointmentFunction");
			if(appointmentFunction == null)
				appointmentFunction = "";
		}

		userPreferences = getSharedPreferences("userPreferences",MODE_PRIVATE);
		loginPreferences = getSharedPreferences("loginPrefs",MODE_PRIVATE);
		// An empty string is the final fallback when neither preference holds a location.
		locationId = loginPreferences.getString("locationId", userPreferences.getString("location_id",""));
		apPreferences = getSharedPreferences("apPreferences",MODE_PRIVATE);
		useEmployer = apPreferences.getString("use_employer","");
		customerTerm = apPreferences.getString("customers_name","");
		
		// The table name must be set before open and fetchAllRecordsSorted.
		customerFieldSetDbHelper.tableName = "customerFieldset";
		customerFieldSetDbHelper.open();
		customerFieldSetCursor = customerFieldSetDbHelper.fetchAllRecordsSorted();
        fieldCount = customerFieldSetCursor.getCount();
        // Sized to the row count so that each cursor position has a slot.
        fields = new String[fieldCount];
		requiredFields = new ArrayList<String>();
		viewOnlyFields = new ArrayList<String>();
        
		String fieldName;
		String displayName;
		String required;
        customerFieldSetCursor.moveToFirst();
        while( !customerFieldSetCursor.isAfterLast() ){
            fieldName = customerFieldSetCursor.getString(customerFieldSetCursor.getColumnIndex("field_name"));
            displayName = customerFieldSetCursor.getString(customerFieldSetCursor.getColumnIndex("display_name"));
            required = customerFieldSetCursor.getString(customerFieldSetCursor.getColumnIndex("page_cust"));
            fieldsMap.put(fieldName, displayName);
            fields[customerFieldSetCursor.getPosition()] = fieldName;
            // "V" marks view-only and "R" marks required; any other value makes an editable
            // optional field.
            if(required.equals("V"))
            	viewOnlyFields.add(fieldName);
            else if(required.equals("R"))
            	requiredFields.add(fieldName);
			
            // Null or empty customer values are skipped, so those inputs start blank or on their
            // Select entry.
            if(customer.get(fieldName) != null && customer.get(fieldName).length() > 0)
            	dataMap.put(fieldName, customer.get(fieldName));

            customerFieldSetCursor.moveToNext();
        } 
        // Only the cursor closes here; the helper stays open until onPause.
        customerFieldSetCursor.close();
        
		RelativeLayout.LayoutParams rllptv;
		RelativeLayout.LayoutParams rllpct;
		
		sv = (ScrollView) findViewById(R.id.customerCreateScrollView);
		// Vertical container holding alternating label and input rows inside the scroll view.
		ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(ll);
		
		viewCount = 0;
		for(String field: fields){
			// A field_name that appears twice in the table yields two rows, both labelled with the
			// display name read last.
			if(fieldsMap.containsKey(field)){
				RelativeLayout rltv = new RelativeLayout(this);
				rltv.setLayoutParams(new RelativeLayout.LayoutParams
				        (RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
				
				rllptv = new RelativeLayout.LayoutParams
				        (RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
	            rllptv.rightMargin = 5;
			    rllptv.leftMargin = 10;
			    rllptv.topMargin = 5;
			    rllptv.bottomMargin = 5;
				
				TextView tv = new TextView(this);
				tv.setLayoutParams(rllptv);
				tv.setText(fieldsMap.get(field));
				// Labels share the id 1001, so the loop in saveCustomer, which only looks up ids
				// below viewCount, reaches inputs but not labels.
				tv.setId(1001);
				// Required fields get red labels; all others are black.
				tv.setTextColor(requiredFields.contains(field)?Color.RED:Color.BLACK);
				
				rltv.addView(tv);
				ll.addView(rltv);
				
				RelativeLayout rlct = new RelativeLayout(this);
				rlct.setLayoutParams(new RelativeLayout.LayoutParams
				        (RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
	
				rllpct = new RelativeLayout.LayoutParams
				        (RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
	            rllpct.rightMargin = 5;
			    rllpct.leftMargin = 10;
				
			    // Each spinner has "Select ..." at position 0, so a stored value found at list
			    // index k selects position k+1. For example, index 2 selects 3, while a value not
			    // in the list gives indexOf -1 and selects 0, the Select entry.
			    if(field.equalsIgnoreCase("location_id")){
			    	Spinner sp = drawSpinner(field,Locations.getLocationNames(this),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	// For id-valued fields, "" and "0" mean no selection; other ids are turned
			    	// into their display text and then located in the list.
			    	if(dataMap.containsKey(field) && !dataMap.get(field).equals("") && !dataMap.get(field).equals("0"))
			    		sp.setSelection(Locations.getLocationNames(this).indexOf(Locations.getLocationName(dataMap.get(field),this)) + 1);
                }
			    else if(field.equalsIgnoreCase("state")) {
                    Spinner sp = drawSpinner(field, States.getStateList(), true);
                    sp.setLayoutParams(rllpct);
                    rlct.addView(sp);

                    if (dataMap.containsKey(field)) {
                        // The index comes from the abbreviation list but is applied to the list of
                        // names, so the two lists are matched by position.
                        sp.setSelection(States.getStateAbrvList().indexOf(dataMap.get(field)) + 1);
                    }
                }
			    else if(field.equalsIgnoreCase("lead_id")){
			    	Spinner sp = drawSpinner(field,LeadTypes.getLeadTypes(this),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);

			    	if(dataMap.containsKey(field) && !dataMap.get(field).equals("") && !dataMap.get(field).equals("0"))
			    		sp.setSelection(LeadTypes.getLeadTypes(this).indexOf(LeadTypes.getLeadTypeDescription(dataMap.get(field),this)) + 1);
			    }
			    else if(field.equalsIgnoreCase("contact_okay")){
			    	Spinner sp = drawSpinner(field,YesNo.getChoiceList(),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	// A stored "yes" in any case selects position 1, and any other stored value
			    	// selects position 2.
			    	if(dataMap.containsKey(field))
			    		sp.setSelection(dataMap.get(field).equalsIgnoreCase("yes")?1:2);
			    }
			    else if(field.equalsIgnoreCase("call_okay")){
			    	Spinner sp = drawSpinner(field,YesNo.getChoiceList(),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	if(dataMap.containsKey(field))
			    		sp.setSelection(dataMap.get(field).equalsIgnoreCase("yes")?1:2);
			    }
			    else if(field.equalsIgnoreCase("email_okay")){
			    	Spinner sp = drawSpinner(field,YesNo.getChoiceList(),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	if(dataMap.containsKey(field))
			    		sp.setSelection(dataMap.get(field).equalsIgnoreCase("yes")?1:2);
			    }
			    else if(field.equalsIgnoreCase("mail_okay")){
			    	Spinner sp = drawSpinner(field,YesNo.getChoiceList(),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	if(dataMap.containsKey(field))
			    		sp.setSelection(dataMap.get(field).equalsIgnoreCase("yes")?1:2);
			    }
			    else if(field.equalsIgnoreCase("payment_type_id")){
			    	Spinner sp = drawSpinner(field,PaymentTypes.getPaymentTypes(this),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	if(dataMap.containsKey(field) && !dataMap.get(field).equals("") && !dataMap.get(field).equals("0"))
			    		sp.setSelection(PaymentTypes.getPaymentTypes(this).indexOf(PaymentTypes.getPaymentTypeDescription(dataMap.get(field), this)) + 1);
			    }
			    else if(field.equalsIgnoreCase("cc_exp_month")){
			    	Spinner sp = drawSpinner(field,Months.getMonthList(),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	// There is no containsKey check here; a missing value gives indexOf(null) = -1
			    	// and so selects position 0.
			    	sp.setSelection(Months.getMonthList().indexOf(dataMap.get(field)) + 1);
			    }
			    else if(field.equalsIgnoreCase("cc_exp_year")){
			    	Spinner sp = drawSpinner(field,Dates.getYearList(),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	sp.setSelection(Dates.getYearList().indexOf(dataMap.get(field)) + 1);
			    }
			    else if(field.equalsIgnoreCase("gender")){
			    	Spinner sp = drawSpinner(field,Gender.getGenderList(),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	sp.setSelection(Gender.getGenderList().indexOf(dataMap.get(field)) + 1);
			    }
			    else if(field.equalsIgnoreCase("status_id")){
			    	Spinner sp = drawSpinner(field,CustomerStatusTypes.getCustomerStatusTypes(this),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	if(dataMap.containsKey(field) && !dataMap.get(field).equals("") && !dataMap.get(field).equals("0"))
			    		sp.setSelection(CustomerStatusTypes.getCustomerStatusTypes(this).indexOf(CustomerStatusTypes.getCustomerStatusTypeDescription(dataMap.get(field), this)) + 1);
			    }
			    else if(field.equalsIgnoreCase("allow_login")){
			    	Spinner sp = drawSpinner(field,YesNo.getChoiceList(),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	if(dataMap.containsKey(field))
			    		sp.setSelection(dataMap.get(field).equalsIgnoreCase("yes")?1:2);
			    }
			    else if(field.equalsIgnoreCase("customer_type_id")){
			    	Spinner sp = drawSpinner(field,CustomerTypes.getCustomerTypes(this),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	if(dataMap.containsKey(field) && !dataMap.get(field).equals("") && !dataMap.get(field).equals("0"))
			    		sp.setSelection(CustomerTypes.getCustomerTypes(this).indexOf(CustomerTypes.getCustomerTypeDescription(dataMap.get(field), this)) + 1);
			    }
			    else if(field.equalsIgnoreCase("rep_id")){
			    	// Employee choices are limited to locationId, and the same locationId is used
			    	// again when saving to turn a position back into an id.
			    	Spinner sp = drawSpinner(field,Employees.getEmployeeScreenNames(this, locationId),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	if(dataMap.containsKey(field)&& !dataMap.get(field).equals("") && !dataMap.get(field).equals("0"))
			    		sp.setSelection(Employees.getEmployeeScreenNames(this, locationId).indexOf(Employees.getEmployeeScreenName(dataMap.get(field),this)) + 1);
			    }
			    else if(field.equalsIgnoreCase("other_state")){
			    	Spinner sp = drawSpinner(field,States.getStateList(),true);
			    	sp.setLayoutParams(rllpct);
			    	rlct.addView(sp);
				
			    	if(dataMap.containsKey(field)) {
                        sp.setSelection(States.getStateAbrvList().indexOf(dataMap.get(field)) + 1);
                    }
			    }
				
                else if(field.equalsIgnoreCase("birth_date")){
			        birthDate = drawEditText(field);
                    birthDate.setLayoutParams(rllpct);
			        rlct.addView(birthDate);

                    // The touch listener opens the date picker and consumes the touch, so the
                    // field is not typed into directly.
                    birthDate.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            showDialog(DATE_DIALOG_ID);
                            return true;
                        }
                    });
			    	
                    if(dataMap.containsKey(field)){
						String birthDateRaw = dataMap.get(field);
						if(!birthDateRaw.equals("0") && !birthDateRaw.equals("")){
	                		// The stored value is yyyyMMdd: characters 0-3 give the year, 4-5 the
	                		// month (made 0-based, so "03" gives mMonth 2) and 6-7 the day, which
	                		// seed the picker.
	                		birthDate.setText(Months.convertDate(birthDateRaw,"yyyyMMdd","MMM dd, yyyy"));
	
	                		mDay = Integer.parseInt(birthDateRaw.substring(6,8));
	                		mMonth = Integer.parseInt(birthDateRaw.substring(4,6)) - 1;
	                		mYear = Integer.parseInt(birthDateRaw.substring(0,4));
	                	}
                    }
                }
				else{
					// Any field without special handling becomes a plain text input filled from
					// dataMap.
					EditText et = drawEditText(field);
					et.setLayoutParams(rllpct);
					rlct.addView(et);
				
					if(dataMap.containsKey(field))
						et.setText(dataMap.get(field));
				}
				
				ll.addView(rlct);
				// Incremented after the input took its id, which keeps ids equal to positions in
				// build order.
				viewCount++;
			}
		}	
	}

	/**
	 * Gives the input the current viewCount as id and the field name as tag, masks "password" and
	 * disables view-only fields.
	 */
	private EditText drawEditText(String fieldName){
		EditText et = new EditText(this);
		et.setId(viewCount);
		et.setTag(fieldName);
		et.setTextColor(Color.BLACK);
		et.setLinkTextColor(Color.BLACK);
			
		if(fieldName.equalsIgnoreCase("password"))
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		if(viewOnlyFields.contains(fieldName))
			et.setEnabled(false);
		
		return et;
	}
	
    /**
     * Gives the spinner the current viewCount as id and the field name as tag, with the display
     * name as prompt; every call in this class passes true, so each spinner begins with a "Select
     * <display name>" entry.
     */
    private Spinner drawSpinner(String fieldName, List<String> list, boolean addSelectOption){
        Spinner sp = new Spinner(this);
        sp.setPrompt(fieldsMap.get(fieldName));
        sp.setId(viewCount);
		sp.setTag(fieldName);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.black_spinner, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if(addSelectOption) {
            adapter.insert("Select " + fieldsMap.get(fieldName), 0);
        }
        sp.setAdapter(adapter);

		if(viewOnlyFields.contains(fieldName))
			sp.setEnabled(false);
		
        return sp;
    }

	
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);
        }
        return null;
    }

    /**
     * Writes the picked date as month text, day, comma and year; the day is not zero-padded.
     */
    private void updateBirthDate() {
        birthDate.setText(
            new StringBuilder()
                    .append(Months.getMonth(mMonth)).append(" ").append(mDay).append(", ")
                    .append(mYear));
    }
	/**
	 * Reads every input back by id, converts its value, checks required fields, then either lists
	 * what is missing or submits.
	 */
	public void saveCustomer() {
		View tempView;

		String data;
		String fieldName;
		EditText et;
		Spinner sp;
		
		nameArray = new String[3];
		httpParams = new HashMap<String, String>();
		// Starts as a copy of all required fields; entries are removed as they are found filled.
		ArrayList<String> missingFields = new ArrayList<String>(requiredFields);
		for(int i = 0; i < viewCount; i++){
			tempView = findViewById(i);
			fieldName = "";
			data = "";
			// Matching is on the exact class name, so a view of any other class leaves fieldName
			// and data empty.
			if(tempView.getClass().toString().equalsIgnoreCase("class android.widget.EditText")){
				et = (EditText) findViewById(i);
				fieldName = et.getTag().toString();
				
				// Encodes the picker date as yyyyMMdd and compares it with tomorrow's date in the
				// same form; when they are equal the field is sent empty, treated as never picked.
				if(fieldName.equalsIgnoreCase("birth_date")){
			        Calendar c = Calendar.getInstance();
			        c.add(Calendar.DATE, 1);
			        int testDay = c.get(Calendar.DAY_OF_MONTH);
			        int testMonth = c.get(Calendar.MONTH);
			        int testYear = c.get(Calendar.YEAR);
			        
			        String testDayStr;
			        // Pads to two digits: day 7 becomes "07" and day 12 stays "12"; the month gets
			        // the same padding after adding 1 to its 0-based value.
			        if (testDay <= 9){
			        	testDayStr = "0" +  Integer.toString(testDay);
			        } else {
			        	testDayStr =  Integer.toString(testDay);
			        }
			        String testMonthStr;
			        if ( (testMonth+1) <= 9){
			        	testMonthStr = "0" +  Integer.toString((testMonth+1));
			        } else {
			        	testMonthStr =  Integer.toString((testMonth+1));
			        }
			        String testDate = Integer.toString(testYear) + testMonthStr + testDayStr;
					
			        String day;
			        if (mDay <= 9){
			        	day = "0" + Integer.toString(mDay);
			        } else {
			        	day =  Integer.toString(mDay);
			        }
			        String monthStr;
			        if ( (mMonth+1) <= 9){
			        	monthStr = "0" +  Integer.toString((mMonth+1));
			        } else {
			        	monthStr =  Integer.toString((mMonth+1));
			        }
					
			        // For example, mYear Y, mMonth 2 and mDay 7 give Y + "03" + "07".
			        String birthDate = Integer.toString(mYear) + monthStr + day;

			        if (!testDate.equals(birthDate)) {
			        	data = birthDate;
			        }
				} else {
					data = et.getText().toString();
				}
			} else if (tempView.getClass().toString().equalsIgnoreCase("class android.widget.Spinner")){
				sp = (Spinner) findViewById(i);
				fieldName = sp.getTag().toString();
				
				int position = sp.getSelectedItemPosition();
				// Position 0 is the Select entry and leaves data empty; otherwise one is
				// subtracted to get the index in the original list, which the id lookups expect.
				if(position > 0){
					--position;
					
					if(fieldName.equalsIgnoreCase("location_id")){
						data = Locations.getLocationId(position,this); 
					} else if(fieldName.equalsIgnoreCase("state") || fieldName.equalsIgnoreCase("other_state")) {
                        // The state spinners show names, so the selected text is converted back to
                        // its abbreviation.
                        String state = sp.getSelectedItem().toString();
                        data = States.getAbbreviation(state);
                    } else if (fieldName.equalsIgnoreCase("lead_id")){
                        data = LeadTypes.getLeadTypeId(position, this);
					} else if (fieldName.equalsIgnoreCase("payment_type_id")){
						data = PaymentTypes.getPaymentTypeId(position, this);
					} else if (fieldName.equalsIgnoreCase("status_id")){
						data = CustomerStatusTypes.getCustomerStatusTypeId(position, this);
					} else if (fieldName.equalsIgnoreCase("customer_type_id")){
						data = CustomerTypes.getCustomerTypeId(position, this);
					} else if (fieldName.equalsIgnoreCase("rep_id")){
						data = Employees.getEmployeeId(position,locationId,this);
					} else {
						// Yes/no, month, year and gender spinners send their displayed text as is.
						data = sp.getSelectedItem().toString();
					}
				}
			}
			
			// A required field is sent only when it holds non-blank text, and it is then removed
			// from missingFields. Whatever remains after the loop is listed to the user and
			// nothing is sent. requiredFields itself is kept, so every save checks all of them.
			if(requiredFields.contains(fieldName)){
				if(data.trim().length() > 0){
					httpParams.put(fieldName, data);
					missingFields.remove(fieldName);
				}
			}else
				httpParams.put(fieldName, data);
			
			// Records the name parts whether or not they are empty; submitCustomer only replaces
			// null with "".
			if(fieldName.equalsIgnoreCase("employer"))
				nameArray[0] = data;
			if(fieldName.equalsIgnoreCase("last_name"))
				nameArray[1] = data;
			if(fieldName.equalsIgnoreCase("first_name"))
				nameArray[2] = data;
		}
		
		// Missing fields are shown by display name, so no request is sent until all required
		// fields are filled.
		if(missingFields.size() > 0){
			String[] requiredArray = new String[missingFields.size()];
			int count = 0;
			for(String field: missingFields){
				requiredArray[count] = fieldsMap.get(field);
				count++;
			}
				
			alertRequired(requiredArray);
		} else if(httpParams.size() > 0)
			submitCustomer();
	} 
    
	/**
	 * Lists the missing field names; tapping an item does nothing, and OK closes the dialog.
	 */
	private void alertRequired(String[] requiredArray){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Complete Required Fields")
			   .setItems(requiredArray,null)
			   .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		    });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void submitCustomer() {
		// Create uses action "createcustomer"; update uses "updatecustomer" and also sends
		// customer_id.
		String action = "createcustomer";
		RestTask task;
		String name;
		String employer;
		String lastName;
		String firstName;
		String dialog = "Creating";
		String flurryLog = "Create";
		
		if(function.equalsIgnoreCase("update")){
			action = "updatecustomer";
			dialog = "Updating";
			flurryLog = "Update";
		}
		
		httpParams.put("resource","customers");
		httpParams.put("action",action);
		if(function.equalsIgnoreCase("update"))
			httpParams.put("customer_id",customerId);
		
        // When offline, only a toast is shown: no task, no progress dialog and no timed event,
        // though the name below is still put into newCustomer.
        if(Network.isOnline(this)){
        	task  = new RestTask(this, this.apiAction,null,false);
        	task.execute(httpParams);
        	
    		// Opened as a timed event; the receiver ends it under the same name.
    		FlurryAgent.logEvent("customer" + flurryLog, true);
        	
            // Indeterminate progress with text such as "Creating <customerTerm>", dismissed by the
            // receiver.
            progress = ProgressDialog.show(this, null , dialog + " " + customerTerm, true);
        }
        else
            Toast.makeText(getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
        
        // With last name L and first name F the result is "L, F"; without a last name it is just
        // F, and without a first name it is "L, ". When use_employer is "yes", only the employer
        // is used, or "" if none.
        employer = nameArray[0] == null ? "" : nameArray[0];
        lastName = nameArray[1] == null ? "" : nameArray[1] + ", ";
        firstName = nameArray[2] == null ? "" : nameArray[2];

        name = useEmployer.equalsIgnoreCase("yes") ? employer : lastName + firstName;
        try {
			newCustomer.put("name", name);
		} catch (JSONException e) {
			Log.e(tag,"Could not create newCustomer JSONObject");
            Crashlytics.logException(e);
		}
	}
	
	/**
	 * The message says Create or Update Failed as function requires, while the title is always
	 * "Create Error".
	 */
	private void showNotCreatedAlert() {
		String dialog = "Create";
		
		if(function.equalsIgnoreCase("update"))
			dialog = "Update";
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(customerTerm + " " + dialog + " Failed")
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

	/**
	 * Cannot be cancelled, so the user must press OK, which broadcasts the logout action and opens
	 * LoginActivity with logout set to 1.
	 */
	private void showSessionTimedOutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
		builder.setMessage(R.string.timeOutAlert)
			   .setCancelable(false)
		       .setTitle("Session Timeout")
		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
	        		   FlurryAgent.logEvent("tokenExpiredLogout");
		        	   Intent broadcastIntent = new Intent();
		        	   broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
		        	   sendBroadcast(broadcastIntent);
	     			   Intent i = new Intent(getApplicationContext(), LoginActivity.class);
	       			   i.putExtra("logout", 1);
	       			   startActivity(i);
			           dialog.dismiss();
			       }
		       });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
