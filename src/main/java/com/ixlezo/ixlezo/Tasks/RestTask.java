/*
 * Sends one form-encoded POST to the API off the UI thread and broadcasts the outcome under the
 * task's action. The request carries the caller's map of fields, the stored auth token, the app
 * version and device details. If the reply contains "authFirst" and the login is saved, the task
 * logs in again with the stored credentials, stores the new token and repeats the request once.
 * All-data replies are unpacked into several SharedPreferences files and SQLite tables through one
 * SQLiteAdapter, whose tableCreateScript and tableName are reassigned before each loadDatabase
 * call. Any failure turns the result into "errors", as does a nonzero count in the errors field.
 */
package com.ixlezo.ixlezo.Tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.SQLiteAdapter;
import com.ixlezo.ixlezo.SimpleCrypto;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Map parameter is the request's form fields. doInBackground runs on a worker thread and
 * returns a status or reply body, which onPostExecute then handles on the UI thread.
 */
public class RestTask extends AsyncTask <Map, Void, String> {
    /**
     * This is the Intent action used for the result broadcast and for choosing the preference key.
     * It is separate from the request map's "action" field.
     */
    private String action;
    private Context context;
    /**
     * Name of the Intent extra that holds the result string in the broadcast.
     */
    public static final String httpResponse = "httpResponse";
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPreferencesEditor;
    private SharedPreferences displayPreferences;
    private SharedPreferences.Editor displayPreferencesEditor;
    private HttpClient httpClient;
    private SQLiteAdapter mDbHelper;
    private String apiUri;
    private String version;
    private String androidInfo;
    /**
     * Incremented by JSON failures in getNewAuthToken, parseGetAllData and loadAllDatabases. A
     * nonzero value at the end of doInBackground makes the result "errors" unless a new login is
     * required.
     */
    private int errors;
    private static String tag = "RestTask";

    public RestTask(Context context, String action, String staffOrRoomsId, boolean refresh) {
        this.action = action;
        this.context = context;
        // One client serves both the main request and the login POST in getNewAuthToken.
        httpClient = new DefaultHttpClient();
    }

    @Override
    protected String doInBackground(Map params[]) {
        // Only the first map is read. It must hold "resource" and "action", because a null action
        // throws here, before the try block.
        Map<String,String> request = params[0];
        // joined as resource-action, with commas in the action turned into dashes
        String resourceAction = request.get("resource") +  "-" + request.get("action").replace(",", "-");
        String result;
        // Created on the worker thread and shared with parseGetAllData, loadAllDatabases and
        // loadDatabase.
        mDbHelper = new SQLiteAdapter(context);

        try {
            loginPreferences = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            loginPreferencesEditor = loginPreferences.edit();
            // Falls back to the built-in R.string.apiURI when no URL has been saved.
            apiUri = loginPreferences.getString("apiURL", context.getString(R.string.apiURI));
            String authToken = loginPreferences.getString("authToken", "");
            HttpPost request2 = new HttpPost(new URI(apiUri));
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();

            // The login call itself sends no token. For example, resource "auth" and action
            // "logmein" give "auth-logmein", compared ignoring case.
            if (!resourceAction.equalsIgnoreCase("auth-logmein")) {
                parameters.add(new BasicNameValuePair("authToken", authToken));
            }
            // Every caller field is posted unchanged, including resource and action. If the map
            // also holds authToken, two pairs with that name are sent.
            for (String key : request.keySet()) {
                parameters.add(new BasicNameValuePair(key, request.get(key)));
            }

            // A NameNotFoundException from the package manager is caught below and yields
            // "errors".
            version = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            // Pipe-separated: kernel version, SDK level, brand, device, display build,
            // manufacturer and model, in that order.
            androidInfo = System.getProperty("os.version") + "|" + Build.VERSION.SDK + "|"
                    + Build.BRAND + "|" + Build.DEVICE
                    + "|" + Build.DISPLAY + "|" + Build.MANUFACTURER
                    + "|" + Build.MODEL;
            parameters.add(new BasicNameValuePair("appVersion", version));
            parameters.add(new BasicNameValuePair("androidInfo", androidInfo));
            request2.setEntity(new UrlEncodedFormEntity(parameters));

            // copy of the parameters without the password
            List<NameValuePair> crashParameters = new ArrayList<NameValuePair>();
            int parametersCount = parameters.size();
            for (int i = 0; i < parametersCount; i++) {
                if (!parameters.get(i).toString().contains("password"))
                    crashParameters.add(parameters.get(i));
            }

            HttpResponse response = httpClient.execute(request2);
            BasicResponseHandler handler = new BasicResponseHandler();
            // BasicResponseHandler returns the body for statuses below 300 and throws an
            // HttpResponseException, a ClientProtocolException, for any higher status. That
            // exception is caught below.
            result = handler.handleResponse (response);
            boolean mustReAuth = false;

            // A plain substring test on the whole body, so the text authFirst anywhere in the
            // reply starts the re-login path.
            if (result.contains("authFirst")) {
                boolean saveLogin = loginPreferences.getBoolean("saveLogin", false);
                // Stored credentials are used only when saveLogin is true. Otherwise the result
                // becomes "authFirst" so the receiver can ask the user to log in.
                if (saveLogin) {
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
                    FlurryAgent.logEvent("refreshAuthToken", flurryParams);
                    // Returns null when the login reply has no authToken. It also increments
                    // errors then, but mustReAuth makes the result "authFirst" rather than
                    // "errors".
                    String newAuthToken = getNewAuthToken();
                    if (newAuthToken == null) {
                        mustReAuth = true;
                    } else {
                        // The retry rebuilds the form from params[0] with the new token first. It
                        // is sent only once, and its reply is not checked for authFirst again.
                        request2 = new HttpPost(new URI(apiUri));
                        parameters = new ArrayList<NameValuePair>();
                        parameters.add(new BasicNameValuePair("authToken", newAuthToken));
                        request = params[0];
                        for (String key : request.keySet()) {
                            parameters.add(new BasicNameValuePair(key, request.get(key)));
                        }
                        parameters.add(new BasicNameValuePair("appVersion", version));
                        parameters.add(new BasicNameValuePair("androidInfo", androidInfo));
                        request2.setEntity(new UrlEncodedFormEntity(parameters));

                        response = httpClient.execute(request2);
                        handler = new BasicResponseHandler();
                        result = handler.handleResponse (response);

                        Map<String, String> retryFlurryParams = new HashMap<String, String>();
                        retryFlurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
                        for (NameValuePair pair : parameters) {
                            String name = pair.getName();
                            String value = pair.getValue();
                            // Non-empty password and authToken values are replaced with "****"
                            // before the retry fields go to the analytics event.
                            if ((pair.getName().equalsIgnoreCase("password") || pair.getName().equalsIgnoreCase("authToken"))
                                    && value != null && !value.equals("")) {
                                value = "****";
                            }
                            retryFlurryParams.put(name, value);
                        }
                        FlurryAgent.logEvent("retryAfterReauth", retryFlurryParams);
                    }
                } else {
                    mustReAuth = true;
                }
            }

            // Only the all-data fetch and refresh replies are parsed into storage. Every other
            // reply is returned unchanged.
            if (!mustReAuth) {
                if (resourceAction.equalsIgnoreCase("alldata-getalldata") || resourceAction.equalsIgnoreCase("alldata-refreshalldata")) {
                    parseGetAllData(result);
                }
            }
            else {
                result = "authFirst";
            }

            // For example, an all-data reply with a missing "staff" key increments errors in
            // parseGetAllData, so the result here becomes "errors".
            if (errors != 0 && !mustReAuth) {
                result = "errors";
            }
        } catch (URISyntaxException urise) {
            Log.e(tag, "Syntax Exception: " + urise.getMessage());
            result = "errors";
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(tag, "Name Not Found Exception: " + nnfe.getMessage());
            result = "errors";
        } catch (UnsupportedEncodingException uee) {
            Log.e(tag, "Unsupported Encoding Exception: " + uee.getMessage());
            result = "errors";
        } catch (ClientProtocolException cpe) {
            Log.e(tag, "Client Protocol Exception: " + cpe.getMessage());
            result = "errors";
        } catch (IOException ioe) {
            Log.e(tag, "IO Exception: " + ioe.getMessage());
            result = "errors";
        } catch (Exception e) {
            Log.e(tag, "General Exception: " + e.getMessage());
            result = "errors";
        }
        return result;
    }

    // called when the authToken is refused; logs in again with the saved credentials
    private String getNewAuthToken() {
        // The stored password was encrypted with the token in use when it was saved, kept as
        // oldAuthToken. If decryption fails, the password stays empty and the login is still
        // attempted.
        String oldAuthToken = loginPreferences.getString("oldAuthToken", "oldAuthToken not retrieved");
        String encryptedPassword = loginPreferences.getString("password", "");
        String username = loginPreferences.getString("username", "");
        String password = "";
        try {
            password = SimpleCrypto.decrypt(oldAuthToken, encryptedPassword);
        } catch (Exception e) {
            Log.e(tag, "Couldn't decrypt password: " + e.getMessage());
        }
        String response = "";
        List<NameValuePair> authParameters = new ArrayList<NameValuePair>();

        try {
            HttpPost request2 = new HttpPost(new URI(apiUri));

            authParameters.add(new BasicNameValuePair("resource", "auth"));
            authParameters.add(new BasicNameValuePair("action", "logmein"));
            authParameters.add(new BasicNameValuePair("username", username));
            authParameters.add(new BasicNameValuePair("password", password));
            authParameters.add(new BasicNameValuePair("appVersion", version));
            authParameters.add(new BasicNameValuePair("androidInfo", androidInfo));
            request2.setEntity(new UrlEncodedFormEntity(authParameters));

            // Uses the same httpClient as doInBackground.
            HttpResponse result = httpClient.execute(request2);
            BasicResponseHandler handler = new BasicResponseHandler();
            response = handler.handleResponse (result);

        } catch (Exception e) {
            // On any failure the response stays "". The attempted fields go to an analytics event,
            // with a non-empty password masked and the old token added.
            Log.e(tag, "Couldn't make http call: " + e.getMessage());
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
            for (NameValuePair pair : authParameters) {
                String name = pair.getName();
                String value = pair.getValue();
                if (pair.getName().equalsIgnoreCase("password") && !pair.getValue().equals("")) {
                    value = "****";
                }
                flurryParams.put(name, value);
            }
            flurryParams.put("oldAuthToken", oldAuthToken);
            FlurryAgent.logEvent("couldNotRenewAuthToken", flurryParams);
        }

        JSONObject object;
        String authToken = null;

        try {
            // An empty or non-JSON response throws JSONException here. That increments errors and
            // makes the method return null.
            object = new JSONObject(response);
            authToken = object.getString("authToken");
            // The token read here is the refused one, before it is replaced. The password is
            // re-encrypted with it and it is saved as oldAuthToken, so the pair matches the
            // decrypt call at the top of this method next time.
            oldAuthToken = loginPreferences.getString("authToken", "authToken not retrieved");

            try {
                encryptedPassword = SimpleCrypto.encrypt(oldAuthToken, password);
            } catch (Exception e) {
                Log.e(tag, "Couldn't encrypt password: " + e.getMessage());
            }

            loginPreferencesEditor.putString("password", encryptedPassword);
            loginPreferencesEditor.putString("oldAuthToken", oldAuthToken);
            loginPreferencesEditor.putString("authToken", authToken);
            // commit writes synchronously, so the new token is stored before the retry request is
            // built.
            loginPreferencesEditor.commit();
        }
        catch (JSONException e) {
            errors++;
            Log.e(tag, "Couldn't access authToken: " + e.getMessage());
        }
        return authToken;
    }

    /**
     * A missing key or wrong type anywhere throws JSONException and stops the remaining steps. The
     * display preference edits are then dropped, because they are committed only at the end.
     */
    private void parseGetAllData(String response) {
        try {
            JSONObject getAllData = new JSONObject(response);
            JSONObject allData = getAllData.getJSONObject("allData");
            JSONObject user = allData.getJSONObject("user");
            JSONObject client = allData.getJSONObject("client");
            JSONObject preferences = allData.getJSONObject("preferences");

            // store display preference data (not stored in the database)
            displayPreferences = context.getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
            displayPreferencesEditor = displayPreferences.edit();

            // loadPreferences empties the named preference file before copying the user data into
            // it.
            loadPreferences(user.getJSONObject("data"), "userPreferences");
            JSONArray clientArray = client.getJSONArray("data");
            Integer clientArrayLength = clientArray.length();

            for (int i=0; i < clientArrayLength; i++) {
                JSONObject clientObject = clientArray.getJSONObject(i);
                // Only the first client's option_id is stored as supportOption.
                if (i == 0) {
                    displayPreferencesEditor.putString("supportOption", clientObject.getString("option_id"));
                }
                // Support multiple businesses
                String preferenceName = "client" + clientObject.getString("c_id");
                // For example, a c_id of "12" stores that client's fields in a preference file
                // named "client12".
                loadPreferences(clientObject, preferenceName);
            }

            JSONArray preferencesArray = preferences.getJSONArray("data");
            // Only the first element is used. An empty array throws JSONException.
            loadPreferences(preferencesArray.getJSONObject(0), "apPreferences");

            // store database data
            JSONObject customers = allData.getJSONObject("customers");
            JSONObject staff = allData.getJSONObject("staff");
            JSONObject rooms = allData.getJSONObject("rooms");
            JSONObject locations = allData.getJSONObject("locations");
            JSONObject services = allData.getJSONObject("services");
            JSONObject apptLevelFields = allData.getJSONObject("apptLevelFields");
            loginPreferences = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

            // Counts are stored as the strings the server sends.
            displayPreferencesEditor.putString("customerCount", customers.getString("count"));

            // staff
            mDbHelper.tableCreateScript = "create table employees (_id integer primary key autoincrement, ep_c_id integer not null, id integer not null, name text not null, screen_name text not null, login text not null, status text not null, type_id integer not null, sort_order integer not null, display text not null, c_id integer not null, location_name text not null, first_appt_time_Monday integer not null, last_appt_time_Monday integer not null, off_Monday text, first_appt_time_Tuesday integer not null, last_appt_time_Tuesday integer not null, off_Tuesday text, first_appt_time_Wednesday integer not null, last_appt_time_Wednesday integer not null, off_Wednesday text, first_appt_time_Thursday integer not null, last_appt_time_Thursday integer not null, off_Thursday text, first_appt_time_Friday integer not null, last_appt_time_Friday integer not null, off_Friday text, first_appt_time_Saturday integer not null, last_appt_time_Saturday integer not null, off_Saturday text, first_appt_time_Sunday integer not null, last_appt_time_Sunday integer not null, off_Sunday text, appt_start_times integer, email_reminder_advance integer not null, display_for_no_pref text not null, appt_advance real not null);";
            // Every table block follows the same order: set the create script, set the table name,
            // then load the rows.
            mDbHelper.tableName = "employees";
            loadDatabase(staff.getJSONArray("data"));
            displayPreferencesEditor.putString("employeeCount", staff.getString("count"));

            // rooms
            mDbHelper.tableCreateScript = "create table rooms (_id integer primary key autoincrement, c_id integer not null, id integer not null, name text not null, screen_name text not null, status text not null, sort_order integer not null, first_appt_time_Monday integer not null, last_appt_time_Monday integer not null, off_Monday text, first_appt_time_Tuesday integer not null, last_appt_time_Tuesday integer not null, off_Tuesday text, first_appt_time_Wednesday integer not null, last_appt_time_Wednesday integer not null, off_Wednesday text, first_appt_time_Thursday integer not null, last_appt_time_Thursday integer not null, off_Thursday text, first_appt_time_Friday integer not null, last_appt_time_Friday integer not null, off_Friday text, first_appt_time_Saturday integer not null, last_appt_time_Saturday integer not null, off_Saturday text, first_appt_time_Sunday integer not null, last_appt_time_Sunday integer not null, off_Sunday text, location_name text not null);";
            mDbHelper.tableName = "rooms";
            loadDatabase(rooms.getJSONArray("data"));
            displayPreferencesEditor.putString("roomCount", rooms.getString("count"));

            // locations
            mDbHelper.tableCreateScript = "create table locations (_id integer primary key autoincrement, headquarters_id integer not null, c_id integer not null, location_name text not null, abbrev text);";
            mDbHelper.tableName = "locations";
            loadDatabase(locations.getJSONArray("data"));
            displayPreferencesEditor.putString("locationCount", locations.getString("count"));

            // services
            mDbHelper.tableCreateScript = "create table services (_id integer primary key autoincrement, c_id integer not null, service_id integer not null, title text not null, default_service_time integer not null, service_type integer not null, default_cost real not null, sort_order integer not null, location_id integer not null, location_name text not null);";
            mDbHelper.tableName = "services";
            loadDatabase(services.getJSONArray("data"));

            // show add-on services only when there are any
            int addonCount = Integer.parseInt(services.getString("addonCount"));
            String showAddons;
            if (addonCount > 0) {
                showAddons = "yes";
            } else {
                showAddons = "no";
            }
            displayPreferencesEditor.putString("showAddonServices", showAddons);

            // appointmentLevelFields
            mDbHelper.tableCreateScript = "create table appointmentLevelFields (_id integer primary key autoincrement, field_name text not null, display_name text not null, page_appt text not null, sort_order integer not null);";
            mDbHelper.tableName = "appointmentLevelFields";
            loadDatabase(apptLevelFields.getJSONArray("data"));

            // on first use the remaining tables are loaded here; otherwise background tasks load them
            if (displayPreferences.getBoolean("isInitialUse", true)) {
                displayPreferencesEditor.putBoolean("isInitialUse", false);
                loadAllDatabases(response);
            }
            else {
                // On later runs the same response string is handed to two separate tasks.
                LoadVehicleDatabaseTask vDbTask = new LoadVehicleDatabaseTask(context, response);
                vDbTask.execute("data");
                LoadDatabaseTask dbTask = new LoadDatabaseTask(context, response);
                dbTask.execute("data");
            }
            displayPreferencesEditor.commit();
        } catch (JSONException e) {
            errors++;
            Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
        }
    }

    /**
     * Starts the vehicle task first, then fills seven lookup tables in order. A missing key stops
     * the loading at that table and increments errors.
     */
    private void loadAllDatabases(String response) {
        LoadVehicleDatabaseTask vDbTask = new LoadVehicleDatabaseTask(context, response);
        vDbTask.execute("data");
        try {
            JSONObject allData = new JSONObject(response).getJSONObject("allData");
            JSONObject apptstatustypes = allData.getJSONObject("apptstatustypes");
            JSONObject paymenttypes = allData.getJSONObject("paymenttypes");
            JSONObject leadtypes = allData.getJSONObject("leadtypes");
            JSONObject customerFieldset = allData.getJSONObject("customerFieldset");
            JSONObject customertypes = allData.getJSONObject("customertypes");
            JSONObject custstatustypes = allData.getJSONObject("custstatustypes");
            JSONObject pettypes = allData.getJSONObject("petTypes");

            // appointment status types
            mDbHelper.tableCreateScript = "create table appointmentStatusTypes (_id integer primary key autoincrement, status_id integer not null, description text not null, display text not null, color text not null);";
            mDbHelper.tableName = "appointmentStatusTypes";
            loadDatabase(apptstatustypes.getJSONArray("data"));

            // payment types
            mDbHelper.tableCreateScript = "create table paymentTypes (_id integer primary key autoincrement, payment_type_id integer not null, description text not null);";
            mDbHelper.tableName = "paymentTypes";
            loadDatabase(paymenttypes.getJSONArray("data"));

            // lead types
            mDbHelper.tableCreateScript = "create table leadTypes (_id integer primary key autoincrement, lead_id integer not null, description text not null);";
            mDbHelper.tableName = "leadTypes";
            loadDatabase(leadtypes.getJSONArray("data"));

            // customer fieldset
            mDbHelper.tableCreateScript = "create table customerFieldset (_id integer primary key autoincrement, field_name text not null, display_name text not null, page_cust text not null, sort_order integer not null);";
            mDbHelper.tableName = "customerFieldset";
            loadDatabase(customerFieldset.getJSONArray("data"));

            // customerTypes
            mDbHelper.tableCreateScript = "create table customerTypes (_id integer primary key autoincrement, customer_type_id integer not null, description text not null);";
            mDbHelper.tableName = "customerTypes";
            loadDatabase(customertypes.getJSONArray("data"));

            // customerStatusTypes
            mDbHelper.tableCreateScript = "create table customerStatusTypes (_id integer primary key autoincrement, status_id integer not null, description text not null, status_type integer not null);";
            mDbHelper.tableName = "customerStatusTypes";
            loadDatabase(custstatustypes.getJSONArray("data"));

            // petTypes
            mDbHelper.tableCreateScript = "create table petTypes (_id integer primary key autoincrement, pet_type_id integer not null, description text not null);";
            mDbHelper.tableName = "petTypes";
            loadDatabase(pettypes.getJSONArray("data"));
        } catch (JSONException e) {
            errors++;
            Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
        }
    }

    /**
     * Opens the adapter, rebuilds the current table and inserts each object in array order. The
     * finally block closes the adapter even when getJSONObject throws. An empty array leaves a
     * rebuilt table with no rows.
     */
    private void loadDatabase(JSONArray array) throws JSONException {
        mDbHelper.open();
        try {
            mDbHelper.rebuildTable();
            Integer arrayLength = array.length();

            for (int i = 0; i < arrayLength; i++) {
                System.out.println("===" + array.getJSONObject(i));
                mDbHelper.createRecord(array.getJSONObject(i));
            }
        } finally {
            mDbHelper.close();
        }
    }

    /**
     * Clears and commits the named file first, so keys absent from the new object do not remain.
     * Every value is stored as a string through getString, so numbers and booleans become text.
     */
    private void loadPreferences(JSONObject object, String preferenceName)
            throws JSONException {

        SharedPreferences preference = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = preference.edit();
        preferenceEditor.clear();
        preferenceEditor.commit();

        for(@SuppressWarnings("unchecked")
        Iterator<String> iter = object.keys(); iter.hasNext();) {
            String key = iter.next();
            String value = object.getString(key);
            preferenceEditor.putString(key, value);
        }
        preferenceEditor.commit();
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread. Any result other than authFirst, "errors" included, is saved to
        // loginPrefs and then replaced with "connectionSucceeded". Receivers therefore read the
        // body from preferences, not from the broadcast.
        if (!result.equalsIgnoreCase("authFirst")) {
            String preference = "apiResult";
            // A detail or slot fetched over a screen that fetches too keeps its reply under its own action.
            if (action.equalsIgnoreCase("com.appointment-plus.appointments.getReserve")
                    || action.equalsIgnoreCase("com.appointment-plus.appointments.getAppointment")
                    || action.equalsIgnoreCase("com.appointment-plus.customers.getCustomer")
                    || action.equalsIgnoreCase("com.appointment-plus.petsChildren.getPetChild")
                    || action.equalsIgnoreCase("com.appointment-plus.slots.getAppointmentsForSlot")) {
                // For example, an action equal to the getCustomer string stores the reply under
                // that action name instead of "apiResult".
                preference = action;
            }
            loginPreferencesEditor.putString(preference, result);
            loginPreferencesEditor.commit();
            result = "connectionSucceeded";
        }
        // The Intent uses the task's action, so only receivers registered for that action get the
        // result.
        Intent intent = new Intent(action);
        intent.putExtra(httpResponse, result);
        context.sendBroadcast(intent);
    }
}
