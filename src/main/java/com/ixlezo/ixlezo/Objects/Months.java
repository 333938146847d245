/*
 * Holds month names with their two-digit numbers, plus a date reformatting helper built on
 * SimpleDateFormat. getMonthNumeric and getMonth go through the two parallel arrays, where index 0
 * pairs January with "01".
 */
package com.ixlezo.ixlezo.Objects;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Months {
	private static final String[] months = new String[] {"January", "February", "March", "April", "May", "June",
		"July", "August", "September", "October", "November", "December"};
	private static final String[] monthsNumeric = new String[] {"01", "02", "03", "04", "05", "06",
		"07", "08", "09", "10", "11", "12"};
	private static String tag = "Months";
	
	public Months() {
	}

	public static ArrayList<String> getMonthList() {
		ArrayList<String> monthList = new ArrayList<String>();
		
		// The list holds the numbers "01" to "12", not the month names.
		for(String month : monthsNumeric) {
			monthList.add(month);
		}
		
		return(monthList);
	}
	
	public static String getMonthNumeric(String month) {
		int count = 0;
		for(String name : months) {
			// The match ignores case, so "march" returns "03"; a name not found returns "".
			if(name.equalsIgnoreCase(month)) {
				return(monthsNumeric[count]);
			}
			count++;
		}
		return "";
	}
	public static String getMonth(int month) {
		// Zero-based: 0 gives January and 11 gives December; any other value throws
		// ArrayIndexOutOfBoundsException.
		return(months[month]);
	}
	
	public static String convertDate(String incomingDate, String currentFormat, String newFormat) {
		Date date;
		String returnString = "";

		// An input of "0" returns "" before any parsing happens.
		if(incomingDate.equalsIgnoreCase("0")) {
			return "";
		}
		
		SimpleDateFormat parser = new SimpleDateFormat(currentFormat);
		
		try {
			date = parser.parse(incomingDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			SimpleDateFormat formatter = new SimpleDateFormat(newFormat);

			returnString = formatter.format(cal.getTime());
		} catch (ParseException e) {
			// A parse failure is logged and the empty default is returned, so callers get "" here
			// as well as for "0".
			Log.e(tag, "Couldn't set date: " + e.getMessage());
		}

		return returnString;
	}
}
