package com.ixlezo.ixlezo.Objects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Dates {

    //function to get a list of 10 years starting with the current year
    public static ArrayList<String> getYearList() {

        //prepare the arrays
        ArrayList<String> yearList = new ArrayList<String>();
        // The current time is read in the default time zone, so the first year can differ near New
        // Year depending on the device zone.
        Calendar cal = Calendar.getInstance();

        //get 10 years from now
        for(int i=0; i<10; i++){
            // This gives ten entries, from the current year Y up to Y+9, with Y first.
            yearList.add(Integer.toString(cal.get(Calendar.YEAR)));
            cal.add(Calendar.YEAR, 1);
        }

        return yearList;
    }

    //function to get a list of years that go from two years after the current year down to 1930
    public static ArrayList<String> getVehicleYearList() {

        //prepare the arrays
        ArrayList<String> vehicleYearList = new ArrayList<String>();
        Calendar cal = Calendar.getInstance();

        //start two years from now
        cal.add(Calendar.YEAR, 2);
        // maxYear is Y+2, so the list runs from Y+2 down to 1930 inclusive. That makes Y+2-1930+1
        // entries, for example 95 when Y+2 is 2024.
        int maxYear = cal.get(Calendar.YEAR);

        //count down to 1930
        for(int i=maxYear; i>=1930; i--){
            vehicleYearList.add(Integer.toString(i));
        }

        return vehicleYearList;
    }

    //function to get a list of display dates for the app
    public static ArrayList<String> getDatesList(int maxDays) {

        //prepare the arrays
        ArrayList<String> datesList = new ArrayList<String>();
        // SimpleDateFormat uses the default locale, so day and month names follow the device
        // language.
        final SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d, yyyy");
        Calendar cal = Calendar.getInstance();

        //get maxDays days from now
        for(int i=0; i<=maxDays; i++){
            datesList.add(df.format(cal.getTime()));
            // Adding to DAY_OF_MONTH carries over into the next month and year, so the run of days
            // never breaks.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return datesList;
    }

    //function to get a list of dates in yyyyMMdd format for the app
    public static ArrayList<String> getAPDatesList(int maxDays) {

        //prepare the arrays
        ArrayList<String> datesList = new ArrayList<String>();
        // For the same maxDays, each entry lines up index by index with getDatesList, which is how
        // a display date maps to its yyyyMMdd value.
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();

        //get maxDays days from now
        for(int i=0; i<=maxDays; i++){
            datesList.add(df.format(cal.getTime()));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return datesList;
    }
}
