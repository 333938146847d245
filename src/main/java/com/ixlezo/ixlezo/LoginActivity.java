/*
 * Signs a user in and then prepares the app's data before opening one of two day-view screens,
 * chosen by the account's appointment method. A button click stores the username (and the
 * encrypted password when remembered) and starts a RestTask login. The login result comes back
 * through logMeInReceiver, which either logs in again against a new API address or saves the
 * session into loginPrefs and calls loginComplete. loginComplete writes display defaults and
 * either starts a getAllData RestTask, whose result comes back through getAllDataReceiver, or
 * moves straight on. Both receivers depend on onResume having registered them, and they share
 * loginPrefs and dbState with RestTask.
 */
package com.ixlezo.ixlezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the stored password as read from loginPrefs, before crypt decrypts it into the
     * password field.
     */
    private static String encryptedPassword;
    /**
     * Each action string is handed to RestTask and is also the action of the IntentFilter that
     * onResume registers for the matching receiver, so the two copies have to stay equal.
     */
    private static String logMeInAction = "com.appointment-plus.auth.logMeIn";
    private static String getAllDataAction = "com.appointment-plus.appointments.getAllData";
    private String accountNumber;
    private String apiURL;
    private String appointmentMethod;
    private String authToken;
    private SharedPreferences dbState;
    private SharedPreferences.Editor dbStateEditor;
    private SharedPreferences displayPreferences;
    private SharedPreferences.Editor displayPreferencesEditor;
    private EditText editTextPassword;
    private EditText editTextUsername;
    private String lastDay;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPreferencesEditor;
    /**
     * Set to 1 either by the launching intent's "logout" extra or by logoutReceiver; onResume runs
     * the logout cleanup once while it is 1 and then sets it back to 0.
     */
    private int logout;
    private TextView natv; // need account text view
    /**
     * Millisecond timestamp taken once in loginComplete and compared against both refresh
     * thresholds, so the two checks see the same moment.
     */
    private Long now;
    private Button ok; // login
    /**
     * Seed for crypt. It must hold the same token at encryption and at decryption, or the saved
     * password decrypts to an empty string.
     */
    private String oldAuthToken;
    private String password;
    private String petsChildren;
    private ProgressDialog progress;
    /**
     * Boxed Boolean that is unboxed in if-tests, so it has to be assigned in onResume or onClick
     * before logMeInReceiver reads it.
     */
    private Boolean saveLogin;
    private CheckBox saveLoginCheckBox;
    private String staffOrRoomsId;
    private String staffOrRoomsIdName;
    private String staffOrRoomsScreenName;
    private String username;
    private String tag = "LoginActivity";

    /**
     * Stays registered from onResume until onDestroy, so a logout broadcast that arrives while the
     * activity is paused still sets the flag, and the next onResume acts on it.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            logout = 1;
        }
    };

    /**
     * Handles the login result and dismisses the dialog that postLoginData showed. It chooses one
     * of three outcomes: the session was granted (authToken present), the server reported friendly
     * errors, or some other failure.
     */
    private BroadcastReceiver logMeInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progress != null) {
                progress.dismiss();
            }
            Map<String, String> flurryParams;

            FlurryAgent.endTimedEvent("login");
            String apiResult = intent.getStringExtra("httpResponse");

            try {
                // The response is parsed from the string stored under "apiResult" in loginPrefs.
                // An empty string makes new JSONObject throw a JSONException, which the catch
                // below only logs.
                String jsonString = loginPreferences.getString("apiResult", "");
                JSONObject loginData = new JSONObject(jsonString);
                if (loginData.has("authToken")) {
                    // successful login
                    apiURL = loginData.getString("apiURL");
                    authToken = loginData.getString("authToken");
                    accountNumber = loginData.getString("accountNumber");
                    staffOrRoomsId = loginData.getString("staffOrRoomsId");
                    staffOrRoomsIdName = loginData.getString("staffOrRoomsIdName");
                    staffOrRoomsScreenName = loginData.getString("staffOrRoomsScreenName");
                    lastDay = loginData.getString("lastDay");
                    appointmentMethod = loginData.getString("appointmentMethod");
                    petsChildren = loginData.getString("petsChildren");

                    // appointmentMethod
                    flurryParams = new HashMap<String, String>();
                    flurryParams.put("appointmentMethod", appointmentMethod);
                    FlurryAgent.logEvent("appointmentMethod", flurryParams);
                    // petsChildren
                    flurryParams = new HashMap<String, String>();
                    flurryParams.put("petsChildren", petsChildren);
                    FlurryAgent.logEvent("petsChildren", flurryParams);

                    // When there is no stored API address, the app's default resource string is
                    // the comparison value. A mismatch means this account belongs on a different
                    // server, so the new address is saved and the same credentials are sent again.
                    // That second response comes back through this receiver, the addresses now
                    // match, and the success branch runs.
                    String apiUri = loginPreferences.getString("apiURL", context.getString(R.string.apiURI));
                    if (!apiURL.equals(apiUri)) {
                        // Assign new API URI
                        loginPreferencesEditor.putString("apiURL", apiURL);
                        loginPreferencesEditor.commit();

                        // Log back in based on new API URI
                        Map<String, String> httpParams = new HashMap<String, String>();
                        httpParams.put("resource", "auth");
                        httpParams.put("action", "logmein");
                        httpParams.put("username", username);
                        httpParams.put("password", password);
                        // The cast requires the receiver's context to be an Activity. The
                        // receivers are registered on this activity, so the context is expected to
                        // be this activity.
                        if (Network.isOnline((Activity) context)) {
                            RestTask logMeIn = new RestTask(context, logMeInAction, null, false);
                            logMeIn.execute(httpParams);

                            FlurryAgent.logEvent("loginAPIChange");
                            FlurryAgent.logEvent("login", true);

                            progress = ProgressDialog.show(context, null, "Authenticating", true);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Successful API and Login

                        // login data
                        flurryParams = new HashMap<String, String>();
                        flurryParams.put("accountNumber", loginPreferences.getString("accountNumber", ""));
                        flurryParams.put("employeeId", staffOrRoomsId);
                        flurryParams.put("userName", username);
                        flurryParams.put("userGroup", loginData.getString("accessType"));
                        flurryParams.put("rooms", loginData.getString("roomSharing"));
                        flurryParams.put("staffOrRooms",
                                staffOrRoomsIdName.equalsIgnoreCase("employee_id") ? "staff" : "rooms");
                        FlurryAgent.logEvent("loginData", flurryParams);

                        Calendar queryDate = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                        // With the yyyyMMdd format, the same string is stored below as today,
                        // currentDate and oldestDate, and it is the source for currentMonth.
                        String currentDate = df.format(queryDate.getTime());

                        oldAuthToken = loginPreferences.getString("authToken", "authToken not retrieved");
                        // Put data
                        if (saveLogin) {
                            loginPreferencesEditor.putString("password", crypt(true, password));
                        }
                        loginPreferencesEditor.putString("oldAuthToken", oldAuthToken);
                        loginPreferencesEditor.putString("apiURL", apiURL);
                        loginPreferencesEditor.putString("authToken", authToken);
                        loginPreferencesEditor.putString("accountNumber", accountNumber);
                        loginPreferencesEditor.putString("staffOrRoomsId", staffOrRoomsId);
                        loginPreferencesEditor.putString("staffOrRoomsIdName", staffOrRoomsIdName);
                        loginPreferencesEditor.putString("staffOrRoomsScreenName", staffOrRoomsScreenName);
                        loginPreferencesEditor.putString("accessType", loginData.getString("accessType"));
                        loginPreferencesEditor.putString("lastDay", lastDay);
                        loginPreferencesEditor.putString("today", currentDate);
                        loginPreferencesEditor.putString("currentDate", currentDate);
                        // The first six characters keep the year and month, and "01" turns the
                        // value into the first day of that month. loginComplete parses this value
                        // to find the month's bounds.
                        loginPreferencesEditor.putString("currentMonth", currentDate.substring(0, 6) + "01");
                        loginPreferencesEditor.putString("oldestDate", currentDate);

                        loginPreferencesEditor.putString("appointmentMethod", appointmentMethod);

                        // Commit data
                        loginPreferencesEditor.commit();

                        // Move on if login was success
                        loginComplete();
                    }
                } else if (loginData.has("friendlyErrors")) {
                    // The server's own error text is shown as is. The errorCode field must also be
                    // present, or getString throws a JSONException after the alert is already up.
                    String friendlyError = loginData.getString("friendlyErrors");

                    // Failed authentication
                    showLoginAlert(getString(R.string.accountAuthTitle), friendlyError);

                    flurryParams = new HashMap<String, String>();
                    flurryParams.put("notAllowed", loginData.getString("errorCode"));
                    FlurryAgent.logEvent("loginFailed", flurryParams);
                } else {
                    // could not authenticate
                    showLoginAlert(getString(R.string.authErrorTitle), getString(R.string.authErrorAlert));

                    flurryParams = new HashMap<String, String>();
                    flurryParams.put("notAllowed", "authenticationError");
                    FlurryAgent.logEvent("loginFailed", flurryParams);
                }
            } catch (JSONException je) {
                // A parse failure only logs and reports. The progress dialog is already gone and
                // no alert is shown, so the user stays on the form.
                Log.e(tag, "Couldn't parse JSON result for login: " + je.getMessage());
                Crashlytics.logException(je);
            } catch (NullPointerException npe) {
                // A null anywhere in this path is treated as a missing response, and the user sees
                // the offline alert.
                Log.e(tag, "Didn't receive JSON result, connection may be down: " + npe.getMessage());
                Crashlytics.logException(npe);
                showLoginAlert(getString(R.string.offlineTitle), getString(R.string.offlineAlert));
            }
        }
    };

    /**
     * Handles the result of the getAllData request that loginComplete started. Only "errors" and
     * "connectionSucceeded" are acted on; any other httpResponse value dismisses the dialog and
     * does nothing else.
     */
    private BroadcastReceiver getAllDataReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            FlurryAgent.endTimedEvent("getAllData");
            if (progress != null) {
                progress.dismiss();
            }

            String apiResult = intent.getStringExtra("httpResponse");
            if (apiResult.equalsIgnoreCase("errors")) {
                showLoginAlert(getString(R.string.offlineTitle), getString(R.string.offlineAlert));
            } else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
                // Only a fetch that came through counts as today's; RestTask keeps a failed one as "errors"
                dbStateEditor = getSharedPreferences("dbState", Context.MODE_PRIVATE).edit();
                // Removing vehicleUpdate makes the next loginComplete read it as 0, which is far
                // past the 30-day window, so vehicle data is requested again. Otherwise the
                // timestamp stamped here pushes the next full fetch back by one day.
                if (loginPreferences.getString("apiResult", "").equals("errors")) {
                    dbStateEditor.remove("vehicleUpdate");
                } else {
                    dbStateEditor.putLong("allDataUpdate", Calendar.getInstance().getTimeInMillis());
                }
                dbStateEditor.commit();
                // Crash report key-values
                Crashlytics.setString("accountNumber", loginPreferences.getString("accountNumber", ""));
                Crashlytics.setString("staffOrRoomsId", loginPreferences.getString("staffOrRoomsId", ""));
                Crashlytics.setString("accessType", loginPreferences.getString("accessType", ""));
                Crashlytics.setString("currentDate", loginPreferences.getString("currentDate", ""));
                // Read back from loginPrefs, where the login success branch saved it, so the
                // screen choice matches the stored session.
                appointmentMethod = loginPreferences.getString("appointmentMethod", "");
                Crashlytics.setString("apptMethod", appointmentMethod);

                // Any value other than these two starts no screen, and the user remains on the
                // login form.
                if (appointmentMethod.equals("SAPTS")) {
                    startActivity(new Intent(context, CustomAppointmentsDayActivity.class));
                } else if (appointmentMethod.equals("MAPTS")) {
                    startActivity(new Intent(context, CustomMAPTSDayActivity.class));
                }
            }
        }
    };

    /**
     * Starts the Flurry session that onStop ends, so each visible period of the activity is one
     * session.
     */
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setContinueSessionMillis(60 * 1000); // 1 minute
    }

    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        // Fabric is set up with Crashlytics before any Crashlytics call, including the
        // logException and setString calls in the receivers.
        super.onCreate(savedInstanceState);
        // Implement Crashlytics
        Fabric.with(this, new Crashlytics());
        FlurryAgent.init(this, getString(R.string.flurryAPIKey));
        // Initialize Crashlytics
        Crashlytics.getInstance();

        // End User License Agreement
        Eula.show(this);

        // Window features must be requested before setContentView, so these two calls have to stay
        // in this order.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        logout = 0;
        // The extra only sets the flag here; the cleanup itself runs in onResume, after the views
        // exist.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("logout")) {
            logout = extras.getInt("logout");
        }

        loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPreferencesEditor = loginPreferences.edit();

        // Clear credentials if they aren't supposed to be saved
        if (!loginPreferences.getBoolean("saveLogin", false)) {
            loginPreferencesEditor.remove("username");
            loginPreferencesEditor.remove("password");
            loginPreferencesEditor.commit();
        }
    }

    /**
     * Only the two result receivers are dropped here, so a login or data result that arrives while
     * the activity is paused is not delivered to it.
     */
    public void onPause() {
        super.onPause();
        unregisterReceiver(logMeInReceiver);
        unregisterReceiver(getAllDataReceiver);
    }

    /**
     * The logout receiver lives until destruction, matching its registration in onResume.
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(logoutReceiver);
    }

    /**
     * Registers all three receivers, binds the views, and then fills the form from loginPrefs,
     * first running the logout cleanup if it was requested.
     */
    public void onResume() {
        super.onResume();

        // Receivers
        registerReceiver(logMeInReceiver, new IntentFilter(logMeInAction));
        registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
        registerReceiver(getAllDataReceiver, new IntentFilter(getAllDataAction));

        // Views
        ok = (Button) findViewById(R.id.buttonLogin);
        ok.setOnClickListener(this);
        natv = (TextView) findViewById(R.id.needAccountTextViewLink);
        natv.setOnClickListener(this);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextUsername.setTextColor(Color.BLACK);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextPassword.setTextColor(Color.BLACK);
        saveLoginCheckBox = (CheckBox) findViewById(R.id.saveLoginCheckBox);

        // Get preferences
        loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPreferencesEditor = loginPreferences.edit();
        // Retrieve data
        saveLogin = loginPreferences.getBoolean("saveLogin", false);

        // Logout removes the chosen location and the allDataUpdate stamp. With no stamp,
        // allDataUpdate reads as 0 and the next login fetches all data again.
        if (logout == 1) {
            // Logout preferences
            FlurryAgent.logEvent("logout");

            loginPreferencesEditor.remove("locationId");
            loginPreferencesEditor.remove("locationName");
            loginPreferencesEditor.commit();

            dbState = getSharedPreferences("dbState", Context.MODE_PRIVATE);
            dbStateEditor = dbState.edit();
            dbStateEditor.remove("allDataUpdate");
            dbStateEditor.commit();

            oldAuthToken = loginPreferences.getString("oldAuthToken", "oldAuthToken not retrieved");
            encryptedPassword = loginPreferences.getString("password", "");

            editTextUsername.setText(loginPreferences.getString("username", ""));
            // When saveLogin is false, the else branch further down clears both fields that this
            // block has just filled.
            editTextPassword.setText(crypt(false, encryptedPassword));

            if (saveLogin) {
                saveLoginCheckBox.setChecked(true);
            }

            logout = 0; // reset logout
        }

        // The password is decrypted with the stored oldAuthToken, the same seed that was used to
        // encrypt it at login. If decryption fails, crypt returns an empty string and the field
        // stays blank.
        if (saveLogin) {
            // Retrieve data
            oldAuthToken = loginPreferences.getString("oldAuthToken", "oldAuthToken not retrieved");
            encryptedPassword = loginPreferences.getString("password", "");
            // Fill-in saved data
            editTextUsername.setText(loginPreferences.getString("username", ""));
            editTextPassword.setText(crypt(false, encryptedPassword));
            // Check "remember login" box
            saveLoginCheckBox.setChecked(true);
        } else {
            editTextUsername.setText("");
            editTextPassword.setText("");
        }
    }

    /**
     * Handles both the login button and the need-account link. The two checks are independent
     * if-statements, and a view can match at most one of them.
     */
    public void onClick(View v) {
        if (v == ok) {
            // Hide onscreen keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextUsername.getWindowToken(), 0);

            username = editTextUsername.getText().toString();
            password = editTextPassword.getText().toString();

            // Both fields must be non-empty. Otherwise only a validation toast is shown and
            // nothing is stored or sent.
            if (username.length() > 0 && password.length() > 0) {
                saveLogin = saveLoginCheckBox.isChecked() ? true : false;

                // Store username, and the password only when remembered, encrypted as RestTask reads it
                oldAuthToken = loginPreferences.getString("oldAuthToken", "oldAuthToken not retrieved");
                loginPreferencesEditor.putString("username", username);
                if (saveLogin) {
                    // This encryption uses whatever oldAuthToken loginPreferences holds right now.
                    // The success branch of logMeInReceiver encrypts the password again after it
                    // has read the seed.
                    loginPreferencesEditor.putString("password", crypt(true, password));
                } else {
                    loginPreferencesEditor.remove("password");
                }
                loginPreferencesEditor.putBoolean("saveLogin", saveLogin);
                loginPreferencesEditor.commit();

                postLoginData();
            } else {
                // Alert code
                Toast.makeText(getApplicationContext(), R.string.login_validation_title, Toast.LENGTH_LONG).show();
            }
        }

        if (v == natv) {
            startActivity(new Intent(this, NeedAccountActivity.class));
        }
    }

    /**
     * Sends the login request with the username and password held in the fields that onClick set.
     * The timed "login" event and the progress dialog are both ended in logMeInReceiver.
     */
    public void postLoginData() {
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("resource", "auth");
        httpParams.put("action", "logmein");
        httpParams.put("username", username);
        httpParams.put("password", password);

        // When offline, nothing is sent and no dialog is shown, so no broadcast is expected.
        if (Network.isOnline(this)) {
            RestTask logMeIn = new RestTask(this, logMeInAction, null, false);
            logMeIn.execute(httpParams);

            FlurryAgent.logEvent("login", true);

            progress = ProgressDialog.show(this, null, "Authenticating", true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the display bounds for the current month, then decides whether to fetch all data or
     * go straight to the day screen. Fetching is based on two stored timestamps in dbState and a
     * clockReset flag.
     */
    private void loginComplete() {
        String listViewStart, listViewEnd;
        String monthViewStart, monthViewEnd;

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String currentMonth = loginPreferences.getString("currentMonth", "");
        String today = loginPreferences.getString("today", "");

        Date date = null;
        try {
            date = df.parse(currentMonth);
        } catch (ParseException pe) {
            Log.e(tag, "Couldn't set date: " + pe.getMessage());
        }
        // Setting DATE to the actual minimum and, below, the actual maximum gives the first and
        // last day of that month. For example, a 30-day month ends on day 30, and February in a
        // leap year ends on day 29. The list view and the month view share these bounds.
        Calendar queryDate = Calendar.getInstance();
        queryDate.setTime(date);
        queryDate.set(Calendar.DATE, queryDate.getActualMinimum(Calendar.DATE));
        listViewStart = df.format(queryDate.getTime());
        monthViewStart = df.format(queryDate.getTime());
        queryDate.set(Calendar.DATE, queryDate.getActualMaximum(Calendar.DATE));
        listViewEnd = df.format(queryDate.getTime());
        monthViewEnd = df.format(queryDate.getTime());

        // Display preferences
        displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
        displayPreferencesEditor = displayPreferences.edit();

        displayPreferencesEditor.putString("listViewStart", listViewStart);
        displayPreferencesEditor.putString("listViewEnd", listViewEnd);
        // The list view scrolls to the day saved as today, which lies inside the month bounds
        // above.
        displayPreferencesEditor.putString("listViewScrollTo", today);
        displayPreferencesEditor.putString("monthViewStart", monthViewStart);
        displayPreferencesEditor.putString("monthViewEnd", monthViewEnd);

        displayPreferencesEditor.putString("petsChildren", petsChildren);

        // Whether to hide views or not
        displayPreferencesEditor.putBoolean("maptsDayVisible", true);
        displayPreferencesEditor.putBoolean("maptsListVisible", true);
        displayPreferencesEditor.putBoolean("maptsAppointmentsListVisible", false);
        displayPreferencesEditor.putBoolean("appointmentDetailVisible", false);
        displayPreferencesEditor.putBoolean("reserveDetailVisible", false);
        displayPreferencesEditor.putBoolean("customerDetailVisible", false);
        displayPreferencesEditor.putBoolean("petChildDetailVisible", false);
        displayPreferencesEditor.putBoolean("displayMainViewTitle", true);

        displayPreferencesEditor.commit();

        // Get all data for use by app until tomorrow's first use
        staffOrRoomsId = loginPreferences.getString("staffOrRoomsId", "");
        staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName", "");
        Map<String, String> allDataHttpParams = new HashMap<String, String>();
        allDataHttpParams.put("resource", "alldata");
        allDataHttpParams.put("action", "getalldata");
        Calendar cal = Calendar.getInstance();
        now = cal.getTimeInMillis();

        Long vehicleUpdate30d;
        Long allDataUpdate1d;

        // Vehicle table 30 day update
        dbState = getSharedPreferences("dbState", Context.MODE_PRIVATE);
        dbStateEditor = dbState.edit();
        Calendar lastVehicleUpdate = Calendar.getInstance();
        // A missing key reads as 0. Epoch plus 30 days is long before now, so vehicle data is
        // fetched and now is saved. If the stamp was saved 10 days ago, stamp plus 30 days is 20
        // days ahead of now, so noVehicleData is sent instead.
        lastVehicleUpdate.setTimeInMillis(dbState.getLong("vehicleUpdate", 0));
        lastVehicleUpdate.add(Calendar.DATE, 30);
        vehicleUpdate30d = lastVehicleUpdate.getTimeInMillis();
        if (vehicleUpdate30d > now) {
            allDataHttpParams.put("noVehicleData", "");
        } else {
            dbStateEditor.putLong("vehicleUpdate", now);
            dbStateEditor.commit();
        }

        // AllData update at most once a day
        Calendar allDataUpdate = Calendar.getInstance();
        // Works the same way with a one-day window. A stamp from 5 hours ago plus one day is still
        // ahead of now, so the fetch is skipped; a stamp from 25 hours ago is behind now, so it
        // runs.
        allDataUpdate.setTimeInMillis(dbState.getLong("allDataUpdate", 0));
        allDataUpdate.add(Calendar.DATE, 1);
        allDataUpdate1d = allDataUpdate.getTimeInMillis();

        // The flag defaults to true, so the first run forces a fetch, and setting it to false
        // stops later runs from forcing one. Forcing the threshold to 0 makes it less than now.
        if (displayPreferences.getBoolean("clockReset", true)) {
            displayPreferencesEditor.putBoolean("clockReset", false);
            displayPreferencesEditor.commit();
            // Clock reset, set data peg back, update data
            allDataUpdate1d = 0L;
        }

        // allData (1st time load)
        if (allDataUpdate1d < now) {
            // today's info hasn't been retrieved yet
            if (Network.isOnline(this)) {
                RestTask allDataTask = new RestTask(this, getAllDataAction, staffOrRoomsId, false);
                allDataTask.execute(allDataHttpParams);
                // Check if initial use
                displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
                // Also defaults to true, so the longer first-use message appears until something
                // stores false under isInitialUse.
                if (displayPreferences.getBoolean("isInitialUse", true)) {
                    progress = ProgressDialog.show(this, null,
                            "Gathering all supporting data for the initial use of this app.", true);
                } else {
                    progress = ProgressDialog.show(this, null, "Gathering all supporting data for today's initial use.",
                            true);
                }
                FlurryAgent.logEvent("getAllData", true);
            } else {
                Toast.makeText(getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
            }
        } else {
            // Writes the flag back with its current value, so an absent key is stored as false.
            displayPreferencesEditor.putBoolean("allDataMessageDisplayed",
                    displayPreferences.getBoolean("allDataMessageDisplayed", false));
            displayPreferencesEditor.commit();
            // Success!
            if (appointmentMethod.equals("SAPTS")) {
                startActivity(new Intent(this, CustomAppointmentsDayActivity.class));
            } else if (appointmentMethod.equals("MAPTS")) {
                startActivity(new Intent(this, CustomMAPTSDayActivity.class));
            }
        }
    }

    // The stored password is encrypted with oldAuthToken as seed, as RestTask.getNewAuthToken reads it
    private String crypt(boolean encrypt, String text) {
        // Any exception from SimpleCrypto, for example an empty or undecryptable input, is
        // swallowed and becomes an empty string, so callers never see a failure.
        try {
            return encrypt ? SimpleCrypto.encrypt(oldAuthToken, text) : SimpleCrypto.decrypt(oldAuthToken, text);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A cancelable dialog whose only button, labelled OK, just dismisses it. It is used for every
     * login and offline failure in the receivers.
     */
    private void showLoginAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(true)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
