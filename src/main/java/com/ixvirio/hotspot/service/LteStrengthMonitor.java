package com.ixvirio.hotspot.service;

import android.content.Context;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.Method;

/**
 * Keeps the latest LTE signal readings of the serving cell (from the platform's signal strength
 * callbacks) for the quality and switching decisions. Every getter returns -1 while the value
 * is unknown. The CQI and RSRQ are also kept as exponentially filtered values, so one bad
 * reading does not swing a decision.
 */
public class LteStrengthMonitor extends PhoneStateListener {
	private static final String TAG = "LteStrengthMonitor";
	/** Weight of a new reading in the filtered values. */
	static final double FILTER_WEIGHT = 0.25;
	private static final int UNKNOWN = -1;

	private static LteStrengthMonitor sInstance = null;

	private static int sCqi = UNKNOWN;
	private static int sRsrp = UNKNOWN;
	private static int sRsrq = UNKNOWN;
	private static int sRssnr = UNKNOWN;
	private static boolean sRssnrKnown = false;
	private static int sRssi = UNKNOWN;
	private static int sAsuLevel = UNKNOWN;
	private static double sFilteredCqi = UNKNOWN;
	private static double sFilteredRsrq = UNKNOWN;

	/** Starts listening to signal strength changes (once; later calls do nothing). */
	public static synchronized void start(Context context) {
		if (sInstance != null) {
			return;
		}
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			sInstance = new LteStrengthMonitor();
			tm.listen(sInstance, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		CellSignalStrengthLte lte = null;
		if (Build.VERSION.SDK_INT >= 29 && signalStrength != null) {
			for (CellSignalStrength s : signalStrength.getCellSignalStrengths()) {
				if (s instanceof CellSignalStrengthLte) {
					lte = (CellSignalStrengthLte) s;
				}
			}
		}
		if (lte != null) {
			update(lte.getCqi(), lte.getRsrp(), lte.getRsrq(), lte.getRssnr(),
					Build.VERSION.SDK_INT >= 29 ? lte.getRssi() : Integer.MAX_VALUE, lte.getAsuLevel());
		} else if (signalStrength != null) {
			// Before API 29 the LTE values are hidden getters of SignalStrength.
			update(hidden(signalStrength, "getLteCqi"), hidden(signalStrength, "getLteRsrp"),
					hidden(signalStrength, "getLteRsrq"), hidden(signalStrength, "getLteRssnr"),
					hidden(signalStrength, "getLteSignalStrength"), hidden(signalStrength, "getLteAsuLevel"));
		}
	}

	private static int hidden(SignalStrength s, String name) {
		try {
			Method m = SignalStrength.class.getMethod(name);
			return (Integer) m.invoke(s);
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Takes one set of readings in the platform's units (RSRP/RSSI dBm, RSRQ dB, RSSNR 0.1 dB);
	 * Integer.MAX_VALUE (the platform's "unavailable") becomes unknown.
	 */
	static synchronized void update(int cqi, int rsrp, int rsrq, int rssnr, int rssi, int asu) {
		sCqi = known(cqi, 0, 15);
		sRsrp = known(rsrp, -140, -43);
		sRsrq = known(rsrq, -34, 3);
		sRssnrKnown = inRange(rssnr, -200, 300);
		sRssnr = sRssnrKnown ? rssnr : UNKNOWN;
		sRssi = known(rssi, -113, -51);
		sAsuLevel = known(asu, 0, 97);
		int c = sCqi != UNKNOWN ? sCqi : getCalculatedLteCqi();
		if (c != UNKNOWN) {
			sFilteredCqi = sFilteredCqi == UNKNOWN ? c : sFilteredCqi + FILTER_WEIGHT * (c - sFilteredCqi);
		}
		if (sRsrq != UNKNOWN) {
			sFilteredRsrq = sFilteredRsrq == UNKNOWN ? sRsrq : sFilteredRsrq + FILTER_WEIGHT * (sRsrq - sFilteredRsrq);
		}
		Hotspot.hotspotLog(TAG, "LTE cqi " + sCqi + " rsrp " + sRsrp + " rsrq " + sRsrq + " rssnr " + sRssnr);
	}

	private static int known(int v, int min, int max) {
		return inRange(v, min, max) ? v : UNKNOWN;
	}

	private static boolean inRange(int v, int min, int max) {
		return v != Integer.MAX_VALUE && v >= min && v <= max;
	}

	/** Forgets every reading (e.g. when the device leaves LTE). */
	static synchronized void clear() {
		sCqi = sRsrp = sRsrq = sRssnr = sRssi = sAsuLevel = UNKNOWN;
		sFilteredCqi = sFilteredRsrq = UNKNOWN;
		sRssnrKnown = false;
	}

	public static synchronized int getLteCqi() {
		return sCqi;
	}

	public static synchronized int getLteRsrp() {
		return sRsrp;
	}

	public static synchronized int getLteRsrq() {
		return sRsrq;
	}

	public static synchronized int getLteRssnr() {
		return sRssnr;
	}

	public static synchronized int getLteRssi() {
		return sRssi;
	}

	/** ASU level (RSRP + 140); -1 when unknown. */
	public static synchronized int getLteAsuLevel() {
		return sAsuLevel;
	}

	/** A CQI estimated from the RSSNR: -6 dB gives 1, 20 dB and above give 15. */
	public static synchronized int getCalculatedLteCqi() {
		if (!sRssnrKnown) {
			return UNKNOWN;
		}
		double sinrDb = sRssnr / 10.0;
		long cqi = Math.round(1 + (sinrDb + 6.0) * 14.0 / 26.0);
		return (int) Math.max(1, Math.min(15, cqi));
	}

	public static synchronized int getFilteredLteCqi() {
		return sFilteredCqi == UNKNOWN ? UNKNOWN : (int) Math.round(sFilteredCqi);
	}

	public static synchronized int getFilteredLteRsrq() {
		return sFilteredRsrq == UNKNOWN ? UNKNOWN : (int) Math.round(sFilteredRsrq);
	}
}
