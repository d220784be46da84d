package com.ixvirio.hotspot.core;

import java.nio.charset.Charset;
import java.util.Arrays;

import android.net.wifi.WifiInfo;

/**
 * A Wi-Fi network name kept as its raw bytes, with the BSSID it was seen on and, when known,
 * whether it is secured.
 * <p>
 * Two text forms: {@link #getString()} is the hex form (upper-case hex digits of the bytes, the
 * key the service stores and compares), {@link #toString()} the display form (the bytes as UTF-8
 * text). The String constructors accept either form: a quoted string ("\"name\"", as the platform
 * gives it) is a display name; "0x" followed by hex digits, or an even number of hex digits that
 * decode to printable UTF-8 text, is a hex form; anything else is a display name.
 */
public class SSID {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** What the platform reports when the connection has no known network name. */
	private static final String UNKNOWN_SSID = "<unknown ssid>";

	private final byte[] mBytes;
	private final String mBssid;
	private Boolean mSecure;

	public SSID(String ssid) {
		this(ssid, null);
	}

	public SSID(String ssid, String bssid) {
		mBytes = parse(ssid);
		mBssid = bssid;
	}

	public SSID(String ssid, String bssid, boolean secure) {
		this(ssid, bssid);
		mSecure = Boolean.valueOf(secure);
	}

	public SSID(WifiInfo info) {
		this(info == null ? null : platformName(info.getSSID()), info == null ? null : info.getBSSID());
	}

	public SSID(byte[] ssid, String bssid) {
		mBytes = ssid == null ? null : ssid.clone();
		mBssid = bssid;
	}

	private static String platformName(String name) {
		if (name == null || UNKNOWN_SSID.equals(name))
			return null;
		if (name.length() > 0 && name.charAt(0) != '"' && CoreUtils.unhex(name) != null)
			return "0x" + name;
		return name;
	}

	private static byte[] parse(String s) {
		if (s == null)
			return null;
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
			return s.substring(1, s.length() - 1).getBytes(UTF8);
		if (s.length() > 2 && (s.startsWith("0x") || s.startsWith("0X"))) {
			byte[] b = CoreUtils.unhex(s.substring(2));
			if (b != null)
				return b;
		}
		byte[] b = CoreUtils.unhex(s);
		if (b != null && b.length > 0 && CoreUtils.isPrintableUtf8(b))
			return b;
		return s.getBytes(UTF8);
	}

	/** The hex form, or null when the name is not known. */
	public String getString() {
		return mBytes == null ? null : CoreUtils.hex(mBytes);
	}

	/** The display form. */
	@Override
	public String toString() {
		return mBytes == null ? "" : new String(mBytes, UTF8);
	}

	public byte[] getBytes() {
		return mBytes == null ? new byte[0] : mBytes.clone();
	}

	public String getBssid() {
		return mBssid;
	}

	public int length() {
		return mBytes == null ? 0 : mBytes.length;
	}

	/** A network name has 1 to 32 bytes. */
	public boolean isValid() {
		return mBytes != null && mBytes.length > 0 && mBytes.length <= 32;
	}

	/** True or false when known, null when the security is unknown. */
	public Boolean secure() {
		return mSecure;
	}

	public void setSecurity(boolean secure) {
		mSecure = Boolean.valueOf(secure);
	}

	/**
	 * Equal to another SSID with the same bytes, and to a String in either form (hex, any case,
	 * or display).
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof SSID)
			return Arrays.equals(mBytes, ((SSID) o).mBytes);
		if (o instanceof String) {
			if (mBytes == null)
				return false;
			String s = (String) o;
			return s.equalsIgnoreCase(getString()) || s.equals(toString())
					|| Arrays.equals(mBytes, parse(s));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mBytes);
	}
}
