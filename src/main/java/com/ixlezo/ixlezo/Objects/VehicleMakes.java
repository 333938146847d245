/*
 * Looks up vehicle makes in a local SQLite table through SQLiteAdapter. Each method opens the
 * adapter, fetches a cursor, closes the adapter, and then reads the cursor.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class VehicleMakes {

	// Database table
	public static final String tableName = "vehicleMakes";
	/**
	 * Matches the create script that LoadVehicleDatabaseTask uses to fill this table.
	 */
	public static final String tableCreateScript = "create table "
			+ tableName + " (_id integer primary key autoincrement, make_id integer not null, "
			+ "description text not null);";

	/**
	 * These static fields are overwritten by every call, so they only hold the objects from the
	 * latest call.
	 */
	private static SQLiteAdapter vehicleMakesDbHelper;
	private static Cursor vehicleMakesCursor;
	private static ArrayList<String> vehicleMakes;

	public static ArrayList<String> getVehicleMakeDescriptions(Context context) {

		vehicleMakesDbHelper = new SQLiteAdapter(context);
		vehicleMakesDbHelper.tableName = tableName;
		vehicleMakesDbHelper.open();
		vehicleMakesCursor = vehicleMakesDbHelper.fetchAllRecords();
		vehicleMakesDbHelper.close();

		vehicleMakes = new ArrayList<String>();
		// Collects the description column of every row, in cursor order. An empty table gives an
		// empty list.
		vehicleMakesCursor.moveToFirst();

		while (!vehicleMakesCursor.isAfterLast()) { 
			vehicleMakes.add(vehicleMakesCursor.getString(vehicleMakesCursor.getColumnIndex("description")));
			vehicleMakesCursor.moveToNext();
		}
		vehicleMakesCursor.close();
		return vehicleMakes;
	}

	public static String getVehicleMakeId(int position, Context context) {

		vehicleMakesDbHelper = new SQLiteAdapter(context);
		vehicleMakesDbHelper.tableName = tableName;
		vehicleMakesDbHelper.open();
		vehicleMakesCursor = vehicleMakesDbHelper.fetchAllRecords();
		vehicleMakesDbHelper.close();

		// The position is an index into the same fetchAllRecords order that
		// getVehicleMakeDescriptions lists, so a picked list index maps to that row's make_id.
		vehicleMakesCursor.moveToPosition(position);
		String returnStr = vehicleMakesCursor.getString(vehicleMakesCursor.getColumnIndex("make_id"));
		vehicleMakesCursor.close();
		return returnStr;
	}

	public static String getVehicleMakeDescription(String vehicleMakeId, Context context) {

		vehicleMakesDbHelper = new SQLiteAdapter(context);
		vehicleMakesDbHelper.tableName = tableName;
		vehicleMakesDbHelper.open();
		// Filters rows by make_id and reads description from the cursor's current row.
		vehicleMakesCursor = vehicleMakesDbHelper.fetchRecords("make_id", vehicleMakeId);
		vehicleMakesDbHelper.close();

		String returnStr = vehicleMakesCursor.getString(vehicleMakesCursor.getColumnIndex("description"));
		vehicleMakesCursor.close();
		return returnStr;
	}
}
