/*
 * Collects a feedback title, description, email and type from a form, sends them as a
 * misc/feedback request through RestTask, and reacts to the result broadcast. A submit click in
 * onClick builds the request parameters and shows a progress dialog. feedbackReceiver is
 * registered in onCreate for the same action string; it dismisses that dialog and shows either a
 * thank-you alert or a session-timeout alert. Views, the spinner adapter and the label-to-type map
 * are set up in onResume, so onClick relies on onResume having run first. A logout broadcast
 * closes the screen.
 */
package com.ixlezo.ixlezo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.ixlezo.ixlezo.Tasks.RestTask;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends SherlockActivity implements View.OnClickListener{

	private EditText titleEditText;
	private EditText descriptionEditText;
	private EditText emailEditText;
	private Spinner feedbackTypeSpinner;
	private Button submit;
	private String title;
	private String description;
	private String email;
	private String feedbackType;
	private SharedPreferences loginPreferences;
	private ActionBar actionBar;
	private ProgressDialog progress;
	private String tag = "FeedbackActivity";
	private Map<String, String> feedbackTypes;
	/**
	 * This action string both tags the RestTask request and filters the result broadcast, so the
	 * two uses must stay identical or the result never reaches feedbackReceiver.
	 */
	private static String feedbackAPIAction = "com.appointment-plus.misc.feedback";
	/**
	 * Finishes this screen on any logout broadcast, including the one this activity sends from its
	 * own session-timeout alert.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver (){

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		// A start within 60000 ms (one minute) of the last session end continues that Flurry
		// session rather than opening a new one.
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
		actionBar.setIcon(R.drawable.ic_tranparent_icon);
		setContentView(R.layout.feedback);
		// The result receiver stays registered until onDestroy, and only this app's own result
		// broadcast may reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(feedbackReceiver, new IntentFilter(feedbackAPIAction), RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(feedbackReceiver, new IntentFilter(feedbackAPIAction));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases both receivers, matching the feedbackReceiver registration in onCreate and the
		// logoutReceiver registration in onResume.
		unregisterReceiver(feedbackReceiver);
		unregisterReceiver(logoutReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		registerReceiver(logoutReceiver, new IntentFilter("com.ixlezo.ixlezo.ACTION_LOGOUT"));
		FlurryAgent.logEvent("feedback");

		submit = (Button) findViewById(R.id.feedbackSubmit);
		submit.setOnClickListener(this);
		titleEditText = (EditText) findViewById(R.id.feedbackTitle);
		titleEditText.setTextColor(Color.BLACK);
		descriptionEditText = (EditText) findViewById(R.id.feedbackDescription);
		descriptionEditText.setTextColor(Color.BLACK);
		emailEditText = (EditText) findViewById(R.id.feedbackEmail);

		emailEditText.setTextColor(Color.BLACK);
		feedbackTypeSpinner = (Spinner) findViewById(R.id.feedbackType);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.feedback_array, R.layout.black_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		feedbackTypeSpinner.setAdapter(adapter);
		// Maps each spinner label to the value the server expects. The labels must match the
		// feedback_array entries exactly, because onClick looks them up by the selected item's
		// text and an unmatched label yields null.
		feedbackTypes = new HashMap<String, String>();
		feedbackTypes.put("An Issue", "issue");
		feedbackTypes.put("A Question", "question");
		feedbackTypes.put("A Compliment", "compliment");
		feedbackTypes.put("An Idea", "idea");
		// Supplies locationId and username for each request; a missing key is sent as an empty
		// string.
		loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
	}


	@Override
	public void onClick(View view) {
		// Only the submit button is registered with this listener, so other views do nothing here.
		if (view == submit) {
			title = titleEditText.getText().toString();
			description = descriptionEditText.getText().toString();
			email = emailEditText.getText().toString();
			// For example, selecting "A Question" sends feedbackType "question".
			feedbackType = feedbackTypes.get(feedbackTypeSpinner.getSelectedItem().toString());

			Map<String, String> httpParams = new HashMap<String, String>();
			httpParams.put("resource", "misc");
			httpParams.put("action", "feedback");
			httpParams.put("title", title);
			httpParams.put("description", description);
			httpParams.put("email", email);
			httpParams.put("feedbackType", feedbackType);
			httpParams.put("locationId", loginPreferences.getString("locationId", ""));
			httpParams.put("username", loginPreferences.getString("username", ""));
			// The outcome comes back as a broadcast carrying this action and is handled by
			// feedbackReceiver rather than by a callback here.
			RestTask task = new RestTask(this, feedbackAPIAction, null, false);
			task.execute(httpParams);
			// The dialog is indeterminate and stays up until feedbackReceiver dismisses it.
			progress = ProgressDialog.show(this, null, "Sending Feedback", true);

		}
	}

	/**
	 * Declared after onCreate but assigned by a field initializer at construction, so it already
	 * exists when onCreate registers it.
	 */
	private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (progress != null) {
				progress.dismiss();
			}
			String apiResult = intent.getStringExtra("httpResponse");
			// Matching ignores case. A response other than authFirst or connectionSucceeded only
			// closes the progress dialog and shows nothing.
			if (apiResult.equalsIgnoreCase("authFirst")) {
				showSessionTimedOutAlert();
			}
			else if (apiResult.equalsIgnoreCase("connectionSucceeded")) {
				showFeedbackReceivedAlert();
			}
		}
	};


	private void showFeedbackReceivedAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The alert is cancelable, so back only dismisses it and leaves the form open; OK finishes
		// the activity.
		builder.setMessage("Thankyou for providing feedback.").setCancelable(true)
		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}



	private void showSessionTimedOutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The alert is not cancelable, so OK is the only way out. OK broadcasts logout, which
		// finishes this activity through logoutReceiver along with any other screen listening for
		// it, then opens LoginActivity with logout set to 1.
		builder.setMessage(R.string.timeOutAlert).setCancelable(false).setTitle("Session Timeout")
		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				FlurryAgent.logEvent("tokenExpiredLogout");
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ixlezo.ixlezo.ACTION_LOGOUT");
				sendBroadcast(broadcastIntent);
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				i.putExtra("logout", 1);
				startActivity(i);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
