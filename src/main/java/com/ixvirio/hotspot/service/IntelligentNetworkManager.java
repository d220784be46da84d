package com.ixvirio.hotspot.service;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Context;

import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;

/**
 * Chooses between Wi-Fi and LTE from their measured quality. The Wi-Fi score is the current QoE
 * score, the LTE score comes from the LTE readings (CQI, RSRP, RSRQ as the lte-*-include policy
 * keys select). The connectivity preference (0 = prefer mobile .. 1 = prefer Wi-Fi) weighs the
 * two, the network in use keeps current-conn-pad points as hysteresis, and min-wifi-score /
 * min-mobile-score rule out a network outright. A switch is recorded in the switch reporter;
 * a switch to mobile leaves the Wi-Fi network (temporary blacklist).
 *
 * As a policy override it answers "intelligent-network-selection-mode" with the mode in effect:
 * the user's choice (intelligent-network-selection-mode-choice) or else the default.
 */
public class IntelligentNetworkManager implements HotspotPolicy.PolicyOverride {
	private static final String TAG = "IntelligentNetworkManager";

	private final HotspotService mService;
	private final SwitchReporter mSwitchReporter = new SwitchReporter();
	private volatile NSString mMode = null;
	private SwitchReporter.Switch mCurrent = null;

	public IntelligentNetworkManager(HotspotService service) {
		mService = service;
	}

	public SwitchReporter switchReporter() {
		return mSwitchReporter;
	}

	/** Re-reads the selection mode from the policy. */
	public void updatePolicy() {
		mMode = null;
		HotspotPolicy policy = mService.getHotspotPolicy();
		String mode = policy.getValueString(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_MODE_CHOICE);
		if (mode == null || mode.length() == 0) {
			mode = policy.getValueString(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT);
		}
		mMode = (mode == null) ? null : new NSString(mode);
		Hotspot.hotspotLog(TAG, "selection mode " + mode + ", preference " + connectivityPreference());
	}

	@Override
	public void reloadPolicy() {
		updatePolicy();
	}

	@Override
	public NSObject objectForKey(String key) {
		return HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_MODE.equals(key) ? mMode : null;
	}

	/**
	 * The connectivity preference in [0,1]: the slider override when one is set, else the value of
	 * the policy key the selection mode names (e.g. connectivity-prefer-balanced), else 0.5.
	 */
	public double connectivityPreference() {
		HotspotPolicy policy = mService.getHotspotPolicy();
		double p = policy.getValueDouble(HotspotPolicy.KEY_WIFI_CONNECTIVITY_OVERRIDE, -1.0);
		if (p < 0) {
			String mode = policy.getValueString(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_MODE);
			p = (mode == null) ? -1.0 : policy.getValueDouble(mode, -1.0);
		}
		if (p < 0) {
			p = 0.5;
		}
		return Math.max(0.0, Math.min(1.0, p));
	}

	/** The Wi-Fi QoE score (0..100), -1 while unknown. */
	public double currentWifiQoS() {
		return HotspotQoE.getCurrentQosScore(HotspotQoE.WIFI);
	}

	/**
	 * The LTE score (0..100) from the included readings: CQI 0..15, RSRP -140..-44 dBm,
	 * RSRQ -20..-3 dB, each scaled to 0..100 and averaged. With no reading known it is
	 * intelligent-network-selection-lte-qoe-when-unknown (0 when unset).
	 */
	public double currentLteQoS() {
		HotspotPolicy policy = mService.getHotspotPolicy();
		double sum = 0;
		int n = 0;
		int cqi = LteStrengthMonitor.getLteCqi() != -1 ? LteStrengthMonitor.getLteCqi() : LteStrengthMonitor.getFilteredLteCqi();
		if (cqi != -1 && policy.getValueBoolean(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_LTE_CQI_INCLUDE, true)) {
			sum += scale(cqi, 0, 15);
			n++;
		}
		int rsrp = LteStrengthMonitor.getLteRsrp();
		if (rsrp != -1 && policy.getValueBoolean(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRP_INCLUDE, true)) {
			sum += scale(rsrp, -140, -44);
			n++;
		}
		int rsrq = LteStrengthMonitor.getFilteredLteRsrq();
		if (rsrq != -1 && policy.getValueBoolean(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRQ_INCLUDE, true)) {
			sum += scale(rsrq, -20, -3);
			n++;
		}
		if (n == 0) {
			return Math.max(0.0, policy.getValueDouble(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_LTE_QOE_WHEN_UNKNOWN, 0.0));
		}
		return sum / n;
	}

	private static double scale(double v, double min, double max) {
		return 100.0 * Math.max(0.0, Math.min(1.0, (v - min) / (max - min)));
	}

	/**
	 * One decision pass (run by the scan-list cycle). Returns the network chosen, or null when
	 * intelligent network selection is off or the Wi-Fi quality is not known yet.
	 */
	public SwitchReporter.Switch evaluateNetwork() {
		HotspotPolicy policy = mService.getHotspotPolicy();
		if (!policy.getValueBoolean(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_ENABLED, false)) {
			return null;
		}
		double wifi = currentWifiQoS();
		if (wifi < 0) {
			return null;
		}
		double lte = currentLteQoS();
		double p = connectivityPreference();
		double pad = Math.max(0.0, policy.getValueDouble(HotspotPolicy.KEY_CURRENT_CONN_PAD, 0.0));
		double wifiWeighted = wifi * (0.5 + p) + (mCurrent == SwitchReporter.Switch.TO_WIFI ? pad : 0);
		double lteWeighted = lte * (1.5 - p) + (mCurrent == SwitchReporter.Switch.TO_MOBILE ? pad : 0);

		SwitchReporter.Switch decision = wifiWeighted >= lteWeighted ? SwitchReporter.Switch.TO_WIFI
				: SwitchReporter.Switch.TO_MOBILE;
		if (wifi < policy.getValueDouble(HotspotPolicy.KEY_MIN_WIFI_SCORE, 0.0)) {
			decision = SwitchReporter.Switch.TO_MOBILE;
		} else if (lte < policy.getValueDouble(HotspotPolicy.KEY_MIN_MOBILE_SCORE, 0.0)) {
			decision = SwitchReporter.Switch.TO_WIFI;
		}
		Hotspot.hotspotLog(TAG, "evaluate: wifi " + wifi + " lte " + lte + " pref " + p + " -> " + decision);

		if (decision != mCurrent) {
			HashMap<String, Object> ans = new HashMap<String, Object>();
			ans.put(SwitchReporter.WIFI_SCORE, wifi);
			ans.put(SwitchReporter.MOBILE_SCORE, lte);
			HashMap<String, Object> mobile = new HashMap<String, Object>();
			mobile.put(SwitchReporter.RSSI_SCORE, LteStrengthMonitor.getLteRsrp());
			mobile.put(SwitchReporter.MOBILE_RSRQ_SCORE, LteStrengthMonitor.getFilteredLteRsrq());
			if (decision == SwitchReporter.Switch.TO_MOBILE) {
				HashMap<String, Object> wifiMap = new HashMap<String, Object>();
				WifiInfo info = ((WifiManager) mService.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				if (info != null) {
					wifiMap.put(SwitchReporter.RSSI_SCORE, info.getRssi());
					wifiMap.put(SwitchReporter.WIFI_LINK_SPEED_SCORE, info.getLinkSpeed());
				}
				mSwitchReporter.recordSwitchToMobile(ans, mobile, wifiMap);
				if (CoreUtils.isWifiConnected(mService, info)) {
					mService.blacklistCurrentConnection(false);
				}
			} else if (mCurrent != null) {
				mSwitchReporter.recordSwitchToWifi(ans, mobile);
			}
			mCurrent = decision;
		}
		return decision;
	}
}
