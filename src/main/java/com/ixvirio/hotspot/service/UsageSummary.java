package com.ixvirio.hotspot.service;

import android.content.Context;

/**
 * The usage summary notification settings: the feature follows the policy's
 * summary-notifications-enabled; each period has its own user switch in the "hotspotservice"
 * preferences (usage_summary_daily/weekly/monthly, daily on by default).
 */
public class UsageSummary {
	static final String PREFS = "hotspotservice";
	public static final String DAILY = "usage_summary_daily";
	public static final String WEEKLY = "usage_summary_weekly";
	public static final String MONTHLY = "usage_summary_monthly";

	public static boolean isFeatureEnabled(Context context) {
		HotspotService service = HotspotService.getInstance();
		HotspotPolicy policy = (service != null && service.getHotspotPolicy() != null)
				? service.getHotspotPolicy() : new HotspotPolicy(context);
		return policy.getValueBoolean(HotspotPolicy.KEY_USAGE_SUMMARY_ENABLED, false);
	}

	public static boolean getDailyEnabled() {
		return get(DAILY, true);
	}

	public static boolean getWeeklyEnabled() {
		return get(WEEKLY, false);
	}

	public static boolean getMonthlyEnabled() {
		return get(MONTHLY, false);
	}

	private static boolean get(String key, boolean def) {
		HotspotService service = HotspotService.getInstance();
		return service != null && isFeatureEnabled(service)
				&& service.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, def);
	}
}
