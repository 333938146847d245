package com.ixlezo.ixlezo.Objects;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {

	public Network() {
	}

	/**
	 * True when the active network is connected or connecting; false when there is none.
	 */
	public static boolean isOnline(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			NetworkInfo.State network = netInfo.getState();
			if (network == NetworkInfo.State.CONNECTED
					|| network == NetworkInfo.State.CONNECTING) {
				return true;
			}
		}
		return false;
	}
}
