/*
 * Holds one list row: text, status colour string and optional date heading.
 */
package com.ixlezo.ixlezo.widget;

public class WidgetAppointmentListItem {
	public String content;
	public String status_color;
	public String heading;

}
