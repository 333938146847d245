/*
 * Reads rooms from the "rooms" table through SQLiteAdapter and converts between room ids and
 * names. Each method opens a new helper on this table, fetches a cursor, closes the helper and
 * reads the cursor into the shared static fields. getRoomNames lists screen_name for one location
 * in the order fetchByLocationSorted returns, and getRoomId indexes into that same query, so both
 * calls must get the same locationId. The id lookups by name or screen name fall back to a fixed
 * string when nothing matches, while getRoomName falls back to "".
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class Rooms {
	public static final String tableName = "rooms";
	/**
	 * Each day from Monday to Sunday has three columns: an integer first and last appointment time
	 * and an optional off text. That gives 21 day columns beside the room's ids, names, status,
	 * sort order and location_name.
	 */
	public static final String tableCreateScript = "create table " + tableName + " " +
													"(_id integer primary key autoincrement, " +
													"c_id integer not null, "+
													"id integer not null, "+
													"name text not null, "+
													"screen_name text not null, "+
													"status text not null, "+
													"sort_order integer not null, "+
													"first_appt_time_Monday integer not null, "+
													"last_appt_time_Monday integer not null, "+
													"off_Monday text, " +
													"first_appt_time_Tuesday integer not null, "+
													"last_appt_time_Tuesday integer not null, "+
													"off_Tuesday text, " +
													"first_appt_time_Wednesday integer not null, "+
													"last_appt_time_Wednesday integer not null, "+
													"off_Wednesday text, " +
													"first_appt_time_Thursday integer not null, "+
													"last_appt_time_Thursday integer not null, "+
													"off_Thursday text, " +
													"first_appt_time_Friday integer not null, "+
													"last_appt_time_Friday integer not null, "+
													"off_Friday text, " +
													"first_appt_time_Saturday integer not null, "+
													"last_appt_time_Saturday integer not null, "+
													"off_Saturday text, " +
													"first_appt_time_Sunday integer not null, "+
													"last_appt_time_Sunday integer not null, "+
													"off_Sunday text, " +
													"location_name text not null" +
													");";
	private static SQLiteAdapter roomsDbHelper;
	private static Cursor roomsCursor;
	private static ArrayList<String> rooms;
	

	public Rooms() {
		
	}
	
	public static ArrayList<String> getRoomNames(Context context, String locationId) {
		roomsDbHelper = new SQLiteAdapter(context);
		roomsDbHelper.tableName = tableName;
		roomsDbHelper.open();
		roomsCursor = roomsDbHelper.fetchByLocationSorted(locationId);
		roomsDbHelper.close();
		
		rooms = new ArrayList<String>();
		
		// On an empty result the cursor already reports isAfterLast, so the loop adds nothing and
		// an empty list is returned.
		roomsCursor.moveToFirst();
        while(! roomsCursor.isAfterLast()) {
    		rooms.add(roomsCursor.getString(roomsCursor.getColumnIndex
                    ("screen_name")));
    		roomsCursor.moveToNext();
        }
        roomsCursor.close();
		return(rooms);
	}
	
	public static String getRoomId(int position, String locationId, Context context) {
		roomsDbHelper = new SQLiteAdapter(context);
		roomsDbHelper.tableName = tableName;
		roomsDbHelper.open();
		roomsCursor = roomsDbHelper.fetchByLocationSorted(locationId);
		roomsDbHelper.close();
		
		// Position 2 reads the id of the third room in this location's sorted result, the same
		// room shown third by getRoomNames.
		roomsCursor.moveToPosition(position);
		String returnStr = roomsCursor.getString(roomsCursor.getColumnIndex
				("id"));
		roomsCursor.close();
		
		return(returnStr);
	}
	
	public static String getRoomIdByName(String roomName, Context context) {
		roomsDbHelper = new SQLiteAdapter(context);
		roomsDbHelper.tableName = tableName;
		roomsDbHelper.open();
		roomsCursor = roomsDbHelper.fetchByName("name",roomName);
		roomsDbHelper.close();
		String returnStr = "sai";
		// The getCount check guards the read; with no match, the preset "sai" is returned
		// unchanged.
		if(roomsCursor.getCount() > 0) {
			returnStr = roomsCursor.getString(roomsCursor.getColumnIndex
					("id"));
		}
		roomsCursor.close();
		
		return(returnStr);
	}
	/* Same as getRoomIdByName, but matches on the screen name */
	public static String getRoomIdByScreenName(String roomName, Context context) {
		roomsDbHelper = new SQLiteAdapter(context);
		roomsDbHelper.tableName = tableName;
		roomsDbHelper.open();
		roomsCursor = roomsDbHelper.fetchByName("screen_name",roomName);
		roomsDbHelper.close();
		String returnStr = "sai";
		// Uses the same count guard and the same fallback string as getRoomIdByName.
		if(roomsCursor.getCount() > 0) {
			returnStr = roomsCursor.getString(roomsCursor.getColumnIndex
					("id"));
		}
		roomsCursor.close();
		
		return(returnStr);
	}
	
	/**
	 * Returns screen_name, so its result matches getRoomIdByScreenName rather than getRoomIdByName.
	 */
	public static String getRoomName(String roomId, Context context) {
		roomsDbHelper = new SQLiteAdapter(context);
		roomsDbHelper.tableName = tableName;
		roomsDbHelper.open();
		// The lookup uses the id column, the value getRoomId returns, not the autoincrement _id.
		roomsCursor = roomsDbHelper.fetchRecords("id",roomId);
		roomsDbHelper.close();
		// A room id not in the table gives "", so no room is selected.
		String returnStr = "";
		if(roomsCursor.getCount() > 0) {
			returnStr = roomsCursor.getString(roomsCursor.getColumnIndex
					("screen_name"));
		}
		roomsCursor.close();
		
		return(returnStr);
	}
}
