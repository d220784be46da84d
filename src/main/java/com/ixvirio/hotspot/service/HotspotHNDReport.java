package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.AnalyticsReporter;

/**
 * Counters of the home network detection flow for the aggregate report, kept in the
 * "hnd-report" preferences: notification-sent (ndnts), notification-tapped (ndntt),
 * notification-yes (ndnty), notification-no (ndntn), notification-later (ndntl) and
 * hnd-connections (ndccnt, connections to the network the flow offered, hnd-ssid).
 */
public class HotspotHNDReport {
	static final String PREFS = "hnd-report";
	static final String KEY_SSID = "hnd-ssid";
	private static final String[][] COUNTERS = {
		{"notification-sent", "ndnts"}, {"notification-tapped", "ndntt"}, {"notification-yes", "ndnty"},
		{"notification-no", "ndntn"}, {"notification-later", "ndntl"}, {"hnd-connections", "ndccnt"}};

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The network (hex form) the flow offered, or null. */
	public static String getHndSsid(Context context) {
		return prefs(context).getString(KEY_SSID, null);
	}

	/** Remembers the network the flow offered. */
	public static void setHndSsid(Context context, String hexSsid) {
		prefs(context).edit().putString(KEY_SSID, hexSsid).commit();
	}

	public static synchronized void incCounter(Context context, String counter) {
		SharedPreferences p = prefs(context);
		p.edit().putLong(counter, p.getLong(counter, 0) + 1).commit();
	}

	/** Forgets the offered network. */
	public static void clearNetwork(Context context) {
		prefs(context).edit().remove(KEY_SSID).commit();
	}

	/** Puts the counters into the service's aggregate report. */
	public static void updateHndAggregateReport(Context context) {
		AnalyticsReporter reporter = HotspotService.getInstance().getAnalyticsReporter();
		SharedPreferences p = prefs(context);
		for (String[] c : COUNTERS) {
			reporter.setValue(c[1], p.getLong(c[0], 0));
		}
	}

	/** After a report was sent, the counters start again. */
	public static synchronized void clearHndCounters(Context context) {
		SharedPreferences.Editor e = prefs(context).edit();
		for (String[] c : COUNTERS) {
			e.remove(c[0]);
		}
		e.commit();
	}
}
