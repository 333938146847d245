// Stand-in for the Crashlytics crash-report SDK, which cannot be had here. It only logs.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	private static final String TAG = "Crashlytics";
	private static Crashlytics instance;

	public Crashlytics() {
		instance = this;
	}

	public static Crashlytics getInstance() {
		return instance;
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, throwable);
	}

	public static void setString(String key, String value) {
	}

	public static void setInt(String key, int value) {
	}
}
