/*
 * Drives the Hotspot core end to end against local device-API and portal servers. setUp starts the
 * servers and stores their URLs in the resource provider. It then builds the core's pipe-separated
 * token from those settings and records every result broadcast in received. It also gives the test
 * network a profile that names provider 7. Tests call core methods and use await to take the next
 * matching broadcast, idling the main looper while they wait. Each test gets fresh servers and a
 * fresh core.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteStatement;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.service.HotspotDB;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.ixvirio.resourcecontentprovider.ResourceProvider;

import stubserver.hotspot.HotspotStandIns;

/** The core against the stand-in device API and captive portal, created as the service does. */
@RunWith(RobolectricTestRunner.class)
public class HotspotCoreTest {

	/**
	 * Each name becomes the action com.ixvirio.hotspot.<NAME> in the receiver's filter; a result
	 * left out here would never reach received.
	 */
	private static final String[] RESULTS = { "LOGIN_STARTED", "LOGIN_FAILED", "LOGIN_NO_ACCOUNT",
			"LOGIN_NONE_REQUIRED", "LOGIN_SUCCESSFUL", "LOGIN_NEED_TC_ACCEPT", "LOGOUT_STARTED", "LOGOUT_FAILED",
			"LOGOUT_COMPLETED", "ALIVE_STARTED", "ALIVE", "NOT_ALIVE", "REGISTRATION_CHANGE" };

	private final HotspotStandIns servers = new HotspotStandIns();
	private final List<Intent> received = new ArrayList<Intent>();
	private Context context;
	private Hotspot core;
	private WifiInfo wifi;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		servers.start(0, 0);
		// The server hosts are settings, read as the service reads them.
		Robolectric.setupContentProvider(ResourceProvider.class, "com.ixvirio.provider.ResourceProv");
		ResourceHelper.insertString(context, "DEVAPI", 1, servers.apiUrl());
		ResourceHelper.insertString(context, "DNSDOMAIN", 2, servers.portalUrl());
		// The token is https followed by four settings joined by |; only DEVAPI and DNSDOMAIN are
		// inserted above, and the other two are read as they are.
		String token = "https|" + ResourceHelper.getString(context, "DEVAPI") + "|"
				+ ResourceHelper.getString(context, "WEBAPI") + "|" + ResourceHelper.getString(context, "DNSDOMAIN")
				+ "|" + ResourceHelper.getString(context, "CURATIONDOMAIN");
		core = new Hotspot(context, null, new Hotspot.DeviceIdentifiers(), new Hotspot.CoreConfiguration(), token,
				false);

		IntentFilter filter = new IntentFilter();
		for (String r : RESULTS)
			filter.addAction("com.ixvirio.hotspot." + r);
		// Local broadcasts are delivered on the main looper, which is why await idles it before
		// reading received.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Cafe Net");
		shadowOf(wifi).setBSSID("00:11:22:33:44:55");
		// The profile gives Cafe Net provider id 7; a credential stored under another provider id
		// is not offered for this network, as the first test shows.
		providerOf("Cafe Net", 7);
	}

	/** The profile database names the provider of the network, as a profile update leaves it. */
	private void providerOf(String ssid, int cpid) {
		HotspotDB db = new HotspotDB(context, false);
		db.dbOpen(0);
		SQLiteStatement add = db.createAddProfileSqlStatement();
		db.addProfile(add, ssid, 1, false, null, null, cpid);
		add.close();
		db.dbClose();
	}

	@After
	public void tearDown() {
		servers.stop();
	}

	/** Waits for the next result among the given ones (others are skipped). */
	private Intent await(String... actions) throws InterruptedException {
		List<String> want = Arrays.asList(actions);
		// Gives up after 15 seconds with an AssertionError that lists the wanted results.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			while (!received.isEmpty()) {
				Intent i = received.remove(0);
				// Results that do not match are removed and discarded, not kept for a later await.
				if (want.contains(i.getAction().substring("com.ixvirio.hotspot.".length())))
					return i;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + want);
	}

	private String result(String... actions) throws InterruptedException {
		return await(actions).getAction().substring("com.ixvirio.hotspot.".length());
	}

	private String register(int state) throws InterruptedException {
		core.hotspotRegister(state);
		// Returns the registered extra of the registration broadcast, such as pending or complete.
		return await("REGISTRATION_CHANGE").getStringExtra("registered");
	}

	@Test
	public void portalLoginAliveTestAndLogout() throws Exception {
		servers.addPortalUser("alice", "secret");
		register(Hotspot.REGISTRATION_START);
		// another provider's credential is not offered to this network's portal
		assertTrue(core.hotspotCredentialAdd(9, "alice", "secret"));
		core.hotspotLogin(wifi);
		assertEquals("LOGIN_NO_ACCOUNT", result("LOGIN_SUCCESSFUL", "LOGIN_FAILED", "LOGIN_NO_ACCOUNT"));

		assertTrue(core.hotspotCredentialAdd(7, "alice", "wrong"));
		core.hotspotLogin(wifi);
		Intent failed = await("LOGIN_SUCCESSFUL", "LOGIN_FAILED", "LOGIN_NO_ACCOUNT");
		assertEquals("com.ixvirio.hotspot.LOGIN_FAILED", failed.getAction());
		assertEquals(new SSID("Cafe Net").getString(), failed.getStringExtra("ssid"));
		assertEquals("00:11:22:33:44:55", failed.getStringExtra("bssid"));
		// A failed login leaves nothing to log out of.
		assertFalse(core.hotspotCanLogout());

		assertTrue(core.hotspotCredentialEdit(7, "alice", "secret"));
		core.hotspotLogin(wifi);
		assertEquals("LOGIN_SUCCESSFUL", result("LOGIN_SUCCESSFUL", "LOGIN_FAILED", "LOGIN_NO_ACCOUNT"));

		// join blocks until the network test finishes, so its ALIVE or NOT_ALIVE broadcast is
		// queued before await idles the looper.
		core.hotspotTestNetwork(context).join();
		assertEquals("ALIVE", result("ALIVE", "NOT_ALIVE"));

		assertTrue(core.hotspotCanLogout());
		core.hotspotLogout(wifi);
		assertEquals("LOGOUT_COMPLETED", result("LOGOUT_COMPLETED", "LOGOUT_FAILED"));
		// The same test now reports NOT_ALIVE, which shows the logout took effect at the portal.
		core.hotspotTestNetwork(context).join();
		assertEquals("NOT_ALIVE", result("ALIVE", "NOT_ALIVE"));
	}

	@Test
	public void accountOnceAndRegistrationPendingToComplete() throws Exception {
		assertEquals("pending", register(Hotspot.REGISTRATION_START));
		assertEquals(Hotspot.ACCOUNT_NOT_FOUND, core.hotspotAccountExists("bob@example.com", "pw1"));
		assertEquals(Hotspot.ACCOUNT_OK, core.hotspotAccountCreate("bob@example.com", "pw1", false));
		// A second create with the same email fails whatever the password is, and the first
		// password stays stored, so pw2 is then rejected.
		assertEquals(Hotspot.ACCOUNT_EXISTS, core.hotspotAccountCreate("bob@example.com", "pw2", false));
		assertEquals(Hotspot.ACCOUNT_BAD_PASSWORD, core.hotspotAccountExists("bob@example.com", "pw2"));
		assertEquals("pending", register(Hotspot.REGISTRATION_PENDING));
		// Registration stays pending until a device is added to the account; the same PENDING
		// request then reports complete.
		assertTrue(core.hotspotAccountAddDevice());
		assertEquals("complete", register(Hotspot.REGISTRATION_PENDING));
	}

	@Test
	public void termsAndConditionsComeBackAndAcceptanceSticks() throws Exception {
		servers.setTC("Cafe Net", "Be nice.", "http://127.0.0.1/terms");
		servers.addPortalUser("alice", "secret");
		register(Hotspot.REGISTRATION_START);
		core.hotspotCredentialAdd(7, "alice", "secret");
		// hex is the SSID's hex form, used below both as the bytes of its text and parsed back
		// into an SSID.
		String hex = new SSID(wifi).getString();

		core.hotspotLogin(wifi);
		assertEquals("LOGIN_NEED_TC_ACCEPT", result("LOGIN_SUCCESSFUL", "LOGIN_NEED_TC_ACCEPT", "LOGIN_FAILED"));
		// the service asks with the hex form's text, and accepts with the name's bytes
		assertEquals("Be nice.\001http://127.0.0.1/terms", core.hotspotGetTC(hex.getBytes(), "001122334455"));
		assertTrue(core.hotspotAcceptTC(new SSID(hex).getBytes(), "001122334455"));

		// Acceptance is stored for this network and BSSID, so the next login goes through without
		// asking again.
		core.hotspotLogin(wifi);
		assertEquals("LOGIN_SUCCESSFUL", result("LOGIN_SUCCESSFUL", "LOGIN_NEED_TC_ACCEPT", "LOGIN_FAILED"));
		// The terms, as text and URL joined by a \001 character, stay readable after acceptance.
		assertEquals("Be nice.\001http://127.0.0.1/terms", core.hotspotGetTC(hex.getBytes(), "001122334455"));
	}

	@Test
	public void ssidRoundTripsBetweenDisplayAndHexForms() {
		SSID fromWifi = new SSID(wifi);
		assertEquals("Cafe Net", fromWifi.toString());
		// getString gives the uppercase hex of the name's bytes, and toString gives the readable
		// name.
		assertEquals("43616665204E6574", fromWifi.getString());
		assertEquals("Cafe Net", new SSID(fromWifi.getString()).toString());
		assertEquals("Cafe Net", CoreUtils.unhexString(CoreUtils.hexString("Cafe Net")));
		// equals answers both forms of a String
		assertTrue(fromWifi.equals("43616665204e6574"));
		assertTrue(fromWifi.equals("Cafe Net"));
		// a name made of hex digits that do not spell text stays a name
		assertEquals("CAFE", new SSID("CAFE").toString());
	}
}
