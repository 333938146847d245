package com.ixlezo.ixlezo.Objects;

/**
 * Table definition only. The script creates a table under tableName, with sort_order required on
 * every row.
 */
public class AppointmentLevelFields {

    //The name of the table, as referenced in the SQLLite database
    public static final String tableName = "appointmentLevelFields";

    //The create script, written in SQL, for the table.
    public static final String tableCreateScript = "create table " + tableName + " ("
            + "_id integer primary key autoincrement, "
            + "field_name text not null, "
            + "display_name text not null, "
            + "page_appt text not null, "
            + "sort_order integer not null);";

}
