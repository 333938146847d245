/*
 * Looks up locations in the "locations" table through SQLiteAdapter, converting between
 * location_name and c_id. Each method builds a new helper, sets its tableName, fetches a cursor,
 * closes the helper and then reads the cursor into the shared static fields. getLocationNames and
 * getLocationId both use fetchAllRecords, so an index chosen from the name list maps to the same
 * row's c_id.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class Locations {
	public static final String tableName = "locations";
	/**
	 * c_id is the value the other methods treat as the location id; headquarters_id and abbrev are
	 * stored but are not read by any method here.
	 */
	public static final String tableCreateScript = "create table " + tableName + " " +
													"(_id integer primary key autoincrement, " +
													"headquarters_id integer not null, "+
													"c_id integer not null, "+
													"location_name text not null, "+
													"abbrev text" +
													");";
	private static SQLiteAdapter locationsDbHelper;
	private static Cursor locationsCursor;
	private static ArrayList<String> locations;
	
	public Locations() {
		
	}
	
	public static ArrayList<String> getLocationNames(Context context) {
		locationsDbHelper = new SQLiteAdapter(context);
		locationsDbHelper.tableName = tableName;
		locationsDbHelper.open();
		locationsCursor = locationsDbHelper.fetchAllRecords();
		locationsDbHelper.close();
		
		locations = new ArrayList<String>();
		
		locationsCursor.moveToFirst();
        while(! locationsCursor.isAfterLast()) {
			locations.add(locationsCursor.getString(locationsCursor.getColumnIndex
                    ("location_name")));
			locationsCursor.moveToNext();
        }
        locationsCursor.close();
		return(locations);
	}
	
	public static ArrayList<String> getLocationNamesByEmployeeId(String employeeId, Context context) {
		locationsDbHelper = new SQLiteAdapter(context);
		// Switches the helper to the employees table, matches its id column and takes
		// location_name from each matching row, so every matching row adds one name to the list.
		locationsDbHelper.tableName = "employees";
		locationsDbHelper.open();
		locationsCursor = locationsDbHelper.fetchRecords("id",employeeId);
		locationsDbHelper.close();
		
		locations = new ArrayList<String>();
		
		locationsCursor.moveToFirst();
        while(! locationsCursor.isAfterLast()) {
			locations.add(locationsCursor.getString(locationsCursor.getColumnIndex
                    ("location_name")));
			locationsCursor.moveToNext();
        }
        locationsCursor.close();
		return(locations);
	}
	
	public static String getLocationId(int position, Context context) {
		locationsDbHelper = new SQLiteAdapter(context);
		locationsDbHelper.tableName = tableName;
		locationsDbHelper.open();
		locationsCursor = locationsDbHelper.fetchAllRecords();
		locationsDbHelper.close();
		
		// Position 0 gives the c_id of the first row from fetchAllRecords, the row behind the
		// first entry of getLocationNames.
		locationsCursor.moveToPosition(position);
		String returnStr = locationsCursor.getString(locationsCursor.getColumnIndex
				("c_id"));
		locationsCursor.close();
		
		return(returnStr);
	}
	
	public static String getLocationIdByName(String locationName, Context context) {
		locationsDbHelper = new SQLiteAdapter(context);
		locationsDbHelper.tableName = tableName;
		locationsDbHelper.open();
		// Matches on the name text and returns that row's c_id, read where the cursor stands
		// without moving it.
		locationsCursor = locationsDbHelper.fetchByName("location_name",locationName);
		locationsDbHelper.close();
		
		String returnStr = locationsCursor.getString(locationsCursor.getColumnIndex
				("c_id"));
		locationsCursor.close();
		
		return(returnStr);
	}
	public static String getLocationName(String locationId, Context context) {
		locationsDbHelper = new SQLiteAdapter(context);
		locationsDbHelper.tableName = tableName;
		locationsDbHelper.open();
		// Reverse of getLocationIdByName: a c_id goes in and that row's location_name comes out.
		locationsCursor = locationsDbHelper.fetchRecords("c_id",locationId);
		locationsDbHelper.close();
		
		String returnStr = locationsCursor.getString(locationsCursor.getColumnIndex
				("location_name"));
		locationsCursor.close();
		
		return(returnStr);
	}
}
