/*
 * Reads the customer types table through SQLiteAdapter to list type descriptions, turn a list
 * position into a customer_type_id, and turn a customer_type_id back into its description. Every
 * method opens a new adapter on this table, runs one query and closes the adapter, then walks and
 * closes the cursor, leaving the last adapter, cursor and list in the static fields.
 * getCustomerTypeId repeats the unfiltered fetchAllRecords query of getCustomerTypes, so an index
 * into the description list lines up with the same row.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class CustomerTypes {
    //set sql table details
    public static final String tableName = "customerTypes";
    public static final String tableCreateScript = "create table customerTypes " +
            "(_id integer primary key autoincrement, " +
            "customer_type_id integer not null, " +
            "description text not null);";

    //get lists
    private static ArrayList<String> customerTypes;
    private static Cursor customerTypesCursor;
    private static SQLiteAdapter customerTypesDbHelper;

    //function to get the list of customer type descriptions
    public static ArrayList<String> getCustomerTypes(Context mContext) {

        customerTypesDbHelper = new SQLiteAdapter(mContext);
        customerTypesDbHelper.tableName = tableName;
        customerTypesDbHelper.open();
        customerTypesCursor = customerTypesDbHelper.fetchAllRecords();
        customerTypesDbHelper.close();

        customerTypes = new ArrayList<String>();

        // moveToFirst on an empty cursor still leaves isAfterLast true, so no rows gives an empty
        // list, not null.
        customerTypesCursor.moveToFirst();
        while( !customerTypesCursor.isAfterLast() ){
            customerTypes.add(customerTypesCursor.getString(customerTypesCursor.getColumnIndex("description")));
            customerTypesCursor.moveToNext();
        }
        customerTypesCursor.close();

        return customerTypes;
    }

    //get the customer type id of the type at a position in the customerTypes table
    public static String getCustomerTypeId(int position, Context mContext) {

        String returnStr;

        customerTypesDbHelper = new SQLiteAdapter(mContext);
        customerTypesDbHelper.tableName = tableName;

        customerTypesDbHelper.open();
        customerTypesCursor = customerTypesDbHelper.fetchAllRecords();
        customerTypesDbHelper.close();

        // Position 0 is the first row fetchAllRecords returns; a negative position, or one at or
        // past the row count, leaves no current row, and getString then throws.
        customerTypesCursor.moveToPosition(position);

        returnStr = customerTypesCursor.getString(customerTypesCursor.getColumnIndex("customer_type_id"));
        customerTypesCursor.close();

        return returnStr;
    }

    //function to get the description of a customer type
    public static String getCustomerTypeDescription(String customerTypeId, Context mContext) {

        String returnStr;

        customerTypesDbHelper = new SQLiteAdapter(mContext);
        customerTypesDbHelper.tableName = tableName;

        customerTypesDbHelper.open();
        customerTypesCursor = customerTypesDbHelper.fetchRecords("customer_type_id", customerTypeId);
        customerTypesDbHelper.close();

        // No move call precedes this read, so it takes the row fetchRecords left the cursor on;
        // with more than one match, the result comes from whichever row that is.
        returnStr = customerTypesCursor.getString(customerTypesCursor.getColumnIndex("description"));
        customerTypesCursor.close();

        return returnStr;
    }
}
