/*
 * Shows the help screen, with the app's version in the action bar title. One of three groups of
 * help text is made visible according to the supportOption string in displayPrefs, and the layout
 * is rebuilt on each resume. Tapping the feedback link opens FeedbackActivity, and the home button
 * closes the screen.
 */
package com.ixlezo.ixlezo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

public class HelpActivity extends SherlockActivity implements View.OnClickListener {

	private ActionBar actionBar;
	private SharedPreferences displayPreferences;
	private String tag = "HelpActivity";

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(60000);
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.ic_tranparent_icon);

		String versionName;
		String versionCode;
		try {
			// With versionName 2.1 and versionCode 15, the title becomes " Verson: 2.1(15)". The
			// package info is looked up once for each part.
			versionName = " Verson: " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			versionCode = "(" + Integer.toString(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode) + ")";
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, both parts are empty and the title is an empty string.
			versionName = "";
			versionCode = "";
			Log.e(tag, "Couldn't get version info: " + e.getMessage());
			Crashlytics.logException(e);
		}
		setTitle(versionName+versionCode);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Inflating the layout here rather than in onCreate means each resume starts from the
		// layout's own visibility states before the switch below reveals one group.
		setContentView(R.layout.help);
		findViewById(R.id.feedbackLink).setOnClickListener(this);
		FlurryAgent.logEvent("help");

		displayPreferences = getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		// A missing key and an empty value both fall back to option 12.
		String supportOptionStr = displayPreferences.getString("supportOption", "12");

		if(supportOptionStr.length() == 0) {
			supportOptionStr = "12";
		}

		int supportOption = Integer.parseInt(supportOptionStr);

		// Option 12 reveals one text view, 13 reveals three and 14 reveals four. Any other number
		// leaves every view as the layout defines it.
		switch (supportOption) {
		case 12: {
			TextView tv1 = (TextView) findViewById(R.id.helpView1);
			tv1.setVisibility(View.VISIBLE);
			break;
		}

		case 13: {
			TextView tv21 = (TextView) findViewById(R.id.helpView21);
			TextView tv22 = (TextView) findViewById(R.id.helpView22);
			TextView tv23 = (TextView) findViewById(R.id.helpView23);
			tv21.setVisibility(View.VISIBLE);
			tv22.setVisibility(View.VISIBLE);
			tv23.setVisibility(View.VISIBLE);
			break;
		}

		case 14: {
			TextView tv31 = (TextView) findViewById(R.id.helpView31);
			TextView tv32 = (TextView) findViewById(R.id.helpView32);
			TextView tv33 = (TextView) findViewById(R.id.helpView33);
			TextView tv34 = (TextView) findViewById(R.id.helpView34);
			tv31.setVisibility(View.VISIBLE);
			tv32.setVisibility(View.VISIBLE);
			tv33.setVisibility(View.VISIBLE);
			tv34.setVisibility(View.VISIBLE);
			break;
		}

		}
	}


	@Override
	public void onClick(View view) {
		// Only the feedback link has this listener, so every click opens the feedback form.
		startActivity(new Intent(this, FeedbackActivity.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuSelected = false;

		switch (item.getItemId()) {
		case (android.R.id.home): {
			finish();
			menuSelected = true;
			break;
		}

		}
		// Returns false for any item other than home, leaving that item unhandled here.
		return menuSelected;
	}



}
