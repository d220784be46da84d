package com.ixvirio.hotspot.service;

import android.content.Context;
import android.os.PowerManager;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.dd.plist.NSObject;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Small static helpers of the service.
 */
public class HotspotUtil {
	private static final String TAG = "HotspotUtil";
	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * The hex form (as SSID.getString() gives it) of a WifiConfiguration.SSID: a quoted name is
	 * encoded, an unquoted one is already hex and comes back in upper case.
	 */
	public static String hexSSID(String configSsid) {
		if (configSsid == null) {
			return null;
		}
		if (configSsid.length() >= 2 && configSsid.startsWith("\"") && configSsid.endsWith("\"")) {
			return CoreUtils.hexString(configSsid.substring(1, configSsid.length() - 1));
		}
		return configSsid.toUpperCase(Locale.US);
	}

	/** A random number of exactly the given count of decimal digits (1 to 18). */
	public static long generateRandom(int digits) {
		long low = 1;
		for (int i = 1; i < digits; i++) {
			low *= 10;
		}
		long span = low * 9;
		return low + (sRandom.nextLong() & Long.MAX_VALUE) % span;
	}

	/**
	 * True when the display name is listed in the policy "statically_blacklisted_ssids"
	 * (an array of names or one comma-separated string).
	 */
	public static boolean isStaticallyBlacklisted(Context context, String ssid) {
		if (ssid == null) {
			return false;
		}
		HotspotService service = HotspotService.getInstance();
		HotspotPolicy policy = (service != null && service.getHotspotPolicy() != null)
				? service.getHotspotPolicy() : new HotspotPolicy(context);
		try {
			NSObject[] list = policy.getValueArray(HotspotPolicy.KEY_STATICALLY_BLACKLISTED_SSIDS);
			if (list != null) {
				for (NSObject o : list) {
					if (ssid.equals(o.toString())) {
						return true;
					}
				}
			}
		} catch (ClassCastException notAnArray) {
			String names = policy.getValueString(HotspotPolicy.KEY_STATICALLY_BLACKLISTED_SSIDS);
			if (names != null) {
				for (String name : names.split(",")) {
					if (ssid.equals(name.trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isInteractive();
	}

	/**
	 * The analytics session: backed by the mobile analytics manager of the resource keys
	 * aws_analytics_app_id/aws_analytics_pool_id, or log-only when they are not set.
	 */
	public static HotspotAnalytics selectHotspotAnalytics(Context context) {
		MobileAnalyticsManager manager = null;
		String appId = ResourceHelper.getString(context, "aws_analytics_app_id");
		String poolId = ResourceHelper.getString(context, "aws_analytics_pool_id");
		if (appId != null && appId.length() > 0 && poolId != null && poolId.length() > 0) {
			try {
				manager = MobileAnalyticsManager.getOrCreateInstance(context, appId, poolId);
			} catch (InitializationException e) {
				Hotspot.hotspotLog(TAG, "analytics not available: " + e);
			}
		}
		return new HotspotAnalytics(manager);
	}
}
