/*
 * Reads lead types from the local "leadTypes" table through SQLiteAdapter. Each method builds a
 * new helper, sets its tableName, opens it, fetches a cursor, closes the helper and then reads the
 * cursor. getLeadTypes lists the descriptions, and getLeadTypeId turns a list index back into a
 * lead_id by running the same fetchAllRecords query. Both therefore rely on the rows coming back
 * in the same order. The static helper, cursor and list fields are shared, and every call replaces
 * them.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class LeadTypes {
	public static final String tableName = "leadTypes";
	public static final String tableCreateScript = "create table " + tableName + " " +
			"(_id integer primary key autoincrement, " +
            "lead_id integer not null, "+
            "description text not null" +
			");";
	private static SQLiteAdapter leadTypesDbHelper;
	private static Cursor leadTypesCursor;
	private static ArrayList<String> leadTypes;
	

	public LeadTypes() {
		
	}
	
	public static ArrayList<String> getLeadTypes(Context context) {
		leadTypesDbHelper = new SQLiteAdapter(context);
		leadTypesDbHelper.tableName = tableName;
		leadTypesDbHelper.open();
		leadTypesCursor = leadTypesDbHelper.fetchAllRecords();
		leadTypesDbHelper.close();
		
		leadTypes = new ArrayList<String>();
		
		leadTypesCursor.moveToFirst();
        while(! leadTypesCursor.isAfterLast()) {
    		leadTypes.add(leadTypesCursor.getString(leadTypesCursor.getColumnIndex
                    ("description")));
    		leadTypesCursor.moveToNext();
        }
        leadTypesCursor.close();
		return(leadTypes);
	}
	
	public static String getLeadTypeId(int position, Context context) {
		leadTypesDbHelper = new SQLiteAdapter(context);
		leadTypesDbHelper.tableName = tableName;
		leadTypesDbHelper.open();
		leadTypesCursor = leadTypesDbHelper.fetchAllRecords();
		leadTypesDbHelper.close();
		
		// Position is an index into the list from getLeadTypes: position 0 reads the first row's
		// lead_id, position 2 the third row's.
		leadTypesCursor.moveToPosition(position);
		String returnStr = leadTypesCursor.getString(leadTypesCursor.getColumnIndex
				("lead_id"));
		leadTypesCursor.close();
		
		return(returnStr);
	}
	
	public static String getLeadTypeDescription(String leadTypeId, Context context) {
		leadTypesDbHelper = new SQLiteAdapter(context);
		leadTypesDbHelper.tableName = tableName;
		leadTypesDbHelper.open();
		leadTypesCursor = leadTypesDbHelper.fetchRecords("lead_id",leadTypeId);
		leadTypesDbHelper.close();
		// The description is read at the cursor's current position; no move call is made before
		// it.
		String returnStr = leadTypesCursor.getString(leadTypesCursor.getColumnIndex
				("description"));
		leadTypesCursor.close();
		
		return(returnStr);
	}
}
