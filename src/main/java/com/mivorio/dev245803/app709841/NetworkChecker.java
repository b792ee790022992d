/*
 * Asks the ConnectivityManager, through the application context, whether an active network is
 * connected.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, for downloads.
 */
public final class NetworkChecker {
	private NetworkChecker() {
	}

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the manager gives null, which counts as offline, as does a
		// network that is not yet connected.
		return network != null && network.isConnected();
	}
}
