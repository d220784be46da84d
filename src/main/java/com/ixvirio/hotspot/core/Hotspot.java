package com.ixvirio.hotspot.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixvirio.hotspot.service.HotspotDB;
import com.ixvirio.hotspot.service.HotspotProfile;

/**
 * The hotspot core engine: the business logic HotspotService drives.
 * <p>
 * On the network of the current Wi-Fi it finds captive portals, logs in with the credential it
 * holds for the network's provider (the profile database's cpid for the network), logs out and
 * tests whether the Internet is reachable (the alive check). Results go out as local broadcasts
 * {@code com.ixvirio.hotspot.LOGIN_*}, {@code LOGOUT_*}, {@code ALIVE*} with the extras
 * {@code ssid} (hex form) and {@code bssid}, which HotspotService's receiver handles.
 * <p>
 * With the device/account API (the DEVAPI host of the token) it registers the device
 * (150 complete, 151 pending, 153 start; results as {@code REGISTRATION_CHANGE} with extra
 * {@code registered}), manages the account, its devices, VPN and credentials, the EasyWiFi
 * network, the T&amp;C of networks, and sends location and aggregate reports and downloads the
 * configuration. Requests are form-encoded POSTs to {@code <devapi>/<operation>}; answers are
 * form-encoded text with {@code status=0} for success.
 * <p>
 * Host names in the token may carry their own scheme ("http://127.0.0.1:18081"); otherwise the
 * token's scheme is used. The alive check asks {@code http://<dns host>/alive}, which answers
 * 204 when the Internet is reachable.
 */
public class Hotspot {

	private static final String TAG = "Hotspot";

	/** Registration states. */
	public static final int REGISTRATION_COMPLETE = 150;
	public static final int REGISTRATION_PENDING = 151;
	public static final int REGISTRATION_START = 153;

	/** Answers of the account calls. */
	public static final int ACCOUNT_OK = 0;
	public static final int ACCOUNT_NOT_FOUND = 1;
	public static final int ACCOUNT_EXISTS = 2;
	public static final int ACCOUNT_BAD_PASSWORD = 3;
	public static final int ACCOUNT_ERROR = -1;

	private static final String VERSION = "4.2.0";
	private static final String PREFS = "hotspot-core";
	private static final String BROADCAST_PREFIX = "com.ixvirio.hotspot.";
	private static final int MAX_LOG_SIZE = 512 * 1024;

	private static final Object sSync = new Object();
	private static volatile String sDeviceId;
	private static volatile File sLogFile;
	private static volatile boolean sLoggingEnabled = true;

	public static class CoreConfiguration {
		public String simLockCarrierCodes;
		public int logUploadMode;
		public int maxGreyShade;
		/** null: not configured (logging stays on). */
		public Boolean loggingEnabled;
		public String webApi;
		/** null: not configured (credentials are kept in memory only). */
		public Boolean storePersonalCredsLocally;
	}

	public static class DeviceIdentifiers {
		public String deviceId;
		public String operatorName;
		public String iccid;
		public String imei;
		public String meid;
		public String wifiMac;
	}

	/** A credential the core can present at a portal. */
	private static class Credential {
		final int cpid;
		final String login;
		final String password;

		Credential(int cpid, String login, String password) {
			this.cpid = cpid;
			this.login = login;
			this.password = password;
		}
	}

	/** A form of a portal page. */
	private static class Form {
		String action;
		boolean post;
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		String userField;
		String passwordField;
	}

	private final Context mContext;
	private final String mApiKey;
	private final DeviceIdentifiers mIds;
	private final String mScheme;
	private final String mDevApi;
	private final String mDnsHost;
	private final SharedPreferences mPrefs;

	private CoreConfiguration mConfig;
	private volatile boolean mPassive;
	private volatile int mMaxGreyShade;
	private volatile boolean mDeinit;
	private List<InetAddress> mDnsServers;
	private final Map<Integer, Credential> mCredentials = new LinkedHashMap<Integer, Credential>();

	/* The network logged into through a portal, and how to leave it. */
	private String mLoginSsid;
	private String mLoginBssid;
	private String mLogoutUrl;
	private String mLogoutBody;

	private Thread mAliveThread;

	/**
	 * @param token "scheme|devapi|webapi|dns|curation"
	 * @throws IllegalStateException when the token names no scheme or device API host
	 */
	public Hotspot(Context context, String apiKey, DeviceIdentifiers ids, CoreConfiguration config,
			String token, boolean passive) {
		String[] parts = token == null ? new String[0] : token.split("\\|", -1);
		if (parts.length < 2 || !("http".equals(parts[0]) || "https".equals(parts[0])) || parts[1].length() == 0
				|| "null".equals(parts[1]))
			throw new IllegalStateException("bad server token: " + token);
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mApiKey = apiKey;
		mScheme = parts[0];
		mDevApi = parts[1];
		mDnsHost = part(parts, 3);
		mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mIds = ids == null ? new DeviceIdentifiers() : ids;
		if (mIds.deviceId == null) {
			String id = mPrefs.getString("device-id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				mPrefs.edit().putString("device-id", id).commit();
			}
			mIds.deviceId = id;
		}
		sDeviceId = mIds.deviceId;
		mPassive = passive;
		applyConfig(config);
		restoreState();
		hotspotLog(TAG, Log.INFO, "core " + VERSION + " on " + mDevApi);
	}

	private static String part(String[] parts, int i) {
		return parts.length > i && parts[i].length() > 0 && !"null".equals(parts[i]) ? parts[i] : null;
	}

	private void applyConfig(CoreConfiguration config) {
		mConfig = config == null ? new CoreConfiguration() : config;
		sLoggingEnabled = !Boolean.FALSE.equals(mConfig.loggingEnabled);
		mMaxGreyShade = mConfig.maxGreyShade;
		boolean local = Boolean.TRUE.equals(mConfig.storePersonalCredsLocally);
		synchronized (mCredentials) {
			SharedPreferences.Editor ed = mPrefs.edit();
			for (Map.Entry<String, ?> e : mPrefs.getAll().entrySet()) {
				if (!e.getKey().startsWith("cred-") || !(e.getValue() instanceof String))
					continue;
				int cpid = Integer.parseInt(e.getKey().substring(5));
				if (local && !mCredentials.containsKey(cpid)) {
					String[] lp = ((String) e.getValue()).split("\n", 2);
					mCredentials.put(cpid, new Credential(cpid, lp[0], lp.length > 1 ? lp[1] : ""));
				} else if (!local) {
					ed.remove(e.getKey());
				}
			}
			if (local) {
				for (Credential c : mCredentials.values())
					ed.putString("cred-" + c.cpid, c.login + "\n" + c.password);
			}
			ed.commit();
		}
	}

	/* ================= logging ================= */

	public static void hotspotLog(String tag, String msg) {
		hotspotLog(tag, Log.DEBUG, msg);
	}

	public static void hotspotLog(String tag, int level, String msg) {
		if (tag == null)
			tag = TAG;
		if (msg == null)
			msg = "null";
		if (level < Log.VERBOSE || level > Log.ASSERT)
			level = Log.DEBUG;
		Log.println(level, tag, msg);
		File f = sLogFile;
		if (f != null && sLoggingEnabled)
			appendLog(f, tag, level, msg);
	}

	public static void hotspotLogExt(String tag, String msg, int count) {
		hotspotLog(tag, count < 0 ? msg : msg + " [" + count + "]");
	}

	public static void hotspotLogStackTrace(String tag, Throwable t) {
		hotspotLog(tag, Log.ERROR, Log.getStackTraceString(t));
	}

	/** Log lines also go to this file in the app's files directory. */
	public static void hotspotSetLogFileName(Context context, String name) {
		sLogFile = name == null ? null : new File(context.getFilesDir(), name);
	}

	/** Whether the next aggregate report carries the log file to the server. */
	public static void setRequireUploadLogToServer(Context context, boolean require) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("upload-log", require).apply();
	}

	private static synchronized void appendLog(File f, String tag, int level, String msg) {
		try {
			if (f.length() > MAX_LOG_SIZE) {
				File old = new File(f.getPath() + ".1");
				old.delete();
				f.renameTo(old);
			}
			FileWriter w = new FileWriter(f, true);
			try {
				w.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level
						+ " " + tag + ": " + msg + "\n");
			} finally {
				w.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "log file: " + e);
		}
	}

	/* ================= identity ================= */

	public static String hotspotVersion() {
		return VERSION;
	}

	public static String userAgent() {
		return "Hotspot/" + VERSION + " (Android " + android.os.Build.VERSION.RELEASE + ")";
	}

	public String hotspotGetUserAgent() {
		return userAgent();
	}

	public static String deviceId() {
		return sDeviceId;
	}

	/** Guards the shared alive-check headers. */
	public static Object syncObject() {
		return sSync;
	}

	/** The uuid the server gave this device at registration; null before. */
	public String hotspotUuid() {
		return mPrefs.getString("uuid", null);
	}

	/** HMAC-SHA256 of the uuid under the API key, in hex; null without either. */
	public String hotspotGetSig() {
		String uuid = hotspotUuid();
		if (uuid == null || mApiKey == null || mApiKey.length() == 0)
			return null;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(mApiKey.getBytes("UTF-8"), "HmacSHA256"));
			return CoreUtils.hex(mac.doFinal(uuid.getBytes("UTF-8")));
		} catch (Exception e) {
			hotspotLogStackTrace(TAG, e);
			return null;
		}
	}

	/* ================= captive portal ================= */

	/** Logs in on the network of the given connection, in a thread; the outcome is broadcast. */
	public void hotspotLogin(WifiInfo info) {
		final SSID ssid = new SSID(info);
		final String bssid = info == null ? null : info.getBSSID();
		new Thread("HotspotLogin") {
			@Override
			public void run() {
				try {
					doLogin(ssid, bssid);
				} catch (Throwable t) {
					hotspotLogStackTrace(TAG, t);
					broadcast("LOGIN_FAILED", ssid, bssid);
				}
			}
		}.start();
	}

	private void doLogin(SSID ssid, String bssid) {
		broadcast("LOGIN_STARTED", ssid, bssid);
		String[] probe = alive();
		if (Hotspot.isAlive(probe)) {
			broadcast("LOGIN_NONE_REQUIRED", ssid, bssid);
			return;
		}
		if (!"200".equals(probe[0])) {
			// neither the Internet nor a portal page
			broadcast("LOGIN_FAILED", ssid, bssid);
			return;
		}
		String[] tc = getTC(ssid, bssid);
		if (tc != null && !"1".equals(tc[2])) {
			hotspotLog(TAG, Log.INFO, "T&C not accepted for " + ssid);
			broadcast("LOGIN_NEED_TC_ACCEPT", ssid, bssid);
			return;
		}
		Form form = findForm(probe[1], probe[2], false);
		if (form == null) {
			hotspotLog(TAG, Log.WARN, "portal page without a login form");
			broadcast("LOGIN_FAILED", ssid, bssid);
			return;
		}
		if (mPassive) {
			hotspotLog(TAG, Log.INFO, "passive mode: no portal login");
			broadcast("LOGIN_NO_ACCOUNT", ssid, bssid);
			return;
		}
		List<Credential> creds = new ArrayList<Credential>();
		if (form.passwordField != null) {
			// Only the credential of the network's provider, as the profile database names it.
			HotspotDB db = new HotspotDB(mContext, true);
			HotspotProfile profile = db.dbOpen(0) ? db.getProfile(ssid, false) : null;
			db.dbClose();
			synchronized (mCredentials) {
				if (profile != null && mCredentials.containsKey(profile.cpid))
					creds.add(mCredentials.get(profile.cpid));
			}
			if (creds.isEmpty()) {
				broadcast("LOGIN_NO_ACCOUNT", ssid, bssid);
				return;
			}
		} else {
			creds.add(null); // a click-through page: the form alone
		}
		for (Credential c : creds) {
			Map<String, String> fields = new LinkedHashMap<String, String>(form.fields);
			if (c != null) {
				if (form.userField != null)
					fields.put(form.userField, c.login);
				fields.put(form.passwordField, c.password);
			}
			String[] res = submit(form, fields);
			if (Hotspot.isAlive(alive())) {
				Form logout = findForm(res[1], res[2], true);
				synchronized (this) {
					mLoginSsid = ssid.getString();
					mLoginBssid = bssid;
					mLogoutUrl = logout == null ? null : logout.action;
					mLogoutBody = logout == null ? null : encode(logout.fields);
				}
				hotspotSaveState();
				hotspotLog(TAG, Log.INFO, "logged in at " + form.action
						+ (c == null ? "" : " as " + c.login + " (" + c.cpid + ")"));
				broadcast("LOGIN_SUCCESSFUL", ssid, bssid);
				return;
			}
		}
		broadcast("LOGIN_FAILED", ssid, bssid);
	}

	public synchronized boolean hotspotCanLogout() {
		return mLogoutUrl != null;
	}

	/** Logs out of the portal, in a thread; the outcome is broadcast. */
	public void hotspotLogout(WifiInfo info) {
		final SSID ssid = new SSID(info);
		final String bssid = info == null ? null : info.getBSSID();
		new Thread("HotspotLogout") {
			@Override
			public void run() {
				broadcast("LOGOUT_STARTED", ssid, bssid);
				String url;
				String body;
				synchronized (Hotspot.this) {
					url = mLogoutUrl;
					body = mLogoutBody;
				}
				if (url == null) {
					broadcast("LOGOUT_FAILED", ssid, bssid);
					return;
				}
				HotspotHttp.get().httpTransaction(url, true, true, false, null, null, body == null ? "" : body);
				if (Hotspot.isAlive(alive())) {
					broadcast("LOGOUT_FAILED", ssid, bssid);
				} else {
					hotspotDisconnect(false);
					broadcast("LOGOUT_COMPLETED", ssid, bssid);
				}
			}
		}.start();
	}

	/**
	 * Runs the alive check in a thread (one at a time: while one runs, it is returned again) and
	 * broadcasts ALIVE_STARTED, then ALIVE or NOT_ALIVE.
	 */
	@SuppressWarnings("deprecation")
	public synchronized Thread hotspotTestNetwork(Context context) {
		if (mAliveThread != null && mAliveThread.isAlive())
			return mAliveThread;
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		final SSID ssid = new SSID(info);
		final String bssid = info == null ? null : info.getBSSID();
		mAliveThread = new Thread("HotspotAlive") {
			@Override
			public void run() {
				broadcast("ALIVE_STARTED", ssid, bssid);
				broadcast(Hotspot.isAlive(alive()) ? "ALIVE" : "NOT_ALIVE", ssid, bssid);
			}
		};
		mAliveThread.start();
		return mAliveThread;
	}

	/** The network went away (or, with upgrade, a fresh login is wanted): forget its login. */
	public void hotspotDisconnect(boolean upgrade) {
		synchronized (this) {
			mLoginSsid = null;
			mLoginBssid = null;
			mLogoutUrl = null;
			mLogoutBody = null;
		}
		hotspotSaveState();
	}

	public synchronized void hotspotSaveState() {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("login-ssid", mLoginSsid);
		ed.putString("login-bssid", mLoginBssid);
		ed.putString("logout-url", mLogoutUrl);
		ed.putString("logout-body", mLogoutBody);
		ed.commit();
	}

	private synchronized void restoreState() {
		mLoginSsid = mPrefs.getString("login-ssid", null);
		mLoginBssid = mPrefs.getString("login-bssid", null);
		mLogoutUrl = mPrefs.getString("logout-url", null);
		mLogoutBody = mPrefs.getString("logout-body", null);
	}

	/** Ends the core: a running alive check is stopped, later results are not broadcast. */
	public void hotspotDeinit() {
		mDeinit = true;
		Thread t;
		synchronized (this) {
			t = mAliveThread;
		}
		if (t != null)
			t.interrupt();
	}

	/** The DNS servers of the current network (null: unknown). */
	public synchronized void hotspotSetDnsServers(List<InetAddress> servers) {
		mDnsServers = servers == null ? null : new ArrayList<InetAddress>(servers);
		hotspotLog(TAG, "DNS servers: " + mDnsServers);
	}

	private String[] alive() {
		String url = hostUrl(mDnsHost != null ? mDnsHost : mDevApi, "http", "/alive");
		return HotspotHttp.get().httpTransaction(url, true, true, false, new String[] { "X-DS-ALIVE" },
				new String[] { "1" }, null);
	}

	private static boolean isAlive(String[] res) {
		return res != null && "204".equals(res[0]);
	}

	private String[] submit(Form form, Map<String, String> fields) {
		String body = encode(fields);
		if (form.post)
			return HotspotHttp.get().httpTransaction(form.action, true, true, false, null, null, body);
		String url = form.action + (form.action.indexOf('?') < 0 ? "?" : "&") + body;
		return HotspotHttp.get().httpTransaction(url, true, true, false, null, null, null);
	}

	private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>(.*?)</form>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile("([a-zA-Z_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	/** The login form of a page (or, with logout, the form whose action names a logout). */
	static Form findForm(String html, String pageUrl, boolean logout) {
		if (html == null)
			return null;
		Matcher m = FORM.matcher(html);
		while (m.find()) {
			Map<String, String> fa = attrs(m.group(1));
			String action = fa.get("action");
			boolean isLogout = action != null && action.toLowerCase(Locale.US).contains("logout");
			if (isLogout != logout)
				continue;
			Form f = new Form();
			try {
				f.action = pageUrl == null ? action : new URL(new URL(pageUrl), action == null ? "" : action).toString();
			} catch (MalformedURLException e) {
				continue;
			}
			f.post = "post".equalsIgnoreCase(fa.get("method"));
			Matcher im = INPUT.matcher(m.group(2));
			while (im.find()) {
				Map<String, String> ia = attrs(im.group(1));
				String name = ia.get("name");
				if (name == null)
					continue;
				String type = ia.containsKey("type") ? ia.get("type").toLowerCase(Locale.US) : "text";
				String value = ia.containsKey("value") ? ia.get("value") : "";
				if (type.equals("password")) {
					f.passwordField = name;
				} else if ((type.equals("text") || type.equals("email")) && f.userField == null) {
					f.userField = name;
				} else if (type.equals("checkbox") || type.equals("radio")) {
					if (!ia.containsKey("value"))
						value = "on";
				}
				f.fields.put(name, value);
			}
			return f;
		}
		return null;
	}

	private static Map<String, String> attrs(String s) {
		Map<String, String> a = new HashMap<String, String>();
		Matcher m = ATTR.matcher(s);
		while (m.find()) {
			String v = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
			a.put(m.group(1).toLowerCase(Locale.US), v.replace("&amp;", "&"));
		}
		return a;
	}

	private void broadcast(String what, SSID ssid, String bssid) {
		if (mDeinit)
			return;
		hotspotLog(TAG, Log.INFO, what + " " + ssid + " " + bssid);
		Intent i = new Intent(BROADCAST_PREFIX + what);
		i.setPackage(mContext.getPackageName());
		i.putExtra("ssid", ssid == null ? null : ssid.getString());
		i.putExtra("bssid", bssid);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
	}

	private void broadcast(Intent i) {
		if (mDeinit)
			return;
		i.setPackage(mContext.getPackageName());
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
	}

	/* ================= device/account API ================= */

	private static String hostUrl(String host, String scheme, String path) {
		if (host.contains("://"))
			return (host.endsWith("/") ? host.substring(0, host.length() - 1) : host) + path;
		return scheme + "://" + host + path;
	}

	static String encode(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : fields.entrySet()) {
				if (e.getValue() == null)
					continue;
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	static Map<String, String> decode(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null)
			return m;
		for (String kv : s.trim().split("&")) {
			if (kv.length() == 0)
				continue;
			int i = kv.indexOf('=');
			try {
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return m;
	}

	/** One call of the device API: null when the server could not be reached. */
	private Map<String, String> api(String op, String... kv) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			fields.put(kv[i], kv[i + 1]);
		String[] res = apiRaw(op, encode(fields));
		if (res == null || !"200".equals(res[0]))
			return null;
		return decode(res[1]);
	}

	private String[] apiRaw(String op, String body) {
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		names.add("X-DS-VERSION");
		values.add(VERSION);
		names.add("X-DS-DEVICE");
		values.add(mIds.deviceId);
		String uuid = hotspotUuid();
		if (uuid != null) {
			names.add("X-DS-UUID");
			values.add(uuid);
		}
		if (mApiKey != null) {
			names.add("X-DS-KEY");
			values.add(mApiKey);
		}
		String url = hostUrl(mDevApi, mScheme, "/" + op);
		return HotspotHttp.get().httpTransaction(url, true, true, false, names.toArray(new String[0]),
				values.toArray(new String[0]), body);
	}

	private static int status(Map<String, String> r) {
		if (r == null || r.get("status") == null)
			return ACCOUNT_ERROR;
		try {
			return Integer.parseInt(r.get("status"));
		} catch (NumberFormatException e) {
			return ACCOUNT_ERROR;
		}
	}

	private String[] account() {
		String u = mPrefs.getString("account-user", null);
		String p = mPrefs.getString("account-password", null);
		return u == null ? null : new String[] { u, p };
	}

	private Map<String, String> accountApi(String op, String... kv) {
		String[] a = account();
		if (a == null) {
			hotspotLog(TAG, Log.WARN, op + ": no account");
			return null;
		}
		String[] all = new String[kv.length + 4];
		all[0] = "user";
		all[1] = a[0];
		all[2] = "password";
		all[3] = a[1];
		System.arraycopy(kv, 0, all, 4, kv.length);
		return api(op, all);
	}

	/* ---- registration ---- */

	/**
	 * Registers the device in a thread and broadcasts REGISTRATION_CHANGE with the server's
	 * answer ("pending", "complete", "unknown"; none when the server could not be reached). When
	 * the server no longer knows a registered device, SERVER_REGISTER_NOTIFY goes out instead.
	 */
	public void hotspotRegister(final int state) {
		hotspotSetRegistration(state);
		new Thread("HotspotRegister") {
			@Override
			public void run() {
				String known = hotspotUuid();
				Map<String, String> r = api("register", "state", Integer.toString(state), "device", mIds.deviceId,
						"imei", mIds.imei, "meid", mIds.meid, "iccid", mIds.iccid, "operator", mIds.operatorName,
						"mac", mIds.wifiMac, "version", VERSION);
				String registered = r == null ? null : r.get("registered");
				if (r != null && r.get("uuid") != null)
					mPrefs.edit().putString("uuid", r.get("uuid")).commit();
				if ("unknown".equals(registered) && known != null) {
					mPrefs.edit().remove("uuid").commit();
					broadcast(new Intent(BROADCAST_PREFIX + "SERVER_REGISTER_NOTIFY"));
					return;
				}
				if (r != null && r.get("update") != null && !VERSION.equals(r.get("update"))) {
					Intent u = new Intent(BROADCAST_PREFIX + "SOFTWARE_UPDATE");
					u.putExtra("version", r.get("update"));
					broadcast(u);
				}
				Intent i = new Intent(BROADCAST_PREFIX + "REGISTRATION_CHANGE");
				i.putExtra("registered", registered);
				broadcast(i);
			}
		}.start();
	}

	/** The registration state the core believes in (150, 151, 153). */
	public void hotspotSetRegistration(int state) {
		mPrefs.edit().putInt("registration", state).apply();
	}

	/* ---- account ---- */

	/** 0 when the account exists with this password (it becomes the core's account). */
	public int hotspotAccountExists(String user, String password) {
		int s = status(api("account/exists", "user", user, "password", password));
		if (s == ACCOUNT_OK)
			rememberAccount(user, password);
		return s;
	}

	/** 0 when created (it becomes the core's account); ACCOUNT_EXISTS when the name is taken. */
	public int hotspotAccountCreate(String user, String password, boolean processDetails) {
		int s = status(api("account/create", "user", user, "password", password, "details",
				processDetails ? "1" : "0"));
		if (s == ACCOUNT_OK)
			rememberAccount(user, password);
		return s;
	}

	private void rememberAccount(String user, String password) {
		mPrefs.edit().putString("account-user", user).putString("account-password", password).commit();
	}

	/** Sets whether the account's details may be processed (1) or not (0). */
	public int hotspotAccountEdit(int processDetails) {
		return status(accountApi("account/edit", "details", Integer.toString(processDetails)));
	}

	public boolean hotspotAccountAddDevice() {
		return status(accountApi("account/device", "uuid", hotspotUuid())) == ACCOUNT_OK;
	}

	public boolean hotspotAccountAddVpn(String user, String password) {
		return status(accountApi("account/vpn", "vpnuser", user, "vpnpassword", password)) == ACCOUNT_OK;
	}

	public String hotspotGetUserCode() {
		Map<String, String> r = accountApi("account/usercode");
		return status(r) == ACCOUNT_OK ? r.get("code") : null;
	}

	/* ---- credentials ---- */

	public boolean hotspotCredentialAdd(int cpid, String login, String password) {
		return credential("credential/add", cpid, login, password);
	}

	public boolean hotspotCredentialEdit(int cpid, String login, String password) {
		return credential("credential/edit", cpid, login, password);
	}

	public boolean hotspotCredentialDelete(int cpid) {
		boolean ok = status(api("credential/delete", "cpid", Integer.toString(cpid))) == ACCOUNT_OK;
		synchronized (mCredentials) {
			mCredentials.remove(cpid);
			mPrefs.edit().remove("cred-" + cpid).commit();
		}
		return ok;
	}

	private boolean credential(String op, int cpid, String login, String password) {
		if (status(api(op, "cpid", Integer.toString(cpid), "login", login, "password", password)) != ACCOUNT_OK)
			return false;
		keepCredential(cpid, login, password);
		return true;
	}

	/* Kept in memory for portal logins; on disk too when the configuration allows it. */
	private void keepCredential(int cpid, String login, String password) {
		synchronized (mCredentials) {
			mCredentials.put(cpid, new Credential(cpid, login, password));
			if (Boolean.TRUE.equals(mConfig.storePersonalCredsLocally))
				mPrefs.edit().putString("cred-" + cpid, login + "\n" + password).commit();
		}
	}

	/* ---- EasyWiFi network ---- */

	/** Enables the EasyWiFi network for the account; its credential is kept for portal logins. */
	public boolean hotspotEasywifiNetworkEnable(int cpid, boolean utilize) {
		Map<String, String> r = accountApi("ewfn/enable", "cpid", Integer.toString(cpid), "utilize",
				utilize ? "1" : "0");
		if (status(r) != ACCOUNT_OK)
			return false;
		if (r.get("login") != null)
			keepCredential(cpid, r.get("login"), r.get("password"));
		mPrefs.edit().putBoolean("ewfn-enabled", true).putInt("ewfn-cpid", cpid).commit();
		return true;
	}

	public void hotspotEasywifiNetworkDisable() {
		int cpid = mPrefs.getInt("ewfn-cpid", -1);
		accountApi("ewfn/disable", "cpid", Integer.toString(cpid));
		synchronized (mCredentials) {
			mCredentials.remove(cpid);
			mPrefs.edit().remove("cred-" + cpid).commit();
		}
		mPrefs.edit().putBoolean("ewfn-enabled", false).commit();
	}

	public boolean hotspotEasywifiNetworkIsEnabled() {
		return mPrefs.getBoolean("ewfn-enabled", false);
	}

	/** Marks the EasyWiFi network enabled on this device only (the account already has it). */
	public void hotspotEasywifiNetworkEnableLocally() {
		mPrefs.edit().putBoolean("ewfn-enabled", true).commit();
	}

	/* ---- T&C ---- */

	private static SSID tcSsid(byte[] ssid) {
		try {
			return new SSID(new String(ssid, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** {msg, url, accepted} of the network's T&C, or null when it has none (or no answer). */
	private String[] getTC(SSID ssid, String mac) {
		Map<String, String> r = api("tc", "ssid", ssid.getString(), "bssid", mac);
		if (status(r) != ACCOUNT_OK)
			return null;
		return new String[] { r.get("msg"), r.get("url"), r.get("accepted") };
	}

	/** Records that the user accepted the T&C of the network. */
	public boolean hotspotAcceptTC(byte[] ssid, String mac) {
		return status(api("tc/accept", "ssid", tcSsid(ssid).getString(), "bssid", mac)) == ACCOUNT_OK;
	}

	/** "msg\001url" of the network's T&C; null when it has none. */
	public String hotspotGetTC(byte[] ssid, String mac) {
		String[] tc = getTC(tcSsid(ssid), mac);
		return tc == null ? null : tc[0] + "\001" + tc[1];
	}

	/* ---- messages ---- */

	public boolean hotspotCommunityMessageIsEnabled() {
		return mPrefs.getBoolean("community-message", false);
	}

	public boolean hotspotCommunityMessageEnable() {
		mPrefs.edit().putBoolean("community-message", true).commit();
		return true;
	}

	public boolean hotspotCommunityMessageDisable() {
		mPrefs.edit().putBoolean("community-message", false).commit();
		return true;
	}

	/** The message of the network last logged into (e.g. a venue's), or null. */
	public String hotspotHotspotMessage() {
		String ssid;
		String bssid;
		synchronized (this) {
			ssid = mLoginSsid;
			bssid = mLoginBssid;
		}
		if (ssid == null)
			return null;
		Map<String, String> r = api("message", "ssid", ssid, "bssid", bssid);
		return status(r) == ACCOUNT_OK ? r.get("message") : null;
	}

	/** Whether the map service reports itself out of order. */
	public boolean hotspotMapIsBroken() {
		Map<String, String> r = api("map/status");
		return status(r) == ACCOUNT_OK && "1".equals(r.get("broken"));
	}

	/* ---- reports ---- */

	public void hotspotLocationUpdate(double lat, double lon, double alt, float accuracy, String list, SSID ssid,
			String bssid) {
		api("location", "lat", Double.toString(lat), "lon", Double.toString(lon), "alt", Double.toString(alt),
				"acc", Float.toString(accuracy), "list", list, "ssid", ssid == null ? null : ssid.getString(),
				"bssid", bssid, "greyshade", Integer.toString(mMaxGreyShade));
	}

	/**
	 * Sends the aggregate report: the alive-check headers (X-DS-AGGREGATE and the others the
	 * service set) go with it. With log upload required, the log file goes too. Returns the
	 * number of reports the server holds, or -1 on failure.
	 */
	public int hotspotAggregateReport(Context context, boolean force) {
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		names.add("X-DS-ALIVE");
		values.add("1");
		String uuid = hotspotUuid();
		if (uuid != null) {
			names.add("X-DS-UUID");
			values.add(uuid);
		}
		String[] res = HotspotHttp.get().httpTransaction(hostUrl(mDevApi, mScheme, "/report"), true, true, false,
				names.toArray(new String[0]), values.toArray(new String[0]), null);
		if (res == null || !"200".equals(res[0]))
			return -1;
		Map<String, String> r = decode(res[1]);
		if (status(r) != ACCOUNT_OK)
			return -1;
		if (mPrefs.getBoolean("upload-log", false) && sLogFile != null && sLogFile.exists()) {
			String[] up = apiRaw("log", readFile(sLogFile));
			if (up != null && "200".equals(up[0]))
				mPrefs.edit().putBoolean("upload-log", false).apply();
		}
		try {
			return Integer.parseInt(r.get("reports"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/* ---- configuration ---- */

	/**
	 * Downloads the configuration. When it differs from the current file (files/ixvirio/config),
	 * the current one becomes config.old, the new one is written and CONFIG_UPDATE is broadcast.
	 */
	public boolean doConfigUpdate(CoreConfiguration config) {
		if (config != null)
			applyConfig(config);
		String[] res = apiRaw("config", "");
		if (res == null || !"200".equals(res[0]) || res[1].trim().length() == 0)
			return false;
		File dir = mContext.getFileStreamPath("ixvirio");
		if (!dir.exists() && !dir.mkdirs())
			return false;
		File cur = new File(dir, "config");
		String now = cur.exists() ? readFile(cur) : null;
		if (res[1].equals(now))
			return true;
		if (cur.exists() && !copy(cur, new File(dir, "config.old")))
			return false;
		if (!write(cur, res[1]))
			return false;
		broadcast(new Intent(BROADCAST_PREFIX + "CONFIG_UPDATE"));
		return true;
	}

	/** Applies a reloaded policy's core values. */
	public void reloadHotspotPolicy(CoreConfiguration config) {
		applyConfig(config);
	}

	public void hotspotSetMaxGreyShade(int shade) {
		mMaxGreyShade = shade;
	}

	/** In passive mode the core finds portals but does not log in. */
	public void hotspotSetPassiveMode(boolean passive) {
		mPassive = passive;
	}

	private static String readFile(File f) {
		try {
			InputStream in = new FileInputStream(f);
			try {
				byte[] b = new byte[(int) Math.min(f.length(), MAX_LOG_SIZE)];
				int n = 0;
				while (n < b.length) {
					int r = in.read(b, n, b.length - n);
					if (r < 0)
						break;
					n += r;
				}
				return new String(b, 0, n, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean write(File f, String s) {
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(s.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			hotspotLogStackTrace(TAG, e);
			return false;
		}
	}

	private static boolean copy(File from, File to) {
		String s = readFile(from);
		return s != null && write(to, s);
	}
}
