package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wi-Fi sessions and data usage. A session runs from {@link #updateSessionStartValues} to
 * {@link #sessionEnded()}; its time and connection counts go into the {@link AnalyticsReporter}
 * for the next aggregate report. Byte usage (Wi-Fi and mobile) is summed from the traffic counters
 * per day, week and month for the usage summaries, and since the last aggregate report.
 * Everything is kept in the "hotspot-session" preferences.
 */
public class HotspotSessionReporter {

	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;
	private static final String[] PERIODS = { "day", "week", "month", "report" };
	private static final int REPORT = 3;

	private static final String PREFS = "hotspot-session";

	private final SharedPreferences mPrefs;
	private final AnalyticsReporter mReporter;
	private final TrafficStats mTraffic = new TrafficStats();

	public HotspotSessionReporter(Context context, boolean signupComplete, AnalyticsReporter reporter) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mReporter = reporter;
		mPrefs.edit().putBoolean("registered", signupComplete).apply();
	}

	/** Starts a session (or, with reportBoundary, only restarts its counting after a report). */
	public synchronized void updateSessionStartValues(long startSecs, SSID ssid, boolean secure,
			boolean reportBoundary, boolean mobile4G) {
		getUpdatedCounterValues(false);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putLong("session-start", startSecs);
		ed.putString("session-ssid", ssid == null ? null : ssid.getString());
		ed.putBoolean("session-secure", secure);
		ed.putBoolean("mobile-4g", mobile4G);
		ed.apply();
		if (!reportBoundary && mReporter != null) {
			mReporter.addValue("wcon", 1);
			if (secure)
				mReporter.addValue("wscon", 1);
		}
	}

	/** Ends the running session: its seconds go to the report. */
	public synchronized void sessionEnded() {
		long start = mPrefs.getLong("session-start", 0);
		if (start <= 0)
			return;
		getUpdatedCounterValues(true);
		long secs = Math.max(0, System.currentTimeMillis() / 1000 - start);
		if (mReporter != null) {
			mReporter.addValue("wsecs", secs);
			if (mPrefs.getBoolean("session-secure", false))
				mReporter.addValue("wssecs", secs);
		}
		mPrefs.edit().putLong("session-start", 0).apply();
	}

	public synchronized void setSecurityType(boolean secure) {
		mPrefs.edit().putBoolean("session-secure", secure).apply();
	}

	public synchronized void setMobile4G(boolean mobile4G) {
		mPrefs.edit().putBoolean("mobile-4g", mobile4G).apply();
	}

	public synchronized void setRegistration(boolean registered) {
		mPrefs.edit().putBoolean("registered", registered).apply();
		if (mReporter != null)
			mReporter.setValue("reg", registered ? 1 : 0);
	}

	/**
	 * Adds the bytes counted since the last call to every usage period; returns
	 * {wifi rx, wifi tx, mobile rx, mobile tx} of that step. A counter that went backwards (after a
	 * reboot) counts from zero.
	 */
	public synchronized long[] getUpdatedCounterValues(boolean sessionEnd) {
		long[] now = { mTraffic.getWifiRxBytes(), mTraffic.getWifiTxBytes(), mTraffic.getMobileRxBytes(),
				mTraffic.getMobileTxBytes() };
		String[] names = { "wrx", "wtx", "mrx", "mtx" };
		long[] delta = new long[4];
		SharedPreferences.Editor ed = mPrefs.edit();
		for (int i = 0; i < 4; i++) {
			long last = mPrefs.getLong("last-" + names[i], -1);
			delta[i] = last < 0 ? 0 : (now[i] >= last ? now[i] - last : now[i]);
			ed.putLong("last-" + names[i], now[i]);
			for (String p : PERIODS) {
				String k = p + "-" + names[i];
				ed.putLong(k, mPrefs.getLong(k, 0) + delta[i]);
			}
		}
		ed.commit();
		return delta;
	}

	/** Bytes used in a period (DAILY, WEEKLY, MONTHLY) on Wi-Fi or mobile. */
	public synchronized long getUsage(int period, boolean wifi) {
		String p = PERIODS[period];
		String n = wifi ? "w" : "m";
		return mPrefs.getLong(p + "-" + n + "rx", 0) + mPrefs.getLong(p + "-" + n + "tx", 0);
	}

	public synchronized void resetStats() {
		for (int i = 0; i < PERIODS.length; i++)
			resetPeriod(i);
	}

	public synchronized void resetUsageSummaryDaily() {
		resetPeriod(DAILY);
	}

	public synchronized void resetUsageSummaryWeekly() {
		resetPeriod(WEEKLY);
	}

	public synchronized void resetUsageSummaryMonthly() {
		resetPeriod(MONTHLY);
	}

	private void resetPeriod(int period) {
		SharedPreferences.Editor ed = mPrefs.edit();
		for (String n : new String[] { "wrx", "wtx", "mrx", "mtx" })
			ed.putLong(PERIODS[period] + "-" + n, 0);
		ed.commit();
	}

	/** Puts the usage since the last report into the report. */
	public synchronized void updateAggregateTrafficStats(boolean cvnDisabled) {
		getUpdatedCounterValues(false);
		if (mReporter == null)
			return;
		for (String n : new String[] { "wrx", "wtx", "mrx", "mtx" })
			mReporter.setValue(n, mPrefs.getLong("report-" + n, 0));
		mReporter.setValue("cvnd", cvnDisabled ? 1 : 0);
	}

	/** After a successful report: the usage since the report starts again. */
	public synchronized void clearAggregateSessionStats() {
		resetPeriod(REPORT);
	}

	public synchronized void onShutDown() {
		sessionEnded();
		// The platform counters restart at boot.
		SharedPreferences.Editor ed = mPrefs.edit();
		for (String n : new String[] { "wrx", "wtx", "mrx", "mtx" })
			ed.putLong("last-" + n, 0);
		ed.commit();
	}
}
