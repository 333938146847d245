/*
 * Wraps one SQLite table whose name and creation SQL the caller puts in the public tableName and
 * tableCreateScript fields before calling open(). open() builds a DatabaseHelper, which also uses
 * tableName as the database name, and keeps the writable handle mDb that every insert, delete and
 * query here goes through until close(). Records arrive as JSONObject and are stored column by
 * column as text. Each fetch method runs a DISTINCT query and returns a Cursor already moved to
 * its first row. Column names passed by callers are built into the SQL text, while string values
 * are bound as ? arguments.
 */
package com.ixlezo.ixlezo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteAdapter {
	private String tag = "SQLiteAdapter";
	private String databaseName = "apData";
	private static final int databaseVersion = 2;
	/**
	 * tableName and tableCreateScript are read when open() runs, so they must be set first.
	 */
	public String accessType, showAssigned, tableName, tableCreateScript;
	private final Context context;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private SharedPreferences loginPreferences, apPreferences;

	public SQLiteAdapter(Context ctx) {
		this.context = ctx;
		// Both preference values are read once here; later changes are not seen by this instance.
		loginPreferences = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		this.accessType = loginPreferences.getString("accessType", "");

		apPreferences = context.getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		this.showAssigned = apPreferences.getString("show_assigned", "");
	}

	/**
	 * Must run after tableName and tableCreateScript are set and before any other method, since
	 * mDbHelper and mDb stay null until then. Getting the writable database runs onCreate or
	 * onUpgrade when needed. Returning this lets construction and opening be chained.
	 */
	public SQLiteAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(context);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Drops the table and runs tableCreateScript again, discarding every row; needs open() first.
	 */
	public void rebuildTable() {
		mDbHelper.rebuildTable(mDb);
	}

	/**
	 * Closing the helper closes the database it opened, so mDb must not be used again until open()
	 * is called.
	 */
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Create a new record using the parameters provided. If the record is
	 * successfully created return the new rowId for that record, otherwise
	 * return a -1 to indicate failure.
	 */
	public long createRecord(JSONObject record) throws JSONException {
		// The caller's JSONObject loses its key entry as a side effect, so that field is not
		// copied into a column.
		record.remove("key");
		ContentValues initialValues = new ContentValues();

		for (@SuppressWarnings("rawtypes")
		Iterator iter = record.keys(); iter.hasNext();) {
			String key = (String) iter.next();
			// getString turns each value into text, so numbers are inserted in their string form
			// and the column's affinity decides how they are stored.
			String value = record.getString(key);

			initialValues.put(key, value);

			System.out.println(tableName + "===" + key + "==>" + value);
		}

		return mDb.insert(tableName, null, initialValues);
	}

	/**
	 * Insert or replace a record using the parameters provided. Returns the
	 * rowId of the record, otherwise a -1 to indicate failure.
	 */
	public long replaceRecord(JSONObject record) throws JSONException {
		record.remove("key");
		ContentValues initialValues = new ContentValues();

		for (@SuppressWarnings("rawtypes")
		Iterator iter = record.keys(); iter.hasNext();) {
			String key = (String) iter.next();
			String value = record.getString(key);

			initialValues.put(key, value);
		}

		// replace runs INSERT OR REPLACE: a row that clashes on a unique or primary key is deleted
		// and the new one is inserted in its place.
		return mDb.replace(tableName, null, initialValues);
	}

	/**
	 * Delete the record with the given rowId
	 * 
	 * @param rowId
	 *	id of record to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteRecord(long rowId) {
		// rowId is a long, so the text built into the clause holds only digits and an optional
		// minus sign.
		return mDb.delete(tableName, "_id = " + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all records
	 * 
	 * @return Cursor over all records
	 */
	public Cursor fetchAllRecords() {
		// On an empty result moveToFirst returns false and the cursor has no readable row, so
		// callers must check the count before reading. Every fetch below does the same.
		Cursor mCursor = mDb.query(true, tableName, null, null, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Return a Cursor over the list of all records, ordered by sort_order
	 * 
	 * @return Cursor over all records
	 */
	public Cursor fetchAllRecordsSorted() {
		Cursor mCursor = mDb.query(true, tableName, null, null, null, null, null, "sort_order", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the defined record
	 */
	public Cursor fetchRecords(String key, String rowId) throws SQLException {
		// key names the column and goes into the SQL text; the value is bound, and a null rowId is
		// bound as the text null, because String.valueOf turns null into that string.
		Cursor mCursor =
				mDb.query(true, tableName, null, key + " = ?", new String[] { String.valueOf(rowId) }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the defined record
	 */
	public Cursor fetchRecordByRowId(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, tableName, null, "_id = " + rowId, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Return a Cursor over the records of a location
	 */
	public Cursor fetchByLocationSorted(String locationId) throws SQLException {
		Cursor mCursor =
				mDb.query(true, tableName, null, "c_id = ?", new String[] { String.valueOf(locationId) }, null, null, "sort_order", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Return a Cursor over the services of either location with the given service type
	 */
	public Cursor fetchServices(String locationId, String locationId2, int serviceType)
			throws SQLException {
		// serviceType is written into the text as a number while both location ids are bound; rows
		// of either location match.
		Cursor mCursor =
				mDb.query(true, tableName, null, "(c_id = ? OR c_id = ?) AND service_type = " + serviceType,
						new String[] { String.valueOf(locationId), String.valueOf(locationId2) }, null, null, "sort_order", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Return a Cursor over the services of either location with the given title
	 */
	public Cursor fetchServicesByName(String name, String locationId, String locationId2)
			throws SQLException {
		Cursor mCursor =
				mDb.query(true, tableName, null, 
						"(c_id = ? OR c_id = ?) AND title = ?", 
						new String[] { String.valueOf(locationId), String.valueOf(locationId2), String.valueOf(name) },
						null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * type names the column to match and goes straight into the SQL text, so it must be a real
	 * column name; name is bound.
	 */
	public Cursor fetchByName(String type, String name) throws SQLException {
		Cursor mCursor =
				mDb.query(true, tableName, null, type + " = ?", new String[] { String.valueOf(name) }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchByNameSorted(String type, String name) throws SQLException {
		Cursor mCursor =
				mDb.query(true, tableName, null, type + " = ?", new String[] { String.valueOf(name) }, null, null, "sort_order",
						null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchByNameAndLocation(String type, String name, String location)
			throws SQLException {
		Cursor mCursor =
				mDb.query(true, tableName, null, type + " = ? AND c_id = ?",
						new String[] { String.valueOf(name), String.valueOf(location) }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchByNameAndLocationSorted(String type, String name, String location)
			throws SQLException {
		Cursor mCursor =
				mDb.query(true, tableName, null, type + " = ? AND c_id = ?",
						new String[] { String.valueOf(name), String.valueOf(location) }, null, null, "sort_order", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchAppointments() throws SQLException {
		// No filter, so every row comes back, ordered by the date column.
		Cursor mCursor = mDb.query(true, tableName, null, null, null, null, null, "date", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor fetchSchedule(String date, String id) throws SQLException {
		Cursor mCursor =
				mDb.query(true, tableName, null, "date = ? AND id = ?",
						new String[] { String.valueOf(date), String.valueOf(id) }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor fetchCustomers() throws SQLException {
		// COLLATE NOCASE sorts names without regard to ASCII letter case.
		Cursor mCursor = mDb.query(true, tableName, null, null, null, null, null, "name COLLATE NOCASE", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor fetchCustomersBySearchQuery(String query) throws SQLException {
		// The query is wrapped in % on both sides for a substring match; a % or _ inside it also
		// acts as a wildcard, and SQLite's LIKE ignores ASCII case by default.
		Cursor mCursor =
				mDb.query(true, tableName, null, "name LIKE ?", new String[] { "%" + query + "%" }, null, null, "name COLLATE NOCASE", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor fetchScheduleForRange(String start, String end, String id) throws SQLException {
		// Both ends of the range are inclusive and dates are compared as stored, so text dates
		// give a correct range only when their stored form sorts in date order, such as
		// fixed-width digits.
		Cursor mCursor =
				mDb.query(true, tableName, null, "date >= ? AND date <= ? AND id = ?",
						new String[] { String.valueOf(start), String.valueOf(end), String.valueOf(id) }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor fetchAppointmentsForRange(String start, String end, String id, String type) throws SQLException {
		// start_time+0 sorts times as numbers, so 900 comes before 1000 even when stored as text;
		// type names the column that must equal id.
		Cursor mCursor =
				mDb.query(true, tableName, null, "date >= ? AND date <= ? AND " + type + " = ?",
						new String[] { String.valueOf(start), String.valueOf(end), String.valueOf(id) }, null, null, "date, start_time+0", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor fetchAppointmentsByDate(String date, String id, String apptType) throws SQLException {
		Cursor mCursor =
				mDb.query(true, tableName, null, "date = ? AND " + apptType + " = ?",
						new String[] { String.valueOf(date), String.valueOf(id) }, null, null, "start_time", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor fetchAppointmentsByDateTime(String date, String startTime, String endTime)
			throws SQLException {
		// Finds rows on the given date whose span overlaps startTime to endTime; the seven bound
		// values are date, then startTime and endTime three times, matching the placeholders, and
		// adding 0 turns the bound text into numbers. Spans that only touch do not match: an
		// existing 900 to 1000 row against 1000 to 1100 fails all four tests (1000 is not in
		// 900..999, 1100 not in 901..1000, 901 and 999 not in 1000..1100), while 930 to 1030
		// matches because 930 lies in 900..999.
		Cursor mCursor =
				mDb
				.query(
						true,
						tableName,
						null,
						"date=?"
								+ " AND "
								+ "(("
								+ "(? + 0)"
								+ " BETWEEN start_time AND (end_time - 1) OR "
								+ "(? + 0)"
								+ " BETWEEN (start_time + 1) AND end_time) OR "
								+ "((start_time + 1) BETWEEN "
								+ "(? + 0)"
								+ " AND "
								+ "(? + 0)"
								+ " OR (end_time - 1) BETWEEN (? + 0) AND (? + 0)))",
								new String[] { String.valueOf(date), String.valueOf(startTime), String.valueOf(endTime),
										String.valueOf(startTime), String.valueOf(endTime),
										String.valueOf(startTime), String.valueOf(endTime) }, 
								null, null, "start_time, creation_timestamp", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public boolean updateRecord(long rowId, String title, String body) {
		ContentValues args = new ContentValues();
		return mDb.update(tableName, args, "_id=" + rowId, null) > 0;
	}

	/**
	 * The database file is named after tableName, so each table name used with this class gets its
	 * own database, at version 2.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, tableName, null, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs whatever SQL the caller placed in tableCreateScript when the database file is
			// first created.
			db.execSQL(tableCreateScript);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and creates it again, so stored rows are lost
			// rather than migrated.
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
			onCreate(db);
		}

		public void rebuildTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + tableName);

			onCreate(db);
		}
	}
}
