/*
 * Parses a JSON payload on a background thread and reloads the vehicleMakes and vehicleModels
 * tables read by VehicleMakes and VehicleModels. A "loadingVehicles" flag in the private "dbState"
 * preferences stops a second run from loading while one is active. The flag is set before the
 * loads and removed afterwards.
 */
package com.ixlezo.ixlezo.Tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.ixlezo.ixlezo.SQLiteAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadVehicleDatabaseTask extends AsyncTask<String, Void, String> {
	
	private static final String tag = "LoadDatabaseTask";

	private Context mContext;
	private String mDataToLoad;
	private SQLiteAdapter mDbHelper;
	private SharedPreferences dbState;
	// Interface for "dbState" shared preferences file.
	private SharedPreferences.Editor dbStateEditor;

	public LoadVehicleDatabaseTask(Context context, String dataToLoad) {

		super();
		mContext				=	context;
		mDataToLoad				=	dataToLoad;

	}

	@Override
	protected String doInBackground(String... params) {

		mDbHelper				=	new SQLiteAdapter(mContext);
        // commit writes synchronously, so the flag is stored before the loads begin.
        dbState					=	mContext.getSharedPreferences("dbState", Context.MODE_PRIVATE);
        dbStateEditor			=	dbState.edit();

		try {
			
			// Both sections are parsed before the flag check, so malformed JSON never sets the
			// flag.
			JSONObject allData					=	new JSONObject(mDataToLoad).getJSONObject("allData");
			JSONObject vehicleMakes				=	allData.getJSONObject("vehicleMakes");
			JSONObject vehicleModels			=	allData.getJSONObject("vehicleModels");
			
			// If another run is loading, this run loads nothing and removes the "vehicleUpdate"
			// key instead.
			if(!dbState.getBoolean("loadingVehicles", false)) {
			
			dbStateEditor.putBoolean("loadingVehicles", true);
			dbStateEditor.commit();
			
			try {
				mDbHelper.tableCreateScript		=	"create table " + "vehicleMakes" + " (_id integer primary key autoincrement, make_id integer not null, " +
													"description text not null);";
				mDbHelper.tableName				=	"vehicleMakes";
				// Makes are loaded before models, and each table's script and name are set right
				// before its load.
				loadDatabase(vehicleMakes.getJSONArray("data"));
			
				mDbHelper.tableCreateScript		=	"create table " + "vehicleModels" + " (_id integer primary key autoincrement, make_id integer not null, " +
													"model_id integer not null, description text not null);";
				mDbHelper.tableName				=	"vehicleModels";
				loadDatabase(vehicleModels.getJSONArray("data"));
			} finally {
				// The flag is cleared once both tables have loaded or a load has failed.
				dbStateEditor.remove("loadingVehicles");
				dbStateEditor.commit();
			}
            
			} else {
				Log.e(tag, "Vehicle database loading in progress.");
				dbStateEditor.remove("vehicleUpdate");
				dbStateEditor.commit();
			}

		} catch(JSONException e) {
			Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
		}
		return null;

	}
	
	/**
	 * Rebuilds the current table and inserts each array element, closing the adapter in finally.
	 * The completion log line is written only when no exception was thrown.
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
		Log.i(tag, "Done loading a database: " + mDbHelper.tableName);
	}

}
