package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Quality of experience of the current Wi-Fi and mobile connections. Each test gives a link
 * score (link speed against qos-link-max) and a ping score (round trip; default-ping-score in
 * passive mode or without a ping), weighted by qos-link-weight/qos-ping-weight into a score of
 * 0..100, which is averaged into the current score of that network type with
 * qos-ping-averaging-constant as the weight of the new test. Scores under qos-threshold count
 * as failures.
 */
public class HotspotQoE {
	private static final String TAG = "HotspotQoE";
	public static final String WIFI = "wifi";
	public static final String MOBILE = "mobile";
	private static final String PREFS = "hotspotservice";
	private static final String PREF_TEST_COUNT = "qos-test-count-";

	/** Current averaged score per network type; absent while unknown. */
	private static final Map<String, Double> sCurrentScore = new ConcurrentHashMap<String, Double>();

	private final HotspotService mService;
	private boolean mActive = false;
	private int mFailures = 0;
	private long mReportTime = 0;
	private final Map<String, double[]> mLastTest = new HashMap<String, double[]>();

	public HotspotQoE(HotspotService service) {
		mService = service;
	}

	/** Active mode: tests may send pings. */
	public synchronized void setActive() {
		mActive = true;
	}

	/** Passive mode: tests use only link values; the ping score is the policy default. */
	public synchronized void setPassive() {
		mActive = false;
	}

	public synchronized boolean isActive() {
		return mActive;
	}

	/**
	 * Records one test of the network type ("wifi" or "mobile").
	 *
	 * @param pingMillis round trip of the test ping, or a negative value when none was sent
	 * @param linkSpeedMbps link speed, or a negative value when unknown
	 * @return the new current score of the network type
	 */
	public synchronized double recordQosTest(String type, long pingMillis, int linkSpeedMbps) {
		HotspotPolicy policy = mService.getHotspotPolicy();
		double linkMax = policy.getValueDouble(HotspotPolicy.KEY_QOS_LINK_MAX, 54.0);
		double linkWeight = linkSpeedMbps < 0 ? 0 : policy.getValueDouble(HotspotPolicy.KEY_QOS_LINK_WEIGHT, 1.0);
		double pingWeight = policy.getValueDouble(HotspotPolicy.KEY_QOS_PING_WEIGHT, 1.0);
		double newWeight = policy.getValueDouble(HotspotPolicy.KEY_QOS_PING_AVERAGING_CONSTANT, 0.5);

		double linkScore = linkSpeedMbps < 0 ? 0 : 100.0 * Math.min(linkSpeedMbps, linkMax) / linkMax;
		double pingScore = (!mActive || pingMillis < 0)
				? policy.getValueDouble(HotspotPolicy.KEY_DEFAULT_PING_SCORE, 50.0)
				: 100.0 * Math.max(0.0, 1.0 - pingMillis / 1000.0);
		double score = (linkWeight * linkScore + pingWeight * pingScore) / (linkWeight + pingWeight);

		Double old = sCurrentScore.get(type);
		double current = (old == null) ? score : old + newWeight * (score - old);
		sCurrentScore.put(type, current);
		mLastTest.put(type, new double[] {linkScore, pingScore, score});

		SharedPreferences prefs = mService.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putInt(PREF_TEST_COUNT + type, prefs.getInt(PREF_TEST_COUNT + type, 0) + 1).commit();

		if (WIFI.equals(type)) {
			if (current < policy.getValueDouble(HotspotPolicy.KEY_QOS_THRESHOLD, 40.0)) {
				mFailures++;
			} else {
				mFailures = 0;
			}
			HotspotStatistics stats = mService.getHotspotStatistics();
			if (stats != null) {
				stats.addQoeScore(mService.getCurrentSsid(), mService.getCurrentBssid(), System.currentTimeMillis(),
						Integer.toString(policy.getValueInteger(HotspotPolicy.KEY_QOS_ALGORITHM_VERSION)),
						linkScore, pingScore, current);
			}
		}
		Hotspot.hotspotLog(TAG, type + " QoE test: link " + linkScore + " ping " + pingScore + " score " + score
				+ " current " + current + " failures " + mFailures);
		return current;
	}

	/** True once qos-max-failures tests in a row scored under the threshold. */
	public synchronized boolean qosFailed() {
		int max = mService.getHotspotPolicy().getValueInteger(HotspotPolicy.KEY_QOS_MAX_FAILURES, 3);
		return mFailures >= max;
	}

	/** Score and failures start again (a new connection). */
	public synchronized void resetQos() {
		resetQosScore();
		resetQosFailures();
	}

	public synchronized void resetQosScore() {
		sCurrentScore.clear();
	}

	public synchronized void resetQosFailures() {
		mFailures = 0;
	}

	/** Restarts the reporting period. */
	public synchronized void resetQosReportTime() {
		mReportTime = System.currentTimeMillis();
	}

	public synchronized long getQosReportTime() {
		return mReportTime;
	}

	public synchronized void resetWiFiStats() {
		mLastTest.remove(WIFI);
	}

	public synchronized void resetMobileStats() {
		mLastTest.remove(MOBILE);
	}

	/** Number of tests ever recorded for the type (kept across restarts). */
	public int getQosTestCount(String type) {
		return mService.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(PREF_TEST_COUNT + type, 0);
	}

	/** The current LTE readings as one log/report string. */
	public String buildLteQualityString() {
		return "cqi=" + LteStrengthMonitor.getLteCqi()
				+ ",rsrp=" + LteStrengthMonitor.getLteRsrp()
				+ ",rsrq=" + LteStrengthMonitor.getLteRsrq()
				+ ",rssnr=" + LteStrengthMonitor.getLteRssnr()
				+ ",fcqi=" + LteStrengthMonitor.getFilteredLteCqi()
				+ ",frsrq=" + LteStrengthMonitor.getFilteredLteRsrq();
	}

	/** The current score (0..100) of the type, or -1 while no test was recorded. */
	public static double getCurrentQosScore(String type) {
		Double s = sCurrentScore.get(type);
		return s == null ? -1 : s;
	}

	/**
	 * Policy override with the QoE parameters of the selected algorithm: the dictionary under
	 * qos-algorithm-version's value in qos-algorithm-parameters answers the keys it holds
	 * (e.g. qos-threshold, qos-link-weight), over the plain policy values.
	 */
	public static class WifiQoEOverride implements HotspotPolicy.PolicyOverride {
		private volatile NSDictionary mParameters = null;

		public WifiQoEOverride() {
		}

		public void updatePolicy() {
			mParameters = null;
			HotspotService service = HotspotService.getInstance();
			HotspotPolicy policy = service == null ? null : service.getHotspotPolicy();
			if (policy == null) {
				return;
			}
			NSDictionary all = policy.getValueDictionary(HotspotPolicy.KEY_QOS_ALGORITHM_PARAMETERS);
			int version = policy.getValueInteger(HotspotPolicy.KEY_QOS_ALGORITHM_VERSION);
			if (all != null && version >= 0) {
				NSObject selected = all.objectForKey(Integer.toString(version));
				if (selected instanceof NSDictionary) {
					mParameters = (NSDictionary) selected;
				}
			}
			Hotspot.hotspotLog(TAG, "QoE algorithm " + version + " parameters " + mParameters);
		}

		@Override
		public void reloadPolicy() {
			updatePolicy();
		}

		@Override
		public NSObject objectForKey(String key) {
			NSDictionary p = mParameters;
			return p == null ? null : p.objectForKey(key);
		}
	}
}
