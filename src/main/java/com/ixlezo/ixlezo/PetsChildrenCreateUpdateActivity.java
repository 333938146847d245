/*
 * Shows a form for creating or editing one child or pet record of a customer and sends it to the
 * server as a REST request. The "petsChildren" display preference picks one of two field sets.
 * onCreate builds a label row and an input row for each field, and gives the inputs the ids 0 up
 * to viewCount - 1 so that savePetChild can find them again by id. Saving reads those inputs into
 * httpParams and checks the required fields, then submitPetChild starts a RestTask tagged with
 * apiAction. The reply comes back as a broadcast on that same action to httpRequestReceiver, which
 * closes the progress dialog and then finishes, hands the new record back to the caller, or shows
 * an alert.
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
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlezo.ixlezo.Objects.Gender;
import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.Network;
import com.ixlezo.ixlezo.Objects.PetTypes;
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

/**
 * The screen's state is filled in once by onCreate. The date fields are shared by the date picker
 * and savePetChild. httpParams is rebuilt on each save and finished off by submitPetChild.
 */
public class PetsChildrenCreateUpdateActivity extends SherlockActivity {
        
        /**
         * Maps each field key to the label shown beside its input. Labels are also used for
         * spinner prompts, the "Select ..." entries and the missing-field alert.
         */
        private Map<String, String> fieldsMap;
        /**
         * Field keys in display order. This order fixes the row order and so the view id each
         * input receives.
         */
        private ArrayList<String> fields;
        /**
         * Keys that must have a value before a save is sent. The form shows these in red, and each
         * field set has exactly one of them.
         */
        private ArrayList<String> requiredFields;
        private ProgressDialog progress;
        private LinearLayout ll;
        private ScrollView sv;
        /**
         * Running count of input rows. Each input's view id is the count at the time it was drawn,
         * so after onCreate the ids run from 0 to viewCount - 1, and savePetChild walks that
         * range.
         */
        private int viewCount;
        private EditText birthDate;
        /**
         * Year, zero-based month and day for the birth date. They seed the date picker, and
         * savePetChild turns them into the "yyyyMMdd" value it sends.
         */
        private int mYear;
        private int mMonth;
        private int mDay;
        /**
         * Existing values from petChild, keeping only the keys in fields whose values are
         * non-empty. These are used to prefill the inputs.
         */
        private Map<String, String> dataMap;
        private Map<String, String> httpParams;
        /**
         * Either "update" or any other value, which is treated as create. It picks the request
         * action, the id parameter and the wording of the dialogs and toasts.
         */
        private String function;
        /**
         * Every key and value of the record passed in for an update, as strings. It stays empty
         * when creating or when the passed JSON cannot be parsed.
         */
        private Map<String, String> petChild;
        private String petChildString;
        private String petChildId;
        private String customerId;
        /**
         * When this is "select", a successful save returns the new record to the caller through
         * setResult instead of just finishing.
         */
        private String appointmentFunction;
        /**
         * Filled from the server's reply with the id and name fields of the saved record.
         * returnToSender sends it back as a JSON string.
         */
        private JSONObject newPetChild;

        private ActionBar actionBar;     
        private SharedPreferences apPreferences;
        private SharedPreferences loginPreferences;
        private SharedPreferences displayPreferences;

        /**
         * "children" shows the child fields. Any other value shows the pet fields and sends the
         * request to the pets resource.
         */
        private String petsOrChildren;
        
        private static final int DATE_DIALOG_ID = 0;
        /**
         * Display name for a record, read from the "pet_name" preference. It is put in front of
         * the progress, toast and failure text, so with "Pet" the failure message reads "Pet
         * Create Failed".
         */
        private String petChildTerm;
        /**
         * "child" or "pet". It is appended to "create" or "update" to form the request action,
         * giving values such as "updatepet".
         */
        private String petOrChild;
        private static String tag = "PetsChildrenCreateUpdateActivity";
        /**
         * Broadcast action the RestTask is given and that httpRequestReceiver filters on. The same
         * string ties each request to its reply.
         */
        private final String apiAction = "com.appointment-plus.petChilds.createPetChild";

        @Override
        public void onStart()
        {
                super.onStart();
                FlurryAgent.setLogEnabled(false);
                FlurryAgent.setContinueSessionMillis(60000);
                // Starts an analytics session for the visible screen. onStop ends it.
                FlurryAgent.onStartSession(PetsChildrenCreateUpdateActivity.this, getString(R.string.flurryAPIKey));
        }
        
        @Override
        public void onStop()
        {
                super.onStop();
                FlurryAgent.onEndSession(PetsChildrenCreateUpdateActivity.this);
        }

        @Override
        public void onDestroy()
        {
                super.onDestroy();
                // Paired with the registration in onCreate, so a reply that arrives while the
                // screen is paused is still received.
                unregisterReceiver(httpRequestReceiver);
        }

       
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
                MenuInflater inflater = getSupportMenuInflater();
                inflater.inflate(R.menu.create_update_menu, menu);
                return true;
        };

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                // Handle item selection
                switch (item.getItemId())
                {
                case R.id.save:
                        // savePetChild may send nothing and show the required-fields alert
                        // instead. Either way the item counts as handled.
                        savePetChild();
                        return true;
                case R.id.cancel:
                        appointmentFunction = "selectCancel";
                        finish();
                        return true;
                default:
                        return false;
                }
        };

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                actionBar = getSupportActionBar(); 
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setIcon(R.drawable.ic_tranparent_icon);
                
                setContentView(R.layout.pet_child_create_update);
                // Registered here rather than in onResume so that it stays registered until
                // onDestroy.
                registerReceiver(httpRequestReceiver, new IntentFilter(apiAction));

                petChild = new HashMap<String, String>();
                newPetChild = new JSONObject();
                
                // The date picker opens on tomorrow by default. savePetChild treats that exact
                // date as "no birth date picked", so these two steps must keep the same one-day
                // offset.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, 1);
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                appointmentFunction = "";
                
                Bundle extras = getIntent().getExtras();
                if (extras != null)
                {
                        function = extras.getString("function");
                        // Only an update reads the existing record. Its JSON object is flattened
                        // into petChild by reading every value with getString.
                        if (function.equalsIgnoreCase("update"))
                        {
                                petChildId = extras.getString("petChildId");
                                petChildString = extras.getString("petChild");
                                try
                                {
                                        JSONObject petChildObject = new JSONObject(petChildString);
                                        Iterator<String> keys = petChildObject.keys();
                                        while (keys.hasNext())
                                        {
                                                String key = keys.next();
                                                petChild.put(key, petChildObject.getString(key));
                                        }

                                } catch (JSONException e)
                                {
                                        Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
                                        Crashlytics.logException(e);
                                }
                        }
                        customerId = extras.getString("customerId");
                        appointmentFunction = extras.getString("appointmentFunction");
                        if (appointmentFunction == null)
                        {
                                appointmentFunction = "";
                        }
                }

                displayPreferences = getSharedPreferences("displayPrefs", MODE_PRIVATE);
                petsOrChildren = displayPreferences.getString("petsChildren", "children");
                apPreferences = getSharedPreferences("apPreferences", MODE_PRIVATE);
                petChildTerm = apPreferences.getString("pet_name", "");
                loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);

                fields = new ArrayList<String>();
                fieldsMap = new HashMap<String, String>();
                dataMap = new HashMap<String, String>();
                requiredFields = new ArrayList<String>();

                // Draw our Views
                if (petsOrChildren.equalsIgnoreCase("children"))
                {
                        fields.add("first_name");
                        fields.add("last_name");
                        fields.add("middle_name");
                        fields.add("birth_date");
                        fields.add("notes");

                        fieldsMap.put("first_name", "First Name");
                        fieldsMap.put("last_name", "Last Name");
                        fieldsMap.put("middle_name", "Middle Name");
                        fieldsMap.put("birth_date", "Birth Date");
                        fieldsMap.put("notes", "Notes");

                        requiredFields.add("first_name");
                        petOrChild = "child";
                } else
                {
                        fields.add("pet_name");
                        fields.add("type_id");
                        fields.add("breed");
                        fields.add("gender");
                        fields.add("color");
                        fields.add("weight");
                        fields.add("age");
                        fields.add("health_info");
                        fields.add("vet_info");
                        fields.add("vac_info");
                        fields.add("notes");

                        fieldsMap.put("pet_name", "Pet Name");
                        fieldsMap.put("type_id", "Type");
                        fieldsMap.put("breed", "Breed");
                        fieldsMap.put("gender", "Gender");
                        fieldsMap.put("color", "Color");
                        fieldsMap.put("weight", "Weight");
                        fieldsMap.put("age", "Age");
                        fieldsMap.put("health_info", "Health Issues");
                        fieldsMap.put("vet_info", "Vet Info");
                        fieldsMap.put("vac_info", "Vaccination Info");
                        fieldsMap.put("notes", "Notes");

                        requiredFields.add("pet_name");
                        petOrChild = "pet";
                }

                // A key with no value or an empty value is left out, so its input starts blank and
                // its spinner starts on the "Select" prompt.
                for (String field : fields)
                {
                        if (petChild.get(field) != null && petChild.get(field).length() > 0)
                        {
                                dataMap.put(field, petChild.get(field));
                        }
                }

                sv = (ScrollView) findViewById(R.id.petChildCreateScrollView);
                ll = new LinearLayout(this);

                ll.setBackgroundColor(Color.WHITE);
                ll.setOrientation(LinearLayout.VERTICAL);

                sv.addView(ll);

                viewCount = 0;
                int margin = 5;
                int leftMargin = 10;
                
                // Each field adds two rows to ll: a label row, then an input row. Only the input
                // gets an id from viewCount.
                for (String str : fields)
                {
                        if (fieldsMap.containsKey(str))
                        {
                                RelativeLayout rltv = new RelativeLayout(this);
                                rltv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT));
                                RelativeLayout.LayoutParams rllptv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT);

                                rllptv.rightMargin = margin;
                                rllptv.leftMargin = leftMargin;
                                rllptv.topMargin = margin;
                                rllptv.bottomMargin = margin;
                                // The label width is set in pixels, which overrides MATCH_PARENT.
                                rllptv.width = 130;

                                TextView tv = new TextView(this);
                                tv.setLayoutParams(rllptv);
                                tv.setText(fieldsMap.get(str));
                                tv.setId(1001);
                                // Required fields get a red label, matching the red text that
                                // drawEditText and drawSpinner give their inputs.
                                tv.setTextColor((requiredFields.contains(str) ? 
                                                Color.RED : Color.BLACK));
                                rltv.addView(tv);

                                ll.addView(rltv);

                                RelativeLayout rlct = new RelativeLayout(this);
                                rlct.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT));
                                RelativeLayout.LayoutParams rllpct = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT);

                                rllpct.rightMargin = margin;
                                rllpct.leftMargin = leftMargin;

                                // The pet type spinner lists the descriptions from PetTypes, with
                                // a "Select Type" entry inserted at index 0.
                                if (str.equalsIgnoreCase("type_id"))
                                {
                                        Spinner sp = drawSpinner(str, PetTypes.getPetTypes(this), true);
                                        sp.setLayoutParams(rllpct);
                                        rlct.addView(sp);
                                        
                                        // A stored "0" or empty type means no type, so the spinner
                                        // stays on the prompt at index 0.
                                        if (dataMap.containsKey(str) && !dataMap.get(str).equals("") && !dataMap.get(str).equals("0"))
                                        {
                                                        
                                        // The stored type id is turned into its description, and
                                        // the description is found in the list. One is added to
                                        // skip the prompt, so the description at list index 2
                                        // selects spinner position 3.
                                        sp.setSelection(PetTypes.getPetTypes(PetsChildrenCreateUpdateActivity.this)
                                                           .indexOf(PetTypes.getPetTypeDescription(dataMap.get(str), PetsChildrenCreateUpdateActivity.this)) + 1);
                                        }
                                } else if (str.equalsIgnoreCase("gender"))
                                {
                                        Spinner sp = drawSpinner(str, Gender.getGenderList(), true);
                                        sp.setLayoutParams(rllpct);
                                        rlct.addView(sp);
                                        // indexOf gives -1 when the stored gender is absent or not
                                        // in the list, and adding 1 then lands on the "Select
                                        // Gender" prompt at 0.
                                        sp.setSelection(Gender.getGenderList().indexOf(dataMap.get(str)) + 1);

                                } else if (str.equalsIgnoreCase("birth_date"))
                                {
                                        birthDate = drawEditText(str);
                                        birthDate.setLayoutParams(rllpct);
                                        rlct.addView(birthDate);
                                        // The touch is consumed, so the field does not handle it
                                        // itself. The date can only be set through the picker
                                        // dialog.
                                        birthDate.setOnTouchListener(new View.OnTouchListener()
                                        {

                                                public boolean onTouch(View v, MotionEvent event)
                                                {
                                                        // The first call builds the dialog in onCreateDialog
                                                        // from the current mYear, mMonth and mDay. Later
                                                        // calls show that same managed dialog again.
                                                        showDialog(DATE_DIALOG_ID);
                                                        return true;

                                                }

                                        });
                                        if (dataMap.containsKey(str))
                                        {
                                                String birthDateRaw = dataMap.get(str);
                                                
                                                // A stored "0" or empty date means no birth date.
                                                // The field stays blank and the picker keeps
                                                // tomorrow's default.
                                                if (!birthDateRaw.equals("0") && !birthDateRaw.equals(""))
                                                {
                                                        birthDate.setText(Months.convertDate(birthDateRaw, "yyyyMMdd", "MMM dd, yyyy"));

                                                        // The stored date is read as "yyyyMMdd" by position:
                                                        // characters 0-3 are the year, 4-5 the month, 6-7
                                                        // the day. One is subtracted from the month because
                                                        // the picker and Calendar count months from 0, so
                                                        // "05" becomes 4.
                                                        mDay = Integer.parseInt(birthDateRaw.substring(6, 8));
                                                        mMonth = Integer.parseInt(birthDateRaw.substring(4, 6)) - 1;
                                                        mYear = Integer.parseInt(birthDateRaw.substring(0, 4));
                                                }                                                
                                        }
                                } else
                                {
                                        EditText et = drawEditText(str);

                                        // Name-like text fields capitalise the first letter of
                                        // each sentence. The weight and age fields below accept
                                        // digits only.
                                        if (str.equalsIgnoreCase("first_name") || str.equalsIgnoreCase("last_name")
                                                        || str.equalsIgnoreCase("middle_name")
                                                        || str.equalsIgnoreCase("pet_name")
                                                        || str.equalsIgnoreCase("breed")
                                                        || str.equalsIgnoreCase("color"))
                                        {
                                                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                        }
                                        if (str.equalsIgnoreCase("weight") || str.equalsIgnoreCase("age"))
                                        {
                                                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        }

                                        et.setLayoutParams(rllpct);
                                        rlct.addView(et);
                                        
                                        if (dataMap.containsKey(str))
                                        {
                                                et.setText(dataMap.get(str));
                                        }
                                }

                                ll.addView(rlct);
                                viewCount++;
                        }
                }
        }

        /**
         * Builds an input tagged with its field key and given the current viewCount as its id.
         * savePetChild relies on the id to find it and on the tag to know which parameter it
         * fills.
         */
        private EditText drawEditText(String fieldName)
        {
                EditText et = new EditText(this);
                et.setId(viewCount);
                et.setTag(fieldName);
                // Required inputs show their text, and any link text, in red.
                if (requiredFields.contains(fieldName))
                {
                        et.setTextColor(Color.RED);
                }
                if (requiredFields.contains(fieldName))
                {
                        et.setLinkTextColor(Color.RED);
                }
                if (fieldName.equalsIgnoreCase("password"))
                {
                        et.setTransformationMethod(PasswordTransformationMethod
                                        .getInstance());
                }
                return et;

        }

        /**
         * Builds a spinner tagged with its field key and given the current viewCount as its id.
         * When addSelectOption is set, a "Select <label>" entry is inserted at index 0, so list
         * index i appears at spinner position i + 1.
         */
        private Spinner drawSpinner(String fieldName, List<String> list, boolean addSelectOption)
        {

                Spinner sp = new Spinner(this);
                sp.setPrompt(fieldsMap.get(fieldName));
                sp.setId(viewCount);
                sp.setTag(fieldName);
                
                // Required fields use the red spinner layout for the closed spinner. The drop-down
                // always uses the standard layout.
                int spinnerResource = (requiredFields.contains(fieldName) ? 
                                R.layout.red_spinner : android.R.layout.simple_spinner_item);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,spinnerResource ,list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                if (addSelectOption)
                {
                        adapter.insert("Select " + fieldsMap.get(fieldName), 0);
                }

                sp.setAdapter(adapter);

                return sp;

        }

        @Override
        protected Dialog onCreateDialog(int id)
        {

                switch (id)
                {
                case DATE_DIALOG_ID:
                        // The picker opens on the values held when it is first built. Its own
                        // state then carries later picks.
                        return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
                }
                return null;
        }

        private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
        {
                // monthOfYear is zero-based like mMonth, so it is stored unchanged.
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                        updateBirthDate();
                }
        };

        // updates the date we display in the TextView
        private void updateBirthDate()
        {
                // Passes the zero-based month to Months.getMonth, then the day without padding and
                // the year.
                birthDate.setText(new StringBuilder()
                        .append(Months.getMonth(mMonth)).append(" ").append(mDay).append(", ")
                        .append(mYear));
        }

        /**
         * Reads every input by id from 0 to viewCount - 1. It adds a parameter only for inputs
         * that yield a non-empty value. It sends the request only when no required field is
         * missing.
         */
        public void savePetChild()
        {
                httpParams = new HashMap<String, String>();
                ArrayList<String> missingFields = new ArrayList<String>(requiredFields);

                for (int i = 0; i < viewCount; i++)
                {
                        String data = "";
                        String fieldName = "";
                        View tempView = findViewById(i);

                        // The check is on the exact runtime class name, so each id is read as an
                        // EditText, as a Spinner, or not at all.
                        if (tempView.getClass().toString().equalsIgnoreCase("class android.widget.EditText"))
                        {
                                EditText et = (EditText) findViewById(i);
                                fieldName = et.getTag().toString();

                                if (fieldName.equalsIgnoreCase("birth_date"))
                                {
                                        // Tomorrow's date is the default, so it means no birth date was picked
                                        Calendar c = Calendar.getInstance();
                                        c.add(Calendar.DATE, 1);
                                        int testDay = c.get(Calendar.DAY_OF_MONTH);
                                        int testMonth = c.get(Calendar.MONTH);
                                        int testYear = c.get(Calendar.YEAR);
                                        String testDayStr;
                                        String testMonthStr;

                                        // Day and month are padded to two digits and the month is
                                        // made one-based, giving the same "yyyyMMdd" form as the
                                        // stored dates. For example, day 5 of month index 2
                                        // becomes "03" and "05".
                                        if (testDay <= 9)
                                        {
                                                testDayStr = "0" + Integer.toString(testDay);
                                        } else
                                        {
                                                testDayStr = Integer.toString(testDay);
                                        }

                                        if (testMonth + 1 <= 9)
                                        {
                                                testMonthStr = "0" + Integer.toString((testMonth + 1));
                                        } else
                                        {
                                                testMonthStr = Integer.toString((testMonth + 1));
                                        }

                                        String testDate = Integer.toString(testYear) + testMonthStr + testDayStr;

                                        String day;
                                        if (mDay <= 9)
                                        {
                                                day = "0" + Integer.toString(mDay);
                                        } else
                                        {
                                                day = Integer.toString(mDay);
                                        }

                                        String monthStr;
                                        if (mMonth + 1 <= 9)
                                        {
                                                monthStr = "0" + Integer.toString((mMonth + 1));
                                        } else
                                        {
                                                monthStr = Integer.toString((mMonth + 1));
                                        }

                                        // Built the same way from the picker's fields. If it
                                        // equals tomorrow's string, data stays empty and no
                                        // birth_date is sent.
                                        String birthDate = Integer.toString(mYear) + monthStr + day;

                                        if (!testDate.equals(birthDate))
                                        {
                                                data = birthDate;
                                        }
                                } else
                                {
                                        data = et.getText().toString();
                                }
                        }
                        if (tempView.getClass().toString().equalsIgnoreCase("class android.widget.Spinner"))
                        {
                                Spinner sp = (Spinner) findViewById(i);

                                fieldName = sp.getTag().toString();
                                int position = sp.getSelectedItemPosition();

                                // Position 0 is the "Select" prompt and sends nothing. Lower
                                // positions are shifted down by one to become indexes into the
                                // spinner's source list.
                                if (position > 0) {
                                        position--;
	                                if (fieldName.equalsIgnoreCase("type_id"))
       	                                {
	                                        // The pet type is sent as its id, looked up by that
	                                        // zero-based list index, rather than as the shown
	                                        // description.
	                                        data = PetTypes.getPetTypeId(position, PetsChildrenCreateUpdateActivity.this);
       	                                } else
       	                                {
	                                        // Other spinners, here gender, send the text of the
	                                        // selected entry.
	                                        data = sp.getSelectedItem().toString();
       	                                }
                                }
                        }


                        // An empty string counts as no value, both for the parameters and for the
                        // required check.
                        if (data.length() > 0)
                        {
                                httpParams.put(fieldName, data);

                                // Each required field that got a value is taken out of
                                // missingFields, a copy of requiredFields made for this save.
                                // Whatever is left after the loop is the set of missing required
                                // fields.
                                missingFields.remove(fieldName);
                        }
                }

                // The missing keys are turned into their labels in the same order, so a child form
                // with no first name shows the single entry "First Name".
                if (missingFields.size() > 0)
                {

                        String[] requiredArray = new String[missingFields.size()];
                        int count = 0;
                        for (String str : missingFields)
                        {
                                requiredArray[count] = fieldsMap.get(str);
                                count++;
                        }

                        alertRequired(requiredArray);

                } else if (httpParams.size() > 0)
                {
                        submitPetChild();
                }
        }

        /**
         * Lists the labels with no click handler on the items. OK only closes the dialog and the
         * form stays as entered.
         */
        private void alertRequired(String[] requiredArray)
        {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Complete Required Fields")
                                .setItems(requiredArray, null)
                                .setNegativeButton("OK", new DialogInterface.OnClickListener()
                                {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                                dialog.dismiss();
                                        }
                                });

                AlertDialog alert = builder.create();
                alert.show();
        }

        private void submitPetChild()
        {
                // The defaults describe a create. They are switched below when function is
                // "update", so any other value of function is sent as a create.
                String action = "create" + this.petOrChild;
                String dialog = "Creating";
                String flurryLog = "Create";
                
                if (function.equalsIgnoreCase("update"))
                {
                        action = "update" + this.petOrChild;
                        dialog = "Updating";
                        flurryLog = "Update";
                }

                // The resource and the name of the id parameter follow the same preference that
                // chose the field set. The id is sent only for updates.
                if (petsOrChildren.equalsIgnoreCase("children"))
                {
                        httpParams.put("resource", "children");
                        if (function.equalsIgnoreCase("update"))
                        {
                                httpParams.put("child_id", petChildId);
                        }
                } else
                {
                        httpParams.put("resource", "pets");
                        if (function.equalsIgnoreCase("update"))
                        {
                                httpParams.put("pet_id", petChildId);
                        }
                }

                httpParams.put("action", action);
                httpParams.put("customer_id", customerId);

                // When offline, no request starts and no progress dialog is shown. Only the
                // offline toast appears, and the form keeps its values.
                if (Network.isOnline(this))
                {
                        RestTask task = new RestTask(this, apiAction, null, false);
                        task.execute(httpParams);
                        // A timed event is started here and ended in httpRequestReceiver when the
                        // reply arrives, so it measures the request's round trip.
                        FlurryAgent.logEvent("petChild" + flurryLog, true);
                        // Shown after the task starts and dismissed by httpRequestReceiver. It is
                        // indeterminate and takes the record's display name, such as "Updating
                        // Pet".
                        progress = ProgressDialog.show(this, null, dialog + " " 
                                        + petChildTerm, true);

                } else
                {
                        Toast.makeText(getApplicationContext(), R.string.offlineAlert, Toast.LENGTH_LONG).show();
                }
        }

        /**
         * Handles each broadcast on apiAction. It always ends the timed event and dismisses any
         * progress dialog first, then acts only on the "authFirst" and "connectionSucceeded"
         * replies.
         */
        private BroadcastReceiver httpRequestReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String dialog = "Created";
                        String flurryLog = "Create";
                        
                        if (function.equalsIgnoreCase("update"))
                        {
                                dialog = "Updated";
                                flurryLog = "Update";
                        }
                        
                        FlurryAgent.endTimedEvent("petChild" + flurryLog);
                        
                        if (progress != null)
                        {
                                progress.dismiss();
                        }

                        String response = "fail";
                        // The intent only carries a status word. On success the reply body itself
                        // is read from the "apiResult" entry in the login preferences.
                        String apiResult = intent.getStringExtra("httpResponse");
                        
                        if (apiResult.equalsIgnoreCase("authFirst"))
                        {
                                showSessionTimedOutAlert();
                        } else if (apiResult.equalsIgnoreCase("connectionSucceeded"))
                        {
                                try
                                {
                                        apiResult = loginPreferences.getString("apiResult", "");
                                    
                                        JSONObject createResponse = new JSONObject(apiResult);
                                        
                                        // "result" is read before the data fields. If the data
                                        // cannot be read, response keeps the value already read
                                        // and newPetChild may be only partly filled.
                                        response = createResponse.getString("result");
                                        JSONObject data = createResponse.getJSONObject("data");
                                        String clientId = data.getString("c_id");
                                        
                                        newPetChild.put("c_id", clientId);
                                        
                                        // The "pets" branch copies the pet id and name. Any other
                                        // preference value takes the child branch, which copies
                                        // the child id and both names.
                                        if (petsOrChildren.equalsIgnoreCase("pets"))
                                        {
                                                String petId = data.getString("pet_id");
                                                String petName = data.getString("pet_name");
                                                
                                                newPetChild.put("pet_name", petName);
                                                newPetChild.put("pet_id", petId);
                                                
                                        }
                                        else
                                        {
                                                String childId = data.getString("child_id");
                                                String firstName = data.getString("first_name");
                                                String lastName = data.getString("last_name");
                                                
                                                newPetChild.put("first_name", firstName);
                                                newPetChild.put("last_name", lastName);
                                                newPetChild.put("child_id", childId);
                                        }
                                                
                                        
                                } catch (JSONException e)
                                {
                                        Log.e(tag, "Could not create pet or child");
                                }

                                if (response.equalsIgnoreCase("success"))
                                {
                                        Toast.makeText(context, petChildTerm + " " + dialog, Toast.LENGTH_SHORT).show();
                                        
                                        // A caller that opened this screen for selection receives
                                        // the saved record. Otherwise the screen just closes.
                                        if (appointmentFunction.equalsIgnoreCase("select"))
                                        {
                                                returnToSender();
                                        }
                                        else
                                        {
                                                finish();
                                        }
                                }
                                // If the creation or update was not successful
                                else
                                {
                                        // Let the user know
                                        showNotCreatedAlert();
                                }
                        }
                }

		}; // End request receiver

        /**
         * Returns the server's copy of the saved record as a JSON string under "petChild" with
         * RESULT_OK, then closes the screen.
         */
        private void returnToSender()
        {
                        
                Intent selectIntent = new Intent();
                selectIntent.putExtra("petChild", newPetChild.toString());
                setResult(RESULT_OK, selectIntent);
                finish();   
        }
        
        /**
         * The title and message follow function, for example "Create Error" and "<term> Create
         * Failed". The form stays open so the save can be tried again.
         */
        private void showNotCreatedAlert()
        {
                String dialog = "Create";
                
                if (function.equalsIgnoreCase("update"))
                {
                        dialog = "Update";
                }
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(petChildTerm + " " + dialog + " Failed")
                        .setCancelable(true)
                        .setTitle(dialog + " Error")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener()
                        {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                        dialog.dismiss();
                                }
                        });
                
                AlertDialog alert = builder.create();
                alert.show();

        }

        /**
         * Cannot be cancelled, so the user has to press OK, which logs the user out.
         */
        private void showSessionTimedOutAlert()
        {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.timeOutAlert)
                                .setCancelable(false)
                                .setTitle("Session Timeout")
                                .setNegativeButton("OK",
                                                new DialogInterface.OnClickListener()
                                                {
                                                        public void onClick(DialogInterface dialog, int id)
                                                        {
                                                                FlurryAgent.logEvent("tokenExpiredLogout");
                                                                Intent broadcastIntent = new Intent();
                                                                // Sends the logout broadcast first, then opens the
                                                                // login screen with the "logout" extra set to 1.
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
