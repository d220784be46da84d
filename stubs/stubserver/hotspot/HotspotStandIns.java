/*
 * STAND-IN (not part of the app): replaces two servers the hotspot core talks to and that cannot
 * be had here:
 *  - the device/account API (DEVAPI host): registration, accounts, devices, VPN, credentials,
 *    EasyWiFi network, T&C of networks, messages, location and aggregate reports, configuration;
 *  - a captive portal with a login form, a logout form and an alive-check page (the DNSDOMAIN
 *    host the core's alive check asks).
 * Both keep their state in memory and compute every answer from it. Protocol (written from what
 * com.ixvirio.hotspot.core.Hotspot sends): form-encoded POST bodies to /<operation>, answers as
 * form-encoded text with status=0 on success (lists: one form-encoded record a line). The portal
 * speaks plain HTML forms. Set-up operations of the API: admin/network (ssid, tc_msg, tc_url,
 * message), admin/portal-user (login, password), admin/provider (provId, name), admin/map
 * (broken), admin/config (config).
 *
 * Start: java -cp target/classes stubserver.hotspot.HotspotStandIns
 *            [--api-port 18081] [--portal-port 18082] [--portal-user login:password]...
 *            [--tc "ssid|text|url"]... [--config plist-file]
 * then point the settings at it: DEVAPI=http://127.0.0.1:18081, DNSDOMAIN=http://127.0.0.1:18082.
 */
package stubserver.hotspot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HotspotStandIns {

	/* An answer of several records, one a line, instead of one form-encoded line. */
	private static final String LINES = "\u0000lines";

	static class Device {
		final String uuid;
		String deviceId;
		String account;
		final Map<Integer, String[]> credentials = new TreeMap<Integer, String[]>();
		final Set<String> acceptedTC = new HashSet<String>();

		Device(String uuid) {
			this.uuid = uuid;
		}
	}

	static class Account {
		String password;
		boolean details;
		String userCode;
		String vpnUser;
		String vpnPassword;
		final Set<String> devices = new HashSet<String>();
		final Map<Integer, String[]> ewfn = new TreeMap<Integer, String[]>();
	}

	static class Network {
		String tcText;
		String tcUrl;
		String message;
	}

	/* ---- state ---- */
	private final Map<String, Device> mDevices = new HashMap<String, Device>();
	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, Network> mNetworks = new HashMap<String, Network>();
	private final Map<Integer, String> mProviders = new TreeMap<Integer, String>();
	private final Map<String, String> mPortalUsers = new HashMap<String, String>();
	private final Set<String> mPortalClients = new HashSet<String>();
	private final List<Map<String, String>> mReports = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> mLocations = new ArrayList<Map<String, String>>();
	private int mLogBytes;
	private boolean mMapBroken;
	private String mConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict/>\n</plist>\n";
	private int mUserCodes;
	private final SecureRandom mRandom = new SecureRandom();

	private HttpServer mApi;
	private HttpServer mPortal;

	/** Starts both servers on 127.0.0.1 (port 0: any free port). */
	public void start(int apiPort, int portalPort) throws IOException {
		mApi = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
		mApi.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				handleApi(ex);
			}
		});
		mPortal = HttpServer.create(new InetSocketAddress("127.0.0.1", portalPort), 0);
		mPortal.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				handlePortal(ex);
			}
		});
		mApi.start();
		mPortal.start();
	}

	public void stop() {
		if (mApi != null)
			mApi.stop(0);
		if (mPortal != null)
			mPortal.stop(0);
	}

	public String apiUrl() {
		return "http://127.0.0.1:" + mApi.getAddress().getPort();
	}

	public String portalUrl() {
		return "http://127.0.0.1:" + mPortal.getAddress().getPort();
	}

	public synchronized void addPortalUser(String login, String password) {
		mPortalUsers.put(login, password);
	}

	/** Gives the network (display name) T&C; the core sends names in hex form. */
	public synchronized void setTC(String ssid, String text, String url) {
		Network n = network(hex(ssid));
		n.tcText = text;
		n.tcUrl = url;
	}

	private Network network(String hexSsid) {
		Network n = mNetworks.get(hexSsid.toUpperCase());
		if (n == null) {
			n = new Network();
			mNetworks.put(hexSsid.toUpperCase(), n);
		}
		return n;
	}

	/* ================= device/account API ================= */

	private void handleApi(HttpExchange ex) throws IOException {
		Map<String, String> p = decode(ex.getRequestURI().getRawQuery());
		String op = ex.getRequestURI().getPath().substring(1);
		String body = read(ex.getRequestBody());
		Map<String, String> out = new LinkedHashMap<String, String>();
		String raw = null;
		synchronized (this) {
			if (op.equals("config")) {
				raw = mConfig;
			} else if (op.equals("log")) {
				mLogBytes += body.length();
				out.put("status", "0");
				out.put("bytes", Integer.toString(mLogBytes));
			} else {
				p.putAll(decode(body));
				api(op, p, ex.getRequestHeaders().getFirst("X-DS-UUID"), ex, out);
			}
		}
		if (raw == null)
			raw = out.containsKey(LINES) ? out.get(LINES) : encode(out);
		reply(ex, 200, "text/plain", raw);
	}

	private void api(String op, Map<String, String> p, String uuid, HttpExchange ex, Map<String, String> out) {
		Device dev = uuid == null ? null : mDevices.get(uuid);
		Account acct = null;
		if (p.get("user") != null && !op.equals("account/create")) {
			acct = mAccounts.get(p.get("user"));
			if (acct == null) {
				out.put("status", "1");
				return;
			}
			if (!acct.password.equals(p.get("password"))) {
				out.put("status", "3");
				return;
			}
		}
		if (op.equals("register")) {
			int state = parse(p.get("state"));
			if (dev == null && state == 153) {
				dev = new Device(UUID.randomUUID().toString());
				mDevices.put(dev.uuid, dev);
			}
			if (dev == null) {
				out.put("status", "0");
				out.put("registered", "unknown");
				return;
			}
			dev.deviceId = p.get("device");
			out.put("status", "0");
			out.put("uuid", dev.uuid);
			out.put("registered", dev.account != null ? "complete" : "pending");
		} else if (op.equals("account/exists")) {
			out.put("status", acct != null ? "0" : "1");
		} else if (op.equals("account/create")) {
			if (mAccounts.containsKey(p.get("user"))) {
				out.put("status", "2");
			} else if (p.get("user") == null || p.get("password") == null) {
				out.put("status", "-1");
			} else {
				Account a = new Account();
				a.password = p.get("password");
				a.details = "1".equals(p.get("details"));
				a.userCode = String.format("U%06d", ++mUserCodes);
				mAccounts.put(p.get("user"), a);
				out.put("status", "0");
			}
		} else if (acct == null && op.startsWith("account/") || op.startsWith("ewfn/") && acct == null) {
			out.put("status", "1");
		} else if (op.equals("account/edit")) {
			acct.details = "1".equals(p.get("details"));
			out.put("status", "0");
		} else if (op.equals("account/device")) {
			Device d = mDevices.get(p.get("uuid"));
			if (d == null) {
				out.put("status", "4");
			} else {
				d.account = p.get("user");
				acct.devices.add(d.uuid);
				out.put("status", "0");
				out.put("devices", Integer.toString(acct.devices.size()));
			}
		} else if (op.equals("account/vpn")) {
			acct.vpnUser = p.get("vpnuser");
			acct.vpnPassword = p.get("vpnpassword");
			out.put("status", acct.vpnUser != null && acct.vpnPassword != null ? "0" : "-1");
		} else if (op.equals("account/usercode")) {
			out.put("status", "0");
			out.put("code", acct.userCode);
		} else if (op.equals("ewfn/enable")) {
			int cpid = parse(p.get("cpid"));
			String[] c = acct.ewfn.get(cpid);
			if (c == null) {
				c = new String[] { acct.userCode, Long.toHexString(mRandom.nextLong()) };
				acct.ewfn.put(cpid, c);
			}
			mPortalUsers.put(c[0], c[1]);
			out.put("status", "0");
			out.put("login", c[0]);
			out.put("password", c[1]);
		} else if (op.equals("ewfn/disable")) {
			String[] c = acct.ewfn.remove(parse(p.get("cpid")));
			if (c != null)
				mPortalUsers.remove(c[0]);
			out.put("status", c != null ? "0" : "1");
		} else if (dev == null && !op.startsWith("admin/") && !op.equals("map/status")
				&& !op.equals("provider/list")) {
			out.put("status", "4"); // unregistered device
		} else if (op.equals("credential/add") || op.equals("credential/edit")) {
			int cpid = parse(p.get("cpid"));
			boolean exists = dev.credentials.containsKey(cpid);
			if (op.equals("credential/add") == exists || p.get("login") == null) {
				out.put("status", exists ? "2" : "1");
			} else {
				dev.credentials.put(cpid, new String[] { p.get("login"), p.get("password") });
				out.put("status", "0");
			}
		} else if (op.equals("credential/delete")) {
			out.put("status", dev.credentials.remove(parse(p.get("cpid"))) != null ? "0" : "1");
		} else if (op.equals("credential/list")) {
			// one record a line: provId and login of each credential of the device
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<Integer, String[]> e : dev.credentials.entrySet()) {
				Map<String, String> r = new LinkedHashMap<String, String>();
				r.put("provId", Integer.toString(e.getKey()));
				r.put("login", e.getValue()[0]);
				sb.append(encode(r)).append('\n');
			}
			out.put(LINES, sb.toString());
		} else if (op.equals("provider/list")) {
			// one record a line: the providers whose name contains the asked text
			String q = p.get("provider") == null ? "" : p.get("provider").toLowerCase();
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<Integer, String> e : mProviders.entrySet()) {
				if (e.getValue().toLowerCase().contains(q)) {
					Map<String, String> r = new LinkedHashMap<String, String>();
					r.put("provId", Integer.toString(e.getKey()));
					r.put("name", e.getValue());
					sb.append(encode(r)).append('\n');
				}
			}
			out.put(LINES, sb.toString());
		} else if (op.equals("admin/provider")) {
			mProviders.put(parse(p.get("provId")), p.get("name"));
			out.put("status", "0");
		} else if (op.equals("tc") || op.equals("tc/accept")) {
			String ssid = p.get("ssid") == null ? "" : p.get("ssid").toUpperCase();
			Network n = mNetworks.get(ssid);
			if (n == null || n.tcText == null) {
				out.put("status", "1");
			} else if (op.equals("tc")) {
				out.put("status", "0");
				out.put("msg", n.tcText);
				out.put("url", n.tcUrl);
				out.put("accepted", dev.acceptedTC.contains(ssid) ? "1" : "0");
			} else {
				dev.acceptedTC.add(ssid);
				out.put("status", "0");
			}
		} else if (op.equals("message")) {
			Network n = mNetworks.get(p.get("ssid") == null ? "" : p.get("ssid").toUpperCase());
			out.put("status", n != null && n.message != null ? "0" : "1");
			if (n != null && n.message != null)
				out.put("message", n.message);
		} else if (op.equals("map/status")) {
			out.put("status", "0");
			out.put("broken", mMapBroken ? "1" : "0");
		} else if (op.equals("location")) {
			mLocations.add(p);
			out.put("status", "0");
			out.put("locations", Integer.toString(mLocations.size()));
		} else if (op.equals("report")) {
			Map<String, String> r = new TreeMap<String, String>();
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
				if (h.getKey().toUpperCase().startsWith("X-DS-"))
					r.put(h.getKey().toUpperCase(), h.getValue().get(0));
			}
			mReports.add(r);
			out.put("status", "0");
			out.put("reports", Integer.toString(mReports.size()));
		} else if (op.equals("admin/network")) {
			Network n = network(hex(p.get("ssid")));
			if (p.containsKey("tc_msg"))
				n.tcText = p.get("tc_msg");
			if (p.containsKey("tc_url"))
				n.tcUrl = p.get("tc_url");
			if (p.containsKey("message"))
				n.message = p.get("message");
			out.put("status", "0");
		} else if (op.equals("admin/portal-user")) {
			mPortalUsers.put(p.get("login"), p.get("password"));
			out.put("status", "0");
		} else if (op.equals("admin/map")) {
			mMapBroken = "1".equals(p.get("broken"));
			out.put("status", "0");
		} else if (op.equals("admin/config")) {
			mConfig = p.get("config");
			out.put("status", "0");
		} else {
			out.put("status", "-1");
			out.put("error", "unknown operation " + op);
		}
	}

	/* ================= captive portal ================= */

	private void handlePortal(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String client = ex.getRemoteAddress().getAddress().getHostAddress();
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		String page;
		synchronized (this) {
			boolean in = mPortalClients.contains(client);
			if (path.equals("/alive")) {
				if (in) {
					reply(ex, 204, null, null);
				} else {
					ex.getResponseHeaders().set("Location", base + "/login");
					reply(ex, 302, null, null);
				}
				return;
			}
			if (path.equals("/login") && "POST".equals(ex.getRequestMethod())) {
				Map<String, String> f = decode(read(ex.getRequestBody()));
				String pw = mPortalUsers.get(f.get("username"));
				if (pw != null && pw.equals(f.get("password"))) {
					mPortalClients.add(client);
					page = "<p>You are connected.</p>\n"
							+ "<form method=\"post\" action=\"/logout\"><input type=\"submit\" value=\"Log out\"></form>";
				} else {
					page = "<p class=\"error\">Wrong user name or password.</p>\n" + loginForm();
				}
			} else if (path.equals("/logout")) {
				mPortalClients.remove(client);
				page = "<p>You are logged out.</p>\n" + loginForm();
			} else if (in) {
				page = "<p>You are connected.</p>\n"
						+ "<form method=\"post\" action=\"/logout\"><input type=\"submit\" value=\"Log out\"></form>";
			} else {
				page = loginForm();
			}
		}
		reply(ex, 200, "text/html; charset=utf-8", "<html><head><title>Hotspot</title></head><body>\n" + page
				+ "\n</body></html>\n");
	}

	private static String loginForm() {
		return "<form method=\"post\" action=\"/login\">\n"
				+ "<input type=\"text\" name=\"username\">\n"
				+ "<input type=\"password\" name=\"password\">\n"
				+ "<input type=\"hidden\" name=\"venue\" value=\"standin\">\n"
				+ "<input type=\"submit\" value=\"Log in\">\n</form>";
	}

	/* ================= helpers ================= */

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body == null ? null : body.getBytes("UTF-8");
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b == null ? -1 : b.length);
		if (b != null) {
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		}
		ex.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			bo.write(b, 0, n);
		return bo.toString("UTF-8");
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/* A name already in hex form (the core's) stays; a display name is converted. */
	private static String hex(String ssid) {
		if (ssid == null)
			return "";
		if (ssid.matches("([0-9A-Fa-f]{2})+"))
			return ssid.toUpperCase();
		StringBuilder sb = new StringBuilder();
		try {
			for (byte x : ssid.getBytes("UTF-8"))
				sb.append(String.format("%02X", x));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	static String encode(Map<String, String> m) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : m.entrySet()) {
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
		Map<String, String> m = new HashMap<String, String>();
		if (s == null)
			return m;
		try {
			for (String kv : s.trim().split("&")) {
				if (kv.isEmpty())
					continue;
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return m;
	}

	public static void main(String[] args) throws IOException {
		HotspotStandIns s = new HotspotStandIns();
		int apiPort = 18081;
		int portalPort = 18082;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			if (args[i].equals("--api-port")) {
				apiPort = Integer.parseInt(v);
			} else if (args[i].equals("--portal-port")) {
				portalPort = Integer.parseInt(v);
			} else if (args[i].equals("--portal-user")) {
				int c = v.indexOf(':');
				s.addPortalUser(v.substring(0, c), v.substring(c + 1));
			} else if (args[i].equals("--tc")) {
				String[] t = v.split("\\|", 3);
				s.setTC(t[0], t[1], t.length > 2 ? t[2] : "");
			} else if (args[i].equals("--config")) {
				s.mConfig = new String(Files.readAllBytes(new File(v).toPath()), "UTF-8");
			} else {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		s.start(apiPort, portalPort);
		System.out.println("device API:  " + s.apiUrl() + "   (setting DEVAPI)");
		System.out.println("portal:      " + s.portalUrl() + "   (setting DNSDOMAIN; login page /login)");
	}
}
