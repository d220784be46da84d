package com.ixvirio.hotspot.core;

/**
 * One HTTP transaction of the core. The result is {response code, body, final URL, Location}.
 */
public interface IHotspotHttp {

	void addAliveCheckHeader(String name, String value);

	void clearAliveCheckHeaders();

	String[] httpTransaction(String url, boolean twoStepRedirect, boolean disconnect, boolean trustAll,
			String[] headerNames, String[] headerValues, String postValue);
}
