/*
 * Holds the name and column list of the local SQLite table that stores full appointment rows.
 * tableCreateScript starts at the opening parenthesis, without "create table" and a name, so a
 * caller must prepend both to build a runnable statement. tableName is not final, so its value can
 * be changed at run time. appt_id is declared unique, so inserting a second row with an appt_id
 * already stored breaks that constraint. Every column but _id is text, except
 * vehicle_model_description, which is declared without a type, something SQLite accepts.
 */
package com.ixlezo.ixlezo.Objects;

public class Appointments {
	//The name of the table, as referenced in the SQLLite database
    public static String tableName = "appointments";

	//The column part of the create script, written in SQL, for the table.
    public static final String tableCreateScript = " (_id integer primary key autoincrement, "
												+ "last_name text, "
												+ "first_name text, "
												+ "middle_name text, "
												+ "employer text, "
												+ "customerDisplay text, "
												+ "alert text, "
												+ "customer_id text, "
												+ "c_id text, "
												+ "location_name text, "
												+ "abbrev text, "
												+ "name text, "
												+ "employee_id text, "
												+ "staff_screen_name text, "
												+ "room_id text, "
												+ "room_name text, "
												+ "service text, "
												+ "service_id text, "
												+ "addOnService_id text, "
												+ "customer_package_id text, "
												+ "package_name text, "
												+ "spots text, "
												+ "date text, "
												+ "start_time text, "
												+ "end_time text, "
												+ "status_id text, "
												+ "appt_status_description text, "
												+ "appt_status_type text, "
												+ "appointmentStatusColor text, "
												+ "cost text, "
												+ "customer_notes text, "
												+ "employee_notes text, "
												+ "tip text, "
												+ "payment_type_id text, "
												+ "payment_type_description text, "
												+ "reason text, "
												+ "type_id text, "
												+ "appt_id text unique, "
												+ "history_id text, "
												+ "link_id text, "
												+ "creation_emp_id text, "
												+ "creation_timestamp text, "
												+ "last_emp_id text, "
												+ "last_timestamp text, "
												+ "lead_description text, "
												+ "service_time_description text, "
												+ "po_number text, "
												+ "appt_id_unique text, "
												+ "make_id text, "
												+ "vehicle_make_description text, "
												+ "model_id text, "
												+ "vehicle_model_description, "
												+ "model_year text, "
												+ "other_vehicle text, "
												+ "vin text, "
												+ "odometer text, "
												+ "apptST text, "
												+ "apptLabel text);";

}
