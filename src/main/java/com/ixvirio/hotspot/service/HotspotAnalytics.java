package com.ixvirio.hotspot.service;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;
import java.util.Map;

/**
 * The service's analytics session. Events go to the mobile analytics event client when one is
 * configured (see HotspotUtil.selectHotspotAnalytics); without one they are only logged.
 */
public class HotspotAnalytics {
	private static final String TAG = "HotspotAnalytics";
	private final MobileAnalyticsManager mManager;

	HotspotAnalytics(MobileAnalyticsManager manager) {
		mManager = manager;
	}

	/** Records one event with the given attributes; it is sent with the next eventsSent(). */
	public void sendEvent(String name, HashMap<String, String> attributes) {
		Hotspot.hotspotLog(TAG, "event " + name + " " + attributes);
		if (mManager == null) {
			return;
		}
		EventClient client = mManager.getEventClient();
		AnalyticsEvent event = client.createEvent(name);
		if (attributes != null) {
			for (Map.Entry<String, String> a : attributes.entrySet()) {
				event.addAttribute(a.getKey(), a.getValue());
			}
		}
		client.recordEvent(event);
	}

	/** Submits the events recorded so far. */
	public void eventsSent() {
		if (mManager != null) {
			mManager.getEventClient().submitEvents();
		}
	}

	/** Ends the session: pauses it and submits what is left. */
	public void endSession() {
		if (mManager != null) {
			mManager.getSessionClient().pauseSession();
			mManager.getEventClient().submitEvents();
		}
	}
}
