/*
 * Keeps named long counters in a sorted in-memory map that mirrors a private preferences file, so
 * the values are reloaded after a restart. Every write goes to both the map and the file. getJSON
 * turns the map into a report body, and clear empties both.
 */
package com.ixvirio.hotspot.core;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named counters collected between two aggregate reports. Kept in the "hotspot-analytics"
 * preferences so a restart does not lose them; {@link #getJSON()} gives the report body.
 */
public class AnalyticsReporter {

	private static final String PREFS = "hotspot-analytics";

	private final SharedPreferences mPrefs;
	private final Map<String, Long> mValues = new TreeMap<String, Long>();

	public AnalyticsReporter(Context context) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> e : mPrefs.getAll().entrySet()) {
			// Only Long values are loaded; entries of any other type are skipped.
			if (e.getValue() instanceof Long)
				mValues.put(e.getKey(), (Long) e.getValue());
		}
	}

	public synchronized void setValue(String key, long value) {
		mValues.put(key, value);
		mPrefs.edit().putLong(key, value).apply();
	}

	/** Adds to a counter (missing counts as 0). */
	public synchronized void addValue(String key, long delta) {
		Long v = mValues.get(key);
		// A missing key counts as 0: adding 3 to an absent "x" stores 3.
		setValue(key, (v == null ? 0 : v) + delta);
	}

	public synchronized long getValue(String key) {
		Long v = mValues.get(key);
		return v == null ? 0 : v;
	}

	public synchronized void setToZeroIfNotPresent(String... keys) {
		for (String k : keys) {
			// Counters already present keep their values; only absent keys are written as 0.
			if (!mValues.containsKey(k))
				setValue(k, 0);
		}
	}

	public synchronized String getJSON() {
		JSONObject o = new JSONObject();
		try {
			for (Map.Entry<String, Long> e : mValues.entrySet())
				o.put(e.getKey(), e.getValue().longValue());
		} catch (JSONException e) {
			Hotspot.hotspotLogStackTrace("AnalyticsReporter", e);
		}
		return o.toString();
	}

	public synchronized void clear() {
		mValues.clear();
		// Clears the file as well, so cleared counters do not come back on the next load.
		mPrefs.edit().clear().apply();
	}
}
