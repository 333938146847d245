/*
 * Offers "yes" and "no" as choices and maps a chosen word to its one-letter form.
 */
package com.ixlezo.ixlezo.Objects;

import java.util.ArrayList;

public class YesNo {
	
	private static final String [] choices		= {"yes", "no"};
	/**
	 * Index-aligned with choices: each entry is the abbreviation of the entry at the same index.
	 */
	private static final String [] choicesAbrv	= {"y", "n"};

	public static ArrayList<String> getChoiceList() {
		
		ArrayList<String> returnValue = new ArrayList<String>();
		for(String s : choices){
			returnValue.add(s);
		}
		return returnValue;
	}
	
	public static String getChoiceAbbreviation(String choice) {
		
		int i = 0;
		String returnVal = "";
		
		for(String s : choices){
			// The match ignores case, so "YES" gives "y". Anything else gives "".
			if(s.equalsIgnoreCase(choice)){
				returnVal = choicesAbrv[i];
				break;
			}
			i++;
		}
		
		return returnVal;
	}

}
