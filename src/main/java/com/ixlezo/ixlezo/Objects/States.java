/*
 * Holds the US state names and their postal abbreviations as two parallel arrays. It hands out
 * fresh list copies of either array and maps a full name to its abbreviation by position.
 */
package com.ixlezo.ixlezo.Objects;

import java.util.ArrayList;

public class States {
	/**
	 * Parallel to statesAbrv: same length and order, so index i of one maps to index i of the other.
	 */
	private static final String[] states = new String[] {"Alabama", "Alaska", "Arizona", "Arkansas",
		"California", "Colorado", "Connecticut", "Delaware", "District of Columbia", "Florida",
		"Georgia", "Hawaii", "Idaho", "Illinois", "Indiana", "Iowa", "Kansas", "Kentucky",
		"Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan", "Minnesota", "Mississippi",
		"Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire", "New Jersey", "New Mexico",
		"New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania",
		"Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Vermont",
		"Virginia", "Washington", "West Virginia", "Wisconsin", "Wyoming"};
	private static final String[] statesAbrv = new String[] {"AL", "AK", "AZ", "AR",
		"CA", "CO", "CT", "DE", "DC", "FL",
		"GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY",
		"LA", "ME", "MD", "MA", "MI", "MN", "MS",
		"MO", "MT", "NE", "NV", "NH", "NJ", "NM",
		"NY", "NC", "ND", "OH", "OK", "OR", "PA",
		"RI", "SC", "SD", "TN", "TX", "UT", "VT",
		"VA", "WA", "WV", "WI", "WY"};

	public States() {
	}

	public static ArrayList<String> getStateList() {
		// A new list is built on every call, so a caller can add to or sort it without touching
		// the array or other callers' lists.
		ArrayList<String> statesList = new ArrayList<String>();

		for(String state : states) {
			statesList.add(state);
		}

		return(statesList);
	}

	public static ArrayList<String> getStateAbrvList() {
		ArrayList<String> statesAbrvList = new ArrayList<String>();

		for(String abrv : statesAbrv) {
			statesAbrvList.add(abrv);
		}

		return(statesAbrvList);
	}

	/**
	 * Case-insensitive lookup, e.g. "new york" gives "NY"; an unknown or null name gives "".
	 */
	public static String getAbbreviation(String state) {
		// count follows the position in states, so a match at index i returns statesAbrv[i]; for
		// example, "Alaska" matches at 1 and gives "AK".
		int count = 0;
		for(String name : states) {
			if(name.equalsIgnoreCase(state)) {
				return(statesAbrv[count]);
			}
			count++;
		}
		// Reached only when no name matched; the empty string, not null, signals an unknown name.
		return "";
	}
}
