/*
 * Reads services from the "services" table through SQLiteAdapter and converts between service_id,
 * title, default time and cost. Each method opens a fresh helper on this table, fetches a cursor,
 * closes the helper and then reads the cursor, replacing the shared static fields. getServiceNames
 * and getServiceId run the same fetchServices query with location, CID and type, so a list index
 * maps to the right row only when both get the same three values. The name and id lookups catch a
 * cursor index error, log it under the tag and return "".
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import com.ixlezo.ixlezo.SQLiteAdapter;

import java.util.ArrayList;

public class Services {
	public static final String tableName = "services";
	public static final String tableCreateScript = "create table " + tableName + " " +
													"(_id integer primary key autoincrement, " +
													"c_id integer not null, "+
													"service_id integer not null, "+
													"title text not null, "+
													"default_service_time integer not null, "+
													"service_type integer not null, "+
													"default_cost real not null, "+
													"sort_order integer not null, "+
													"location_id integer not null, "+
													"location_name text not null" +
													");";
	private static SQLiteAdapter servicesDbHelper;
	private static Cursor servicesCursor;
	private static ArrayList<String> services;
	private static final String tag = "Services";
	

	public Services() {
		
	}
	
	public static ArrayList<String> getServiceNames(Context context, String locationid, String CID, int type) {
		servicesDbHelper = new SQLiteAdapter(context);
		servicesDbHelper.tableName = tableName;
		servicesDbHelper.open();
		servicesCursor = servicesDbHelper.fetchServices(locationid, CID, type);
		servicesDbHelper.close();
		
		services = new ArrayList<String>();
		
		servicesCursor.moveToFirst();
        // Each entry is one service's title; an empty result gives an empty list.
        while(! servicesCursor.isAfterLast()) {
    		services.add(servicesCursor.getString(servicesCursor.getColumnIndex
                    ("title")));
    		servicesCursor.moveToNext();
        }
        servicesCursor.close();
		return(services);
	}
	
	public static String getServiceId(int position, String locationid, String CID, int type, Context context) {
		servicesDbHelper = new SQLiteAdapter(context);
		servicesDbHelper.tableName = tableName;
		servicesDbHelper.open();
		servicesCursor = servicesDbHelper.fetchServices(locationid, CID, type);
		servicesDbHelper.close();
		String returnStr = "";
		// The position is applied only when the cursor sits on its first row; otherwise "" is
		// returned. Position 1 then reads the service_id of the second row of the same query.
		if(servicesCursor.isFirst()) {
			servicesCursor.moveToPosition(position);
			returnStr = servicesCursor.getString(servicesCursor.getColumnIndex
					("service_id"));
		}
		servicesCursor.close();
		
		return(returnStr);
	}
	
	public static String getServiceIdByName(String serviceName, String locationId, String CID, Context context) {
		servicesDbHelper = new SQLiteAdapter(context);
		servicesDbHelper.tableName = tableName;
		servicesDbHelper.open();
		servicesCursor = servicesDbHelper.fetchServicesByName(serviceName, locationId, CID);
		servicesDbHelper.close();
		String returnStr = "";
		
		// If the cursor is not on a row, the read throws CursorIndexOutOfBoundsException; it is
		// caught and logged, so the result stays "".
		try {
			returnStr = servicesCursor.getString(servicesCursor.getColumnIndex
					("service_id"));
		} catch (CursorIndexOutOfBoundsException ex) {
			Log.e(tag,"No services found for Service Named: " + serviceName);
		}
		servicesCursor.close();
		return(returnStr);
	}
	
	public static String getServiceName(String serviceID, Context context) {
		servicesDbHelper = new SQLiteAdapter(context);
		servicesDbHelper.tableName = tableName;
		servicesDbHelper.open();
		servicesCursor = servicesDbHelper.fetchRecords("service_id",serviceID);
		servicesDbHelper.close();
		String returnStr = "";
		
		try {
			returnStr = servicesCursor.getString(servicesCursor.getColumnIndex
					("title"));
		} catch (CursorIndexOutOfBoundsException ex) {
			Log.e(tag,"No services found for Service ID: " + serviceID);
		}
		servicesCursor.close();
		return(returnStr);
	}
	
	public static float[] getServiceData(String service, Context context) {
		servicesDbHelper = new SQLiteAdapter(context);
		servicesDbHelper.tableName = tableName;
		servicesDbHelper.open();
		servicesCursor = servicesDbHelper.fetchRecords("service_id",service);
		servicesDbHelper.close();
		String duration = servicesCursor.getString(servicesCursor.getColumnIndex
				("default_service_time"));
		String cost = servicesCursor.getString(servicesCursor.getColumnIndex
				("default_cost"));
		servicesCursor.close();
		// Returns {duration, cost}: stored "30" and "12.5" give {30.0, 12.5}. Duration goes
		// through Integer.parseInt, so text such as "30.0" throws NumberFormatException.
		float[] returnFloat = {Integer.parseInt(duration), Float.parseFloat(cost)};
		
		return(returnFloat);
	}
}
