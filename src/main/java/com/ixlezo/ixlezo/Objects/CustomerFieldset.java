/*
 * Declares the customer field-set table's name and SQLite create statement; nothing here reads or
 * writes rows, it only supplies these two constants.
 */
package com.ixlezo.ixlezo.Objects;

public class CustomerFieldset {
    //set sql table details
    public static final String tableName = "customerFieldset";
    public static final String tableCreateScript = "create table customerFieldset " +
            "(_id integer primary key autoincrement, " +
            "field_name text not null, " +
            "display_name text not null, " +
            "page_cust text not null, " +
            "sort_order integer not null);";

}
