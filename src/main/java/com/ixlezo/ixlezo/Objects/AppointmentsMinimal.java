package com.ixlezo.ixlezo.Objects;

/**
 * A subset of the appointments columns. appt_id is unique here as well, so there is one row per
 * appointment id.
 */
public class AppointmentsMinimal {

    //The name of the table, as referenced in the SQLLite database
    public static final String tableName = "appointmentsMinimal";

    //The create script, written in SQL, for the table.
    public static final String tableCreateScript = "create table " + tableName + " ("
            + "_id integer primary key autoincrement, "
            + "employee_id text, "
            + "room_id text, "
            + "date text, "
            + "start_time text, "
            + "end_time text, "
            + "appointmentStatusColor text, "
            + "type_id text, "
            + "appt_id text unique, "
            + "apptST text, "
            + "apptLabel text);";

}
