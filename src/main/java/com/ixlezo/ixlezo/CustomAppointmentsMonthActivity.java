/*
 * Hosts the month layout and has no fragment callbacks of its own. On create it reads the screen
 * name, which becomes the title on each resume. It opens a Flurry session on start and ends it on
 * stop, and a logout broadcast finishes it.
 */
package com.ixlezo.ixlezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

public class CustomAppointmentsMonthActivity extends SherlockFragmentActivity {
	
	private static final String tag = "CustomAppointmentsMonthActivity";
	
	private SharedPreferences loginPreferences;
	private SharedPreferences userPreferences;
	private String locationName;
	
	private ActionBar actionBar;
  	
  	private String staffOrRoomsScreenName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_tranparent_icon);		
		
		setContentView(R.layout.custom_appointments_month_fragment);
		
		loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		userPreferences = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);	
		
		// The location comes from login prefs, falls back to the user preference location_name,
		// and is empty when both are absent.
		this.locationName = loginPreferences.getString("locationName", userPreferences.getString("location_name", ""));
		this.staffOrRoomsScreenName = loginPreferences.getString("staffOrRoomsScreenName", "");
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.setLogEnabled(false);
		// A session started within 60000 ms of the previous end continues that session.
		FlurryAgent.setContinueSessionMillis(60000);
	    FlurryAgent.onStartSession(this, this.getString(R.string.flurryAPIKey));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The logout action finishes this activity through logoutReceiver until onDestroy
		// unregisters it.
		registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
		
		setTitle(staffOrRoomsScreenName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logoutReceiver);
	}  
    
    /**
     * Finishes the activity when the logout broadcast arrives.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent){
    		finish();
    	}
    };

}
