package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

/**
 * The helper, cursor and list are static and reassigned on every call, so nothing carries over
 * from one call to the next.
 */
public class AppointmentStatusTypes {
	//The name of the table, as referenced in the SQLLite database
    public static final String tableName = "appointmentStatusTypes";

	//The create script, written in SQL, for the table.
    public static final String tableCreateScript = "create table " + tableName + " ("
						+ "_id integer primary key autoincrement, "
						+ "status_id integer not null, "
						+ "description text not null, "
						+ "display text not null, "
						+ "color text not null);";
	   
    private static SQLiteAdapter appointmentStatusTypesDbHelper;
    private static Cursor appointmentStatusTypesCursor;
    private static ArrayList<String> appointmentStatusTypes;
    
    /**
     * This function returns a list of the Appointment Status Types, that are visable to the user.
     * 
     * @param context the context of the application
     * @return an ArrayList<String> with the list of Appointment Status Types
     */
    public static ArrayList<String> getAppointmentStatusTypes(Context context) {
    	appointmentStatusTypesDbHelper = new SQLiteAdapter(context);
       	appointmentStatusTypesDbHelper.tableName = tableName;
		appointmentStatusTypesDbHelper.open();
		// Only rows whose display is "yes" are listed. getAppointmentStatusTypeId runs the same
		// query, so a position in this list maps to the same row there.
		appointmentStatusTypesCursor = appointmentStatusTypesDbHelper.fetchRecords("display","yes");
		appointmentStatusTypesDbHelper.close();
    	appointmentStatusTypes = new ArrayList<String>();
    	// On an empty result, isAfterLast is already true, so an empty list is returned.
    	appointmentStatusTypesCursor.moveToFirst();
    	while (appointmentStatusTypesCursor.isAfterLast() == false) {
    		appointmentStatusTypes.add(appointmentStatusTypesCursor.getString(appointmentStatusTypesCursor.getColumnIndex("description")));
    		appointmentStatusTypesCursor.moveToNext();
    	}

    	appointmentStatusTypesCursor.close();
    	return appointmentStatusTypes;
    }

    /**
     * This function returns the Appointment Status Type id for a given Appointment Status Type position
     * 
     * @param position the position in the list of Appointment Status Types (visable to the user)
     * @param context the context of the application
     * @return a String with the appointment status type id
     */
    public static String getAppointmentStatusTypeId(int position, Context context) {
    	appointmentStatusTypesDbHelper = new SQLiteAdapter(context);
       	appointmentStatusTypesDbHelper.tableName = tableName;
		appointmentStatusTypesDbHelper.open();
		appointmentStatusTypesCursor = appointmentStatusTypesDbHelper.fetchRecords("display","yes");
		appointmentStatusTypesDbHelper.close();
		// position must come from the list returned by getAppointmentStatusTypes. Index 0 is the
		// first visible status.
		appointmentStatusTypesCursor.moveToPosition(position);
		String returnStr = appointmentStatusTypesCursor.getString(appointmentStatusTypesCursor.getColumnIndex("status_id"));
		appointmentStatusTypesCursor.close();
    	return returnStr;
    }

    /**
     * This function returns the Appointment Status Type id for a given Appointment Status Type name
     * 
     * @param appointmentStatusTypeName the appointment status type's description
     * @param context the context of the application
     * @return a String with the appointment status type id
     */
    public static String getAppointmentStatusTypeIdByName(String appointmentStatusTypeName, Context context) {
    	appointmentStatusTypesDbHelper = new SQLiteAdapter(context);
       	appointmentStatusTypesDbHelper.tableName = tableName;
		appointmentStatusTypesDbHelper.open();
		appointmentStatusTypesCursor = appointmentStatusTypesDbHelper.fetchByName("description", appointmentStatusTypeName);
		appointmentStatusTypesDbHelper.close();
		String returnStr = appointmentStatusTypesCursor.getString(appointmentStatusTypesCursor.getColumnIndex("status_id"));
		appointmentStatusTypesCursor.close();
    	return returnStr;
    }

    /**
     * This function returns the Appointment Status Type name and color, for a given Appointment Status Type id
     * 
     * @param appointmentStatusTypeId the appointment status type's id
     * @param context the context of the application
     * @return a String Array with the appointment status type name and color
     */
    public static String[] getAppointmentStatusTypeData(String appointmentStatusTypeId, Context context) {
    	// Index 0 holds the description and index 1 holds the color.
    	String[] returnStr = new String[2];
    	appointmentStatusTypesDbHelper = new SQLiteAdapter(context);
       	appointmentStatusTypesDbHelper.tableName = tableName;
		appointmentStatusTypesDbHelper.open();
		appointmentStatusTypesCursor = appointmentStatusTypesDbHelper.fetchRecords("status_id", appointmentStatusTypeId);
		appointmentStatusTypesDbHelper.close();
		returnStr[0] = appointmentStatusTypesCursor.getString(appointmentStatusTypesCursor.getColumnIndex("description"));
		returnStr[1] = appointmentStatusTypesCursor.getString(appointmentStatusTypesCursor.getColumnIndex("color"));
		appointmentStatusTypesCursor.close();
    	return returnStr;
    }
}
