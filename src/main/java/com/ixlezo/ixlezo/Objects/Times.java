/*
 * Builds the start-time and duration choices for a time picker and turns a picked list position
 * back into raw minutes. Times are minutes from midnight. getStartTimes and getStartTimeRaw walk
 * the same sequence, so a position in one list maps to a value in the other, and getDurations and
 * getDurationRaw pair the same way. getSlotTime and formatDuration make the display text. The
 * convert methods turn am/pm text into 24-hour text. getTimeFormate reads the device's 12/24-hour
 * setting.
 */
package com.ixlezo.ixlezo.Objects;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;

public class Times {
	
	// Returns list of start times for time select
	public static ArrayList<String> getStartTimes(int minDayStartTime, int maxDayStartTime, int serviceDuration) {

		ArrayList<String> startTimesList = new ArrayList<String>();
		int minDayStartTimeActual	= minDayStartTime;
		int maxDayStartTimeActual	= maxDayStartTime;

		// A max of 0 means no window is set, so the whole day from 0 up to but not including 1440
		// is offered.
		if (maxDayStartTime == 0) {
			// Order 0->1440 choices in selection list
			minDayStartTimeActual	= 0;
			maxDayStartTimeActual	= 1440;
		}
	
		// serviceDuration must be positive, or the loop never ends. For example, (480, 600, 30)
		// gives 480, 510, 540 and 570, shown as "8:00 am" to "9:30 am".
		for(int i = minDayStartTimeActual ; i < maxDayStartTimeActual ; i += serviceDuration){
			startTimesList.add(getSlotTime(i, false));
		}
		
		return startTimesList;
	}

	public static String getStartTimeRaw(int positionOfSelectedStartTime, int minDayStartTime, int maxDayStartTime, int serviceDuration) {
		
		String selectedStartTime	= "";
		int minDayStartTimeActual	= minDayStartTime;
		int maxDayStartTimeActual	= maxDayStartTime;
		int startTimePosition		= 0;

		if (maxDayStartTime == 0) {
			// Order is 0->1440 choices in selection list
			minDayStartTimeActual	= 0;
			maxDayStartTimeActual	= 1440;
		}

		// Repeats the getStartTimes walk and counts steps. With (480, 600, 30), position 2 gives
		// "540". A position past the end leaves the result as "".
		for(int i = minDayStartTimeActual ; i < maxDayStartTimeActual ; i += serviceDuration){
			if(positionOfSelectedStartTime == startTimePosition){
				selectedStartTime = Integer.toString(i);
				break;
			}
			startTimePosition++;
		}	

		return selectedStartTime;

	}

	// Returns list of duration times for time select
	public static ArrayList<String> getDurations(int serviceDuration) {

		ArrayList<String> durationsList = new ArrayList<String>();
		int duration = 0;

		// Durations run from one serviceDuration up to and including a full day. With 30 that is
		// 48 entries, from "30 minutes" to "24 hours".
		for (int i = serviceDuration; i <= 1440; i += serviceDuration) {
			durationsList.add(formatDuration(duration,i));
		}	

		return durationsList;
		
	}

	public static String getDurationRaw(int positionOfSelectedDuration, int serviceDuration) {

		String selectedDuration = "";	
		int durationPosition = 0;

		// Walks the same steps as getDurations. Position p gives (p+1)*serviceDuration, so
		// position 2 with 30 gives "90".
		for (int i = serviceDuration; i <= 1440; i += serviceDuration) {

			// Selected duration
			if(positionOfSelectedDuration == durationPosition) {
				selectedDuration = Integer.toString(i);
				break;
			}
			durationPosition++;
		}
		return selectedDuration;
	}
	
	public static String formatDuration(int startTime, int endTime) {
		
		String hourString		= "hours";
		String minuteString		= "minutes";
		String hourSpace		= " ";
		String connector		= " ";
		String minuteSpace		= " ";

		// For example, (0, 90) gives "1 hour 30 minutes", (0, 120) gives "2 hours" and (0, 45)
		// gives "45 minutes". A zero difference gives "".
		int diffMinutes			= endTime - startTime;
		int hours				= (int) Math.floor(diffMinutes / 60);
		int minutes				= diffMinutes - (hours * 60);
		String hoursText		= Integer.toString(hours);
		String minutesText		= Integer.toString(minutes);
		
		if(hours == 1)
			hourString		= "hour";
		if(minutes == 1)
			minuteString	= "minute";
		// An empty part also drops the connector, so no space is left dangling between the parts.
		if(hours < 1) {
			hoursText		= "";
			hourString		= "";
			hourSpace		= "";
			connector		= "";
		}
		if(minutes < 1) {
			minutesText		= "";
			minuteString	= "";
			connector		= "";
			minuteSpace		= "";
		}
		
		return hoursText + hourSpace + hourString + connector + minutesText + minuteSpace + minuteString;
		
	}
	
	public static String getSlotTime(int time, boolean removeSpaces) {
		
		// time is whole minutes, so the division already truncates.
		int hour = (int) Math.floor(time / 60);
		int min = time - (hour * 60);

		String minute	=	(min < 10) ? "0"+Integer.toString(min) : Integer.toString(min);
		String meridian = "am";
		// Midnight hour 0 is shown as 12. 750 gives "12:30 pm", 810 gives "1:30 pm", and 810 with
		// removeSpaces gives "1:30pm".
		hour			=	(hour == 0) ? 12 : hour;
		hour 			= 	(hour > 12) ?  hour - 12 : hour;
		meridian 		= 	(time >= 720) ? "pm" : "am";
		String formatedTime = Integer.toString(hour) + ":" + minute + " " + meridian;
		if(removeSpaces) formatedTime = Integer.toString(hour) + ":" + minute + meridian;
		return formatedTime;
		
	}
	
	public static int getTimeFormate(Context activity){
			
			int time_format = 0;
			
			try {
				// Settings.System.getInt throws SettingNotFoundException when the setting is
				// absent or not an integer. The method then returns 0.
				time_format = Settings.System.getInt(activity.getContentResolver(), Settings.System.TIME_12_24);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			return time_format;
	}

public static String convert24HoursTimeFormate(String time){
		
	// Expects an hour with no minutes, such as "9 pm", which gives "21", or "12 am", which gives
	// "00". "12 pm" stays "12". Text with neither marker comes back unchanged.
	if(time.contains("am")){
		
		time = time.replace("am", "");
		String[] timeArr = time.split(" ");
		if(timeArr[0].equals("12")) {
			timeArr[0] = "00";
		}
		time  = timeArr[0];
		
	} else if(time.contains("pm")){
		
		time = time.replace("pm", "");
		String[] timeArr = time.split(" ");
		
		if(timeArr[0].equals("12")){
			
		} else {
			int hourTime = Integer.parseInt(timeArr[0]);
			int hr24Time = hourTime + 12;
			timeArr[0] = Integer.toString(hr24Time);
		}
		time  = timeArr[0];
	}
	
	return time;
}
	
public static String convert24HoursMinTimeFormate(String time){
	
	// Matches getSlotTime output with removeSpaces. "1:30pm" gives "13:30" and "12:15am" gives
	// "00:15". The hour is split on ":", so minutes pass through as they are.
	if(time.contains("am")){
		
		time = time.replace("am", "");
		String[] timeArr = time.split(":");
		if(timeArr[0].equals("12")) {
			timeArr[0] = "00";
		}
		time  = timeArr[0]+":"+timeArr[1];
		
	} else if(time.contains("pm")){
		
		time = time.replace("pm", "");
		String[] timeArr = time.split(":");
		
		if(timeArr[0].equals("12")){
			
		} else {
			int hourTime = Integer.parseInt(timeArr[0]);
			int hr24Time = hourTime + 12;
			timeArr[0] = Integer.toString(hr24Time);
		}
		time  = timeArr[0]+":"+timeArr[1];
	}
	
	return time;
}

}
