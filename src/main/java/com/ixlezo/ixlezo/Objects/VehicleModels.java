/*
 * Looks up vehicle models in a local SQLite table through SQLiteAdapter, in the same way
 * VehicleMakes handles makes. Models can be listed for one make_id. An id can be found by list
 * position or by description, and a description can be found by model_id. Each call opens the
 * adapter, fetches a cursor, closes the adapter, then reads the cursor and closes it.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class VehicleModels {
	
	// Database table
		public static final String tableName = "vehicleModels";
		/**
		 * Matches the create script that LoadVehicleDatabaseTask uses for this table.
		 */
		public static final String tableCreateScript = "create table "
				+ tableName + " (_id integer primary key autoincrement, make_id integer not null, "
				+ "model_id integer not null, description text not null);";

		/**
		 * These shared static fields are replaced on every call.
		 */
		private static SQLiteAdapter vehicleModelsDbHelper;
		private static Cursor vehicleModelsCursor;
		private static ArrayList<String> vehicleModels;

		public static ArrayList<String> getVehicleModelDescriptions(String vehicleMakeId, Context context) {

			vehicleModelsDbHelper = new SQLiteAdapter(context);
			vehicleModelsDbHelper.tableName = tableName;
			vehicleModelsDbHelper.open();
			// Only rows whose make_id equals the argument are listed, in cursor order.
			vehicleModelsCursor = vehicleModelsDbHelper.fetchRecords("make_id", vehicleMakeId);
			vehicleModelsDbHelper.close();

			vehicleModels = new ArrayList<String>();
			vehicleModelsCursor.moveToFirst();

			while (!vehicleModelsCursor.isAfterLast()) { 
				vehicleModels.add(vehicleModelsCursor.getString(vehicleModelsCursor.getColumnIndex("description")));
				vehicleModelsCursor.moveToNext();
			}
			vehicleModelsCursor.close();
			return vehicleModels;
		}

		public static String getVehicleModelId(int position, Context context) {

			vehicleModelsDbHelper = new SQLiteAdapter(context);
			vehicleModelsDbHelper.tableName = tableName;
			vehicleModelsDbHelper.open();
			// The position counts over every row that fetchAllRecords returns, across all makes.
			vehicleModelsCursor = vehicleModelsDbHelper.fetchAllRecords();
			vehicleModelsDbHelper.close();

			vehicleModelsCursor.moveToPosition(position);
			String returnStr = vehicleModelsCursor.getString(vehicleModelsCursor.getColumnIndex("model_id"));
			vehicleModelsCursor.close();
			return returnStr;
		}
		
		public static String getVehicleModelIdByName(String modelName, Context context) {

			vehicleModelsDbHelper = new SQLiteAdapter(context);
			vehicleModelsDbHelper.tableName = tableName;
			vehicleModelsDbHelper.open();
			// Matches the model by its description column and returns the model_id of the cursor's
			// current row.
			vehicleModelsCursor = vehicleModelsDbHelper.fetchByName("description", modelName);
			vehicleModelsDbHelper.close();

			String returnStr = vehicleModelsCursor.getString(vehicleModelsCursor.getColumnIndex("model_id"));
			vehicleModelsCursor.close();
			return returnStr;
		}

		public static String getVehicleModelDescription(String vehicleModelId, Context context) {

			vehicleModelsDbHelper = new SQLiteAdapter(context);
			vehicleModelsDbHelper.tableName = tableName;
			vehicleModelsDbHelper.open();
			// Filters by model_id and reads description from the cursor's current row.
			vehicleModelsCursor = vehicleModelsDbHelper.fetchRecords("model_id", vehicleModelId);
			vehicleModelsDbHelper.close();

			String returnStr = vehicleModelsCursor.getString(vehicleModelsCursor.getColumnIndex("description"));
			vehicleModelsCursor.close();
			return returnStr;
		}

}
