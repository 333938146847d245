/*
 * Maps a fixed pair of gender names to one-letter codes: getGenderList returns the names in array
 * order, and getAbbreviation finds a name's code by its index.
 */
package com.ixlezo.ixlezo.Objects;

import java.util.ArrayList;

public class Gender {
	private static final String[] genders = new String[] {"Male", "Female"};
	private static final String[] gendersAbrv = new String[] {"M", "F"};
	
	public Gender() {
	}

	public static ArrayList<String> getGenderList() {
		ArrayList<String> genderList = new ArrayList<String>();
		int count = 0;
		
		for(String gender : genders) {
			genderList.add(genders[count]);
			count++;
		}
		
		return(genderList);
	}
	
	public static String getAbbreviation(String gender) {
		int count = 0;
		for(String name : genders) {
			// The match ignores case, so "female" gives "F"; input that matches no name returns
			// "".
			if(name.equalsIgnoreCase(gender)) {
				return(gendersAbrv[count]);
			}
			count++;
		}
		return "";
	}
}
