/*
 * Parses a JSON payload on a background thread and reloads seven lookup tables from it. The tables
 * are appointment status, payment, lead, customer fieldset, customer type, customer status and pet
 * type. One SQLiteAdapter is reused. Before each load, its create script and table name are
 * switched, and loadDatabase then rebuilds that table and inserts every element of the section's
 * "data" array. The task returns null.
 */
package com.ixlezo.ixlezo.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixlezo.ixlezo.SQLiteAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadDatabaseTask extends AsyncTask<String, Void, String> {
	
	private static final String tag = "LoadDatabaseTask";

	private Context mContext;
	private String mDataToLoad;
	private SQLiteAdapter mDbHelper;

	public LoadDatabaseTask(Context context, String dataToLoad) {

		super();
		mContext				=	context;
		mDataToLoad				=	dataToLoad;

	}

	@Override
	protected String doInBackground(String... params) {

		// The adapter is created here on the background thread and then shared by every
		// loadDatabase call.
		mDbHelper						=	new SQLiteAdapter(mContext);

		try {
			
			// All seven sections are fetched before any table is touched. A missing section key
			// ends the task before any table is rebuilt.
			JSONObject allData					=	new JSONObject(mDataToLoad).getJSONObject("allData");
			JSONObject apptstatustypes			=	allData.getJSONObject("apptstatustypes");
			JSONObject paymenttypes				=	allData.getJSONObject("paymenttypes");
			JSONObject leadtypes				=	allData.getJSONObject("leadtypes");
			JSONObject customerFieldset			=	allData.getJSONObject("customerFieldset");
			JSONObject customertypes			=	allData.getJSONObject("customertypes");
			JSONObject custstatustypes			=	allData.getJSONObject("custstatustypes");
			JSONObject pettypes					=	allData.getJSONObject("petTypes");
					
			
			// The script and name are set before loadDatabase, because that call works on whatever
			// table the adapter currently names.
			mDbHelper.tableCreateScript		=	"create table " + "appointmentStatusTypes" + " (_id integer primary key autoincrement, " + "status_id integer not null, description text not null, display text not null, " + "color text not null);";
			mDbHelper.tableName				=	"appointmentStatusTypes";
			// If a later "data" array is missing, the tables already loaded stay loaded and the
			// rest are skipped.
			loadDatabase(apptstatustypes.getJSONArray("data"));
			
			mDbHelper.tableCreateScript		=	"create table " + "paymentTypes" + " (_id integer primary key autoincrement, " + "payment_type_id integer not null, description text not null);";
			mDbHelper.tableName				=	"paymentTypes";
			loadDatabase(paymenttypes.getJSONArray("data"));
			
			mDbHelper.tableCreateScript		=	"create table " + "leadTypes" + " (_id integer primary key autoincrement, " + "lead_id integer not null, description text not null);";
			mDbHelper.tableName				=	"leadTypes";
			loadDatabase(leadtypes.getJSONArray("data"));
			
			mDbHelper.tableCreateScript		=	"create table " + "customerFieldset" + " (_id integer primary key autoincrement, " + 
												"field_name text not null, display_name text not null, " + "page_cust text not null, " + "sort_order integer not null);";
			mDbHelper.tableName				=	"customerFieldset";
			loadDatabase(customerFieldset.getJSONArray("data"));
			
			mDbHelper.tableCreateScript		=	"create table " + "customerTypes" + " (_id integer primary key autoincrement, " + "customer_type_id integer not null, description text not null);";
			mDbHelper.tableName				=	"customerTypes";
			loadDatabase(customertypes.getJSONArray("data"));
			
			mDbHelper.tableCreateScript		=	"create table " + "customerStatusTypes" + " (_id integer primary key autoincrement, " + "status_id integer not null, description text not null, " + "status_type integer not null);";
			mDbHelper.tableName				=	"customerStatusTypes";
			loadDatabase(custstatustypes.getJSONArray("data"));
			
			mDbHelper.tableCreateScript		=	"create table " + "petTypes" + " (_id integer primary key autoincrement, " + "pet_type_id integer not null, description text not null);";
			mDbHelper.tableName				=	"petTypes";
			loadDatabase(pettypes.getJSONArray("data"));

		} catch(JSONException e) {
			Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
		}
		return null;

	}
	
	/**
	 * Opens the adapter, rebuilds the current table and inserts each array element as one record,
	 * in array order. The finally block closes the adapter even when reading an element throws. An
	 * empty array leaves the table rebuilt with no rows.
	 */
	private void loadDatabase(JSONArray jsonObjects) throws JSONException {
		
		mDbHelper.open();
		try {
			mDbHelper.rebuildTable();
			Integer length		=	jsonObjects.length();
			
			for(int i=0;i<length;i++) {
				mDbHelper.createRecord(jsonObjects.getJSONObject(i));
			}
		} finally {
			mDbHelper.close();
		}
	}

}
