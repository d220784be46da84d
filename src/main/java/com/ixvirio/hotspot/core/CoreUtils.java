package com.ixvirio.hotspot.core;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;

/** Small helpers of the core: network names in hex form, hashes, capabilities, Wi-Fi state. */
public class CoreUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * True when Wi-Fi is the connected network. With a connection info, its association must also
	 * be complete.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context context, WifiInfo info) {
		if (context == null)
			return false;
		if (info != null && info.getSupplicantState() != SupplicantState.COMPLETED)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ni != null && ni.isConnected();
	}

	/** MD5 of the UTF-8 text as 32 lower-case hex digits; null for null. */
	public static String md5(String s) {
		if (s == null)
			return null;
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8));
			return hex(d).toLowerCase(java.util.Locale.US);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/** The hex form of a display name (as {@link SSID#getString()} gives it). */
	public static String hexString(String s) {
		return s == null ? null : hex(s.getBytes(UTF8));
	}

	/** The display name of a hex form; text that is not hex comes back unchanged. */
	public static String unhexString(String s) {
		if (s == null)
			return null;
		byte[] b = unhex(s);
		return b == null ? s : new String(b, UTF8);
	}

	/** Capabilities of a scan result that name any security (WEP, PSK, SAE or EAP). */
	public static boolean hasSecureCapabilities(String capabilities) {
		if (capabilities == null)
			return false;
		return capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("SAE")
				|| capabilities.contains("EAP");
	}

	/** Capabilities of a scan result that name 802.1X (EAP) security. */
	public static boolean hasEnterpriseSecureCapabilities(String capabilities) {
		return capabilities != null && capabilities.contains("EAP");
	}

	static String hex(byte[] b) {
		char[] c = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			c[2 * i] = HEX[(b[i] >> 4) & 0xf];
			c[2 * i + 1] = HEX[b[i] & 0xf];
		}
		return new String(c);
	}

	/** The bytes of an even number of hex digits, or null when s is not such a string. */
	static byte[] unhex(String s) {
		if (s == null || s.length() % 2 != 0)
			return null;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/** Valid UTF-8 without control characters. */
	static boolean isPrintableUtf8(byte[] b) {
		String s;
		try {
			s = UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (Character.isISOControl(s.charAt(i)))
				return false;
		}
		return true;
	}
}
