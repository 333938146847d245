/*
 * Reads pet types from the "petTypes" table through SQLiteAdapter, converting between pet_type_id
 * and description. Each method opens a fresh helper set to this table, fetches a cursor, closes
 * the helper and then reads the returned cursor, replacing the shared static fields. Because
 * getPetTypes and getPetTypeId both use fetchAllRecords, an index taken from the description list
 * finds the same row's pet_type_id.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class PetTypes {
	public static final String tableName = "petTypes";
	public static final String tableCreateScript = "create table " + tableName + " " +
			"(_id integer primary key autoincrement, " +
            "pet_type_id integer not null, "+
            "description text not null" +
			");";
	private static SQLiteAdapter petTypesDbHelper;
	private static Cursor petTypesCursor;
	private static ArrayList<String> petTypes;
	

	public PetTypes() {
		
	}
	
	public static ArrayList<String> getPetTypes(Context context) {
		petTypesDbHelper = new SQLiteAdapter(context);
		petTypesDbHelper.tableName = tableName;
		petTypesDbHelper.open();
		petTypesCursor = petTypesDbHelper.fetchAllRecords();
		petTypesDbHelper.close();
		
		petTypes = new ArrayList<String>();
		
		petTypesCursor.moveToFirst();
        while(! petTypesCursor.isAfterLast()) {
    		petTypes.add(petTypesCursor.getString(petTypesCursor.getColumnIndex
                    ("description")));
    		petTypesCursor.moveToNext();
        }
        petTypesCursor.close();
		return(petTypes);
	}
	
	public static String getPetTypeId(int position, Context context) {
		petTypesDbHelper = new SQLiteAdapter(context);
		petTypesDbHelper.tableName = tableName;
		petTypesDbHelper.open();
		petTypesCursor = petTypesDbHelper.fetchAllRecords();
		petTypesDbHelper.close();
		
		// Position 0 reads pet_type_id from the first row, which matches the first description
		// listed by getPetTypes.
		petTypesCursor.moveToPosition(position);
		String returnStr = petTypesCursor.getString(petTypesCursor.getColumnIndex
				("pet_type_id"));
		petTypesCursor.close();
		
		return(returnStr);
	}
	
	public static String getPetTypeDescription(String petTypeId, Context context) {
		petTypesDbHelper = new SQLiteAdapter(context);
		petTypesDbHelper.tableName = tableName;
		petTypesDbHelper.open();
		// The lookup matches pet_type_id, not the _id column.
		petTypesCursor = petTypesDbHelper.fetchRecords("pet_type_id",petTypeId);
		petTypesDbHelper.close();
		String returnStr = "";
		// The isFirst guard means an id with no rows gives "" instead of a read from the result.
		if(petTypesCursor.isFirst()) {
			returnStr = petTypesCursor.getString(petTypesCursor.getColumnIndex
					("description"));
		}
		petTypesCursor.close();
		
		return(returnStr);
	}
}
