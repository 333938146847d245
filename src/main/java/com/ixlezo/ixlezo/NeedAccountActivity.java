/*
 * Shows a static screen with an up arrow in the action bar that closes it, and reports the
 * screen's visits as an analytics session from start to stop.
 */
package com.ixlezo.ixlezo;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

/**
 * Shown from the login screen to people who do not have an account yet.
 */
public class NeedAccountActivity extends SherlockActivity {

	private ActionBar actionBar;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		// A session started again within 60000 ms, one minute, of the last end counts as the same
		// session.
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

		setContentView(R.layout.need_account);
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
		// Items other than home return false so the framework handles them as usual.
		return menuSelected;
	}

}
