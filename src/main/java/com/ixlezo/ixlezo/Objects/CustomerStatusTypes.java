/*
 * Looks up the customer status types table through SQLiteAdapter: one method lists every
 * description, one maps a list position to a status id, and one maps a status id to its
 * description. Each call builds a fresh adapter, points it at this table, opens it, runs one query
 * and closes it, then reads and closes the cursor. The position lookup runs the same
 * fetchAllRecords query as the list, so index i in the returned list and row i in its cursor refer
 * to the same status.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class CustomerStatusTypes {
    //set sql table details
    public static final String tableName = "customerStatusTypes";
    public static final String tableCreateScript = "create table customerStatusTypes " +
            "(_id integer primary key autoincrement, " +
            "status_id integer not null, " +
            "description text not null, " +
            "status_type integer not null);";

    //get lists
    private static ArrayList<String> customerStatusTypes;
    /**
     * Static fields are overwritten by every call, so they hold only the most recent adapter,
     * cursor and list; the list returned by getCustomerStatusTypes is the same object kept here.
     */
    private static Cursor customerStatusTypesCursor;
    private static SQLiteAdapter customerStatusTypesDbHelper;

    //function to get the list of customer status descriptions
    public static ArrayList<String> getCustomerStatusTypes(Context mContext) {

        customerStatusTypesDbHelper = new SQLiteAdapter(mContext);
        customerStatusTypesDbHelper.tableName = tableName;
        customerStatusTypesDbHelper.open();
        customerStatusTypesCursor = customerStatusTypesDbHelper.fetchAllRecords();
        customerStatusTypesDbHelper.close();

        customerStatusTypes = new ArrayList<String>();

        // On an empty table isAfterLast is already true after moveToFirst, so the loop adds
        // nothing and an empty list is returned.
        customerStatusTypesCursor.moveToFirst();
        while( !customerStatusTypesCursor.isAfterLast() ){
            customerStatusTypes.add(customerStatusTypesCursor.getString(customerStatusTypesCursor.getColumnIndex("description")));
            customerStatusTypesCursor.moveToNext();
        }
        customerStatusTypesCursor.close();

        return customerStatusTypes;
    }

    //get the status id of the status at a position in customerStatusTypes
    public static String getCustomerStatusTypeId(int position, Context mContext) {

        String returnStr;

        customerStatusTypesDbHelper = new SQLiteAdapter(mContext);
        customerStatusTypesDbHelper.tableName = tableName;

        customerStatusTypesDbHelper.open();
        customerStatusTypesCursor = customerStatusTypesDbHelper.fetchAllRecords();
        customerStatusTypesDbHelper.close();

        // Position 2 selects the third row; a position outside the rows leaves the cursor off any
        // row, and the getString below throws.
        customerStatusTypesCursor.moveToPosition(position);

        returnStr = customerStatusTypesCursor.getString(customerStatusTypesCursor.getColumnIndex("status_id"));
        customerStatusTypesCursor.close();

        return returnStr;
    }

    //function to get the description of a customer status
    public static String getCustomerStatusTypeDescription(String customerStatusTypeId, Context mContext) {

        String returnStr;

        customerStatusTypesDbHelper = new SQLiteAdapter(mContext);
        customerStatusTypesDbHelper.tableName = tableName;

        customerStatusTypesDbHelper.open();
        customerStatusTypesCursor = customerStatusTypesDbHelper.fetchRecords("status_id", customerStatusTypeId);
        customerStatusTypesDbHelper.close();

        // Reads without moving the cursor, so the result comes from whatever row fetchRecords left
        // it on.
        returnStr = customerStatusTypesCursor.getString(customerStatusTypesCursor.getColumnIndex("description"));
        customerStatusTypesCursor.close();

        return returnStr;
    }
}
