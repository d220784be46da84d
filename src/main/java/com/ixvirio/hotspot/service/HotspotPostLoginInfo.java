package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * What the service knows after a login: the venue's post-login message for the network. A new
 * instance starts empty (a reset); restorePostLoginInfo() takes back the last saved one.
 */
public class HotspotPostLoginInfo {
	private static final String TAG = "HotspotPostLoginInfo";
	static final String PREFS = "hotspot-post-login";

	public String mSsid;
	public String mBssid;
	public String mMessage;

	public HotspotPostLoginInfo() {
	}

	/** Saves the info (used by VenueMessage). */
	void save(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("ssid", mSsid)
				.putString("bssid", mBssid).putString("message", mMessage).commit();
	}

	/** Takes back the last saved info. */
	public void restorePostLoginInfo() {
		HotspotService service = HotspotService.getInstance();
		if (service == null) {
			return;
		}
		SharedPreferences p = service.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mSsid = p.getString("ssid", null);
		mBssid = p.getString("bssid", null);
		mMessage = p.getString("message", null);
		Hotspot.hotspotLog(TAG, "restored post login info for " + mSsid);
	}
}
