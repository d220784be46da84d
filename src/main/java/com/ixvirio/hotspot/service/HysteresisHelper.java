package com.ixvirio.hotspot.service;

import android.content.Intent;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;
import java.util.Map;

/**
 * The Wi-Fi connectivity override: the slider position and hysteresis configuration that the
 * connectivity slider sends back (action ...hotspotService.action.HYSTERESIS_UPDATE, with the same
 * extras the service's SLIDER_POLICY_UPDATED broadcast carries). As a policy override it answers
 * "wifi-connectivity-override" (the position, 0 = prefer mobile .. 1 = prefer Wi-Fi) and
 * "wifi-hysteresis" (the configuration) until the policy is reloaded.
 */
public class HysteresisHelper implements HotspotPolicy.PolicyOverride {
	private static final String TAG = "HysteresisHelper";
	static final String EXTRA_SLIDER_POSITION = "com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION";
	static final String EXTRA_HYSTERESIS_CONFIGURATION = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION";

	private final NSDictionary mValues = new NSDictionary();

	public HysteresisHelper() {
	}

	/** Takes the slider state of the intent into the service's override. */
	public static void handleHysteresisState(Intent intent) {
		HotspotService service = HotspotService.getInstance();
		HysteresisHelper helper = service == null ? null : service.getWifiConnectivityOverride();
		if (helper == null) {
			Hotspot.hotspotLog(TAG, "no connectivity override to update");
			return;
		}
		helper.update(intent, service.getHotspotPolicy());
		if (service.getIntelligentNetworkManager() != null) {
			service.getIntelligentNetworkManager().updatePolicy();
		}
	}

	synchronized void update(Intent intent, HotspotPolicy policy) {
		if (intent.hasExtra(EXTRA_SLIDER_POSITION)) {
			double position = intent.getDoubleExtra(EXTRA_SLIDER_POSITION, 0.5);
			mValues.put(HotspotPolicy.KEY_WIFI_CONNECTIVITY_OVERRIDE, new NSNumber(Math.max(0.0, Math.min(1.0, position))));
		}
		String config = intent.getStringExtra(EXTRA_HYSTERESIS_CONFIGURATION);
		if (config != null && policy != null) {
			HashMap<String, HashMap<String, String>> flat = policy.parseFlatXml(config);
			if (flat != null) {
				NSDictionary dict = new NSDictionary();
				for (Map.Entry<String, HashMap<String, String>> e : flat.entrySet()) {
					NSDictionary child = new NSDictionary();
					for (Map.Entry<String, String> v : e.getValue().entrySet()) {
						child.put(v.getKey(), number(v.getValue()));
					}
					dict.put(e.getKey(), child);
				}
				mValues.put(HotspotPolicy.KEY_WIFI_HYSTERESIS, dict);
			}
		}
		Hotspot.hotspotLog(TAG, "hysteresis state " + mValues.keySet());
	}

	private static NSObject number(String s) {
		try {
			return s.contains(".") ? new NSNumber(Double.parseDouble(s)) : new NSNumber(Long.parseLong(s));
		} catch (NumberFormatException e) {
			return NSObject.fromJavaObject(s);
		}
	}

	@Override
	public synchronized void reloadPolicy() {
		mValues.clear();
	}

	@Override
	public synchronized NSObject objectForKey(String key) {
		return mValues.objectForKey(key);
	}
}
