/*
 * Builds and runs a form for creating an appointment. onCreate reads account settings from several
 * SharedPreferences files and a local table of extra appointment fields. From these it decides
 * which fields show and which are required, then draws one labelled widget per shown field, each
 * tagged with its field name and a fixed numeric id from fieldIds. Picking staff, location, room,
 * service or date sends a staff-extras REST request, and its broadcast reply refills the room,
 * service and add-on choices; a chosen existing customer triggers a package request the same way.
 * Saving walks the widgets by id, collects non-empty values and either lists missing required
 * fields or posts the appointment, closing the activity when the reply reports success.
 */
package com.ixlezo.ixlezo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.ixlezo.ixlezo.Adapters.TitleSubtitleAdapter;
import com.ixlezo.ixlezo.Objects.AppointmentStatusTypes;
import com.ixlezo.ixlezo.Objects.Dates;
import com.ixlezo.ixlezo.Objects.Employees;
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
 * Activity behind the create form; it also acts as the click listener for the add-on button. The
 * three broadcast receivers are registered in onResume and unregistered in onPause, so REST
 * replies are handled only between those two calls.
 */
public class AppointmentCreateActivity extends SherlockActivity implements
		OnClickListener {
	private static String tag = "AppointmentCreateActivity";
	/**
	 * Broadcast action used both to start the customer-extras RestTask and to register
	 * getCustomerExtraReceiver, so the reply reaches that receiver; the same pairing applies to
	 * the two actions below.
	 */
	private final String getCustomerExtrasAction = "com.appointment-plus.customers.getCustomerExtras";
	private final String getEmployeeExtrasAction = "com.appointment-plus.employees.getEmployeeExtras";
	private final String createAppointmentAction = "com.appointment-plus.appointments.createAppointment";
	private ScrollView sv;
	private LinearLayout ll;
	/**
	 * When true, the next staff-extras reply rebuilds the room spinner. Room selection clears it
	 * so that the reply does not wipe the room just picked.
	 */
	private boolean resetRooms = true;
	/**
	 * When true, the next staff-extras reply rebuilds the service spinner. Service selection
	 * clears it so the reply only refreshes the add-on list.
	 */
	private boolean resetServices = true;
	/**
	 * Set after the first successful staff-extras reply; until then, date changes do not send a
	 * new request.
	 */
	private boolean dateAvailable = false;
	/**
	 * True once a real service is chosen, or from the start when the service picker is hidden. The
	 * add-on dialog adds the base service's duration and cost only while this is set.
	 */
	private boolean servicesAvailable = false;
	/**
	 * Both pickers return with request code 1, so this flag records which one was opened and tells
	 * onActivityResult how to read the result.
	 */
	private boolean customerSelect = true;
	private JSONObject createResponse;
	private JSONArray serviceArray;
	private JSONArray roomsArray;
	/**
	 * Packages from the last customer-extras reply. Spinner position p maps to index p-1 here
	 * because the spinner's first row is the "No package" entry.
	 */
	private JSONArray packageArray;
	private JSONArray aoServiceArray;
	private Map<String, String> httpParams;
	private Cursor appointmentLevelFieldsCursor;
	private ProgressDialog progress;
	private String locationId;
	private String staffOrRoomsId;
	private String staffOrRoomsIdName;
	private String currentLocationId;
	private String headquartersId;
	/**
	 * Empty until a customer is picked. The pet/child picker refuses to open while it is empty,
	 * and an empty value leaves customer_id in the required list when saving.
	 */
	private String customerId = "";
	private String customerString;
	private String customerOldNew = "new";
	private Map<String, String> customer;
	private EditText customerEditText;
	private String petChildString;
	private String petChildOldNew = "new";
	private Map<String, String> petChild;
	private EditText petsChildrenEditText;
	private String employeeId = "";
	private String roomId = "";
	private String serviceId = "";
	private String assignedAddons;
	/**
	 * Add-on titles shown in the dialog, kept in the same order as the keys of aoServiceStates.
	 * Both are filled in the same loops, so index i in one matches entry i in the other.
	 */
	private ArrayList<String> aoServiceList;
	/**
	 * Titles of the add-ons checked at the last OK in the dialog; saveAppointment turns them into
	 * a comma-separated id list.
	 */
	private ArrayList<String> aoServiceSelected;
	/**
	 * LinkedHashMap, so values() yields checked states in insertion order, matching aoServiceList
	 * for the dialog.
	 */
	private Map<String, Boolean> aoServiceStates;
	private Button aoButton;
	private String petsOrChildren;
	private String addOnServiceTermPlural;
	private String appointmentTerm;
	private String customerTerm;
	private String petChildTerm;
	private String locationTerm;
	private String roomTerm;
	private String serviceTerm;
	private String staffTerm;
	/**
	 * Total minutes for the chosen service plus checked add-ons; it is used to pick the duration
	 * spinner row and, when that spinner is hidden, sent as is.
	 */
	private int duration;
	private float cost;
	private Map<String, String> flurryParams;
	private int startTime;
	private int maxDays;
	private int minimumSlots;
	private int slots = 0;
	private int defaultStartTime;
	private String currentDate;
	/**
	 * All candidate field names in display order: fixed fields first, then fields from the local
	 * table, then notes and email flags. Only names also in fieldsToShow get widgets.
	 */
	private ArrayList<String> fields;
	private ArrayList<String> fieldsToShow;
	private ArrayList<String> requiredFields;
	private ArrayList<String> viewOnlyFields;
	private SQLiteAdapter appointmentLevelFieldsDbHelper;
	/**
	 * Maps every field name that may be drawn to its widget id (0 to 29). findViewById uses these
	 * ids, and saveAppointment scans exactly this range, so any drawn field must have an entry
	 * here.
	 */
	private Map<String, Integer> fieldIds;
	private Map<String, String> displayNames;
	private int fieldIdsCount;
	private SharedPreferences loginPreferences;
	private SharedPreferences.Editor loginPreferencesEditor;
	private SharedPreferences displayPreferences;
	private SharedPreferences userPreferences;
	private SharedPreferences apPreferences;
	private ActionBar actionBar;
	private Context context;

	/**
	 * Forces portrait whenever the configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Starts the analytics session for this screen; onStop ends it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000); // 60s countdown to FLurry
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Closes the local table helper opened in onCreate and unregisters the receivers registered in
	 * onResume. Each unregister must pair with a register, or Android throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onPause() {
		super.onPause();
		appointmentLevelFieldsDbHelper.close();
		unregisterReceiver(getCustomerExtraReceiver);
		unregisterReceiver(getEmployeeExtraReceiver);
		unregisterReceiver(createAppointmentReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Registers one receiver per REST action, so replies from RestTask broadcasts reach the
	 * matching handler.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(getCustomerExtraReceiver, new IntentFilter(
				getCustomerExtrasAction));
		registerReceiver(getEmployeeExtraReceiver, new IntentFilter(
				getEmployeeExtrasAction));
		registerReceiver(createAppointmentReceiver, new IntentFilter(
				createAppointmentAction));
	}

	/**
	 * Handles the result of both picker activities, which share request code 1; customerSelect
	 * decides which one answered. A null intent, for example when the picker is backed out of,
	 * leaves the form as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (customerSelect) {
			if (data != null) {
				// The picker returns the record as a JSON string; every key is copied into a
				// string map so later lookups such as "name" and "customer_id" work on plain
				// strings. If parsing fails, the map holds only the keys read before the error.
				customerString = data.getStringExtra("customer");
				customerOldNew = data.getStringExtra("customerOldNew");
				customer = new HashMap<String, String>();
				try {
					JSONObject customerObject = new JSONObject(customerString);
					for (@SuppressWarnings("unchecked")
					Iterator<String> iter = customerObject.keys(); iter
							.hasNext();) {
						String key = iter.next();
						customer.put(key, customerObject.getString(key));
					}
				} catch (JSONException e) {
					Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
				}
				customerEditText.setText(customer.get("name"));
				customerId = customer.get("customer_id");
				// Stores the chosen customer id under t_customer_id in loginPrefs before fetching
				// extras.
				loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
				loginPreferencesEditor = loginPreferences.edit();
				loginPreferencesEditor.putString("t_customer_id", customerId);
				loginPreferencesEditor.commit();
				// Only an existing ("old") customer can have packages, so only then are customer
				// extras requested; for a new customer the package spinner keeps its placeholder.
				if (customerOldNew.equalsIgnoreCase("old")) {
					getCustomerExtras(customerId);
				}
			}
		} else {
			if (data != null) {
				petChildString = data.getStringExtra("petChild");
				petChildOldNew = data.getStringExtra("petChildOldNew");
				petChild = new HashMap<String, String>();
				try {
					JSONObject petChildObject = new JSONObject(petChildString);
					for (@SuppressWarnings("unchecked")
					Iterator<String> iter = petChildObject.keys(); iter
							.hasNext();) {
						String key = iter.next();
						petChild.put(key, petChildObject.getString(key));
					}
				} catch (JSONException e) {
					Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
				}
				// Pets show pet_name; children show first and last name joined by a space, for
				// example "Ann Lee".
				if (petsOrChildren.equalsIgnoreCase("pets")) {
					petsChildrenEditText.setText(petChild.get("pet_name"));
				} else if (petsOrChildren.equalsIgnoreCase("children")) {
					petsChildrenEditText.setText(petChild.get("first_name")
							+ " " + petChild.get("last_name"));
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
	 * Save runs the full validate-and-submit path; Cancel closes the form without saving.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			saveAppointment();
			return true;
		case R.id.cancel:
			finish();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Builds the whole form. The order matters: preferences are read first, then field lists,
	 * display names and fieldIds are set up, and only then are widgets drawn, because the drawing
	 * helpers look up names and ids in those maps.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setIcon(R.drawable.ic_tranparent_icon);
		setContentView(R.layout.appointment_create_update);
		appointmentLevelFieldsDbHelper = new SQLiteAdapter(this);
		fieldIds = new HashMap<String, Integer>();
		displayNames = new HashMap<String, String>();
		aoServiceStates = new LinkedHashMap<String, Boolean>();
		fields = new ArrayList<String>();
		fieldsToShow = new ArrayList<String>();
		requiredFields = new ArrayList<String>();
		viewOnlyFields = new ArrayList<String>();
		aoServiceList = new ArrayList<String>();
		aoServiceSelected = new ArrayList<String>();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Start time and date passed in by the caller; they preselect the time and date
			// spinners further down.
			startTime = extras.getInt("startTime");
			currentDate = extras.getString("currentDate");
		}
		loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
		locationId = loginPreferences.getString("locationId", "");
		currentLocationId = loginPreferences.getString("locationId", "");
		staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
		staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName",
				"");
		displayPreferences = getSharedPreferences("displayPrefs", MODE_PRIVATE);
		apPreferences = getSharedPreferences("apPreferences", MODE_PRIVATE);
		// An empty number_in_group falls back to "0", so the spots list is empty unless the
		// minimum is also 0 or less.
		String slt = "";
		if (apPreferences.getString("number_in_group", "").length() > 0) {
			slt = apPreferences.getString("number_in_group", "");
		} else {
			slt = "0";
		}
		slots = Integer.parseInt(slt);
		// These three preferences must hold integer strings; Integer.parseInt throws on anything
		// else, including the empty default.
		minimumSlots = Integer.parseInt(apPreferences.getString(
				"number_in_group_min", ""));
		maxDays = Integer.parseInt(apPreferences.getString(
				"service_advance_admin", ""));
		defaultStartTime = Integer.parseInt(apPreferences.getString(
				"appt_start_times_default", ""));
		userPreferences = getSharedPreferences("userPreferences", MODE_PRIVATE);
		headquartersId = userPreferences.getString("h_id", "");
		assignedAddons = apPreferences.getString("assigned_addons", "");
		petsOrChildren = displayPreferences.getString("petsChildren",
				"children");
		addOnServiceTermPlural = apPreferences.getString(
				"addon_services_name_plural", "");
		appointmentTerm = apPreferences.getString("appts_name", "");
		customerTerm = apPreferences.getString("customers_name", "");
		petChildTerm = apPreferences.getString("pet_name", "");
		locationTerm = apPreferences.getString("location_name", "");
		roomTerm = apPreferences.getString("rooms_name", "");
		serviceTerm = apPreferences.getString("services_name", "");
		staffTerm = apPreferences.getString("staff_name", "");
		// Titles the screen with the account's own word for an appointment, for example "Booking
		// Create".
		this.setTitle(appointmentTerm + " Create");
		// The helper must have its table name set before open() and the sorted fetch; its cursor
		// supplies the account-specific extra fields read below.
		appointmentLevelFieldsDbHelper.tableName = "appointmentLevelFields";
		appointmentLevelFieldsDbHelper.open();
		appointmentLevelFieldsCursor = appointmentLevelFieldsDbHelper
				.fetchAllRecordsSorted();
		flurryParams = new HashMap<String, String>();
		flurryParams.put("accountNumber",
				loginPreferences.getString("accountNumber", ""));
		// Fixed field order for the top of the form; this list, not fieldsToShow, sets display
		// order.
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
		// Customer is always shown. Pet or child is shown according to the petsChildren display
		// setting.
		fieldsToShow.add("customer_id");
		if (petsOrChildren.equalsIgnoreCase("pets")) {
			fieldsToShow.add("pet_id");
		}
		if (petsOrChildren.equalsIgnoreCase("children")) {
			fieldsToShow.add("child_id");
		}
		// When the staff picker is hidden, the employee comes from the logged-in staff or room id
		// if that id belongs to an employee, otherwise from the first employee at the location.
		// saveAppointment sends it directly.
		if (!apPreferences.getString("hide_one_staff", "")
				.equalsIgnoreCase("yes")) {
			fieldsToShow.add("employee_id");
		} else {
			employeeId = staffOrRoomsIdName.equals("employee_id") ? staffOrRoomsId
					: Employees.getEmployeeId(0, locationId, context);
		}
		// When the service picker is hidden, the first service in the location's list (index 0,
		// kind 1) is used; its duration and cost are applied after the widgets are drawn.
		if (!apPreferences.getString("hide_one_service", "").equalsIgnoreCase(
				"yes")) {
			fieldsToShow.add("service_id");
		} else {
			serviceId = Services.getServiceId(0, locationId, headquartersId, 1,
					context);
		}
		if (displayPreferences.getString("showAddonServices", "")
				.equalsIgnoreCase("yes")) {
			fieldsToShow.add("addOnService_id");
		}
		if (!apPreferences.getString("hide_duration", "").equalsIgnoreCase(
				"yes")) {
			fieldsToShow.add("duration");
		}
		fieldsToShow.add("date");
		fieldsToShow.add("start_time");
		fieldsToShow.add("status_id");
		// Location, room, package, spots and cost fields each appear only when their account
		// setting is "yes". A single show_cost flag controls cost, tip and payment type together.
		if (apPreferences.getString("locations_share_staff", "")
				.equalsIgnoreCase("yes")) {
			fieldsToShow.add("c_id");
		}
		if (apPreferences.getString("room_sharing", "").equalsIgnoreCase("yes")) {
			fieldsToShow.add("room_id");
		}
		if (apPreferences.getString("use_packages", "").equalsIgnoreCase("yes")) {
			fieldsToShow.add("customer_package_id");
		}
		if (apPreferences.getString("show_spots_admin", "").equalsIgnoreCase(
				"yes")) {
			fieldsToShow.add("spots");
		}
		if (apPreferences.getString("show_cost", "").equalsIgnoreCase("yes")) {
			fieldsToShow.add("cost");
		}
		if (apPreferences.getString("show_cost", "").equalsIgnoreCase("yes")) {
			fieldsToShow.add("tip");
		}
		if (apPreferences.getString("show_cost", "").equalsIgnoreCase("yes")) {
			fieldsToShow.add("payment_type_id");
		}
		// Labels for each fixed field. Most come from the account's custom terms, so they may be
		// empty when a term preference is missing.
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
		// Required fields get red labels and are checked at save. Pet or child is required only
		// when force_children is "yes", and picker fields are required only if they are shown.
		requiredFields.add("customer_id");
		if (petsOrChildren.equalsIgnoreCase("pets")
				&& apPreferences.getString("force_children", "")
						.equalsIgnoreCase("yes")) {
			requiredFields.add("pet_id");
		}
		if (petsOrChildren.equalsIgnoreCase("children")
				&& apPreferences.getString("force_children", "")
						.equalsIgnoreCase("yes")) {
			requiredFields.add("child_id");
		}
		if (fieldsToShow.contains("employee_id")) {
			requiredFields.add("employee_id");
		}
		if (fieldsToShow.contains("c_id")) {
			requiredFields.add("c_id");
		}
		if (fieldsToShow.contains("room_id")) {
			requiredFields.add("room_id");
		}
		if (fieldsToShow.contains("service_id")) {
			requiredFields.add("service_id");
		}
		if (fieldsToShow.contains("duration")) {
			requiredFields.add("duration");
		}
		if (fieldsToShow.contains("spots")) {
			requiredFields.add("spots");
		}
		// Date, start time and status are always shown and always required.
		requiredFields.add("date");
		requiredFields.add("start_time");
		requiredFields.add("status_id");

		// Appends each account-defined field to fields and fieldsToShow with its display name. A
		// page_appt of "V" makes it view-only (disabled widget); "R" makes it required. Any other
		// value leaves it optional.
		appointmentLevelFieldsCursor.moveToFirst();
		while (!appointmentLevelFieldsCursor.isAfterLast()) {
			String fieldName = appointmentLevelFieldsCursor
					.getString(appointmentLevelFieldsCursor
							.getColumnIndex("field_name"));
			String displayName = appointmentLevelFieldsCursor
					.getString(appointmentLevelFieldsCursor
							.getColumnIndex("display_name"));
			String required = appointmentLevelFieldsCursor
					.getString(appointmentLevelFieldsCursor
							.getColumnIndex("page_appt"));
			fields.add(fieldName);
			fieldsToShow.add(fieldName);
			displayNames.put(fieldName, displayName);
			if (required.equals("V")) {
				viewOnlyFields.add(fieldName);
			} else if (required.equals("R")) {
				requiredFields.add(fieldName);
			}
			appointmentLevelFieldsCursor.moveToNext();
		}
		appointmentLevelFieldsCursor.close();
		// Notes and the two email checkboxes always come last, after the account-defined fields.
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
		displayNames.put("customer_notes", "Special Instructions from/for "
				+ customerTerm);
		displayNames.put("employee_notes", appointmentTerm
				+ " Notes (internal only)");
		displayNames.put("notes", customerTerm + " Notes");
		// Empty labels mark the checkbox rows; the label drawing below squeezes those rows with
		// negative margins, since the checkbox carries its own text.
		displayNames.put("emailCust", "");
		displayNames.put("emailStaff", "");
		// Ids are small integers so saveAppointment can scan them with a plain loop. The labels
		// use 1001, outside this range, so the scan never picks them up.
		fieldIds.put("customer_id", 0);
		fieldIds.put("employee_id", 1);
		fieldIds.put("c_id", 2);
		fieldIds.put("room_id", 3);
		fieldIds.put("service_id", 4);
		fieldIds.put("addOnService_id", 5);
		fieldIds.put("duration", 6);
		fieldIds.put("customer_package_id", 7);
		fieldIds.put("spots", 8);
		fieldIds.put("date", 9);
		fieldIds.put("start_time", 10);
		fieldIds.put("status_id", 11);
		fieldIds.put("cost", 12);
		fieldIds.put("tip", 13);
		fieldIds.put("payment_type_id", 14);
		fieldIds.put("po_number", 15);
		fieldIds.put("make_id", 16);
		fieldIds.put("model_id", 17);
		fieldIds.put("model_year", 18);
		fieldIds.put("other_vehicle", 19);
		fieldIds.put("vin", 20);
		fieldIds.put("odometer", 21);
		fieldIds.put("appt_id_unique", 22);
		fieldIds.put("customer_notes", 23);
		fieldIds.put("employee_notes", 24);
		fieldIds.put("notes", 25);
		fieldIds.put("emailCust", 26);
		fieldIds.put("emailStaff", 27);
		fieldIds.put("pet_id", 28);
		fieldIds.put("child_id", 29);
		// Thirty entries, so saveAppointment scans ids 0 to 29.
		fieldIdsCount = fieldIds.size();
		sv = (ScrollView) findViewById(R.id.appointmentCreateUpdateScrollView);
		ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		// Makes the container focusable but not in touch mode, which keeps the first edit text
		// from taking focus and opening the keyboard when the form appears.
		ll.setFocusable(true);
		ll.setFocusableInTouchMode(false);
		sv.addView(ll);
		int count = 0;
		// For each shown field, in fields order, adds a label row and then a control row to the
		// vertical layout. The control type depends on the field name; any name not matched below
		// becomes a plain edit text.
		for (String str : fields) {
			if (fieldsToShow.contains(str)) {
				RelativeLayout rltv = new RelativeLayout(this);
				rltv.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				LayoutParams rllptv = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				rllptv.rightMargin = 5;
				rllptv.leftMargin = 10;
				rllptv.topMargin = 5;
				rllptv.bottomMargin = 5;
				// An empty label would still take up space, so its margins are pulled in by 30
				// pixels top and bottom.
				if (displayNames.get(str).length() == 0) {
					rllptv.topMargin = -30;
					rllptv.bottomMargin = -30;
				}
				TextView tv = new TextView(this);
				tv.setLayoutParams(rllptv);
				tv.setText(displayNames.get(str));
				tv.setId(1001);
				tv.setTextColor(requiredFields.contains(str) ? Color.RED
						: Color.BLACK);
				rltv.addView(tv);
				ll.addView(rltv);
				count++;
				RelativeLayout rlct = new RelativeLayout(this);
				rlct.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				LayoutParams rllpct = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				rllpct.rightMargin = 5;
				rllpct.leftMargin = 10;
				// The customer field is not typed into: on touch-up it opens the customer list in
				// select mode. Returning true consumes every touch, so the edit text never handles
				// it.
				if (str.equalsIgnoreCase("customer_id")) {
					customerEditText = drawEditText(str, true);
					customerEditText.setLayoutParams(rllpct);
					rlct.addView(customerEditText);
					customerEditText
							.setOnTouchListener(new android.view.View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if (event.getAction() == MotionEvent.ACTION_UP) {
										customerSelect = true;
										Intent selectIntent = new Intent(
												getApplicationContext(),
												CustomCustomerListActivity.class);
										selectIntent.putExtra(
												"appointmentFunction", "select");
										startActivityForResult(selectIntent, 1);
									}
									return true;
								}
							});
				} else if (str.equalsIgnoreCase("pet_id")
						|| str.equalsIgnoreCase("child_id")) {
					petsChildrenEditText = drawEditText(str, true);
					petsChildrenEditText.setLayoutParams(rllpct);
					rlct.addView(petsChildrenEditText);
					petsChildrenEditText
							.setOnTouchListener(new android.view.View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Opens the pet/child list for the chosen customer only.
									// Without a customer, a toast asks for one first, using the
									// lower-cased customer term.
									if (event.getAction() == MotionEvent.ACTION_UP
											&& !customerId.equals("")) {
										customerSelect = false;
										Intent selectIntent = new Intent(
												getApplicationContext(),
												CustomPetsChildrenListActivity.class);
										selectIntent.putExtra(
												"appointmentFunction", "select");
										selectIntent.putExtra("customerId",
												customerId);
										startActivityForResult(selectIntent, 1);
									} else if (event.getAction() == MotionEvent.ACTION_UP
											&& customerId.equals("")) {
										Toast toast = Toast.makeText(context,
												"Select a "
														+ customerTerm
																.toLowerCase()
														+ " first",
												Toast.LENGTH_LONG);
										toast.show();
									}
									return true;
								}
							});
				} else if (str.equalsIgnoreCase("employee_id")) {
					// Staff spinner, with a "Select ..." row at position 0, so position p maps to
					// employee index p-1.
					final Spinner sp = drawSpinner(str,
							Employees.getEmployeeScreenNames(this, locationId),
							true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
					sp.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,
								View v, int position, long id) {
							if (position > 0) {
								// The list was filled for currentLocationId, which a later
								// location choice leaves as it is.
								employeeId = Employees.getEmployeeId(
										position - 1, currentLocationId, context);
								// After a staff choice, the location spinner is refilled with that
								// employee's locations. The current locationId is preselected at
								// index+1, or the prompt at 0 when indexOf returns -1.
								if (fieldsToShow.contains("c_id")) {
									Spinner spinner = (Spinner) findViewById(fieldIds
											.get("c_id"));
									ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
											context,
											R.layout.black_spinner,
											Locations
													.getLocationNamesByEmployeeId(
															employeeId, context));
									arrayAdapter.insert(
											"Select " + displayNames.get("c_id"), 0);
									arrayAdapter
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									spinner.setAdapter(arrayAdapter);
									spinner.setSelection(Locations
											.getLocationNamesByEmployeeId(
													employeeId, context)
											.indexOf(
													Locations.getLocationName(
															locationId, context)) + 1);
								}
								// A new employee can have different rooms and services, so both
								// lists are rebuilt when the reply arrives.
								resetRooms = true;
								resetServices = true;
								getEmployeeExtras(employeeId, roomId, serviceId);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Preselects the logged-in staff member when the login was by employee.
					// indexOf+1 skips the prompt row and falls back to the prompt when the name is
					// not found.
					if (staffOrRoomsIdName.equalsIgnoreCase("employee_id")) {
						sp.setSelection(Employees.getEmployeeScreenNames(this,
								locationId).indexOf(
								Employees.getEmployeeScreenName(staffOrRoomsId,
										this)) + 1);
					}
				} else if (str.equalsIgnoreCase("c_id")) {
					// The location list is built from employeeId at drawing time, which is only
					// set here if the staff picker is hidden.
					final Spinner sp = drawSpinner(str,
							Locations.getLocationNamesByEmployeeId(employeeId,
									this), true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
					sp.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,
								View v, int position, long id) {
							if (position > 0) {
								int i = position - 1;
								String selectedLocationId = Locations
										.getLocationIdByName(sp
												.getSelectedItem().toString(),
												context);
								// Reacts only to a real change of location: the id is stored, then
								// rooms and services are refetched for the new location.
								if (!selectedLocationId.equals(locationId)) {
									locationId = Locations
											.getLocationIdByName(
													sp.getSelectedItem()
															.toString(), context);
									resetRooms = true;
									resetServices = true;
									getEmployeeExtras(employeeId, roomId,
											serviceId);
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Without a staff picker, preselect the only available option
					if (!fieldsToShow.contains("employee_id")) {
						if (sp.getCount() == 2) {
							sp.setSelection(1);
						}
					}
				} else if (str.equalsIgnoreCase("room_id")) {
					// Room spinner. Its list may be replaced later by the staff-extras reply while
					// resetRooms is set.
					final Spinner sp = drawSpinner(str,
							Rooms.getRoomNames(this, locationId), true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
					sp.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,
								View v, int position, long id) {
							if (position > 0) {
								int i = position - 1;
								roomId = Rooms.getRoomIdByName(sp
										.getSelectedItem().toString(), context);
								// Keeps the room list as picked and asks only for services that
								// fit the room, and only once an employee is known.
								resetRooms = false;
								resetServices = true;
								if (!employeeId.equals("")) {
									getEmployeeExtras(employeeId, roomId,
											serviceId);
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Preselects the logged-in room when the login was by room, using the same
					// indexOf+1 rule as the staff spinner.
					if (staffOrRoomsIdName.equalsIgnoreCase("room_id")) {
						sp.setSelection(Rooms.getRoomNames(this, locationId)
								.indexOf(
										Rooms.getRoomName(staffOrRoomsId, this)) + 1);
					}
				} else if (str.equalsIgnoreCase("service_id")) {
					// Service spinner, filled at first with the location's services of kind 1;
					// later lists come from the staff-extras reply.
					final Spinner sp = drawSpinner(str, Services
							.getServiceNames(this, locationId, headquartersId,
									1), true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
					sp.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,
								View v, int position, long id) {
							if (position > 0) {
								serviceId = Services.getServiceIdByName(sp
										.getSelectedItem().toString(),
										locationId, headquartersId, context);
								// getServiceData returns minutes at [0] and cost at [1]; they
								// reset duration and cost to this service's own values.
								float[] serviceData = Services.getServiceData(
										serviceId, context);
								duration = (int) serviceData[0];
								cost = serviceData[1];
								if (fieldsToShow.contains("addOnService_id")) {
									// With assigned add-ons, the valid add-ons depend on the
									// service, so the selection is cleared and only the add-on
									// list is refetched. Otherwise the add-ons already checked are
									// added back, for example 60 + 15 minutes gives 75.
									if (assignedAddons.equalsIgnoreCase("yes")) {
										resetRooms = false;
										resetServices = false;
										aoServiceSelected.clear();
										getEmployeeExtras(employeeId, roomId,
												serviceId);
									} else {
										for (String str : aoServiceSelected) {
											float[] aoServiceData = Services
													.getServiceData(
															Services.getServiceIdByName(
																	str,
																	locationId,
																	headquartersId,
																	context),
															context);
											duration = duration
													+ (int) aoServiceData[0];
											cost = cost + aoServiceData[1];
										}
									}
								}
								// Selects the duration row whose text matches the total, offset by
								// one for the prompt row.
								if (fieldsToShow.contains("duration")) {
									Spinner spDuration = (Spinner) findViewById(fieldIds
											.get("duration"));
									spDuration
											.setSelection(Times.getDurations(
													defaultStartTime).indexOf(
													Times.formatDuration(0,
															duration)) + 1);
								}
								if (fieldsToShow.contains("cost")) {
									updateServicesCost();
								}
								servicesAvailable = true;
							} else if (position == 0 && servicesAvailable) {
								servicesAvailable = false;
								serviceId = "";
								resetRooms = false;
								resetServices = false;
								aoServiceSelected.clear();
								getEmployeeExtras(employeeId, roomId, serviceId);
								if (fieldsToShow.contains("duration")) {
									Spinner spDuration = (Spinner) findViewById(fieldIds
											.get("duration"));
									spDuration.setSelection(0);
								}
								cost = 0;
								if (fieldsToShow.contains("cost")) {
									updateServicesCost();
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Without a staff picker, preselect the only available option
					if (!fieldsToShow.contains("employee_id")) {
						if (sp.getCount() == 2) {
							sp.setSelection(1);
						}
					}
				} else if (str.equalsIgnoreCase("addOnService_id")) {
					// Add-ons are picked in a dialog opened by this button; onClick recognises it
					// by reference. Its tag lets saveAppointment name the field.
					aoButton = new Button(this);
					aoButton.setText("Select " + displayNames.get(str));
					aoButton.setGravity(Gravity.LEFT);
					aoButton.setGravity(Gravity.CENTER_VERTICAL);
					aoButton.setOnClickListener(this);
					aoButton.setId(fieldIds.get(str));
					aoButton.setTag(str);
					aoButton.setLayoutParams(rllpct);
					rlct.addView(aoButton);
				} else if (str.equalsIgnoreCase("duration")) {
					Spinner sp = drawSpinner(str,
							Times.getDurations(defaultStartTime), true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
				} else if (str.equalsIgnoreCase("customer_package_id")) {
					// Package spinner starts with only the "No package" row; customer extras
					// replace its adapter.
					ArrayList<String> emptyList = new ArrayList<String>();
					final Spinner sp = drawSpinner(str, emptyList, true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
				} else if (str.equalsIgnoreCase("spots")) {
					// Spots run from the minimum to the maximum group size, with no prompt row.
					// For example, minimum 1 and maximum 3 give "1", "2", "3", and position 0
					// means 1.
					ArrayList<String> slotsList = new ArrayList<String>();
					for (int i = minimumSlots; i <= slots; i++) {
						slotsList.add(Integer.toString(i));
					}
					Spinner sp = drawSpinner(str, slotsList, false, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
				} else if (str.equalsIgnoreCase("date")) {
					// Date spinner. A change refetches staff extras only after the first reply has
					// arrived and only when no_overrides is "yes", and it rebuilds rooms but not
					// services.
					Spinner sp = drawSpinner(str,
							Dates.getDatesList(maxDays), true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
					sp.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,
								View v, int position, long id) {
							if (position > 0) {
								int i = position - 1;
								if (dateAvailable
										&& apPreferences.getString(
												"no_overrides", "")
												.equalsIgnoreCase("yes")) {
									resetRooms = true;
									getEmployeeExtras(employeeId, roomId,
											serviceId);
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Preselects the date passed in by the caller by finding it in the parallel
					// list of raw dates. If it is absent, indexOf gives -1 and the prompt row is
					// shown.
					sp.setSelection(Dates.getAPDatesList(maxDays).indexOf(
							currentDate) + 1);
				} else if (str.equalsIgnoreCase("start_time")) {
					// In 24-hour mode each label is converted one by one, so row positions still
					// match the 12-hour list used to preselect and to read the raw start time.
					ArrayList<String> timeList = Times.getStartTimes(0, 0,
							defaultStartTime);
					Spinner sp;
					if (Times.getTimeFormate(context) == 24) {
						ArrayList<String> militaryTimeList = new ArrayList<String>();
						for (int cnt = 0; cnt < timeList.size(); cnt++) {
							militaryTimeList.add(Times
									.convert24HoursMinTimeFormate(timeList
											.get(cnt)));
						}
						sp = drawSpinner(str, militaryTimeList, true, false);
					} else {
						sp = drawSpinner(str, timeList, true, false);
					}
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
					// Preselects the caller's start slot at its index in the raw list plus one for
					// the prompt row.
					sp.setSelection(Times.getStartTimes(0, 0, defaultStartTime)
							.indexOf(Times.getSlotTime(startTime, false)) + 1);
				} else if (str.equalsIgnoreCase("status_id")) {
					// Status has no prompt row. With exactly two statuses, the second one is
					// preselected.
					Spinner sp = drawSpinner(str,
							AppointmentStatusTypes
									.getAppointmentStatusTypes(this), false,
							false);
					if (sp.getCount() == 2) {
						sp.setSelection(1);
					}
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
				} else if (str.equalsIgnoreCase("payment_type_id")) {
					// Payment type has a prompt row, so a count of 2 means one real option, which
					// is preselected.
					Spinner sp = drawSpinner(str,
							PaymentTypes.getPaymentTypes(this), true, false);
					if (sp.getCount() == 2) {
						sp.setSelection(1);
					}
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
				} else if (str.equalsIgnoreCase("make_id")) {
					// Choosing a make refills the model spinner with that make's models,
					// auto-selecting a lone model. Choosing the prompt empties it down to its own
					// prompt.
					Spinner sp = drawSpinner(str,
							VehicleMakes.getVehicleMakeDescriptions(this),
							true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
					sp.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,
								View v, int position, long id) {
							Spinner spModels = (Spinner) findViewById(fieldIds
									.get("model_id"));
							if (position > 0) {
								String makeId = VehicleMakes.getVehicleMakeId(
										position - 1, context);
								ArrayAdapter<String> adapterModels = new ArrayAdapter<String>(
										context, R.layout.black_spinner,
										VehicleModels
												.getVehicleModelDescriptions(
														makeId, context));
								adapterModels.insert(
										"Select " + displayNames.get("model_id"), 0);
								adapterModels
										.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spModels.setAdapter(adapterModels);
								if (spModels.getCount() == 2) {
									spModels.setSelection(1);
								}
							} else if (position == 0) {
								ArrayAdapter<String> adapterModels = new ArrayAdapter<String>(
										context,
										R.layout.black_spinner,
										new ArrayList<String>());
								adapterModels.insert(
										"Select " + displayNames.get("model_id"), 0);
								adapterModels
										.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spModels.setAdapter(adapterModels);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				} else if (str.equalsIgnoreCase("model_id")) {
					Spinner sp = drawSpinner(str,
							VehicleModels.getVehicleModelDescriptions("0", this),
							true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
				} else if (str.equalsIgnoreCase("model_year")) {
					Spinner sp = drawSpinner(str, Dates.getVehicleYearList(),
							true, false);
					sp.setLayoutParams(rllpct);
					rlct.addView(sp);
				} else if (str.equalsIgnoreCase("emailCust")) {
					// Email checkboxes start checked when the account default for that recipient
					// is "yes".
					CheckBox cb = drawCheckBox(str, customerTerm,
							"default_make_cust");
					cb.setLayoutParams(rllpct);
					rlct.addView(cb);
				} else if (str.equalsIgnoreCase("emailStaff")) {
					CheckBox cb = drawCheckBox(str, staffTerm,
							"default_make_staff");
					cb.setLayoutParams(rllpct);
					rlct.addView(cb);
				} else {
					// Any other field, including account-defined ones without a special widget, is
					// a free-text edit text. Special instructions start from the account's default
					// text.
					EditText et = drawEditText(str, false);
					if (str.equalsIgnoreCase("customer_notes")) {
						et.setText(apPreferences.getString(
								"spec_inst_default_admin", ""));
					}
					et.setLayoutParams(rllpct);
					rlct.addView(et);
				}
				ll.addView(rlct);
			}
		}
		// With the service picker hidden, the service fixed in onCreate counts as chosen from the
		// start. The add-on list is filled from the location's services of kind 2, and duration
		// and cost take the fixed service's values.
		if (!fieldsToShow.contains("service_id")) {
			servicesAvailable = true;
			ArrayList<String> list = Services.getServiceNames(this, locationId,
					headquartersId, 2);
			for (String str : list) {
				aoServiceList.add(str);
				aoServiceStates.put(str, false);
			}
			float[] serviceData = Services.getServiceData(serviceId, this);
			duration = (int) serviceData[0];
			if (fieldsToShow.contains("duration")) {
				Spinner spDuration = (Spinner) findViewById(fieldIds
						.get("duration"));
				spDuration.setSelection(Times.getDurations(defaultStartTime)
						.indexOf(Times.formatDuration(0, duration)) + 1);
			}
			cost = serviceData[1];
			if (fieldsToShow.contains("cost")) {
				updateServicesCost();
			}
		}
	}

	/**
	 * Creates a spinner whose id and tag come from the field name; the name must be in fieldIds,
	 * or unboxing the missing id throws. With addSelectOption, row 0 is a prompt and callers
	 * subtract one from the position.
	 */
	private Spinner drawSpinner(String fieldName, List<String> list,
			boolean addSelectOption, boolean initial) {
		Spinner sp = new Spinner(this);
		sp.setPrompt(displayNames.get(fieldName));
		sp.setId(fieldIds.get(fieldName));
		sp.setTag(fieldName);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.black_spinner, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Packages use "No ..." as their first row, because leaving it selected is a valid choice
		// rather than a missing one.
		String s = fieldName.equalsIgnoreCase("customer_package_id") ? "No "
				: "Select ";
		if (addSelectOption) {
			adapter.insert(s + displayNames.get(fieldName), 0);
		}
		sp.setAdapter(adapter);
		// View-only fields from the local table are shown but disabled.
		if (viewOnlyFields.contains(fieldName)) {
			sp.setEnabled(false);
		}
		return sp;
	}

	/**
	 * Creates an edit text with the field's id and tag; view-only fields are disabled. Like
	 * drawSpinner, it needs a fieldIds entry for the name.
	 */
	private EditText drawEditText(String fieldName, boolean initial) {
		EditText et = new EditText(this);
		et.setId(fieldIds.get(fieldName));
		et.setTag(fieldName);
		et.setTextColor(Color.BLACK);
		et.setLinkTextColor(Color.BLACK);
		if (viewOnlyFields.contains(fieldName)) {
			et.setEnabled(false);
		}
		return et;
	}

	/**
	 * Creates an email checkbox labelled "Send <appointment> Email to <who>", checked when the
	 * given preference is "yes".
	 */
	private CheckBox drawCheckBox(String fieldName, String emailWho,
			String preference) {
		CheckBox cb = new CheckBox(this);
		cb.setId(fieldIds.get(fieldName));
		cb.setTag(fieldName);
		cb.setText("Send " + appointmentTerm + " Email to " + emailWho);
		cb.setTextColor(Color.BLACK);
		cb.setChecked(apPreferences.getString(preference, "").equalsIgnoreCase(
				"yes"));
		return cb;
	}

	/**
	 * Unboxes the map's states in iteration order for the dialog. Every value stored in
	 * aoServiceStates is an explicit true or false, so unboxing meets no nulls.
	 */
	private boolean[] toPrimitiveArray(final Collection<Boolean> booleanCollection) {
		final boolean[] primitives = new boolean[booleanCollection.size()];
		int index = 0;
		for (Boolean object : booleanCollection) {
			primitives[index++] = object;
		}
		return primitives;
	}

	public void onClick(View v) {
		if (v == aoButton) {
			showAddonServices();
		}
	}

	/**
	 * Shows the add-on choices with their last saved checks. Ticking a box does nothing until OK,
	 * which then recomputes duration and cost from scratch; Cancel keeps the earlier state.
	 */
	private void showAddonServices() {
		final CharSequence[] items = aoServiceList.toArray(new String[aoServiceList.size()]);
		final boolean[] states = toPrimitiveArray(aoServiceStates.values());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMultiChoiceItems(items, states,
				new OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
					}
				}).setCancelable(true).setTitle(addOnServiceTermPlural)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Reads the checks from the dialog's list view rather than from the
						// per-click callback, which is empty.
						SparseBooleanArray checked = ((AlertDialog) dialog)
								.getListView().getCheckedItemPositions();
						int itemsSize = items.length;
						// Totals restart at zero, so repeated OKs do not add twice. For example,
						// checked add-ons of 15 and 30 minutes plus a 60-minute service give 105.
						duration = 0;
						cost = 0;
						aoServiceSelected.clear();
						for (int i = 0; i < itemsSize; i++) {
							if (checked.get(i)) {
								String selectedAoService = aoServiceList.get(i);
								float[] aoServiceData = Services
										.getServiceData(Services
												.getServiceIdByName(
														selectedAoService,
														locationId,
														headquartersId, context),
												context);
								duration = duration + (int) aoServiceData[0];
								cost = cost + aoServiceData[1];
								aoServiceSelected.add(selectedAoService);
								aoServiceStates.put(selectedAoService, true);
							} else {
								String selectedAoService = aoServiceList.get(i);
								aoServiceStates.put(selectedAoService, false);
							}
						}
						// The base service is added only once one is chosen. Its id comes from the
						// fixed serviceId when the picker is hidden, otherwise from the spinner's
						// current title.
						if (servicesAvailable) {
							String selectedServiceId;
							if (!fieldsToShow.contains("service_id")) {
								selectedServiceId = serviceId;
							} else {
								Spinner spServices = (Spinner) findViewById(fieldIds
										.get("service_id"));
								selectedServiceId = Services.getServiceIdByName(
										spServices.getSelectedItem()
												.toString(), locationId,
										headquartersId, context);
							}
							float[] serviceData = Services.getServiceData(
									selectedServiceId, context);
							duration = duration + (int) serviceData[0];
							cost = cost + serviceData[1];
						}
						if (fieldsToShow.contains("duration")) {
							Spinner spDuration = (Spinner) findViewById(fieldIds
									.get("duration"));
							spDuration.setSelection(Times.getDurations(
									defaultStartTime).indexOf(
									Times.formatDuration(0, duration)) + 1);
						}
						if (fieldsToShow.contains("cost")) {
							updateServicesCost();
						}
					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows cost with at least two decimals. Float.toString(12.5f) gives "12.5", which becomes
	 * "12.50"; "12.25" is left as it is.
	 */
	private void updateServicesCost() {
		String costStr = Float.toString(cost);
		String[] costStrSplit = costStr.split("\\.");
		if (costStrSplit[1].length() == 1) {
			costStr = costStr + "0";
		}
		EditText et = (EditText) findViewById(fieldIds.get("cost"));
		et.setText(costStr);
	}

	/**
	 * Asks for the customer's extras (packages) at the current location. The reply is read by
	 * getCustomerExtraReceiver; offline, only a toast is shown.
	 */
	private void getCustomerExtras(String customerId) {
		httpParams = new HashMap<String, String>();
		httpParams.put("resource", "customers");
		httpParams.put("action", "getcustomerextra");
		httpParams.put("customer_id", customerId);
		httpParams.put("location_id", locationId);
		if (Network.isOnline(this)) {
			RestTask task = new RestTask(this, getCustomerExtrasAction, null,
					false);
			task.execute(httpParams);
		} else {
			Toast.makeText(getApplicationContext(), R.string.offlineAlert,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks for the staff member's extras on the date currently in the date spinner, converted from
	 * "EEE, MMM d, yyyy" to "yyyyMMdd". Room and service ids are added only when set, and service
	 * only with assigned add-ons.
	 */
	private void getEmployeeExtras(String employeeId, String roomId,
			String serviceId) {
		Spinner sp = (Spinner) findViewById(fieldIds.get("date"));
		String date = Months.convertDate(sp.getSelectedItem().toString(),
				"EEE, MMM d, yyyy", "yyyyMMdd");
		httpParams = new HashMap<String, String>();
		httpParams.put("resource", "staff");
		httpParams.put("action", "getstaffextra");
		httpParams.put("employee_id", employeeId);
		httpParams.put("location_id", locationId);
		httpParams.put("date", date);
		if (!roomId.equals("")) {
			httpParams.put("room_id", roomId);
		}
		if (!serviceId.equals("")) {
			if (assignedAddons.equalsIgnoreCase("yes")) {
				httpParams.put("service_id", serviceId);
			}
		}
		if (Network.isOnline(this)) {
			RestTask task = new RestTask(this, getEmployeeExtrasAction, null,
					false);
			task.execute(httpParams);
		} else {
			Toast.makeText(getApplicationContext(), R.string.offlineAlert,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Collects every widget's value into httpParams, fills hidden fields from defaults, then
	 * either lists the missing required fields or submits. A field leaves the required list only
	 * when a non-empty value is found for it.
	 */
	public void saveAppointment() {
		httpParams = new HashMap<String, String>();
		// Works on a copy, so removing satisfied fields does not shrink requiredFields for the
		// next save attempt.
		ArrayList<String> tempRequiredArray = new ArrayList<String>(
				requiredFields);
		// Form widgets carry ids 0..fieldIdsCount-1; read each by widget type
		for (int i = 0; i < fieldIdsCount; i++) {
			View tempView = findViewById(i);
			if (tempView != null) {
				String data = "";
				String fieldName = "";
				// The class-name comparisons are exact, so only widgets of exactly these classes
				// are read; a subclass would be skipped.
				if (tempView.getClass().toString()
						.equalsIgnoreCase("class android.widget.CheckBox")) {
					CheckBox cb = (CheckBox) findViewById(i);
					fieldName = cb.getTag().toString();
					data = Boolean.toString(cb.isChecked());
					if (fieldName.equals("emailCust")) {
						flurryParams.put("emailCustomer", data);
					}
					if (fieldName.equals("emailStaff")) {
						flurryParams.put("emailStaff", data);
					}
				} else if (tempView.getClass().toString()
						.equalsIgnoreCase("class android.widget.Button")) {
					// The only button is the add-on button. Its value is the ids of the checked
					// add-ons joined by commas, in check order, and empty when none are checked.
					Button tempButton = (Button) findViewById(i);
					fieldName = tempButton.getTag().toString();
					int count = 0;
					for (String str : aoServiceSelected) {
						if (count > 0) {
							data = data + ",";
						}
						data = data
								+ Services.getServiceIdByName(str, locationId,
										headquartersId, context);
						count++;
					}
					flurryParams.put("addOns", count > 0 ? "yes" : "no");
				} else if (tempView.getClass().toString()
						.equalsIgnoreCase("class android.widget.EditText")) {
					EditText et = (EditText) findViewById(i);
					fieldName = et.getTag().toString();

					if (fieldName.equalsIgnoreCase("customer_id")) {
						// The id is the one chosen on this form in onActivityResult, not the
						// text field, which only shows the name.
						if (customerId != null) {
							data = customerId;
							flurryParams.put("customer", customerOldNew);
						}
					} else if (fieldName.equalsIgnoreCase("pet_id")
							|| fieldName.equalsIgnoreCase("child_id")) {
						if (petChild != null) {
							// Pets and children are both sent under pet_id. A child therefore
							// cannot clear child_id through the generic removal below, so it is
							// removed from the required list here.
							fieldName = "pet_id";
							if (petsOrChildren.equalsIgnoreCase("pets")) {
								data = petChild.get("pet_id");
								flurryParams.put("pet", petChildOldNew);
							} else if (petsOrChildren
									.equalsIgnoreCase("children")) {
								data = petChild.get("child_id");
								flurryParams.put("child", petChildOldNew);
								if (data.length() > 0) {
									tempRequiredArray.remove("child_id");
								}
							}
						}
					} else {
						data = et.getText().toString();
					}
				} else if (tempView.getClass().toString()
						.equalsIgnoreCase("class android.widget.Spinner")) {
					Spinner sp = (Spinner) findViewById(i);
					fieldName = sp.getTag().toString();
					// Position 0 is the prompt row on most spinners and means nothing was chosen.
					// Spots and status have no prompt row, so their position is used as is, while
					// the others drop one to index the source list.
					int position = sp.getSelectedItemPosition();
					if (position > 0 || fieldName.equalsIgnoreCase("spots")
							|| fieldName.equalsIgnoreCase("status_id")) {
						if (!(fieldName.equalsIgnoreCase("spots") || fieldName
								.equalsIgnoreCase("status_id"))) {
							position--;
						}
						if (fieldName.equalsIgnoreCase("employee_id")) {
							data = Employees.getEmployeeId(position,
									currentLocationId, this);
						} else if (fieldName.equalsIgnoreCase("c_id")) {
							data = Locations.getLocationIdByName(sp
									.getSelectedItem().toString(), this);
						} else if (fieldName.equalsIgnoreCase("room_id")) {
							data = Rooms.getRoomIdByScreenName(sp.getSelectedItem()
									.toString(), this);
						} else if (fieldName.equalsIgnoreCase("service_id")) {
							data = Services
									.getServiceIdByName(sp.getSelectedItem()
											.toString(), locationId,
											headquartersId, this);
							httpParams.put("service", sp.getSelectedItem()
									.toString());
						} else if (fieldName.equalsIgnoreCase("duration")) {
							data = Times
									.getDurationRaw(position, defaultStartTime);
						} else if (fieldName.equalsIgnoreCase("customer_package_id")) {
							// The package id comes from the last customer-extras reply; position
							// is already reduced by one for the "No package" row.
							try {
								data = packageArray.getJSONObject(position)
										.getString("customer_package_id");
							} catch (JSONException e) {
								Log.e(tag, "Couldn't set date: " + e.getMessage());
							}
						} else if (fieldName.equalsIgnoreCase("date")) {
							data = Months.convertDate(sp.getSelectedItem()
									.toString(), "EEE, MMM d, yyyy", "yyyyMMdd");
							// Both dates are yyyyMMdd integers, whose numeric order is date order,
							// so one comparison gives today, before today or after today for
							// analytics.
							int date = Integer.parseInt(Months.convertDate(sp
									.getSelectedItem().toString(),
									"EEE, MMM d, yyyy", "yyyyMMdd"));
							int today = Integer.parseInt(loginPreferences
									.getString("today", ""));
							String advance;
							if (date == today) {
								advance = "today";
							} else if (date < today) {
								advance = "beforeToday";
							} else {
								advance = "afterToday";
							}
							flurryParams.put("advance", advance);
						} else if (fieldName.equalsIgnoreCase("start_time")) {
							data = Times.getStartTimeRaw(position, 0, 0,
									defaultStartTime);
							flurryParams.put("time", Times.getStartTimeRaw(
									position, 0, 0, defaultStartTime));
						} else if (fieldName.equalsIgnoreCase("status_id")) {
							data = AppointmentStatusTypes
									.getAppointmentStatusTypeId(position, this);
						} else if (fieldName.equalsIgnoreCase("payment_type_id")) {
							data = PaymentTypes
									.getPaymentTypeId(position, this);
						} else if (fieldName.equalsIgnoreCase("make_id")) {
							data = VehicleMakes.getVehicleMakeId(position, this);
						} else if (fieldName.equalsIgnoreCase("model_id")) {
							data = VehicleModels.getVehicleModelIdByName(sp
									.getSelectedItem().toString(), this);
						} else {
							data = sp.getSelectedItem().toString();
						}
					}
				}
				// Empty values are neither sent nor counted, so an unchosen required field stays
				// in the list.
				if (data.length() > 0) {
					httpParams.put(fieldName, data);
					tempRequiredArray.remove(fieldName);
				}
			}
		}
		// Fields whose widgets are hidden are sent from the values fixed in onCreate or computed
		// from services. Cost is sent in Float.toString form, such as "12.5".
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
		// Lists the display names of the still-missing fields; nothing is sent in that case.
		if (tempRequiredArray.size() > 0) {
			String requiredArray[] = new String[tempRequiredArray.size()];
			int count = 0;
			for (String str : tempRequiredArray) {
				requiredArray[count] = displayNames.get(str);
				count++;
			}
			alertRequired(requiredArray);
		} else if (httpParams.size() > 0) {
			// Sends only when at least one parameter was collected.
			submitAppointment();
		}
	}

	/**
	 * Lists the missing fields by display name in a dialog with a single OK button.
	 */
	private void alertRequired(String requiredArray[]) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Complete Required Fields").setItems(requiredArray,
				null).setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Adds the request type to the collected fields and sends them. The timed analytics event and
	 * the progress dialog started here are ended by createAppointmentReceiver.
	 */
	private void submitAppointment() {
		httpParams.put("resource", "appointments");
		httpParams.put("action", "createappointment");
		httpParams.put("type_id", "1");
		if (Network.isOnline(this)) {
			RestTask task = new RestTask(this, createAppointmentAction, null,
					false);
			task.execute(httpParams);
			FlurryAgent.logEvent("appointmentCreate", flurryParams, true);
			progress = ProgressDialog.show(this, null, "Creating "
					+ appointmentTerm, true);
		} else {
			Toast.makeText(getApplicationContext(), R.string.offlineAlert,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the package spinner from the customer-extras reply. "authFirst" means the session
	 * expired. On success the body is read from the apiResult preference rather than from the
	 * intent.
	 */
	private BroadcastReceiver getCustomerExtraReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject getCustomerExtraResponse;
			ArrayList<String> packageNamesList = new ArrayList<String>();
			ArrayList<String> packageDetailsList = new ArrayList<String>();
			// The first row and its empty detail keep both lists aligned, so spinner position p
			// maps to packageArray index p-1.
			packageNamesList.add("No "
					+ displayNames.get("customer_package_id"));
			packageDetailsList.add("");
			String apiResult = intent.getStringExtra("httpResponse");
			if (apiResult.equalsIgnoreCase("authFirst")) {
				showSessionTimedOutAlert();
			} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
				try {
					apiResult = loginPreferences.getString("apiResult", "");
					getCustomerExtraResponse = new JSONObject(apiResult);
					packageArray = getCustomerExtraResponse.getJSONArray("data")
							.getJSONObject(0).getJSONArray("packages");
					int length = packageArray.length();
					for (int i = 0; i < length; i++) {
						packageNamesList.add(packageArray.getJSONObject(i)
								.getString("name"));
						packageDetailsList.add(packageArray.getJSONObject(i)
								.getString("detailsText"));
					}
				} catch (JSONException e) {
					Log.e(tag, "Couldn't access customer packages: "
							+ e.getMessage());
					Crashlytics.logException(e);
				}
				// The lists are applied even after a JSON error, holding whatever was read before
				// it.
				if (fieldsToShow.contains("customer_package_id")) {
					Spinner sp = (Spinner) findViewById(fieldIds
							.get("customer_package_id"));
					TitleSubtitleAdapter tstAdapter = new TitleSubtitleAdapter(
							context, R.layout.title_subtitle_item,
							packageNamesList, packageDetailsList);
					sp.setAdapter(tstAdapter);
				}
			}
		}
	};

	/**
	 * Applies a staff-extras reply: services, add-ons and rooms for the chosen staff, location,
	 * date and optional room or service. The add-on list is cleared first, even when the reply is
	 * not a success.
	 */
	private BroadcastReceiver getEmployeeExtraReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject getEmployeeExtraResponse;
			ArrayList<String> serviceList = new ArrayList<String>();
			ArrayList<String> roomsList = new ArrayList<String>();
			aoServiceList.clear();
			aoServiceStates.clear();
			String apiResult = intent.getStringExtra("httpResponse");
			if (apiResult.equalsIgnoreCase("authFirst")) {
				showSessionTimedOutAlert();
			} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
				try {
					apiResult = loginPreferences.getString("apiResult", "");
					getEmployeeExtraResponse = new JSONObject(apiResult);
					serviceArray = getEmployeeExtraResponse.getJSONArray("data")
							.getJSONObject(0).getJSONArray("services");
					aoServiceArray = getEmployeeExtraResponse
							.getJSONArray("data").getJSONObject(0)
							.getJSONArray("addons");
					roomsArray = getEmployeeExtraResponse.getJSONArray("data")
							.getJSONObject(0).getJSONArray("rooms");
					int length = serviceArray.length();
					for (int i = 0; i < length; i++) {
						serviceList.add(serviceArray.getJSONObject(i)
								.getString("title"));
					}
					length = aoServiceArray.length();
					for (int i = 0; i < length; i++) {
						String serviceTitle = aoServiceArray.getJSONObject(i)
								.getString("title");
						aoServiceList.add(serviceTitle);
						aoServiceStates.put(serviceTitle, false);
					}
					length = roomsArray.length();
					for (int i = 0; i < length; i++) {
						roomsList.add(roomsArray.getJSONObject(i).getString(
								"screen_name"));
					}
				} catch (JSONException e) {
					Log.e(tag,
							"Couldn't access employee services: "
									+ e.getMessage());
				}
				// Rebuilds rooms only when the triggering change asked for it. The logged-in room
				// is preselected when it is in the list; otherwise a lone room (count 2 with the
				// prompt) is auto-selected.
				if (fieldsToShow.contains("room_id") && resetRooms) {
					Spinner sp1 = (Spinner) findViewById(fieldIds
							.get("room_id"));
					ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
							context, R.layout.black_spinner, roomsList);
					adapter1.insert("Select " + displayNames.get("room_id"), 0);
					adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp1.setAdapter(adapter1);
					if (staffOrRoomsIdName.equalsIgnoreCase("room_id")) {
						if (roomsList.contains(Rooms.getRoomName(
								staffOrRoomsId, context))) {
							sp1.setSelection(adapter1.getPosition(Rooms
									.getRoomName(staffOrRoomsId, context)));
						}
					} else {
						if (sp1.getCount() == 2) {
							sp1.setSelection(1);
						}
					}
				}
				// Rebuilds services only when asked, auto-selecting a lone service. That selection
				// fires the service listener, which recomputes duration and cost.
				if (fieldsToShow.contains("service_id") && resetServices) {
					Spinner sp2 = (Spinner) findViewById(fieldIds
							.get("service_id"));
					ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
							context, R.layout.black_spinner, serviceList);
					adapter2.insert(
							"Select " + displayNames.get("service_id"), 0);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp2.setAdapter(adapter2);
					if (sp2.getCount() == 2) {
						sp2.setSelection(1);
					}
				}
				// From now on, date changes may trigger a refetch.
				dateAvailable = true;
			}
		}
	};

	/**
	 * Handles the create reply. The analytics event and progress dialog are closed first, whatever
	 * the outcome. Success shows a toast and closes the form; any other result, including
	 * unreadable JSON, shows the server's friendly error after a colon.
	 */
	private BroadcastReceiver createAppointmentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			FlurryAgent.endTimedEvent("appointmentCreate");
			if (progress != null) {
				progress.dismiss();
			}
			String errors = "";
			String friendlyErrors = "";
			String apiResult = intent.getStringExtra("httpResponse");
			if (apiResult.equalsIgnoreCase("authFirst")) {
				showSessionTimedOutAlert();
			} else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
				String response;
				try {
					apiResult = loginPreferences.getString("apiResult", "");
					createResponse = new JSONObject(apiResult);
					response = createResponse.getString("result");
					// Only a result other than "success" carries errors; the first error is logged
					// and the friendly text goes to the dialog.
					if (!response.equals("success")) {
						errors = createResponse.getJSONArray("errors")
								.getString(0);
						friendlyErrors = ": "
								+ createResponse.getString("friendlyErrors");
					}
				} catch (JSONException e) {
					response = "fail";
					Log.e(tag,
							"Couldn't parse API result: " + e.getMessage());
					Crashlytics.logException(e);
				}
				if (response.equalsIgnoreCase("success")) {
					Toast toast = Toast.makeText(context, appointmentTerm
							+ " Created", Toast.LENGTH_SHORT);
					toast.show();
					finish();
				} else {
					showNotCreatedAlert(friendlyErrors);
					Log.w(tag, errors);
				}
			}
		}
	};

	/**
	 * Shows "<appointment> Create Failed" followed by the given text, which starts with ": " when
	 * the server sent one.
	 */
	private void showNotCreatedAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(appointmentTerm + " Create Failed" + message)
				.setCancelable(true)
				.setTitle("Create Error")
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Blocking alert for an expired session. Its OK broadcasts the logout action and opens the
	 * login screen with logout=1.
	 */
	private void showSessionTimedOutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.timeOutAlert)
				.setCancelable(false)
				.setTitle("Session Timeout")
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								FlurryAgent.logEvent("tokenExpiredLogout");
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
								sendBroadcast(broadcastIntent);
								Intent i = new Intent(getApplicationContext(),
										LoginActivity.class);
								i.putExtra("logout", 1);
								startActivity(i);
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
