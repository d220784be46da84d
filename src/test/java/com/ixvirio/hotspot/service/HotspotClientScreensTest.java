/*
 * Exercises the service library's client side: the service's licence check, the home-network
 * password dialog, the no-internet prompt and the VPN controller. setUp clears the HND and
 * notification manager singletons and then registers the application's resources. tearDown
 * destroys the Blackhole singleton. Most tests get a running service from ServiceTestSupport, send
 * a broadcast or call an action and idle the main looper. They then inspect the activities
 * started, the dialogs shown and the Wi-Fi configuration.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.ixsavo.api.ApiService;
import com.ixvirio.hotspot.actions.HotspotHNDActions;
import com.ixvirio.hotspot.actions.HotspotTCActions;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.BlackholeActivity;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotTCResponses;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.seltara.ixvitro.devicescapeservicelibrary.ResourceRegistrar;
import com.seltara.ixvitro.devicescapeservicelibrary.hnd.HNDDialog;
import com.virginmedia.simplewifi.R;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.vpn.VpnStandInService;

/**
 * The library's client API, screens and VPN controller, with the resources the application's start
 * registers (ResourceRegistrar).
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotClientScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singletons keep state in static fields between tests in one process, so they are
        // reset to null by reflection.
        ReflectionHelpers.setStaticField(HND.class, "instance", null);
        ReflectionHelpers.setStaticField(HotspotNotificationManager.class, "sInstance", null);
        ResourceRegistrar.registerResources(app);
    }

    @After
    public void tearDown() {
        Blackhole.getInstance().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutALicenceTheServiceStopsAtItsCheckAndClientsStayUnbound() {
        // The registered resources include strings, flags and layout ids but no LICENSE value,
        // which is what makes create fail below.
        assertEquals("Home Wi-Fi found", ResourceHelper.getString(app, "home_wifi_found"));
        assertEquals(Boolean.TRUE, ResourceHelper.getBoolean(app, "global_tc_required"));
        assertEquals(R.layout.hotspot_showpassword_dialog, ResourceHelper.getId(app, "hotspot_showpassword_dialog"));
        assertNull(ResourceHelper.getString(app, "LICENSE"));

        ServiceController<HotspotService> controller = Robolectric.buildService(HotspotService.class);
        try {
            // create throws when the licence or server domain is missing, and the message prefix
            // is checked.
            controller.create();
            fail("started without a licence");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("license or server domain absent"));
        }
        // After the failed create, onBind returns null, so no client can obtain a binder.
        assertNull(controller.get().onBind(new Intent("com.ixvirio.hotspot.HotspotService")));

        // No binder: the platform never reports the connection.
        shadowOf(app).declareActionUnbindable("com.ixvirio.hotspot.HotspotService");
        final boolean[] connected = {false};
        // doStart tries to bind the service; onConnect would run only if a connection were
        // reported.
        HotspotTCActions.getInstance().doStart(app, new HotspotTCResponses() {
            public void onFinishActivity() {
            }

            public void onConnect() {
                connected[0] = true;
            }
        }, "Cafe", "aa:bb:cc:00:00:02");
        HotspotSettings settings = new HotspotSettings(app);
        idle();
        assertFalse(connected[0]);
        assertFalse(settings.serviceConnected());
        // With no bound service, doAccept throws HotspotServiceUnavailableException instead of
        // acting.
        try {
            HotspotTCActions.getInstance().doAccept();
            fail("accepted without a service");
        } catch (EasyWiFiManager.HotspotServiceUnavailableException expected) {
        }
    }

    /** Wi-Fi on, with the scan showing one network. */
    private WifiManager wifiSeeing(String ssid, String bssid, String capabilities) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // A single scan result whose capabilities decide whether the network is added as secured
        // or open.
        ScanResult seen = new ScanResult();
        seen.SSID = ssid;
        seen.BSSID = bssid;
        seen.capabilities = capabilities;
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));
        return wifi;
    }

    @Test
    public void anOftSeenNetworkOpensTheDialogAndAPasswordOfTheRightLengthAddsIt() {
        ServiceTestSupport.service();
        WifiManager wifi = wifiSeeing("Home", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]");
        // BY_DIALOG makes the offer appear as the HNDDialog activity, which is checked below
        // through the started activity.
        HND.popupMode = HND.BY_DIALOG;

        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(HotspotService.OFT_SEEN_HOTSPOT).setPackage(app.getPackageName())
                .putExtra("ssid", "Home").putExtra("bssid", "aa:bb:cc:00:00:01"));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HNDDialog.class.getName(), started.getComponent().getClassName());

        HNDDialog activity = Robolectric.buildActivity(HNDDialog.class, started).setup().get();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you have the Wi-Fi password for Home?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        AlertDialog password = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText entry = (EditText) password.findViewById(R.id.etEnterPassword);
        // This password fails the length check: an error dialog titled Password too short appears
        // and nothing is configured.
        entry.setText("short");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Password too short", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        entry.setText("long enough");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The configured SSID is quoted, as WifiConfiguration expects for a text name, and the
        // dialog activity finishes after adding it.
        assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOpenOftSeenNetworkIsAddedWithoutAKey() {
        ServiceTestSupport.service();
        WifiManager wifi = wifiSeeing("Cafe", "aa:bb:cc:00:00:03", "[ESS]");

        // as the dialog starts the actions before a password is entered
        HotspotHNDActions.getInstance().doStart(app, null);
        // For an [ESS]-only network the password is ignored: key management is NONE and no
        // pre-shared key is set.
        assertTrue(HotspotHNDActions.getInstance().addNetwork(new SSID("Cafe"), "aa:bb:cc:00:00:03", "anything"));
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(added.preSharedKey);
    }

    @Test
    public void blackholeActivityShowsItsMessageAndForgettingBlacklistsTheNetwork() throws Exception {
        HotspotService service = ServiceTestSupport.service();
        // Writes a policy file with black hole avoidance on under the default policy, at the path
        // the policy reads, then reloads it so Blackhole sees the feature on.
        NSDictionary defaults = new NSDictionary();
        defaults.put(HotspotPolicy.KEY_BLACK_HOLE_AVOIDANCE, true);
        NSDictionary root = new NSDictionary();
        root.put(HotspotPolicy.DEFAULT_POLICY, defaults);
        HotspotPolicy policy = service.getHotspotPolicy();
        File config = new File(policy.getConfigFileName());
        config.getParentFile().mkdirs();
        PropertyListParser.saveAsXML(root, config);
        policy.reloadPolicy();

        Blackhole blackhole = Blackhole.getInstance();
        blackhole.init(app, policy);
        // The state starts idle; prompt starts BlackholeActivity, and the state leaves idle until
        // the user chooses.
        assertTrue(blackhole.getContext().getBlackholeState().isIdle());
        blackhole.prompt("Cafe");
        Intent started = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(BlackholeActivity.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The custom title joins a heading and the network name with a newline.
        assertEquals("Wi-Fi without internet\nCafe", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals("This network is connected but does not reach the internet.",
                ((TextView) dialog.findViewById(R.id.blackHoleMessage)).getText().toString());
        assertFalse(blackhole.getContext().getBlackholeState().isIdle());

        // Forget returns the state to idle and starts the service with SERVICE_BLACKLIST_CURRENT
        // marked permanent.
        dialog.findViewById(R.id.buttonForgetHotspot).performClick();
        idle();
        assertTrue(blackhole.getContext().getBlackholeState().isIdle());
        Intent forget = shadowOf(app).getNextStartedService();
        assertEquals(HotspotService.SERVICE_BLACKLIST_CURRENT, forget.getAction());
        assertTrue(forget.getBooleanExtra("permanent", false));
    }

    @Test
    public void vpnControllerRegistersThenConnectsAgainstTheStandInVpnService() {
        HotspotService service = ServiceTestSupport.service();
        VpnStandInService.addAccount("alice", "secret");
        // The VPN service's binder is built directly and registered with the shadow, so binding
        // for the ApiService action connects to it.
        IBinder binder = Robolectric.buildService(VpnStandInService.class).create().get().onBind(null);
        ComponentName vpnApp = new ComponentName(app, VpnStandInService.class);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(vpnApp);
        shadowOf(app.getPackageManager()).addIntentFilterForService(vpnApp, new IntentFilter(ApiService.class.getName()));
        shadowOf(app).setComponentNameAndServiceForBindService(vpnApp, binder);
        VpnControllerPwf vpn = new VpnControllerPwf(app);
        // Replaces the service's own controller with this one, so the service and the test share
        // it.
        ReflectionHelpers.setField(service, "mVpnControllerPwf", vpn);
        vpn.vpnCreate();
        idle();
        assertTrue(vpn.isVpnServiceRunning());

        // A wrong password leaves the state INACTIVE; the right one below reaches INITIALISED.
        vpn.vpnInitialiseAndRegister("alice", "wrong");
        idle();
        assertEquals(VpnState.INACTIVE, vpn.getHotspotVpnState());

        vpn.vpnInitialiseAndRegister("alice", "secret");
        idle();
        assertEquals(VpnState.INITIALISED, vpn.getHotspotVpnState());

        vpn.vpnInitialiseAndConnect();
        idle();
        // Connecting first asks for VPN permission through an activity whose intent carries
        // requestCode START_VPN. Building that activity completes the request, and the state
        // becomes CONNECTED.
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnControllerPwf.START_VPN, permission.getIntExtra("requestCode", 0));
        Robolectric.buildActivity(VpnPermissionContainerActivity.class, permission).setup();
        idle();
        assertEquals(VpnState.CONNECTED, vpn.getHotspotVpnState());
    }
}
