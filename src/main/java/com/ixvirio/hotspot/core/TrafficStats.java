/*
 * Splits the platform's total byte counts into a mobile part and a Wi-Fi remainder. The interface
 * list and policy map are static, so every instance shares them; setters and the list copy in
 * mobile() hold the class lock, so the sysfs reads run outside it. Wi-Fi is derived as total minus
 * mobile, each clamped at zero, and no getter needs earlier setup: with no interfaces set, the
 * platform's mobile counters are used.
 */
package com.ixvirio.hotspot.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Byte counters split into Wi-Fi and mobile. The platform's totals are used, with the mobile
 * share read from the configured mobile interfaces when the policy names them
 * (/sys/class/net/&lt;if&gt;/statistics), else from the platform's mobile counters.
 */
public class TrafficStats {

	/**
	 * Trimmed, non-blank interface names, changed only under the class lock.
	 */
	private static final List<String> sMobileInterfaces = new ArrayList<String>();
	private static HashMap<String, HashMap<String, Object>> sStatsPolicies =
			new HashMap<String, HashMap<String, Object>>();

	/** Comma-separated interface names (e.g. "rmnet0,rmnet1"); null or empty: platform counters. */
	public static synchronized void setMobileInterfaces(String interfaces) {
		// Clearing first means null or an all-blank string leaves the list empty, which switches
		// back to the platform counters; " rmnet0, ,rmnet1" gives [rmnet0, rmnet1].
		sMobileInterfaces.clear();
		if (interfaces == null)
			return;
		for (String s : interfaces.split(",")) {
			if (s.trim().length() > 0)
				sMobileInterfaces.add(s.trim());
		}
	}

	public static synchronized void setAllStatsPolicies(HashMap<String, HashMap<String, Object>> policies) {
		// Null becomes an empty map, so the field never holds null; a non-null map is kept by
		// reference.
		sStatsPolicies = policies == null ? new HashMap<String, HashMap<String, Object>>() : policies;
	}

	public long getWifiTxBytes() {
		return wifi(android.net.TrafficStats.getTotalTxBytes(), mobile(true));
	}

	public long getWifiRxBytes() {
		return wifi(android.net.TrafficStats.getTotalRxBytes(), mobile(false));
	}

	public long getMobileTxBytes() {
		return Math.max(0, mobile(true));
	}

	public long getMobileRxBytes() {
		return Math.max(0, mobile(false));
	}

	/**
	 * A negative total (unsupported by the platform) yields 0; otherwise total 5000 with mobile
	 * 1200 gives 3800, and mobile 7000 gives 0 rather than a negative count.
	 */
	private static long wifi(long total, long mobile) {
		if (total < 0)
			return 0;
		return Math.max(0, total - Math.max(0, mobile));
	}

	private static long mobile(boolean tx) {
		List<String> ifs;
		synchronized (TrafficStats.class) {
			// Copied under the lock so a concurrent setMobileInterfaces cannot change the list
			// while the files are read.
			ifs = new ArrayList<String>(sMobileInterfaces);
		}
		if (ifs.isEmpty())
			return tx ? android.net.TrafficStats.getMobileTxBytes() : android.net.TrafficStats.getMobileRxBytes();
		long sum = 0;
		for (String i : ifs) {
			long v = readCounter(new File("/sys/class/net/" + i + "/statistics/" + (tx ? "tx_bytes" : "rx_bytes")));
			// readCounter's -1 and zero values are skipped, so an absent interface adds nothing
			// instead of lowering the sum.
			if (v > 0)
				sum += v;
		}
		return sum;
	}

	private static long readCounter(File f) {
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(f));
			String line = r.readLine();
			// Only the first line is parsed; an empty file, an I/O error or non-numeric text all
			// give -1.
			return line == null ? -1 : Long.parseLong(line.trim());
		} catch (IOException e) {
			return -1;
		} catch (NumberFormatException e) {
			return -1;
		} finally {
			// The reader is closed on every path, and a failing close is ignored so it cannot
			// replace the result.
			if (r != null)
				try {
					r.close();
				} catch (IOException e) {
				}
		}
	}
}
