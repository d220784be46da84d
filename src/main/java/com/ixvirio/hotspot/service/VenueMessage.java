package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

/**
 * The venue's post-login message. After a login on a network (venue-feature-enabled) the
 * service's post-login info is moved to that network and saved; a message already known for it
 * stays, one for another network is dropped.
 */
public class VenueMessage {
	private static final String TAG = "VenueMessage";

	public static void refreshPostLoginMessage(SSID ssid, String bssid, boolean afterLogin) {
		HotspotService service = HotspotService.getInstance();
		if (service == null || ssid == null
				|| !service.getHotspotPolicy().getValueBoolean(HotspotPolicy.KEY_VENUE_FEATURE_ENABLED, false)) {
			return;
		}
		HotspotPostLoginInfo info = service.mPostLoginInfo;
		if (!ssid.getString().equals(info.mSsid)) {
			info.mMessage = null;
		}
		info.mSsid = ssid.getString();
		info.mBssid = bssid;
		info.save(service);
		Hotspot.hotspotLog(TAG, "post login info for " + ssid + (afterLogin ? " after login" : ""));
	}
}
