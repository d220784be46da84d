package com.ixvirio.hotspot.core;

/**
 * The core's HTTP access point: one shared {@link IHotspotHttp} (a {@link HotspotHttpUrl}) and the
 * alive-check headers it adds to requests marked with X-DS-ALIVE.
 */
public class HotspotHttp {

	private static IHotspotHttp sHttp = new HotspotHttpUrl();

	static IHotspotHttp get() {
		return sHttp;
	}

	public static void addAliveCheckHeader(String name, String value) {
		synchronized (HotspotHttp.class) {
			sHttp.addAliveCheckHeader(name, value);
		}
	}

	public static void clearAliveCheckHeaders() {
		synchronized (HotspotHttp.class) {
			sHttp.clearAliveCheckHeaders();
		}
	}
}
