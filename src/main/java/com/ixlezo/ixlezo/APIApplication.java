package com.ixlezo.ixlezo;

import android.app.Application;

public class APIApplication extends Application {

	/**
	 * "1" while a phone shows the reserve detail, so the day view ignores touches; "0" otherwise.
	 */
	public static String mTouchFlag = "0";

}
