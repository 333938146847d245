/*
 * Reads payment types from the "paymentTypes" table through SQLiteAdapter, pairing each
 * payment_type_id with its description. Every method opens a new helper on this table, fetches a
 * cursor, closes the helper and reads the cursor, replacing the shared static fields.
 * getPaymentTypes and getPaymentTypeId both run fetchAllRecords, so a list index picked from the
 * descriptions maps back to that same row's id.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class PaymentTypes {
	public static final String tableName = "paymentTypes";
	public static final String tableCreateScript = "create table " + tableName + " " +
			"(_id integer primary key autoincrement, " +
            "payment_type_id integer not null, "+
            "description text not null" +
			");";
	private static SQLiteAdapter paymentTypesDbHelper;
	private static Cursor paymentTypesCursor;
	private static ArrayList<String> paymentTypes;
	

	public PaymentTypes() {
		
	}
	
	public static ArrayList<String> getPaymentTypes(Context context) {
		paymentTypesDbHelper = new SQLiteAdapter(context);
		paymentTypesDbHelper.tableName = tableName;
		paymentTypesDbHelper.open();
		paymentTypesCursor = paymentTypesDbHelper.fetchAllRecords();
		paymentTypesDbHelper.close();
		
		paymentTypes = new ArrayList<String>();
		
		paymentTypesCursor.moveToFirst();
        while(! paymentTypesCursor.isAfterLast()) {
    		paymentTypes.add(paymentTypesCursor.getString(paymentTypesCursor.getColumnIndex
                    ("description")));
    		paymentTypesCursor.moveToNext();
        }
        paymentTypesCursor.close();
		return(paymentTypes);
	}
	
	public static String getPaymentTypeId(int position, Context context) {
		paymentTypesDbHelper = new SQLiteAdapter(context);
		paymentTypesDbHelper.tableName = tableName;
		paymentTypesDbHelper.open();
		paymentTypesCursor = paymentTypesDbHelper.fetchAllRecords();
		paymentTypesDbHelper.close();
		
		// Position 1, for instance, reads payment_type_id from the second row of the same
		// unfiltered query.
		paymentTypesCursor.moveToPosition(position);
		String returnStr = paymentTypesCursor.getString(paymentTypesCursor.getColumnIndex
				("payment_type_id"));
		paymentTypesCursor.close();
		
		return(returnStr);
	}
	
	public static String getPaymentTypeDescription(String paymentTypeId, Context context) {
		paymentTypesDbHelper = new SQLiteAdapter(context);
		paymentTypesDbHelper.tableName = tableName;
		paymentTypesDbHelper.open();
		// The lookup matches the payment_type_id column, not the autoincrement _id.
		paymentTypesCursor = paymentTypesDbHelper.fetchRecords("payment_type_id",paymentTypeId);
		paymentTypesDbHelper.close();
		String returnStr = "";
		// The description is read only when the cursor is on its first row; otherwise "" is
		// returned, as with an empty result when no row has that id.
		if(paymentTypesCursor.isFirst()) {
			returnStr = paymentTypesCursor.getString(paymentTypesCursor.getColumnIndex
					("description"));
		}
		paymentTypesCursor.close();
		
		return(returnStr);
	}
}
