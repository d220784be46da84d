/*
 * Sends a GET to the DEVAPI resource plus an operation path, with version, UUID and user-agent
 * headers, and turns each non-blank line of a 200 answer into an insertion-ordered map. Both
 * public lists go through request(), which gives null on any exception or non-200 status and an
 * empty list when the body holds no records. Once opened, the connection is disconnected on every
 * path.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists from the device API server (resource DEVAPI, a host or a full base URL): the providers
 * of a name and the account's service credentials. The answer holds one record a line, each
 * form-encoded ("provId=12&name=Cafe"); whole numbers come back as Integer. Null when the
 * server cannot be reached or does not answer 200.
 */
public class DSServerRequest {
	private static final String TAG = "DSServerRequest";
	private final Context mContext;
	private final Hotspot mHotspot;

	public DSServerRequest(Context context, Hotspot hotspot) {
		mContext = context;
		mHotspot = hotspot;
	}

	/**
	 * The provider name is URL-encoded into the query; null is sent as an empty value.
	 */
	public List<Map<String, Object>> providerList(String provider) {
		return request("provider/list", "provider=" + encode(provider));
	}

	public List<Map<String, Object>> credentialList() {
		// An empty query makes request() leave out the '?'.
		return request("credential/list", "");
	}

	private List<Map<String, Object>> request(String op, String query) {
		HttpURLConnection conn = null;
		try {
			String host = ResourceHelper.getString(mContext, "DEVAPI");
			String base = host.contains("://") ? host : "https://" + host;
			URL url = new URL(base + (base.endsWith("/") ? "" : "/") + op + (query.length() > 0 ? "?" + query : ""));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("X-DS-VERSION", Hotspot.hotspotVersion());
			// Without a Hotspot only the version header is sent.
			if (mHotspot != null) {
				conn.setRequestProperty("X-DS-UUID", mHotspot.hotspotUuid());
				conn.setRequestProperty("User-Agent", mHotspot.hotspotGetUserAgent());
			}
			if (conn.getResponseCode() != 200) {
				Hotspot.hotspotLog(TAG, op + ": HTTP " + conn.getResponseCode());
				return null;
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					// Lines are trimmed before parsing, so surrounding whitespace never reaches
					// the keys or values.
					list.add(record(line.trim()));
				}
			}
			in.close();
			return list;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, op + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static Map<String, Object> record(String line) throws Exception {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String kv : line.split("&")) {
			int i = kv.indexOf('=');
			// Splitting on the first '=' happens before decoding, so an encoded '&' or '='
			// survives; a pair without '=' gets an empty value.
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
			// "12" and "-3" become Integer; "12.5", "" or anything beyond int range stay String. A
			// repeated key keeps its last value.
			try {
				m.put(k, Integer.valueOf(v));
			} catch (NumberFormatException notNumber) {
				m.put(k, v);
			}
		}
		return m;
	}

	private static String encode(String s) {
		try {
			// Null is encoded as an empty string.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
