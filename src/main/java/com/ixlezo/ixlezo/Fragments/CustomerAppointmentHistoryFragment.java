/*
 * Shows a customer's appointment history as a list and hands a chosen appointment to the host
 * activity. onAttach reads login and account preferences and binds the host as the selection
 * listener, and onCreate takes customerId from the host's intent extras. Each onResume registers
 * the receiver and, when online, starts a RestTask for the action the receiver listens on; onPause
 * unregisters it. The receiver parses the stored JSON result into two lists that share indexes,
 * one of key/value maps and one of raw JSON strings, and shows the strings. A click looks up both
 * lists by position and passes the row on only if the access rules allow it.
 */
package com.ixlezo.ixlezo.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.Adapters.SectionedArrayAdapter;
import com.ixlezo.ixlezo.Objects.CustomAlertDialogPrameters;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.R;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAppointmentHistoryFragment extends SherlockListFragment {
    /**
     * The host activity, cast and stored in onAttach; onListItemClick reports selections through
     * it.
     */
    OnAppointmentSelectedListener appointmentSelectedCallback;

    private static final String tag = "CustomerAppointmentHistoryFragment";
    private ProgressDialog progress;
    /**
     * Parsed rows, index-aligned with appointmentStrings; both lists are replaced on each
     * successful response.
     */
    private List<Map<String, String>> appointments;
    private ArrayList<String> appointmentStrings;
    CustomAlertDialogPrameters alertParameters;
    private boolean longTouched = false;
    /**
     * Set in onResume when the network is up, and read by the receiver's error path to decide
     * whether to show the offline toast.
     */
    private boolean online = false;
    private SharedPreferences loginPreferences;
    private String customerId;
    private String appointmentId;
    private String employeeId;
    private String accessType;
    private String viewOnlyStrict;
    private SharedPreferences apPreferences;
    private String appointmentTermPlural;
    /**
     * The RestTask is created with this action and the receiver is registered with the same
     * string, so the two must stay identical.
     */
    private final String getAppointmentsApiAction = "com.appointment-plus.allData.getAppointments";

    // Container Activity must implement this interface
    public interface OnAppointmentSelectedListener {
        public void onAppointmentSelected(String appointmentId, String appointment);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        alertParameters = new CustomAlertDialogPrameters();
        // Missing keys default to the empty string; an empty accessType matches neither "u" nor
        // "v", so the click checks let every row through.
        loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        employeeId = loginPreferences.getString("staffOrRoomsId", "");
        accessType = loginPreferences.getString("accessType", "");
        apPreferences = getActivity().getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
        viewOnlyStrict = apPreferences.getString("view_only_strict", "");
        appointmentTermPlural = apPreferences.getString("appts_name_plural", "");
        // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the listener fails here; the ClassCastException is
            // logged, then rethrown with a clearer message.
            appointmentSelectedCallback = (OnAppointmentSelectedListener) activity;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
            throw new ClassCastException(activity.toString() + " must implement OnAppointmentSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the host's intent has no extras, customerId stays null and is sent as customer_id
        // null.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            customerId = extras.getString("customerId");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setContinueSessionMillis(60000);//60 seconds
        FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
    }

    public void onResume() {
        super.onResume();
        // Dismisses a dialog left over from an earlier fetch so a new one does not stack on top of
        // it.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        setHasOptionsMenu(true);
        FlurryAgent.logEvent("customerAppointmentHistory");
        if (Network.isOnline(getActivity())) {
            online = true;
        }
        // Registered before the task starts so its broadcast cannot arrive unheard; the
        // registration is paired with unregisterReceiver in onPause.
        getActivity().registerReceiver(getAppointmentsReceiver, new IntentFilter(getAppointmentsApiAction));
        //Fetch data from account
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("resource", "appointments");
        httpParams.put("action", "getcustomerhistory");
        httpParams.put("customer_id", customerId);
        if (Network.isOnline(getActivity())) {
            RestTask task = new RestTask(getActivity(), getAppointmentsApiAction, null, false);
            task.execute(httpParams);
            // Indeterminate and shown until the receiver dismisses it; with appts_name_plural
            // "Visits" it reads "Fetching Visits".
            progress = ProgressDialog.show(getActivity(), null, "Fetching " + appointmentTermPlural, true);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(getAppointmentsReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (!longTouched) {
            Map<String, String> appointment = appointments.get(position);
            String appointmentString = appointmentStrings.get(position);
            appointmentId = appointment.get("appt_id");
            // Access check, for example: accessType "U" with employeeId "12" and a row whose
            // employee_id is "15" is blocked, as is accessType "V" when view_only_strict is "yes";
            // any other accessType always passes.
            Boolean clear = true;
            if (accessType.equalsIgnoreCase("u")) {
                if (!employeeId.equals(appointment.get("employee_id"))) {
                    clear = false;
                }
            }
            if (accessType.equalsIgnoreCase("v")) {
                if (viewOnlyStrict.equalsIgnoreCase("yes")) {
                    clear = false;
                }
            }
            if (clear) {
                // Passes the row's raw JSON text, taken from appointmentStrings at the same
                // position.
                appointmentSelectedCallback.onAppointmentSelected(appointmentId, appointmentString);
            }
        }
    }

    /**
     * Broadcast receiver that is called when a REST task finishes
     */
    private BroadcastReceiver getAppointmentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is dismissed first, whatever the outcome of parsing.
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
            try{
                String apiResult = intent.getStringExtra("httpResponse");
                // A missing httpResponse extra gives null here, and the resulting
                // NullPointerException is handled by the RuntimeException catch below.
                if (apiResult.equalsIgnoreCase("authFirst")) {
                    showTimedOutAlertDialog();
                } else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
                    try {
                        // The JSON body is read from loginPreferences under "apiResult", not from
                        // the intent.
                        apiResult = loginPreferences.getString("apiResult", "");
                        final JSONObject appointmentObject = new JSONObject(apiResult);
                        JSONArray resultSet = appointmentObject.getJSONArray("data");
                        // Fresh lists each time; if parsing fails partway, they keep the rows
                        // added before the failure.
                        appointmentStrings = new ArrayList<String>();
                        appointments = new ArrayList<Map<String, String>>();
                        int appointmentCount = resultSet.length();
                        for (int i = 0; i < appointmentCount; i++) {
                            Map<String, String> appointment = new HashMap<String, String>();
                            JSONObject appointmentDetails = resultSet.getJSONObject(i);
                            // Stored at the same index as the map built below, which is what lets
                            // onListItemClick pair them by position.
                            appointmentStrings.add(appointmentDetails.toString());
                            Iterator<?> keys = appointmentDetails.keys();

                            while(keys.hasNext()) {
                                String key = (String)keys.next();
                                // getString coerces non-string values, so a number 42 is stored as
                                // "42".
                                appointment.put(key, appointmentDetails.getString(key));
                            }
                            appointments.add(appointment);
                        }
                    } catch (JSONException e) {
                        // We were unable to parse the JSON result from the server
                        Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
                        Crashlytics.logException(e);
                    }
                }
                // Runs for every response that does not throw, not only "connectionSucceeded".
                SectionedArrayAdapter adapter = new SectionedArrayAdapter(getActivity(), R.layout.sectioned_list_item, appointmentStrings);
                setListAdapter(adapter);
                ListView lv = getListView();
                lv.setDivider( new ColorDrawable(getActivity().getResources().getColor(R.color.darkGray)));
                lv.setDividerHeight( 1 );
            } catch (RuntimeException re) {
                if(!online) {
                    Toast.makeText(context, R.string.offlineAlert, Toast.LENGTH_LONG).show();
                }
                Log.e(tag,"Could not parse API result: " + re.getMessage());
                Crashlytics.logException(re);
                Map<String, String> flurryParamsRefreshDay = new HashMap<String, String>();
                flurryParamsRefreshDay.put("accountNumber", loginPreferences.getString("accountNumber", ""));
                FlurryAgent.logEvent("couldNotParseAPI", flurryParamsRefreshDay, true);
            }
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.appointments_list_menu, menu);
        int menuItemCount = menu.size();
        // The shared menu resource is inflated, then each item is disabled and hidden, so this
        // screen shows no menu actions.
        for (int i = 0; i < menuItemCount; i++) {
            MenuItem mi = menu.getItem(i);
            mi.setEnabled(false);
            mi.setVisible(false);
        }
    }

    private void showTimedOutAlertDialog() {
        // Clears values from any earlier dialog so only the settings below apply.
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
