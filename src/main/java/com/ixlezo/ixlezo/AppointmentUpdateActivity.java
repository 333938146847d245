/*
 * Edits an existing appointment. The appointment JSON passed in the intent is parsed into a map,
 * and preferences plus the rows of a local table decide which fields are shown, required or
 * locked. Each field then gets a label row and a widget row inside a scroll view. Widgets get view
 * ids from fieldIds, and saveAppointment later walks those ids with findViewById to collect
 * values. Staff, location, room, service and date choices call getEmployeeExtras, whose broadcast
 * reply refills the room, service and add-on lists; customer extras fill the package spinner.
 * Saving checks required fields, then sends the update through RestTask and waits for
 * updateAppointmentReceiver; the receivers are registered in onResume and unregistered in onPause.
 */
package com.ixlezo.ixlezo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.Adapters.ItemSelectedAdapter;
import com.ixlezo.ixlezo.Adapters.TitleSubtitleAdapter;
import com.ixlezo.ixlezo.Objects.AppointmentStatusTypes;
import com.ixlezo.ixlezo.Objects.Dates;
import com.ixlezo.ixlezo.Objects.Employees;
import com.ixlezo.ixlezo.Objects.Items;
import com.ixlezo.ixlezo.Objects.Locations;
import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.Objects.PaymentTypes;
import com.ixlezo.ixlezo.Objects.Rooms;
import com.ixlezo.ixlezo.Objects.Services;
import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.Objects.VehicleMakes;
import com.ixlezo.ixlezo.Objects.VehicleModels;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the add-on button; every other widget gets its own
 * anonymous listener in onCreate.
 */
public class AppointmentUpdateActivity extends SherlockActivity implements View.OnClickListener{
    
    /**
     * Log tag for every Log call in this class.
     */
    private static String tag = "AppointmentUpdateActivity";
    
    private Context context;
    /**
     * Shared progress dialog. getCustomerExtras, showAddonServices and submitAppointment each
     * assign a new one, and the customer and update receivers or the add-on dialog's buttons
     * dismiss it. getEmployeeExtras shows none, and its receiver leaves this field alone.
     */
    private ProgressDialog progress;
    
    private SharedPreferences     apPreferences;
    private SharedPreferences     userPreferences;
    /**
     * Besides login values, this is where REST replies are read: each receiver takes only a status
     * from the broadcast's "httpResponse" extra and reads the JSON text from the "apiResult" key
     * here. onActivityResult also writes "t_customer_id" into it.
     */
    private SharedPreferences     loginPreferences;
    private SharedPreferences     displayPreferences;
    private SharedPreferences.Editor loginPreferencesEditor;
    
    /**
     * Local table helper. onCreate names its table, opens it and reads every row sorted before any
     * widget is drawn; onPause closes it.
     */
    private SQLiteAdapter appointmentLevelFieldsDbHelper;
    private Cursor        appointmentLevelFieldsCursor;
    
    private JSONObject updateResponse;
    /**
     * Raw arrays from the last staff-extras reply; only their titles and screen names are used, to
     * build spinner lists.
     */
    private JSONArray roomsArray;
    private JSONArray serviceArray;
    private JSONArray aoServiceArray;
    /**
     * Packages from the customer-extras reply. Its order must match the package spinner after the
     * leading "No ..." entry, because saveAppointment indexes it with spinner position minus one.
     */
    private JSONArray packageArray;
    
    private ScrollView      sv;
    private LinearLayout    ll;
    private EditText        customerEditText;
    /**
     * Set from the picker result; "old" means an existing customer, whose extras are then fetched.
     */
    private String          customerOldNew = "new";
    private EditText        petsChildrenEditText;
    
    /**
     * Id of a newly picked customer; also stored in login preferences as "t_customer_id".
     */
    private String          customerId = "";
    private Map<String, String> customer;
    private String          customerString;
    
    /**
     * Stays null until the pet/child picker returns; saveAppointment treats null as keeping the
     * appointment's own pet_id.
     */
    private Map<String, String> petChild;
    private String          petChildString;
    private String          petChildOldNew = "new";
    
    private String          appointmentId;
    private String          appointmentString;
    /**
     * Every key of the appointment JSON, each value turned into a string by getString. Widgets
     * read their initial values from it, and later handlers compare against it to tell the
     * original choices from new ones.
     */
    private Map<String, String> appointment;
    
    
    /**
     * Field name to view id. saveAppointment finds widgets by trying every id from 0 up to
     * fieldIdsCount minus one, so ids must stay unique and contiguous from 0; a widget with an id
     * outside that range is not collected.
     */
    private Map<String, Integer> fieldIds;
    /**
     * Set to fieldIds.size(), which is 30 for the 30 distinct keys put in onCreate.
     */
    private int              fieldIdsCount;
    
    private Map<String, String> displayNames;
    /**
     * Add-on title to checked state. A LinkedHashMap keeps titles in the order they were added.
     */
    private Map<String, Boolean> aoServiceStates;
    private String          petsOrChildren;
    /**
     * Upper and lower bounds, both inclusive, of the spots spinner; for example, a minimum of 1
     * and a maximum of 3 give the entries "1", "2" and "3".
     */
    private int             slots;
    private int             minimumSlots;
    /**
     * Number of days handed to Dates.getDatesList to build the date spinner.
     */
    private int             maxDays;
    private ArrayList<String> aoServiceList;
    /**
     * Titles of the checked add-ons; saveAppointment turns each back into a service id.
     */
    private ArrayList<String> aoServiceSelected;
    
    private ArrayList<String> fields;
    /**
     * Decides which blocks of onCreate draw a widget. The drawing order is fixed by onCreate, not
     * by the order of this list.
     */
    private ArrayList<String> fieldsToShow;
    /**
     * Labels of these fields are red, and saveAppointment will not submit while any of them is
     * empty.
     */
    private ArrayList<String> requiredFields;
    /**
     * Widgets for these fields are drawn disabled.
     */
    private ArrayList<String> viewOnlyFields;
    
    /**
     * Parameters logged with the appointmentUpdate event. saveAppointment adds to it on each
     * attempt, so keys set on an earlier try stay set.
     */
    private Map<String, String> flurryParams;

    /**
     * Broadcast actions. Each RestTask is given one, and the receiver registered in onResume for
     * the same action handles its reply, so a request and its IntentFilter must use the same
     * string.
     */
    private final String        getCustomerExtrasAction = "com.appointment-plus.customers.getCustomerExtras";
    private final String        getEmployeeExtrasAction = "com.appointment-plus.employees.getEmployeeExtras";
    private final String        updateAppointmentAction = "com.appointment-plus.appointments.createAppointment";
    /**
     * Request parameters; replaced by a new map at the start of each request builder.
     */
    private Map<String, String> httpParams;
    
    /**
     * Tells onActivityResult which picker returned. It is true for the customer picker; the
     * pet/child field's touch handler sets it false before starting its own picker.
     */
    private boolean         customerSelect = true;
    
    private Button          aoButton;
    /**
     * Access level from login. "v" draws most widgets disabled, fills the room and service lists
     * from local data, and makes getEmployeeExtras send nothing.
     */
    private String          accessType;
    private String          headquartersId;
    
    /**
     * Read by getEmployeeExtraReceiver to decide whether to rebuild the room and service spinners.
     * Each caller sets them just before calling getEmployeeExtras, so the spinner that started the
     * request keeps the user's choice.
     */
    private boolean         resetRooms = true;
    private boolean         resetServices = true;
    /**
     * Starts false, so the first automatic selection of the appointment's own service keeps the
     * stored duration and cost.
     */
    private boolean         resetDuration = false;
    
    
    /**
     * When "yes", add-ons depend on the chosen service: getEmployeeExtras sends service_id, and a
     * service change refetches the add-on list. Otherwise the service listener adds the selected
     * add-ons' durations and costs locally.
     */
    private String          assignedAddons;
    /**
     * Employee used for staff-extras requests. It is set by the employee spinner, or in onCreate
     * when the staff field is hidden.
     */
    private String          employeeId;
    /**
     * Location in effect. It starts as the login location and follows the location spinner.
     */
    private String          locationId;
    /**
     * Login location. It is assigned only in onCreate, and employee positions are resolved against
     * it because the employee list was built from it.
     */
    private String          currentLocationId;
    private String          staffOrRoomsIdName;
    /**
     * The login's staff-or-room id and the name of the field it fills; used to pick employeeId
     * when the staff field is hidden.
     */
    private String          staffOrRoomsId;
    /**
     * Room picked in the room spinner; null until then.
     */
    private String          roomId;
    /**
     * Service id used when the service field is hidden; saveAppointment then sends it and its name
     * directly.
     */
    private String          serviceId;
    /**
     * Running cost and duration of the chosen service plus add-ons. They feed the duration and
     * cost widgets, or go straight into the request when those fields are hidden.
     */
    private float           cost;
    private int             duration;
    /**
     * Parsed from appt_start_times_default and passed to every Times helper that builds or reads
     * the duration and start-time lists, so the lists and the lookups agree.
     */
    private int             defaultStartTime;
    
    private boolean         dateAvailable = false;
    /**
     * True once a real service is chosen, or from the start when the service field is hidden. The
     * add-on dialog's OK button then adds the base service's duration and cost.
     */
    private boolean         servicesAvailable = false;
    
    private String          petChildTerm;
    private String          staffTerm;
    private String          roomTerm;
    private String          serviceTerm;
    /**
     * Index of the appointment's own duration in Times.getDurations, before the placeholder shift;
     * -1 when absent.
     */
    private int             originalDurationPosition;
    
    /**
     * State of the add-on multi-select dialog; recreated on each showAddonServices call.
     */
    private ItemSelectedAdapter adapter;  //For Addon Services Multi Select
    private ListView listView;
    private ArrayList<Items> itemList;
    private Items itemHandler;
    private Button buttonCancel, buttonOk;
    
    private ActionBar actionBar;
    private String addOnServiceTermPlural;
    private String appointmentTerm;
    private String customerTerm;
    private String locationTerm;
    
    /**
     * Handles the customer-extras reply. It dismisses the progress dialog shown by
     * getCustomerExtras, shows the session alert on "authFirst", parses packages on
     * "connectionSucceeded", and ignores any other status.
     */
    private BroadcastReceiver getCustomerExtraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progress != null) progress.dismiss();
            String apiResult = intent.getStringExtra("httpResponse");
            
            if (apiResult.equalsIgnoreCase("authFirst")) {
                showSessionTimedOutAlert();
            } else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
                apiResult = loginPreferences.getString("apiResult", "");
                parseCustomerAPIResult(apiResult);
            }
        }
    };
    
    /**
     * Handles the staff-extras reply. It rebuilds the room and service spinners as resetRooms and
     * resetServices allow, then rebuilds the add-on list. The three add-on collections are cleared
     * before the status is checked, so an "authFirst" reply leaves them empty.
     */
    private BroadcastReceiver getEmployeeExtraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {            
            ArrayList<String> roomsList     = new ArrayList<String>();
            ArrayList<String> serviceList   = new ArrayList<String>();
            aoServiceList.clear();
            aoServiceStates.clear();
            aoServiceSelected.clear();
            // The appointment's room name and service title locate its entries in the new lists;
            // -1 means no match.
            String cursorRoomName           = appointment.get("room_name");
            String cursorService            = appointment.get("service");
            int roomPosition                = -1;
            int servicePosition             = -1;
            
            String apiResult = intent.getStringExtra("httpResponse");
            
            if (apiResult.equalsIgnoreCase("authFirst")) {
                showSessionTimedOutAlert();
            } else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
                JSONObject getEmployeeExtraResponse = null;
                try {
                    apiResult = loginPreferences.getString("apiResult", "");
                    getEmployeeExtraResponse = new JSONObject(apiResult);
                    // All three arrays come from the first element of "data". A missing key
                    // throws, is logged, and leaves the later lists empty or partial; the spinners
                    // below are still rebuilt from whatever was gathered.
                    roomsArray  = getEmployeeExtraResponse.getJSONArray("data")
                            .getJSONObject(0)
                            .getJSONArray("rooms");
                    serviceArray   = getEmployeeExtraResponse.getJSONArray("data")
                            .getJSONObject(0)
                            .getJSONArray("services");
                    aoServiceArray   = getEmployeeExtraResponse.getJSONArray("data")
                            .getJSONObject(0)
                            .getJSONArray("addons");
                    int roomCount = roomsArray.length();
                    for (int i = 0; i < roomCount; i++) {
                        // Matches by screen name; with duplicate names the last one wins.
                        if (roomsArray.getJSONObject(i).getString("screen_name").equals(cursorRoomName)) {
                            roomPosition = i;
                        }
                        roomsList.add(roomsArray.getJSONObject(i).getString("screen_name"));
                    }
                    int serviceCount = serviceArray.length();
                    for (int i = 0; i < serviceCount; i++) {
                        if (serviceArray.getJSONObject(i).getString("title").equals(cursorService)) {
                            servicePosition = i;
                        }
                        serviceList.add(serviceArray.getJSONObject(i).getString("title"));
                    }
                    
                    int aoServiceCount      = aoServiceArray.length();
                    
                    
                    // Every add-on starts unchecked; setAddonServices below re-checks the
                    // appointment's own add-ons.
                    for (int i = 0; i < aoServiceCount; i++) {
                            String aoService = aoServiceArray.getJSONObject(i).getString("title");
                            aoServiceList.add(aoService);
                            aoServiceStates.put(aoService, false);
                        
                    }
                    
                } catch (JSONException e) {
                    Log.e(tag, "Couldn't access employee services: " + e.getMessage());
                    Crashlytics.logException(e);
                }
                if (fieldsToShow.contains("room_id") && resetRooms) {
                    Spinner sp = (Spinner) findViewById(fieldIds.get("room_id"));
                    ArrayAdapter<String> aa = new ArrayAdapter<String>(context, R.layout.black_spinner, roomsList);
                    aa.insert("Select "+displayNames.get("room_id"), 0);
                    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp.setAdapter(aa);
                    // The "Select ..." placeholder at index 0 shifts every entry by one, hence the
                    // increment. A room found at index 2 is selected at position 3, and -1 stays
                    // -1 when nothing matched.
                    if (roomPosition >= 0) roomPosition++;
                    sp.setSelection(roomPosition);
                }
                // Skipped when the request came from the service spinner itself (resetServices
                // false), so the user's service choice is not replaced.
                if (fieldsToShow.contains("service_id") && resetServices) {
                    Spinner sp = (Spinner) findViewById(fieldIds.get("service_id"));
                    ArrayAdapter<String> aa = new ArrayAdapter<String>(context, R.layout.black_spinner, serviceList);
                    aa.insert("Select "+displayNames.get("service_id"), 0);
                    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp.setAdapter(aa);
                    if (servicePosition >= 0) servicePosition++;
                    sp.setSelection(servicePosition);
                }
                if (fieldsToShow.contains("addOnService_id")) {
                    // Mark the appointment's add-on services as selected
                    setAddonServices();
                    
                }
            }
        }
    };
    
    /**
     * Handles the update reply. It ends the timed analytics event begun in submitAppointment and
     * dismisses the progress dialog. It then finishes the activity on success, or shows the first
     * error otherwise.
     */
    private BroadcastReceiver updateAppointmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FlurryAgent.endTimedEvent("appointmentUpdate");
            if (progress != null) progress.dismiss();
            String errors       = "";
            String friendlyErrors = "";
            String result       = "";
            String apiResult = intent.getStringExtra("httpResponse");
            
            if (apiResult.equalsIgnoreCase("authFirst")) {
                showSessionTimedOutAlert();
            } else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
                try {
                    apiResult = loginPreferences.getString("apiResult", "");
                    updateResponse  = new JSONObject(apiResult);
                    result          = updateResponse.getString("result");
                    // On failure only the first entry of "errors" and of "friendlyErrors" is kept.
                    // The friendly one gets a ": " prefix so it reads as the end of the alert
                    // message.
                    if (!result.equals("success")) {
                        errors = updateResponse.getJSONArray("errors").getString(0);
                        friendlyErrors = ": "+updateResponse.getJSONArray("friendlyErrors").getString(0);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or lacks these keys, counts as a failure;
                    // any messages already read are kept.
                    result = "fail";
                    Log.e(tag, "Couldn't parse API result: " + e.getMessage());
                    Crashlytics.logException(e);
                }
                
                if (result.equalsIgnoreCase("success")){
                    // Success closes the form after a toast that uses the account's appointment
                    // term.
                    Toast.makeText(context, appointmentTerm+" Updated", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else {
                    showNotUpdatedAlert(friendlyErrors);
                    Log.w(tag, errors);
                }
            }
        }
    };
     
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change re-requests portrait orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setLogEnabled(false);
        // A session resumed within 60000 ms continues the previous analytics session instead of
        // starting a new one.
        FlurryAgent.setContinueSessionMillis(60000);
        FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
    }
    
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Closes the local table and unregisters all three receivers. Paired with onResume, so replies
     * that arrive while the activity is paused are not handled.
     */
    @Override
    public void onPause() {
        super.onPause();
        appointmentLevelFieldsDbHelper.close();
        unregisterReceiver(getCustomerExtraReceiver);
        unregisterReceiver(getEmployeeExtraReceiver);
        unregisterReceiver(updateAppointmentReceiver);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(getCustomerExtraReceiver, new IntentFilter(getCustomerExtrasAction));
        registerReceiver(getEmployeeExtraReceiver, new IntentFilter(getEmployeeExtrasAction));
        registerReceiver(updateAppointmentReceiver, new IntentFilter(updateAppointmentAction));
    }
    
    /**
     * Both pickers return here. requestCode and resultCode are not checked; customerSelect decides
     * which result this is. A null data changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (customerSelect) {
            if (data != null) {
                customerString = data.getStringExtra("customer");
                customerOldNew = data.getStringExtra("customerOldNew");
                customer = new HashMap<String, String>();
                // Every picker key is copied as a string. A JSON error is logged and leaves the
                // map with whatever keys were already copied.
                try {
                    JSONObject customerObject = new JSONObject(customerString);
                    Iterator<?> keys = customerObject.keys();
                    while( keys.hasNext() ){
                        String key = (String) keys.next();
                        customer.put(key, customerObject.getString(key));
                    }                
                } catch (JSONException e) {
                    Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
                }
                customerEditText.setText(customer.get("name"));
                customerId = customer.get("customer_id");
                // Saves the picked id under "t_customer_id"; commit writes synchronously.
                loginPreferences         = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                loginPreferencesEditor   = loginPreferences.edit();
                loginPreferencesEditor.putString("t_customer_id", customerId);
                loginPreferencesEditor.commit();
                // Only an existing customer ("old") has packages to fetch; a new one keeps the
                // current package list.
                if (customerOldNew.equalsIgnoreCase("old")) getCustomerExtras(customerId);
            }
        } else {
            if (data != null) {
                petChildString = data.getStringExtra("petChild");
                petChildOldNew = data.getStringExtra("petChildOldNew");
                petChild = new HashMap<String, String>();
                try {
                    JSONObject petChildObject = new JSONObject(petChildString);
                    Iterator<?> keys = petChildObject.keys();
                    while( keys.hasNext() ){
                        String key = (String) keys.next();
                        petChild.put(key, petChildObject.getString(key));
                    }                
                } catch (JSONException e) {
                    Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
                }
                // The shown text depends on the account mode: pets show pet_name, and children
                // show first and last name joined by a space.
                if (petsOrChildren.equalsIgnoreCase("pets")) {
                    petsChildrenEditText.setText(petChild.get("pet_name"));
                }
                else if (petsOrChildren.equalsIgnoreCase("children")) {
                    petsChildrenEditText.setText(petChild.get("first_name")+" "+ petChild.get("last_name"));
                }
            }
        }

    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.create_update_menu, menu);
        return true;  
    }
    
    /**
     * Save validates and submits, and cancel closes without saving. Any other item returns false
     * so the framework can handle it.
     */
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.save:
            	saveAppointment();
                break;
            case R.id.cancel:
                finish();
                break;
            default:
                result = false;
        }
        return result;
    }
    
    /**
     * Order matters here. Collections are created first, then preferences and the appointment map
     * are read, then the field lists are built, and only then are widgets drawn, since the drawing
     * helpers read displayNames, fieldIds, requiredFields and viewOnlyFields. The last steps fetch
     * data that needs the widgets to be in place.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
        setContentView(R.layout.appointment_create_update);
        appointmentLevelFieldsDbHelper = new SQLiteAdapter(this);
        fieldIds                    = new HashMap<String, Integer>();
        appointment                 = new HashMap<String, String>();
        
        displayNames                = new HashMap<String, String>();
        aoServiceStates             = new LinkedHashMap<String, Boolean>();
        fields                      = new ArrayList<String>();
        fieldsToShow                = new ArrayList<String>();
        requiredFields              = new ArrayList<String>(); 
        viewOnlyFields              = new ArrayList<String>(); 
        aoServiceList               = new ArrayList<String>(); 
        aoServiceSelected           = new ArrayList<String>(); 
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // appointmentId is sent as appt_id on save; appointmentString is the JSON parsed into
            // the appointment map below.
            appointmentId           = extras.getString("appointmentId");
            appointmentString       = extras.getString("appointment");
            System.out.println("appointmentString"+appointmentString);
        }
        loginPreferences        = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        locationId              = loginPreferences.getString("locationId", "");
        // Both start from the login location; only locationId follows later location choices.
        currentLocationId       = loginPreferences.getString("locationId", "");
        staffOrRoomsId          = loginPreferences.getString("staffOrRoomsId", "");
        staffOrRoomsIdName      = loginPreferences.getString("staffOrRoomsIdName", "");
        accessType              = loginPreferences.getString("accessType", "");
        displayPreferences      = getSharedPreferences("displayPrefs", MODE_PRIVATE);
        
        apPreferences           = getSharedPreferences("apPreferences", MODE_PRIVATE);
        // Each of these preferences must hold a decimal integer. A missing one yields the empty
        // default, and parseInt then throws NumberFormatException, ending onCreate.
        slots                   = Integer.parseInt(apPreferences.getString("number_in_group", ""));
        minimumSlots            = Integer.parseInt(apPreferences.getString("number_in_group_min", ""));
        maxDays                 = Integer.parseInt(apPreferences.getString("service_advance_admin", ""));
        defaultStartTime        = Integer.parseInt(apPreferences.getString("appt_start_times_default", ""));
        
        userPreferences         = getSharedPreferences("userPreferences", MODE_PRIVATE);
        headquartersId          = userPreferences.getString("h_id", "");
        assignedAddons    		= apPreferences.getString("assigned_addons", "");
        // Defaults to "children" when unset.
        petsOrChildren          = displayPreferences.getString("petsChildren", "children");
        // Account-specific terms used in labels, prompts and messages.
        addOnServiceTermPlural  = apPreferences.getString("addon_services_name_plural", "");
        appointmentTerm         = apPreferences.getString("appts_name", "");
        customerTerm            = apPreferences.getString("customers_name", "");
        petChildTerm            = apPreferences.getString("pet_name", "");
        locationTerm            = apPreferences.getString("location_name", "");
        roomTerm                = apPreferences.getString("rooms_name", "");
        serviceTerm             = apPreferences.getString("services_name", "");
        staffTerm               = apPreferences.getString("staff_name", "");
        
        // The table name must be set before the helper is opened and read.
        appointmentLevelFieldsDbHelper.tableName = "appointmentLevelFields";
        appointmentLevelFieldsDbHelper.open();
    	appointmentLevelFieldsCursor        = appointmentLevelFieldsDbHelper.fetchAllRecordsSorted();
        try {
            // Values are read with getString, so numbers and nested values are stored as their
            // string form.
            JSONObject appointmentObject = new JSONObject(appointmentString);
            Iterator<?> keys = appointmentObject.keys();
            while( keys.hasNext() ){
                String key = (String) keys.next();
                appointment.put(key, appointmentObject.getString(key));
                System.out.println("cusid"+appointment);
            }            
        } catch (JSONException e) {
            Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
            Crashlytics.logException(e);
        }
        flurryParams = new HashMap<String, String>();
        // The account number tags the update analytics event.
        flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
        
        fields.add("customer_id");
        fields.add("pet_id");
        fields.add("child_id");
        fields.add("employee_id");
        fields.add("c_id");
        fields.add("room_id");
        fields.add("service_id");
        fields.add("addOnService_id");
        fields.add("duration");
        fields.add("customer_package_id");
        fields.add("spots");
        fields.add("date");
        fields.add("start_time");
        fields.add("status_id");
        fields.add("cost");
        fields.add("tip");
        fields.add("payment_type_id");
        
        // Which fields appear depends on account settings; customer, date, start time and status
        // are always added.
        fieldsToShow.add("customer_id");
        
        if (petsOrChildren.equalsIgnoreCase("pets")) fieldsToShow.add("pet_id");
        if (petsOrChildren.equalsIgnoreCase("children")) fieldsToShow.add("child_id");
        if (!apPreferences.getString("hide_one_staff", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("employee_id");
        } else {
            // With the staff field hidden, a staff login uses its own id, and any other login uses
            // the first employee of the login location.
            employeeId = staffOrRoomsIdName.equals("employee_id") ? staffOrRoomsId : Employees.getEmployeeId(0, locationId, context);
        }
        if (!apPreferences.getString("hide_one_service", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("service_id");
        } else {
            // With the service field hidden, the appointment keeps its own service, which
            // saveAppointment sends directly.
            serviceId = appointment.get("service_id");
        }
        if (displayPreferences.getString("showAddonServices", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("addOnService_id");
        }
        if (!apPreferences.getString("hide_duration", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("duration");
        }
        else {
            // With the duration field hidden, duration is derived from the stored times and sent
            // as is on save. For example, a start_time of 540 and an end_time of 600 give 60. Both
            // values must be integer strings.
            int startime = Integer.parseInt(appointment.get("start_time"));
            int endtime = Integer.parseInt(appointment.get("end_time"));
             duration = endtime - startime;
               
        }
        
        fieldsToShow.add("date");
        
        fieldsToShow.add("start_time");
        fieldsToShow.add("status_id");
        if (apPreferences.getString("locations_share_staff", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("c_id");
        }
        if (apPreferences.getString("room_sharing", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("room_id");
        }
        if (apPreferences.getString("use_packages", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("customer_package_id");
        }
        if (apPreferences.getString("show_spots_admin", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("spots");
        }
        // One show_cost setting controls cost, tip and payment type together.
        if (apPreferences.getString("show_cost", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("cost");
        }
        if (apPreferences.getString("show_cost", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("tip");
        }
        if (apPreferences.getString("show_cost", "").equalsIgnoreCase("yes")) {
            fieldsToShow.add("payment_type_id");
        }
        
        displayNames.put("customer_id", customerTerm);
        displayNames.put("pet_id", petChildTerm);
        displayNames.put("child_id", petChildTerm);
        displayNames.put("employee_id", staffTerm);
        displayNames.put("c_id", locationTerm);
        displayNames.put("room_id", roomTerm);
        displayNames.put("service_id", serviceTerm);
        displayNames.put("addOnService_id", addOnServiceTermPlural);
        displayNames.put("duration", "Duration");
        displayNames.put("customer_package_id", "Package");
        displayNames.put("spots", "Number In Group");
        displayNames.put("date", "Date");
        displayNames.put("start_time", "Time");
        displayNames.put("status_id", "Status");
        displayNames.put("cost", "Cost");
        displayNames.put("tip", "Tip");
        displayNames.put("payment_type_id", "Via");
        
        // A pet or child is required only when force_children is "yes".
        if (petsOrChildren.equalsIgnoreCase("pets") && apPreferences.getString("force_children", "").equalsIgnoreCase("yes")) requiredFields.add("pet_id");
        if (petsOrChildren.equalsIgnoreCase("children") && apPreferences.getString("force_children", "").equalsIgnoreCase("yes")) requiredFields.add("child_id");
        // Every shown staff, location, room, service, duration and spots field is required; date,
        // start time and status always are.
        if (fieldsToShow.contains("employee_id")) requiredFields.add("employee_id");
        if (fieldsToShow.contains("c_id")) requiredFields.add("c_id");
        if (fieldsToShow.contains("room_id")) requiredFields.add("room_id");
        if (fieldsToShow.contains("service_id")) requiredFields.add("service_id");
        if (fieldsToShow.contains("duration")) requiredFields.add("duration");
        if (fieldsToShow.contains("spots")) requiredFields.add("spots");
        requiredFields.add("date");
        requiredFields.add("start_time");
        requiredFields.add("status_id");

        // The customer cannot be changed here; its widget is drawn disabled.
        viewOnlyFields.add("customer_id");
        
        
        // Each row of the local table adds a field: field_name, its label, and page_appt, where
        // "V" makes the field view-only and "R" makes it required. Among such names, onCreate
        // draws only po_number, make_id, model_id, model_year, other_vehicle, vin, odometer and
        // appt_id_unique; any other name is listed but gets no widget.
        appointmentLevelFieldsCursor.moveToFirst();
        while (appointmentLevelFieldsCursor.isAfterLast() == false) {
        	String fieldName   = appointmentLevelFieldsCursor.getString(appointmentLevelFieldsCursor.getColumnIndex("field_name"));
        	String displayName = appointmentLevelFieldsCursor.getString(appointmentLevelFieldsCursor.getColumnIndex("display_name"));
        	String required    = appointmentLevelFieldsCursor.getString(appointmentLevelFieldsCursor.getColumnIndex("page_appt"));
            fields.add(fieldName);
            fieldsToShow.add(fieldName);
            displayNames.put(fieldName, displayName);
            if      (required.equals("V")) viewOnlyFields.add(fieldName);
            else if (required.equals("R")) requiredFields.add(fieldName);
        	appointmentLevelFieldsCursor.moveToNext();
        }
        appointmentLevelFieldsCursor.close();
        
        // The notes and email fields are always shown and come after the table's fields.
        fields.add("customer_notes");
        fields.add("employee_notes");
        fields.add("notes");
        fields.add("emailCust");
        fields.add("emailStaff"); 
        
        fieldsToShow.add("customer_notes");
        fieldsToShow.add("employee_notes");
        fieldsToShow.add("notes");
        fieldsToShow.add("emailCust");
        fieldsToShow.add("emailStaff"); 
        
        displayNames.put("customer_notes", "Special Instructions from/for "+customerTerm);
        displayNames.put("employee_notes", appointmentTerm+" Notes (internal only)");
        displayNames.put("notes", customerTerm+" Notes");
        // The email checkboxes carry their own text, so their labels are empty.
        displayNames.put("emailCust", "");
        displayNames.put("emailStaff", "");
        
        // Ids 0 to 29 are for widgets. Labels use id 1001, outside this range, so saveAppointment
        // does not mistake a label for a field.
        fieldIds.put("customer_id",         0);
        fieldIds.put("employee_id",         1);
        fieldIds.put("c_id",                2);
        fieldIds.put("room_id",             3);
        fieldIds.put("service_id",          4);
        fieldIds.put("addOnService_id",     5);
        fieldIds.put("duration",            6);
        fieldIds.put("customer_package_id", 7);
        fieldIds.put("spots",               8);
        fieldIds.put("date",                9);
        fieldIds.put("start_time",          10);
        fieldIds.put("status_id",           11);
        fieldIds.put("cost",                12);
        fieldIds.put("tip",                 13);
        fieldIds.put("payment_type_id",     14);
        fieldIds.put("po_number",           15);
        fieldIds.put("make_id",             16);
        fieldIds.put("model_id",            17);
        fieldIds.put("model_year",          18);
        fieldIds.put("other_vehicle",       19);
        fieldIds.put("vin",                 20);
        fieldIds.put("odometer",            21);
        fieldIds.put("appt_id_unique",      22);
        fieldIds.put("customer_notes",      23);
        fieldIds.put("employee_notes",      24);
        fieldIds.put("notes",               25);
        fieldIds.put("emailCust",           26);
        fieldIds.put("emailStaff",          27);
        fieldIds.put("pet_id",              28);
        fieldIds.put("child_id",            29);
        
        fieldIdsCount                       = fieldIds.size();
        
        // All rows go into one vertical white LinearLayout inside the layout's scroll view; each
        // field adds a label row and then a content row.
        sv                  = (ScrollView) findViewById(R.id.appointmentCreateUpdateScrollView);
        ll                  = new LinearLayout(this);
        ll.setBackgroundColor(Color.WHITE);
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);
        
        // One LayoutParams object shared by most widgets: full size, with a 10-pixel left margin
        // and a 5-pixel right margin.
        RelativeLayout.LayoutParams rllpct = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rllpct.rightMargin = 5;
        rllpct.leftMargin  = 10;
        
        String fieldName = "customer_id";
        if (fieldsToShow.contains(fieldName)) {
        	// Customer extras are requested at once with the appointment's customer_id. The
        	// package spinner that the reply fills is drawn further down in this method.
        	getCustomerExtras(appointment.get(fieldName));
        	System.out.println("kim123"+appointment);
        	RelativeLayout rl = setupLayout(fieldName, true);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, true);
            // Shows customerDisplay rather than the id; saveAppointment sends the appointment's
            // customer_id, not this text.
            et.setText(appointment.get("customerDisplay"));
            et.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            ll.addView(rlct);
        }
        
        if (fieldsToShow.contains("pet_id") || fieldsToShow.contains("child_id")) {
            // At most one of pet_id and child_id is in fieldsToShow, since petsOrChildren holds a
            // single value.
            if (fieldsToShow.contains("pet_id")) fieldName = "pet_id";
            if (fieldsToShow.contains("child_id")) fieldName = "child_id";
            RelativeLayout rl = setupLayout(fieldName, true);
            ll.addView(rl);
            petsChildrenEditText = drawEditText(fieldName, true);
            petsChildrenEditText.setText(appointment.get("petName"));
            petsChildrenEditText.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(petsChildrenEditText);
            ll.addView(rlct);
            // Returning true consumes every touch, so the field cannot be typed in; lifting the
            // finger opens the picker.
            petsChildrenEditText.setOnTouchListener(new View.OnTouchListener() { 
                public boolean onTouch(View view, MotionEvent event) {
                    if ((event.getAction()) == android.view.MotionEvent.ACTION_UP) {
                        // The picker opens only once the appointment's customer id is known.
                        if (!appointment.get("customer_id").equals("")) {
                            customerSelect = false;
                            Intent selectIntent = new Intent(getApplicationContext(), CustomPetsChildrenListActivity.class);
                            selectIntent.putExtra("appointmentFunction", "select");
                            selectIntent.putExtra("customerId", appointment.get("customer_id"));
                            // onActivityResult does not read this request code; customerSelect
                            // tells the two results apart.
                            startActivityForResult(selectIntent, 1);
                        }
                    }
                    return true;
                }
            });
            
        }

        fieldName = "employee_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            Spinner sp = drawSpinner(fieldName, Employees.getEmployeeScreenNames(this, locationId), true, false);
            sp.setLayoutParams(rllpct);
            String cursorEmployeeId = appointment.get(fieldName);
            // drawSpinner inserted the placeholder into the list it was given, so a fresh list is
            // fetched for the lookup and 1 is added. An employee at index 2 is selected at
            // position 3, and one not found (-1) selects the placeholder.
            sp.setSelection(Employees.getEmployeeScreenNames(context, locationId).indexOf(Employees.getEmployeeScreenName(cursorEmployeeId, this)) + 1);
            // A Spinner also reports its first selection after layout, so this runs once on its
            // own when the screen opens. That first run fills the location list and requests staff
            // extras for the appointment's employee.
            sp.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                    if (position > 0) {
                        // The list was filled for currentLocationId, which a later location
                        // choice leaves as it is.
                        String selectedEmployeeId = Employees.getEmployeeId(position - 1, currentLocationId, context);
                        employeeId = selectedEmployeeId;
                        if (fieldsToShow.contains("c_id")) {
                           
                            // Refills the location spinner with the chosen employee's locations
                            // and reselects the appointment's location name, adding 1 for the
                            // placeholder.
                            Spinner sp = (Spinner) findViewById(fieldIds.get("c_id"));
                            ArrayAdapter<String> aa = new ArrayAdapter<String>(context, R.layout.black_spinner, Locations.getLocationNamesByEmployeeId(selectedEmployeeId, context));
                            aa.insert("Select "+displayNames.get("c_id"), 0);
                            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            sp.setAdapter(aa);
                            String locationName = appointment.get("location_name");
                            sp.setSelection(Locations.getLocationNamesByEmployeeId(selectedEmployeeId, context).indexOf(locationName) + 1);
                        }
                        String cursorRoomId = appointment.get("room_id");
                        String cursorServiceId = appointment.get("service_id");
                        // A new employee can change both rooms and services, so both spinners are
                        // rebuilt when the reply arrives.
                        resetRooms = true;
                        resetServices = true;
                        getEmployeeExtras(selectedEmployeeId, cursorRoomId, cursorServiceId);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    //Do nothing
                }
            });
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "c_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            List<String> l = new ArrayList<String>();    
            // Starts empty. The employee listener fills it, or the end of onCreate does when the
            // staff field is hidden.
            Spinner sp = drawSpinner(fieldName, l, true, false);
            sp.setLayoutParams(rllpct);
            sp.setOnItemSelectedListener(new OnItemSelectedListener() {
             public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                   
                    if (position > 0) {
                        int selected = position-1;
                         // locationId follows the chosen name, so later service lookups and
                         // requests use it. Only a location other than the appointment's own
                         // refetches staff extras.
                         locationId = Locations.getLocationIdByName(sp.getSelectedItem().toString(), context);
                         String cursorLocationId = appointment.get("c_id");
                         if (!locationId.equals(cursorLocationId)) {
                             String cursorRoomId = appointment.get("room_id");
                             String cursorServiceId = appointment.get("service_id");
                             resetRooms = true;
                             resetServices = true;
                             getEmployeeExtras(employeeId, cursorRoomId, cursorServiceId);
                         }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    //Do nothing
                }
            });
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "room_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            List<String> l = new ArrayList<String>();    
            Spinner sp = drawSpinner(fieldName, l, true, false);
            sp.setLayoutParams(rllpct);
            // View-only access fills rooms from local data and adds no listener. Otherwise the
            // list stays empty until the staff-extras reply fills it.
            if (accessType.equals("v")) {
                String roomName = appointment.get("room_name");
                ArrayAdapter<String> aa = new ArrayAdapter<String>(context, R.layout.black_spinner, Rooms.getRoomNames(context, locationId));
                aa.insert("Select "+displayNames.get("room_id"), 0);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(aa);
                // The lookup uses a freshly fetched list because the adapter's list now starts
                // with the placeholder, hence the +1 on the fresh list's index.
                sp.setSelection(Rooms.getRoomNames(context, locationId).indexOf(roomName) + 1);
            } else {
                sp.setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                        if (position > 0) {
                            position--;
                            // Rooms are resolved by their shown name. The room spinner is left
                            // alone (resetRooms false), but services are rebuilt for the new room.
                            String selectedRoomId = Rooms.getRoomIdByName(sp.getSelectedItem().toString(), context);
                            roomId = selectedRoomId;
                            String cursorRoomId = appointment.get("room_id");
                            String cursorServiceId = appointment.get("service_id");
                            resetRooms = false;
                            resetServices = true;
                            getEmployeeExtras(employeeId, selectedRoomId, cursorServiceId);
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                        //Do nothing
                    }
                });
            }
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "service_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            List<String> l = new ArrayList<String>();    
            Spinner sp = drawSpinner(fieldName, l, true, false);
            sp.setLayoutParams(rllpct);
            // View-only access takes service titles from local data and marks the appointment's
            // add-ons at once, since getEmployeeExtras sends nothing for this access type.
            if (accessType.equals("v")) {
                String serviceName = appointment.get("service");
                ArrayAdapter<String> aa = new ArrayAdapter<String>(context, R.layout.black_spinner, Services.getServiceNames(context, locationId, headquartersId, 1));
                aa.insert("Select "+displayNames.get("service_id"), 0);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(aa);
                sp.setSelection(Services.getServiceNames(context, locationId, headquartersId, 1).indexOf(serviceName) + 1);
           
                if (fieldsToShow.contains("addOnService_id")) {
                    setAddonServices();
                    
                }
                
            } else {
                sp.setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                        if (position > 0) {
                            position--;
                            String selectedServiceId = Services.getServiceIdByName(sp.getSelectedItem().toString(), locationId, headquartersId, context);
                            // serviceData holds the service's duration at [0] and its cost at [1];
                            // this choice resets both before add-ons are counted.
                            float[] serviceData = Services.getServiceData(selectedServiceId, context);
                            duration = (int)serviceData[0];
                            cost = serviceData[1];
                            String cursorServiceId = appointment.get("service_id");
                            if (fieldsToShow.contains("addOnService_id")) {
                            	// With per-service add-ons, choosing a different service clears
                            	// the selection and refetches only the add-on list, leaving rooms
                            	// and services as they are. Otherwise the selected add-ons are
                            	// added on: a service with duration 60 and cost 40 plus one add-on
                            	// of 15 and 10 gives 75 and 50.
                            	if(assignedAddons.equalsIgnoreCase("yes")){
                                    if (!selectedServiceId.equals(cursorServiceId)) {
                                        resetRooms = false;
                                        resetServices = false;
                                        aoServiceSelected.clear();
                                        getEmployeeExtras(employeeId, roomId, selectedServiceId);
                                    }
                            	}else{
                            		for(String selectedAoService: aoServiceSelected){
                            			String aoServiceId = Services.getServiceIdByName(selectedAoService, locationId, headquartersId, context);
                                        serviceData = Services.getServiceData(aoServiceId, context);
                                        duration += (int)serviceData[0];
                                        cost += serviceData[1];
                            		}
                            	}
                            }
                            // resetDuration starts false. The first selection of the
                            // appointment's own service (the initial automatic pick) therefore
                            // leaves the stored duration and cost on screen. Any later selection,
                            // including choosing that service again, overwrites them.
                            if (selectedServiceId.equals(cursorServiceId) && !resetDuration) {
                                resetDuration = true;
                            } else {
                                if (fieldsToShow.contains("duration")) {
                                    Spinner sp = (Spinner) findViewById(fieldIds.get("duration"));
                                    // Selects the duration entry matching the formatted total,
                                    // adding 1 for the placeholder; a total missing from the list
                                    // selects position 0, the placeholder.
                                    sp.setSelection(Times.getDurations(defaultStartTime).indexOf(Times.formatDuration(0, duration))+1);
                                }
                                if (fieldsToShow.contains("cost")) {
                                    updateServicesCost();
                                }
                            }
                            servicesAvailable = true;
                        } else if (position == 0 && servicesAvailable ) {
                            servicesAvailable = false; 
                            resetRooms = false;
                            resetServices = false;
                            aoServiceSelected.clear();
                            getEmployeeExtras(employeeId, roomId, "");
                            if (fieldsToShow.contains("duration")) {
                                Spinner sp = (Spinner) findViewById(fieldIds.get("duration"));
                                sp.setSelection(0);
                            }
                            cost = (float) 0.00;
                            if (fieldsToShow.contains("cost")) {
                                updateServicesCost();
                            }
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                        //Do nothing
                    }
                });
            }
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "addOnService_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            // A button stands in for the add-on field. onClick opens the dialog, and
            // saveAppointment recognizes the button by its class and reads aoServiceSelected.
            aoButton = new Button(this);
            RelativeLayout.LayoutParams rlr = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            aoButton.setLayoutParams(rlr);
            aoButton.setText("Select "+displayNames.get(fieldName));
            aoButton.setGravity(Gravity.CENTER);
            aoButton.setOnClickListener(this);
            aoButton.setId(fieldIds.get(fieldName));
            aoButton.setTag(fieldName);
            if (accessType.equalsIgnoreCase("v")) aoButton.setEnabled(false);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(aoButton);
            ll.addView(rlct);
        }
        fieldName = "duration";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            Spinner sp = drawSpinner(fieldName, Times.getDurations(defaultStartTime), true, false);
            sp.setLayoutParams(rllpct);
            int startime = Integer.parseInt(appointment.get("start_time"));
            int endtime = Integer.parseInt(appointment.get("end_time"));
            // Selected by the stored duration, end_time minus start_time, formatted the same way
            // the list formats it; the +1 skips the placeholder that drawSpinner adds.
            originalDurationPosition = Times.getDurations(defaultStartTime).indexOf(Times.formatDuration(0, endtime-startime));
            sp.setSelection(originalDurationPosition + 1);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "customer_package_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            List<String> l = new ArrayList<String>();    
            // Empty until parseCustomerAPIResult replaces its adapter with the customer's
            // packages.
            Spinner sp = drawSpinner(fieldName, l, true, false);
            sp.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "spots";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            
            ArrayList<String> slotsList = new ArrayList<String>();
            // No placeholder here, so a list index equals a spinner position; a stored spots value
            // outside the bounds gives -1.
            for (int i = minimumSlots; i <= slots; i++) slotsList.add(Integer.toString(i));
            Spinner sp = drawSpinner(fieldName, slotsList, false, false);
            sp.setLayoutParams(rllpct);
            String spots = appointment.get(fieldName);
            sp.setSelection(slotsList.indexOf(spots));
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "date";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            ArrayList<String> dateList = Dates.getDatesList(maxDays);
            // Built by hand instead of with drawSpinner, so the appointment's date can be added
            // when it lies outside the offered range.
            Spinner sp = new Spinner(this);
            sp.setPrompt(displayNames.get(fieldName));
            sp.setId(fieldIds.get(fieldName));
            sp.setTag(fieldName);
            ArrayAdapter<String> a  = new ArrayAdapter<String>(this, R.layout.black_spinner, dateList);
            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // ArrayAdapter keeps the list it is given and insert writes into it, so dateList
            // itself now starts with the placeholder and indexOf already returns a spinner
            // position. The same holds for every list passed to drawSpinner.
            a.insert("Select "+displayNames.get(fieldName), 0);
            String cursorDate = appointment.get(fieldName);
            // The stored yyyyMMdd date is compared in display form. If it is not offered, it is
            // inserted right after the placeholder and selected at position 1.
            if (dateList.indexOf(Months.convertDate(cursorDate, "yyyyMMdd", "EEE, MMM dd, yyyy")) >= 0) {
            	
                sp.setAdapter(a);
                sp.setSelection(dateList.indexOf(Months.convertDate(cursorDate, "yyyyMMdd", "EEE, MMM dd, yyyy")));        	
            }else {
            	a.insert(Months.convertDate(cursorDate, "yyyyMMdd", "EEE, MMM dd, yyyy"),1);
            	sp.setAdapter(a);
            	sp.setSelection(1);
            }        
            
            
            sp.setLayoutParams(rllpct);
            sp.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                    if (position > 0) {
                        position--;
                        // A date change refetches staff extras, rebuilding rooms, only when
                        // no_overrides is "yes"; resetServices keeps its last value.
                        if (apPreferences.getString("no_overrides", "").equalsIgnoreCase("yes")) {
                            resetRooms = true;
                            getEmployeeExtras(employeeId, roomId, serviceId);
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    //Do nothing
                }
            });
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
            // Read only for view-only fields or view-only access
            if (viewOnlyFields.contains(fieldName) || accessType.equalsIgnoreCase("v")) sp.setEnabled(false);
        }
        fieldName = "start_time";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            ArrayList<String> l = new ArrayList<String>();
            l.clear();
             // Start times come from Times.getStartTimes(0, 0, defaultStartTime). saveAppointment
             // maps the chosen position back with getStartTimeRaw and the same arguments, so the
             // two must stay in step.
             l = Times.getStartTimes(0, 0, defaultStartTime);
            int cursorStartTime = Integer.parseInt(appointment.get(fieldName));
            Spinner sp;
            // In 24-hour mode each entry and the stored time are converted the same way, so the
            // lookup still matches. The converted list keeps the same order, so a position means
            // the same time in both modes.
            if(Times.getTimeFormate(context)==24)
        	{
            	ArrayList<String> times_24= new ArrayList<String>();
            	int count=l.size();
            	for(int cnt=0;cnt<count;cnt++)
            	{
            		times_24.add(Times.convert24HoursMinTimeFormate(l.get(cnt)));
            	}
            	 sp = drawSpinner(fieldName, times_24, true, false);
                 // No +1 here, because drawSpinner's placeholder went into times_24 itself, so
                 // indexOf already counts it; the same applies to l in the other branch.
                 sp.setSelection(times_24.indexOf(Times.convert24HoursMinTimeFormate(Times.getSlotTime(cursorStartTime, false))));
        	}
        	else{
        		 sp = drawSpinner(fieldName, l, true, false);
        		 sp.setSelection(l.indexOf(Times.getSlotTime(cursorStartTime, false)));
        	}
            sp.setLayoutParams(rllpct); 
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "status_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            ArrayList<String> statusList = AppointmentStatusTypes.getAppointmentStatusTypes(this);
            // Status stays enabled even under view-only access, because drawSpinner makes an
            // exception for it. The stored description is looked up in statusList, which already
            // holds the placeholder.
            Spinner sp = drawSpinner(fieldName, statusList, true, false);
            sp.setSelection(statusList.indexOf(appointment.get("appt_status_description")));
            sp.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "cost";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            // Cost and tip start from the stored values; choosing services or add-ons overwrites
            // cost through updateServicesCost.
            et.setText(appointment.get(fieldName));
            et.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            ll.addView(rlct);
        }
        fieldName = "tip";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            et.setText(appointment.get(fieldName));
            et.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            ll.addView(rlct);
        }
        fieldName = "payment_type_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            ArrayList<String> paymentTypeList = PaymentTypes.getPaymentTypes(this);
            Spinner sp = drawSpinner(fieldName, paymentTypeList, true, false);
            sp.setSelection(paymentTypeList.indexOf(appointment.get("payment_type_description")));
            sp.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "po_number";
        // This block and the ones down to appt_id_unique draw fields that come only from rows of
        // the local table.
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            et.setText(appointment.get(fieldName));
            et.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            ll.addView(rlct);
        }
        fieldName = "make_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            ArrayList<String> makesList = VehicleMakes.getVehicleMakeDescriptions(this);
            Spinner sp = drawSpinner(fieldName, makesList, true, false);
            String cursorMakeDescription = appointment.get("vehicle_make_description");
            sp.setSelection(makesList.indexOf(cursorMakeDescription));
            // Changing the make rebuilds the model spinner with that make's models. The
            // appointment's model is reselected, with +1 on a freshly fetched list, only when the
            // chosen make is the original one. Position 0 leaves only the model placeholder.
            sp.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                    Spinner spModel = (Spinner) findViewById(fieldIds.get("model_id"));
                    if (position > 0) {
                        String selectedMakeId = VehicleMakes.getVehicleMakeId(position-1, context);
                        String selectedMakeDescription = sp.getSelectedItem().toString();
                        ArrayAdapter<String> a  = new ArrayAdapter<String>(context, R.layout.black_spinner, VehicleModels.getVehicleModelDescriptions(selectedMakeId, context));
                        a.insert("Select "+displayNames.get("model_id"), 0);
                        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spModel.setAdapter(a);
                        ArrayList<String> modelsList = VehicleModels.getVehicleModelDescriptions(selectedMakeId, context);
                        String cursorModelDescription = appointment.get("vehicle_model_description");
                        if (selectedMakeDescription.equals(cursorMakeDescription)) spModel.setSelection(modelsList.indexOf(cursorModelDescription)+1);
                    } else if (position == 0) {
                        ArrayAdapter<String> a  = new ArrayAdapter<String>(context, R.layout.black_spinner, new ArrayList<String>());
                        a.insert("Select "+displayNames.get("model_id"), 0);
                        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spModel.setAdapter(a);
                    }
                }
                public void onNothingSelected(AdapterView<?> parent) {
                  //Do nothing...
                }
            });
            sp.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "model_id";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            List<String> l = new ArrayList<String>();    
            Spinner sp = drawSpinner(fieldName, l, true, false);
            sp.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "model_year";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            ArrayList<String> modelYearList = Dates.getVehicleYearList();
            Spinner sp = drawSpinner(fieldName, modelYearList, true, false);
            sp.setSelection(modelYearList.indexOf(appointment.get(fieldName)));
            sp.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(sp);
            ll.addView(rlct);
        }
        fieldName = "other_vehicle";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            et.setText(appointment.get(fieldName));
            et.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            ll.addView(rlct);
        }
        fieldName = "vin";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            et.setText(appointment.get(fieldName));
            et.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            ll.addView(rlct);
        }
        fieldName = "odometer";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            et.setText(appointment.get(fieldName));
            et.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            ll.addView(rlct);
        }
        fieldName = "appt_id_unique";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            et.setText(appointment.get(fieldName));
            et.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            ll.addView(rlct);
        }
        fieldName = "customer_notes";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            et.setText(appointment.get(fieldName)); 
            et.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            // Multi-line text; drawEditText keeps the three notes fields editable even under
            // view-only access.
            et.setInputType(InputType.TYPE_CLASS_TEXT |
                       InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            ll.addView(rlct);
        }
        fieldName = "employee_notes";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            et.setText(appointment.get(fieldName)); 
            et.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            et.setInputType(InputType.TYPE_CLASS_TEXT |
                       InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            ll.addView(rlct);
        }
        fieldName = "notes";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupLayout(fieldName, false);
            ll.addView(rl);
            EditText et = drawEditText(fieldName, false);
            et.setText(appointment.get(fieldName)); 
            et.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(et);
            et.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            ll.addView(rlct);
        }
        
        fieldName = "emailCust";
        if (fieldsToShow.contains(fieldName)) {
            // Checkbox rows use a label layout with negative vertical margins, which pulls the
            // empty label row in against its neighbours.
            RelativeLayout rl = setupCheckboxLayout(fieldName, false);
            ll.addView(rl);
           // The initial check state comes from the account's default_make_cust or
           // default_make_staff preference.
           CheckBox cb = drawCheckBox(fieldName, customerTerm, "default_make_cust");
            cb.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(cb);
            ll.addView(rlct);
        }
        fieldName = "emailStaff";
        if (fieldsToShow.contains(fieldName)) {
            RelativeLayout rl = setupCheckboxLayout(fieldName, false);
            ll.addView(rl);
           CheckBox cb = drawCheckBox(fieldName, staffTerm, "default_make_staff");
            cb.setLayoutParams(rllpct);
            RelativeLayout rlct = setupContentLayout();
            rlct.addView(cb);
            ll.addView(rlct);                                  
        }
        
        // With no staff spinner there is no employee listener to run, so the location list and
        // staff extras are loaded here for the employeeId chosen earlier in onCreate.
        if (!fieldsToShow.contains("employee_id")) {
        	
            if (fieldsToShow.contains("c_id")) {
                Spinner sp = (Spinner) findViewById(fieldIds.get("c_id"));
                ArrayAdapter<String> aa = new ArrayAdapter<String>(context, R.layout.black_spinner, Locations.getLocationNamesByEmployeeId(employeeId, context));
                aa.insert("Select "+displayNames.get("c_id"), 0);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(aa);
                String locationName = appointment.get("location_name");
                sp.setSelection(Locations.getLocationNamesByEmployeeId(employeeId, context).indexOf(locationName) + 1);
            }
            String roomId = appointment.get("room_id");
            String serviceId = appointment.get("service_id");
            resetRooms = true;
            resetServices = true;
            getEmployeeExtras(employeeId, roomId, serviceId);
        }
        
        if (!fieldsToShow.contains("service_id")) {
            // With no service spinner, servicesAvailable is set at once, so the add-on OK button
            // adds the hidden service's duration and cost.
            servicesAvailable = true;
            // Add-on services from the locally stored services
            for (String aoService: Services.getServiceNames(context, locationId, headquartersId, 2)) {
                aoServiceList.add(aoService);
                aoServiceStates.put(aoService, false);
            }
            if (fieldsToShow.contains("addOnService_id")) {
                setAddonServices();
                
            }
        }
    }
        /**
         * Plain full-size container for one field's widget.
         */
        private RelativeLayout setupContentLayout() {
            RelativeLayout rlct = new RelativeLayout(this);
            rlct.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            return rlct;
        }
        
       
        /**
         * Label row showing the field's display name, red when the field is required and black
         * otherwise.
         */
        private RelativeLayout setupLayout(String fieldName, boolean initial) {
            RelativeLayout rltv = new RelativeLayout(this);
            rltv.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            TextView tv = new TextView(this);
            RelativeLayout.LayoutParams rllptv = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            rllptv.rightMargin = 10;
            rllptv.leftMargin  = 10;
            rllptv.topMargin  = 5;
            rllptv.bottomMargin  = 5;
            tv.setLayoutParams(rllptv);
            tv.setText(displayNames.get(fieldName));
            tv.setId(1001);
            tv.setTextColor(requiredFields.contains(fieldName) ? Color.RED : Color.BLACK);
            rltv.addView(tv);
            return rltv;
        }
        
        /**
         * The same label row, but with top and bottom margins of -30, which tightens the space
         * around the checkbox rows.
         */
        private RelativeLayout setupCheckboxLayout(String fieldName, boolean initial) {
            RelativeLayout rltv = new RelativeLayout(this);
            rltv.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            TextView tv = new TextView(this);
            RelativeLayout.LayoutParams rllptv = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            rllptv.rightMargin = 10;
            rllptv.leftMargin  = 10;
            rllptv.topMargin  = -30;
            rllptv.bottomMargin  = -30;
            tv.setLayoutParams(rllptv);
            tv.setText(displayNames.get(fieldName));
            tv.setId(1001);
            tv.setTextColor(requiredFields.contains(fieldName) ? Color.RED : Color.BLACK);
            rltv.addView(tv);
            return rltv;
        }
        
        /**
         * Creates a spinner with the field's id, tag and prompt. The placeholder ("No ..." for
         * packages, "Select ..." otherwise) is inserted into the caller's own list, so a later
         * indexOf on that list already gives a spinner position. View-only fields and view-only
         * access disable it, except for status.
         */
        private Spinner drawSpinner(String fieldName, List<String> list, boolean addSelectOption, boolean initial) {
            Spinner sp = new Spinner(this);
            sp.setPrompt(displayNames.get(fieldName));
            sp.setId(fieldIds.get(fieldName));
            sp.setTag(fieldName);
            ArrayAdapter<String> a  = new ArrayAdapter<String>(this, R.layout.black_spinner, list);
            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            String s = fieldName.equalsIgnoreCase("customer_package_id") ? "No " : "Select ";
            if (addSelectOption) a.insert(s+displayNames.get(fieldName), 0);
            sp.setAdapter(a);
            if ((viewOnlyFields.contains(fieldName) || accessType.equalsIgnoreCase("v")) && !fieldName.equalsIgnoreCase("status_id")) sp.setEnabled(false);
            return sp;
        }
        
        /**
         * View-only fields are disabled; view-only access also disables every other field except
         * the three notes fields.
         */
        private EditText drawEditText(String fieldName, boolean initial) {
            EditText et = new EditText(this);
            et.setId(fieldIds.get(fieldName));
            et.setTag(fieldName);
            if (viewOnlyFields.contains(fieldName)) et.setEnabled(false);
            if (accessType.equalsIgnoreCase("v") && !fieldName.equalsIgnoreCase("customer_notes") &&  !fieldName.equalsIgnoreCase("employee_notes") &&  !fieldName.equalsIgnoreCase("notes")) et.setEnabled(false);
            return et;
        }
        
        
       
      /**
       * Checked by default when the given preference is "yes"; saveAppointment sends its state as
       * "true" or "false" under its tag.
       */
      private CheckBox drawCheckBox(String fieldName, String emailWho, String preference) {
            CheckBox cb = new CheckBox(this);
            cb.setId(fieldIds.get(fieldName));
            cb.setTag(fieldName);
            cb.setText("Send Change Email to "+emailWho);
            cb.setTextColor(Color.BLACK);
            cb.setChecked(apPreferences.getString(preference, "").equalsIgnoreCase("yes") ? true : false);
            return cb;
        }
        
      /**
       * Copies the Booleans in iteration order; a null element would throw NullPointerException on
       * unboxing.
       */
      private boolean[] toPrimitiveArray( Collection<Boolean> booleanCollection ) {
          final boolean[] primitives = new boolean[booleanCollection.size()];

          int index = 0;
          for( Boolean object : booleanCollection ) {
              primitives[index++] = object;
          }

          return primitives;
      }
      
        @Override
        public void onClick(View v) {
            // The add-on button is the only view registered with this listener.
            if (v == aoButton) {
               showAddonServices();
            }
        }
        
    	/**
    	 * Opens a multi-select dialog of add-on services. Check states come from aoServiceStates
    	 * in aoServiceList order. The progress dialog opened here is closed by the OK or Cancel
    	 * button, or when the dialog is cancelled.
    	 */
    	private void showAddonServices() {
    	    System.out.println("aoServiceList"+aoServiceList);
    	    System.out.println("aoServiceStates" +aoServiceStates);
    	
    	    progress = ProgressDialog.show(this, null, "Getting data...", true);
    		itemList = new ArrayList<Items>();
    		for (int i = 0; i < aoServiceList.size(); i++) {
    	        
    				itemList.add(new Items(aoServiceList.get(i),
    						aoServiceStates.get(aoServiceList.get(i))));
    			
    		 
    		}
    		final Dialog dialog = new Dialog(AppointmentUpdateActivity.this);
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

    			@Override
    			public void onCancel(DialogInterface d) {
    	            if (progress != null) progress.dismiss();
    			}
    		});
    		dialog.setTitle("" + addOnServiceTermPlural);
    		View convertView = getLayoutInflater().inflate(
    				R.layout.dialog_main1, null);

    		listView = (ListView) convertView.findViewById(R.id.listview);
    		buttonCancel = (Button) convertView.findViewById(R.id.btnCancel);
    		buttonOk = (Button) convertView.findViewById(R.id.btnOk);
    		TextView tit = (TextView) convertView.findViewById(R.id.tit);
    		adapter = new ItemSelectedAdapter(AppointmentUpdateActivity.this, itemList);
    		listView.setAdapter(adapter);
    		adapter.notifyDataSetChanged();
    		listView.invalidateViews();

    		listView.setOnItemClickListener(new OnItemClickListener() {

    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long arg3) {

    				// Clicking a row toggles its checkbox in the adapter; nothing is applied until
    				// OK is pressed.
    				AppointmentUpdateActivity.this.adapter.setCheckBox(position);

    			}

    		});
    		buttonCancel.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    	            if (progress != null) progress.dismiss();
    				dialog.dismiss();
    			}
    		});
    		buttonOk.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				String temp = "";
    				aoServiceSelected.clear();
    				// OK rebuilds duration and cost from zero: every checked add-on is added, then
    				// the base service when one is chosen. For example, add-ons of 15/10 and 30/20
    				// with a 60/40 service give 105 and 70.
    				duration = 0;
    				cost = 0;
    				for (Items hold : adapter.getAllData() )
    				    if (hold.isCheckbox()) {
    				        temp += " " + hold.getName();
                			String selectedAoService = hold.getName(); 
                			String aoServiceId = Services.getServiceIdByName(selectedAoService, locationId, headquartersId, context);
                			float[] serviceData = Services.getServiceData(aoServiceId, context);
                			duration += (int)serviceData[0];
                			cost     += serviceData[1];
                			aoServiceSelected.add(selectedAoService);
                			// States are rewritten for every item, so an unchecked add-on also
                			// starts unchecked the next time the dialog opens.
                			aoServiceStates.put(selectedAoService, true);
                    } else {
                        String selectedAoService = hold.getName(); 
                        aoServiceStates.put(selectedAoService, false);
                    }
    				if (servicesAvailable) {
    				    String serviceId;
    				    if (!fieldsToShow.contains("service_id")) {
    				        // The base service comes from the hidden-field serviceId, or from the
    				        // service spinner's current title.
    				        serviceId = AppointmentUpdateActivity.this.serviceId;
    				    } else {
    				        Spinner sp = (Spinner) findViewById(fieldIds.get("service_id"));
    				        serviceId = Services.getServiceIdByName(sp.getSelectedItem().toString(), locationId, headquartersId, context);
    				    }
    				    float[] serviceData = Services.getServiceData(serviceId, context);
    					duration += (int)serviceData[0];
    					cost     += serviceData[1];
    				}
    				if (fieldsToShow.contains("duration")) {
    					Spinner sp = (Spinner) findViewById(fieldIds.get("duration"));
    					sp.setSelection(Times.getDurations(defaultStartTime).indexOf(Times.formatDuration(0, duration))+1);
    				}			
    				if (fieldsToShow.contains("cost")) {
    					updateServicesCost();
    				}			
    				if (progress != null) progress.dismiss();
    				dialog.dismiss();
    			}
    		});

    		dialog.setContentView(convertView);
    		dialog.show();

    	}
        /**
         * Formats cost with at least two decimals. Float.toString gives values such as "50.0",
         * which is padded to "50.00", and "12.5" becomes "12.50"; "12.25" stays as it is.
         */
        private void updateServicesCost() {
            String costStr = Float.toString(cost);
            if (costStr.split("\\.")[1].length() == 0) costStr = costStr+"00";
            if (costStr.split("\\.")[1].length() == 1) costStr = costStr+"0";
            EditText et = (EditText) findViewById(fieldIds.get("cost"));
            et.setText(costStr);
        }
        /**
         * Requests the customer's extras, and the reply goes to getCustomerExtraReceiver. The
         * progress dialog appears only once the request is sent; offline, only a toast is shown.
         */
        private void getCustomerExtras(String customerId) {
            httpParams = new HashMap<String, String>();
            httpParams.put("resource", "customers");
            httpParams.put("action", "getcustomerextra");
            httpParams.put("customer_id", customerId);
            httpParams.put("location_id", locationId);
            if (Network.isOnline(this)) {
                RestTask getPackages = new RestTask(this, getCustomerExtrasAction, null, false);
                getPackages.execute(httpParams);
                progress = ProgressDialog.show(this, null, "Getting data...", true);
            } else {
                Toast.makeText(getApplicationContext(), R.string.offlineAlert,
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Builds the package list with a leading "No <package>" entry and a blank detail, so
         * package i sits at position i+1; the appointment's package_name picks the selection. On a
         * parse error only the entries read so far remain, and -1 is passed to setSelection when
         * nothing matched.
         */
        private void parseCustomerAPIResult(String apiResult) {
            JSONObject getCustomerExtraResponse = null;
            ArrayList<String> list          = new ArrayList<String>();
            ArrayList<String> detailsList   = new ArrayList<String>();
            list.add("No "+displayNames.get("customer_package_id"));
            detailsList.add("");
            String packageName = appointment.get("package_name");
            int position = -1;
            try {
                getCustomerExtraResponse = new JSONObject(apiResult);
                packageArray  = getCustomerExtraResponse.getJSONArray("data")
                                        .getJSONObject(0) 
                                        .getJSONArray("packages");
                int packageCount = packageArray.length();
                
                for (int i = 0; i < packageCount; i++) {
                    if (packageArray.getJSONObject(i).getString("name").equals(packageName)) position = i;
                    list.add(packageArray.getJSONObject(i).getString("name"));
                    detailsList.add(packageArray.getJSONObject(i).getString("detailsText"));
                }
            } catch (JSONException e) {
                Log.e(tag, "Couldn't access customer packages: " + e.getMessage());
                Crashlytics.logException(e);
            }
            // The package spinner exists only when packages are shown.
            if (fieldsToShow.contains("customer_package_id")) {
                Spinner sp = (Spinner) findViewById(fieldIds.get("customer_package_id"));
                TitleSubtitleAdapter tstAdapter = new TitleSubtitleAdapter(context, R.layout.title_subtitle_item, list, detailsList);
                sp.setAdapter(tstAdapter);
                if (position >= 0) position++;
                sp.setSelection(position);
            }
            
        }
          
        /**
         * Requests staff extras for the given employee, the current locationId and the date
         * spinner's date; nothing is sent under view-only access. It needs the date spinner, which
         * exists because date is always shown. No progress dialog is shown for this request.
         */
        private void getEmployeeExtras(String employeeId, String roomId, String serviceId) {
            if (!accessType.equals("v")) {
                Spinner sp = (Spinner) findViewById(fieldIds.get("date"));
                String date = Months.convertDate(sp.getSelectedItem().toString(), "EEE, MMM d, yyyy", "yyyyMMdd");
                httpParams = new HashMap<String, String>();
                httpParams.put("resource", "staff");
                httpParams.put("action", "getstaffextra");
                httpParams.put("employee_id", employeeId);
                httpParams.put("location_id", locationId);
                httpParams.put("date", date);
                // A room of "" or "0" counts as no room.
                if (roomId != null && !roomId.equals("") && !roomId.equals("0")) httpParams.put("room_id", roomId);
                // The service is sent only when add-ons are assigned per service.
                if (serviceId != null && !serviceId.equals("")) {
                    if (assignedAddons.equalsIgnoreCase("yes")) {
                        httpParams.put("service_id", serviceId);
                    }
                }
                if (Network.isOnline(this)) {
                    RestTask rt = new RestTask(this, getEmployeeExtrasAction, null, false);
                    rt.execute(httpParams);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.offlineAlert,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        /**
         * Marks the appointment's add-ons as selected. addOnService_id is a comma-separated list
         * of ids, each mapped to its title; a null or empty value marks nothing.
         */
        private void setAddonServices() {
            String cursorAoServiceIds = appointment.get("addOnService_id");
            Log.e("kim","kim"+cursorAoServiceIds);
            
            if (cursorAoServiceIds != null) {
            	if(!(cursorAoServiceIds.isEmpty())){
            		String temp[] = cursorAoServiceIds.split(",");
	            	for (String cursorAoServiceId : temp) {
	                    String aoService = Services.getServiceName(cursorAoServiceId, context); 
	                    aoServiceSelected.add(aoService);
	                    aoServiceStates.put(aoService, true);
	                }
        	} }
           
            
        }
        /**
         * Collects every drawn field by its id, checks the required fields, and fills hidden
         * fields from stored state. It then either lists the missing fields or submits.
         */
        public void saveAppointment() {
            httpParams = new HashMap<String, String>();
            // Each save checks against a fresh copy, so a field filled on an earlier try is still
            // required now.
            ArrayList<String> tempRequiredArray = new ArrayList<String>(requiredFields);
            
            // Ids without a view, meaning fields that were not drawn, are skipped.
            for(int i=0; i<fieldIdsCount; i++) {
                View tempView = findViewById(i);
                if (tempView != null) {
                    String data = "";
                    String fieldName = "";
                    // The widget type is matched by its exact class name, so each branch handles
                    // only that exact class.
                    if (tempView.getClass().toString().equalsIgnoreCase("class android.widget.CheckBox")) {
                        CheckBox cb = (CheckBox) findViewById(i);
                        fieldName = cb.getTag().toString();
                        data = Boolean.toString(cb.isChecked());
                        if (fieldName.equals("emailCust"))   flurryParams.put("emailCustomer", data);
                        if (fieldName.equals("emailStaff"))   flurryParams.put("emailStaff", data);
                    }else if (tempView.getClass().toString().equalsIgnoreCase("class android.widget.Button")) {
                        Button btn = (Button) findViewById(i);
                        fieldName = btn.getTag().toString();
                        int count = 0;
                        for (String aoService : aoServiceSelected) {
                            if (count > 0) data += ",";
                            data += Services.getServiceIdByName(aoService, locationId, headquartersId, context);
                            count++;
                        }
                        flurryParams.put("addOns", count > 0 ? "yes" : "no"); 
                    } else if (tempView.getClass().toString().equalsIgnoreCase("class android.widget.EditText")) {
                        EditText et = (EditText) findViewById(i);
                        fieldName = et.getTag().toString();
                        // The customer is always the appointment's own; the text field is for
                        // display only.
                        if (fieldName.equalsIgnoreCase("customer_id")) {
                            data = appointment.get("customer_id");
                        } else if (fieldName.equalsIgnoreCase("pet_id") || fieldName.equalsIgnoreCase("child_id")) {
                            // Pet and child are both sent under pet_id. With no new pick, the
                            // appointment's pet_id is kept and the child requirement is dropped; a
                            // picked child with a non-empty id also meets that requirement.
                            if(petChild == null) {
                                data = appointment.get("pet_id");
                                fieldName = "pet_id";
                                tempRequiredArray.remove("child_id");
                            } else {
                                fieldName = "pet_id";
                                if (petsOrChildren.equalsIgnoreCase("pets")) {
                                    data = petChild.get("pet_id");
                                    flurryParams.put("pet", petChildOldNew); 
                                } else if (petsOrChildren.equalsIgnoreCase("children")) {
                                    data = petChild.get("child_id");
                                    flurryParams.put("child", petChildOldNew); 
                                    if(data.length()>0) tempRequiredArray.remove("child_id");  
                                }
                            }
                        } else {
                            data = et.getText().toString();
                        }
                    } else if (tempView.getClass().toString().equalsIgnoreCase("class android.widget.Spinner")) {
                        Spinner sp = (Spinner) findViewById(i);
                        fieldName = sp.getTag().toString();
                        int position = sp.getSelectedItemPosition();
                        // A spinner left at its placeholder sends an empty value. Spots has no
                        // placeholder and status is looked up by name at any position, so only the
                        // other spinners subtract one from the position to get a list index.
                        if (position > 0 || fieldName.equalsIgnoreCase("spots") || fieldName.equalsIgnoreCase("status_id")) {
                            if (!fieldName.equalsIgnoreCase("spots") && !fieldName.equalsIgnoreCase("status_id")) position--;
                                if (fieldName.equalsIgnoreCase("employee_id")) {
                                    // The index is resolved against currentLocationId, the
                                    // location the employee list was built for.
                                    data = Employees.getEmployeeId(position, currentLocationId, this);
                                } else if (fieldName.equalsIgnoreCase("c_id")) {
                                    data = Locations.getLocationIdByName(sp.getSelectedItem().toString(), this);
                                } else if (fieldName.equalsIgnoreCase("room_id")) {
                                    data = Rooms.getRoomIdByScreenName(sp.getSelectedItem().toString(), this);
                                } else if (fieldName.equalsIgnoreCase("service_id")) {
                                    data = Services.getServiceIdByName(sp.getSelectedItem().toString(), locationId, headquartersId, this);
                                    httpParams.put("service", sp.getSelectedItem().toString());  
                                } else if (fieldName.equalsIgnoreCase("duration")) {
                                    // Duration and start time are turned back into raw values by
                                    // position, so their lists must be built with the same
                                    // defaultStartTime as in onCreate.
                                    data = Times.getDurationRaw(position, defaultStartTime);
                                } else if (fieldName.equalsIgnoreCase("customer_package_id")) {
                                    try {
                                        // position is now an index into packageArray, in the order
                                        // parseCustomerAPIResult used.
                                        data = packageArray.getJSONObject(position).getString("customer_package_id");
                                    } catch (JSONException e) {
                                        Log.e(tag, "Couldn't set date: " + e.getMessage());
                                    }
                                } else if (fieldName.equalsIgnoreCase("date")) {
                                    data = Months.convertDate(sp.getSelectedItem().toString(), "EEE, MMM d, yyyy", "yyyyMMdd");
                                    // The chosen date and the stored "today" are both yyyyMMdd
                                    // integers, so numeric order matches calendar order; the
                                    // comparison only labels the analytics event.
                                    int date    = Integer.parseInt(Months.convertDate(sp.getSelectedItem().toString(), "EEE, MMM d, yyyy", "yyyyMMdd"));
                                    int today   = Integer.parseInt(loginPreferences.getString("today", ""));
                                    String advance;
                                    if      (date == today) advance = "today";
                                    else if (date < today)  advance = "beforeToday";
                                    else                    advance = "afterToday";
                                    flurryParams.put("advance", advance);
                                } else if (fieldName.equalsIgnoreCase("start_time")) {
                                    data = Times.getStartTimeRaw(position, 0, 0, defaultStartTime);
                                    flurryParams.put("time", Times.getStartTimeRaw(position, 0, 0, defaultStartTime)); 
                                } else if (fieldName.equalsIgnoreCase("status_id")) {
                                    data = AppointmentStatusTypes.getAppointmentStatusTypeIdByName(sp.getSelectedItem().toString(), this);
                                } else if (fieldName.equalsIgnoreCase("payment_type_id")) {
                                    data = PaymentTypes.getPaymentTypeId(position, this);
                                } else if (fieldName.equalsIgnoreCase("make_id")) {
                                    data = VehicleMakes.getVehicleMakeId(position, this);
                                } else if (fieldName.equalsIgnoreCase("model_id")) {
                                    data = VehicleModels.getVehicleModelIdByName(sp.getSelectedItem().toString(), this);
                                } else {
                                    data = sp.getSelectedItem().toString();
                                }
                            }
                        }
                    // A required field is sent only when it has data, and it is then removed from
                    // tempRequiredArray. Whatever remains in the list after the loop is therefore
                    // exactly the required set still empty. Non-required fields are sent even when
                    // empty.
                    if(tempRequiredArray.contains(fieldName)) {
                        if(data.length()>0) {
                               httpParams.put(fieldName, data);
                            tempRequiredArray.remove(fieldName);
                         }
                    } else {
                        httpParams.put(fieldName, data);
                    }
                }
            }
                // Hidden fields are filled from the state kept by onCreate and the listeners.
                if (!fieldsToShow.contains("c_id")) {
                    httpParams.put("c_id", locationId);
                }
                if (!fieldsToShow.contains("employee_id")) {
                    httpParams.put("employee_id", employeeId);
                }
                if (!fieldsToShow.contains("service_id")) {
                    String serviceName = Services.getServiceName(serviceId, context);  
                    httpParams.put("service_id", serviceId);
                    httpParams.put("service", serviceName);
                }
                if (!fieldsToShow.contains("duration")) {
                    httpParams.put("duration", Integer.toString(duration));
                }
                if (!fieldsToShow.contains("cost")) {
                    httpParams.put("cost", Float.toString(cost));
                }
            
            // Any required field still in the list stops the save and is shown by its display
            // name.
            if (tempRequiredArray.size() > 0) {
                String[] requiredArray = new String[tempRequiredArray.size()];
                int count = 0;
                for (String requiredField : tempRequiredArray) {
                    requiredArray[count] = displayNames.get(requiredField);
                    count++;
                }
                alertRequired(requiredArray);
            } else {
                if (httpParams.size() > 0) submitAppointment();
            }
        }
        
        
	
        /**
         * Lists the missing fields as plain items; OK only closes the dialog.
         */
        private void alertRequired(String[] requiredArray) {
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
         * Adds the resource, action and appointment id to the collected fields and sends them. The
         * timed analytics event started here is ended by updateAppointmentReceiver; offline, only
         * a toast appears.
         */
        private void submitAppointment() {
            httpParams.put("resource", "appointments");
            httpParams.put("action", "updateappointment");
            httpParams.put("appt_id", appointmentId);
            if (Network.isOnline(this)) {
                RestTask updateAppointmentTask = new RestTask(this, updateAppointmentAction, null, false);
                updateAppointmentTask.execute(httpParams);
                FlurryAgent.logEvent("appointmentUpdate", flurryParams, true);
                progress = ProgressDialog.show(this, null, "Updating "+appointmentTerm, true);
            } else {
                Toast.makeText(getApplicationContext(), R.string.offlineAlert,
                        Toast.LENGTH_LONG).show();
            }
        }
        
        /**
         * message is the friendly error with its ": " prefix, or empty.
         */
        private void showNotUpdatedAlert(String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setMessage(appointmentTerm+" Update Failed"+message)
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
        
        /**
         * The alert cannot be cancelled; its only button broadcasts the logout action and then
         * opens LoginActivity with the logout extra.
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
