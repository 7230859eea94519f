/*
 * Asks the system ConnectivityManager for the active network and reports whether it is a connected
 * Wi-Fi link, with no state kept between calls.
 */
package com.alpha.legkogotovit.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells what kind of network the device is on.
 */
public class ConnectionDetector {

	/**
	 * True when the active network is Wi-Fi and connected.
	 */
	public static boolean isConnectedWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the device has no active network, and the first test then gives false.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected()
				&& netInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
