/*
 * Defines only the "schedule" table name and create script: text columns open, close, date, status
 * and id, plus a scheduleId that must be unique.
 */
package com.ixlezo.ixlezo.Objects;

public class Schedule {
	public static final String tableName = "schedule";
	public static final String tableCreateScript = "create table " + tableName + " " +
			"(_id integer primary key autoincrement, " +
            "open text not null, "+
            "close text not null, "+
            "date text not null, " +
            "status text not null, " +
            "id text not null, " +
            "scheduleId not null unique" +
			");";

}
