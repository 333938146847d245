/*
 * Reads the employees table, whose rows hold ids, names, location, per-weekday first and last
 * appointment times and off columns, and booking settings. It lists screen names for one location
 * and converts between a screen name, a list position and an employee id. Each method creates a
 * new SQLiteAdapter on this table, runs one query and closes the adapter, then reads and closes
 * the cursor. getEmployeeId repeats the fetchByLocationSorted query of getEmployeeScreenNames with
 * the same locationId, so position i in the name list maps to row i of that cursor.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class Employees {
    //set sql table details
    public static final String tableName = "employees";
    public static final String tableCreateScript = "create table employees " +
            "(_id integer primary key autoincrement, " +
            "ep_c_id integer not null, " +
            "id integer not null, " +
            "name text not null, " +
            "screen_name text not null, " +
            "login text not null, " +
            "status text not null, " +
            "type_id integer not null, " +
            "sort_order integer not null, " +
            "display text not null, " +
            "c_id integer not null, " +
            "location_name text not null, " +
            "first_appt_time_Monday integer not null, " +
            "last_appt_time_Monday integer not null, " +
            "off_Monday text, " +
            "first_appt_time_Tuesday integer not null, " +
            "last_appt_time_Tuesday integer not null, " +
            "off_Tuesday text, " +
            "first_appt_time_Wednesday integer not null, " +
            "last_appt_time_Wednesday integer not null, " +
            "off_Wednesday text, " +
            "first_appt_time_Thursday integer not null, " +
            "last_appt_time_Thursday integer not null, " +
            "off_Thursday text, " +
            "first_appt_time_Friday integer not null, " +
            "last_appt_time_Friday integer not null, " +
            "off_Friday text, " +
            "first_appt_time_Saturday integer not null, " +
            "last_appt_time_Saturday integer not null, " +
            "off_Saturday text, " +
            "first_appt_time_Sunday integer not null, " +
            "last_appt_time_Sunday integer not null, " +
            "off_Sunday text, " +
            "appt_start_times integer, " +
            "email_reminder_advance integer not null, " +
            "display_for_no_pref text not null, " +
            "appt_advance real not null);";

    //get lists
    private static ArrayList<String> employees;
    /**
     * Static holders are replaced on every call; the list given out by getEmployeeScreenNames is
     * the one stored here until the next call reassigns it.
     */
    private static Cursor employeesCursor;
    private static SQLiteAdapter employeesDbHelper;

    //function to get the sorted list of employee screen names for a location
    public static ArrayList<String> getEmployeeScreenNames(Context mContext, String locationId) {

        employeesDbHelper = new SQLiteAdapter(mContext);
        employeesDbHelper.tableName = tableName;
        employeesDbHelper.open();
        employeesCursor = employeesDbHelper.fetchByLocationSorted(locationId);
        employeesDbHelper.close();

        employees = new ArrayList<String>();

        // When the location has no rows, isAfterLast is true at once and an empty list comes back.
        employeesCursor.moveToFirst();
        while( !employeesCursor.isAfterLast() ){
            employees.add(employeesCursor.getString(employeesCursor.getColumnIndex("screen_name")));
            employeesCursor.moveToNext();
        }
        employeesCursor.close();

        return employees;
    }

    //get the id of the employee at a position in the sorted employees of a location
    public static String getEmployeeId(int position, String locationId, Context mContext) {

        // Starts empty, so a location with no employees, or a cursor not on its first row, yields
        // the empty string.
        String returnStr = "";

        employeesDbHelper = new SQLiteAdapter(mContext);
        employeesDbHelper.tableName = tableName;

        employeesDbHelper.open();
        employeesCursor = employeesDbHelper.fetchByLocationSorted(locationId);
        employeesDbHelper.close();

        // isFirst is false for a cursor with no rows, which covers the empty case; inside the
        // branch, a position past the last row still moves the cursor off the rows, and getString
        // throws.
        if(employeesCursor.isFirst()) {
            employeesCursor.moveToPosition(position);
            returnStr = employeesCursor.getString(employeesCursor.getColumnIndex("id"));
        }
        employeesCursor.close();

        return returnStr;
    }

    //function to get an employee id by screen name
    public static String getEmployeeIdByName(String employeeName, Context mContext) {

        String returnStr = "";

        employeesDbHelper = new SQLiteAdapter(mContext);
        employeesDbHelper.tableName = tableName;

        employeesDbHelper.open();
        // Matches on screen_name; with duplicates, the id comes from the matching row the cursor
        // sits on when isFirst is true.
        employeesCursor = employeesDbHelper.fetchByName("screen_name", employeeName);
        employeesDbHelper.close();

        // An unmatched name gives a cursor that is not on its first row, so the method returns the
        // empty string instead of reading.
        if(employeesCursor.isFirst()) {
            returnStr = employeesCursor.getString(employeesCursor.getColumnIndex("id"));
        }
        employeesCursor.close();

        return returnStr;
    }

    //function to get the screen name of an employee
    public static String getEmployeeScreenName(String employeeId, Context mContext) {

        String returnStr = "";

        employeesDbHelper = new SQLiteAdapter(mContext);
        employeesDbHelper.tableName = tableName;

        employeesDbHelper.open();
        // Looks up by the id column, not the autoincrement _id, so employeeId must be an id value
        // such as the ones getEmployeeId or getEmployeeIdByName return.
        employeesCursor = employeesDbHelper.fetchRecords("id", employeeId);
        employeesDbHelper.close();

        if(employeesCursor.isFirst()) {
            returnStr = employeesCursor.getString(employeesCursor.getColumnIndex("screen_name"));
        }

        employeesCursor.close();

        return returnStr;
    }
}
