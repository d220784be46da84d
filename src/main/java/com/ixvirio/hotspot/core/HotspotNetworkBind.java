/*
 * Logs each network that ConnectivityManager reports, with its capabilities, through
 * Hotspot.hotspotLog under one tag; it returns silently below API 21 or without the service.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

/** Network diagnostics of the core. */
public class HotspotNetworkBind {

	private static final String TAG = "HotspotNetworkBind";

	/** Logs every network the system knows with its capabilities. */
	public static void logAllNetworkCapabilities(Context context) {
		// Network and getAllNetworks first exist at API 21.
		if (Build.VERSION.SDK_INT < 21)
			return;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return;
		Network[] networks = cm.getAllNetworks();
		if (networks == null || networks.length == 0) {
			Hotspot.hotspotLog(TAG, "no networks");
			return;
		}
		for (Network n : networks) {
			// Concatenation prints a null capabilities value as "null" rather than failing.
			NetworkCapabilities caps = cm.getNetworkCapabilities(n);
			Hotspot.hotspotLog(TAG, "network " + n + ": " + caps);
		}
	}
}
