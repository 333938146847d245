/*
 * Reads the minimal customers table, which keeps a customer_id and a possibly null name per row,
 * to list names, map a list position to a customer_id, and convert between names and ids. Each
 * method creates its own SQLiteAdapter on this table, runs one query and closes the adapter, then
 * reads and closes the cursor. getCustomerNames and getCustomerId use the same fetchAllRecords
 * query, and null names become empty strings rather than being skipped, so list index i and cursor
 * row i name the same customer.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class CustomersMinimal {
    //setup the accessible tag
    private static final String tag = "CustomersMinimal";

    //set sql table details
    public static final String tableName = "customersMinimal";
    public static final String tableCreateScript = "create table customersMinimal " +
            "(_id integer primary key autoincrement, " +
            "c_id integer not null," +
            "customer_id integer not null, " +
            "name text);";

    //get lists
    private static ArrayList<String> customersMinimal;
    private static Cursor customersMinimalCursor;
    private static SQLiteAdapter customersMinimalDbHelper;

    //function to get a list of customers for the app
    public static ArrayList<String> getCustomerNames(Context mContext) {

        customersMinimalDbHelper = new SQLiteAdapter(mContext);
        customersMinimalDbHelper.tableName = tableName;
        customersMinimalDbHelper.open();
        customersMinimalCursor = customersMinimalDbHelper.fetchAllRecords();
        customersMinimalDbHelper.close();

        customersMinimal = new ArrayList<String>();

        customersMinimalCursor.moveToFirst();
        while( !customersMinimalCursor.isAfterLast() ){
            String tmp = customersMinimalCursor.getString(customersMinimalCursor.getColumnIndex("name"));
            // Replacing a null name instead of skipping the row keeps exactly one list entry per
            // row.
            if(tmp == null){
                tmp = "";
            }
            customersMinimal.add(tmp);
            customersMinimalCursor.moveToNext();
        }
        customersMinimalCursor.close();

        return customersMinimal;
    }


    //get the customer id of the customer at a position in customersMinimal
    public static String getCustomerId(int position, Context mContext) {

        String returnStr;

        customersMinimalDbHelper = new SQLiteAdapter(mContext);
        customersMinimalDbHelper.tableName = tableName;

        customersMinimalDbHelper.open();
        customersMinimalCursor = customersMinimalDbHelper.fetchAllRecords();
        customersMinimalDbHelper.close();

        // A negative position, or one past the last row, leaves the cursor on no row, and the next
        // getString throws.
        customersMinimalCursor.moveToPosition(position);

        returnStr = customersMinimalCursor.getString(customersMinimalCursor.getColumnIndex("customer_id"));
        customersMinimalCursor.close();

        return returnStr;
    }

    //get customer id by name
    public static String getCustomerIdByName(String customerName, Context mContext) {

        String returnStr = "";

        customersMinimalDbHelper = new SQLiteAdapter(mContext);
        customersMinimalDbHelper.tableName = tableName;

        customersMinimalDbHelper.open();
        // Matches on the name column; if several customers share a name, the id comes from
        // whichever matching row the cursor is on.
        customersMinimalCursor = customersMinimalDbHelper.fetchByName("name", customerName);
        customersMinimalDbHelper.close();

        try{
            returnStr = customersMinimalCursor.getString(customersMinimalCursor.getColumnIndex("customer_id"));
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e(tag, "No customers found for Customer Namedb: " + customerName);
        }
        customersMinimalCursor.close();

        return returnStr;
    }

    //get customer name
    public static String getCustomerName(String customerId, Context mContext) {

        String returnStr;

        customersMinimalDbHelper = new SQLiteAdapter(mContext);
        customersMinimalDbHelper.tableName = tableName;

        customersMinimalDbHelper.open();
        customersMinimalCursor = customersMinimalDbHelper.fetchRecords("customer_id", customerId);
        customersMinimalDbHelper.close();

        // Unlike getCustomerIdByName, this read has no catch, so any cursor exception here reaches
        // the caller; a null stored name is returned as null.
        returnStr = customersMinimalCursor.getString(customersMinimalCursor.getColumnIndex("name"));
        customersMinimalCursor.close();

        return returnStr;
    }
}
