package com.ixvirio.hotspot.core;

import android.util.Log;

/** Plausibility checks on values the service measures: a failed check is logged with its id. */
public class Validation {

	public enum Id {
		WIFI_RX_EXCESSIVE, WIFI_TX_EXCESSIVE
	}

	/** Returns the outcome; a false condition is logged as a failed check. */
	public static boolean perform(Id id, boolean condition) {
		if (!condition)
			Hotspot.hotspotLog("Validation", Log.WARN, "validation failed: " + id);
		return condition;
	}
}
