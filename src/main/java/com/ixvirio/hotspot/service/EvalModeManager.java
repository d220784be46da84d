package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

/**
 * Evaluation mode records what the service does (login results, features used, scanning) as
 * counters in the "eval-mode" preferences, e.g. "LOGIN_SUCCESSFUL" or "BLACKLISTING_HS", plus the
 * last network of each and the scanning state, for an evaluation report.
 */
public class EvalModeManager {
	private static final String TAG = "EvalModeManager";
	static final String PREFS = "eval-mode";

	public static void processHotspotAction(String action, SSID ssid, Context context) {
		count(context, action, ssid);
	}

	public static void processFeatureAction(String feature, SSID ssid, Context context) {
		count(context, feature, ssid);
	}

	public static void reportScanning(Context context, boolean scanning) {
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit().putBoolean("scanning", scanning);
		if (scanning) {
			e.putInt("SCANNING_STARTED", p.getInt("SCANNING_STARTED", 0) + 1);
		}
		e.commit();
		Hotspot.hotspotLog(TAG, "scanning " + scanning);
	}

	private static synchronized void count(Context context, String name, SSID ssid) {
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		p.edit().putInt(name, p.getInt(name, 0) + 1)
				.putString(name + "-ssid", ssid == null ? null : ssid.toString()).commit();
		Hotspot.hotspotLog(TAG, name + " " + ssid);
	}
}
