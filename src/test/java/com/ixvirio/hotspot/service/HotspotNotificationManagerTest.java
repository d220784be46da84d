package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.hotspot.HotspotStandIns;

@RunWith(RobolectricTestRunner.class)
public class HotspotNotificationManagerTest {
    /**
     * The SSID in hex form, built with CoreUtils.hexString, as the service's intents carry it.
     */
    private static final String CAFE_NET = CoreUtils.hexString("CafeNet");
    private static final String BSSID = "aa:bb:cc:00:00:01";

    /**
     * Started only by addLoginParts and stopped after every test.
     */
    private final HotspotStandIns servers = new HotspotStandIns();
    private HotspotService service;
    private ShadowNotificationManager shade;

    @After
    public void stopServers() {
        // Runs after every test, including those that never started the servers.
        servers.stop();
    }

    @Before
    public void startService() {
        service = ServiceTestSupport.service();
        // Shadow of the notification manager, used to read back what was posted under each
        // notification id.
        shade = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The parts the service's login-state handling uses, built as its onCreate builds them. */
    private void addLoginParts() throws Exception {
        servers.start(0, 0);
        AnalyticsReporter reporter = new AnalyticsReporter(service);
        ReflectionHelpers.setField(service, "mHotspotStatistics", new HotspotStatistics());
        ReflectionHelpers.setField(service, "mHotspotQoE", new HotspotQoE(service));
        ReflectionHelpers.setField(service, "mHotspotScheduler", new HotspotScheduler(service));
        ReflectionHelpers.setField(service, "mHotspotRadioControl", new HotspotRadioControl(service, reporter));
        ReflectionHelpers.setField(service, "mSessionReporter", new HotspotSessionReporter(service, false, reporter));
        // The fields are joined by '|': the word https, the API URL twice, the portal URL, then
        // the API URL again.
        ReflectionHelpers.setField(service, "mHotspot", new Hotspot(service, null, new Hotspot.DeviceIdentifiers(),
                new Hotspot.CoreConfiguration(), "https|" + servers.apiUrl() + "|" + servers.apiUrl() + "|"
                        + servers.portalUrl() + "|" + servers.apiUrl(), false));
        service.getWiFiManager();
    }

    /**
     * Calls the private handleHotspotState with a state code and an intent carrying CafeNet's hex
     * SSID and its BSSID.
     */
    private void loginState(int state) {
        ReflectionHelpers.callInstanceMethod(service, "handleHotspotState", ClassParameter.from(int.class, state),
                ClassParameter.from(Intent.class, new Intent().putExtra("ssid", CAFE_NET).putExtra("bssid", BSSID)));
    }

    /**
     * Example: a failed-login notice with icon status_broken_target gives "Login to CafeNet failed
     * [status_broken_target]"; if nothing is posted under the id, n is null and this throws a
     * NullPointerException.
     */
    private String shown(int id) {
        Notification n = shade.getNotification(id);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT) + " ["
                + service.getResources().getResourceEntryName(n.getSmallIcon().getResId()) + "]";
    }

    @Test
    public void postedNotificationShowsInTheShadeAndIsHiddenAgain() {
        service.postServiceNotification("Logged in to CafeNet", 0, 0);
        Notification shown = shade.getNotification(HotspotNotificationManager.ID_STATUS);
        assertEquals("Logged in to CafeNet", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Masks the flags so only the ongoing bit is compared; the status notification is expected
        // to be ongoing.
        assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags & Notification.FLAG_ONGOING_EVENT);

        // hideNotification(true) removes the notification and, as the next checks show, also
        // forgets it, so showNotification has nothing to restore.
        HotspotNotificationManager.getInstance().hideNotification(true);
        assertNull(shade.getNotification(HotspotNotificationManager.ID_STATUS));
        // forgotten: showing again brings nothing back
        HotspotNotificationManager.getInstance().showNotification();
        assertEquals(0, shade.size());
    }

    @Test
    public void anOngoingStatusOutlivesTheTimeoutOfTheShortOneBeforeIt() {
        // The failure is posted as a short notice, then the logged-in status replaces it under the
        // same id.
        HotspotNotificationManager.getInstance().postNotification("Login to CafeNet failed", 0, 1);
        HotspotNotificationManager.getInstance().postNotification("Logged in to CafeNet", 0, 0);
        // Advances the main looper just past SHORT_DURATION_MS so any removal queued by the short
        // notice runs; the status must still be shown afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HotspotNotificationManager.SHORT_DURATION_MS + 1));
        assertEquals("Logged in to CafeNet", shade.getNotification(HotspotNotificationManager.ID_STATUS)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void loginFailureAndLoginNameTheNetworkWithTheirIcons() throws Exception {
        addLoginParts();
        // State 1 is the login-failure case this assertion expects.
        loginState(1);
        assertEquals("Login to CafeNet failed [status_broken_target]", shown(HotspotNotificationManager.ID_STATUS));

        // connected to CafeNet
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as connected in the shadow connectivity manager before state 4, which is
        // expected to report logged in with the online icon.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        loginState(4);
        assertEquals("Logged in to CafeNet [status_online]", shown(HotspotNotificationManager.ID_STATUS));
    }

    @Test
    public void termsNoticesCarryTheirTexts() {
        // Sets the pending terms-of-use network and an empty bundle directly on the service.
        ReflectionHelpers.setField(service, "mTCSsid", CAFE_NET);
        ReflectionHelpers.setField(service, "mTCBssid", BSSID);
        ReflectionHelpers.setField(service, "mTCBundle", new Bundle());
        // the licence agreement is not accepted yet: any intent brings its notice too
        service.onHandleIntent(new Intent(HotspotService.SERVICE_DISPLAY_TC), 0);
        assertEquals("Accept the terms of use to go online at CafeNet [status_alert]", shown(HotspotNotificationManager.ID_TC));
        // A second notification appears under ID_GLOBAL_EULA because the licence has not been
        // accepted in this fresh service.
        assertEquals("Tap to review the terms of use [vm_notification]", shown(HotspotNotificationManager.ID_GLOBAL_EULA));
    }

    @Test
    public void notificationsSwitchStopsAndBringsBackTheStatusNotification() {
        HotspotSettings settings = new HotspotSettings(service);
        // With notifications off, posting shows nothing, but the text is kept: re-enabling and
        // calling showNotification brings it back.
        settings.setNotificationsEnabled(false);
        service.postServiceNotification("Logged in to CafeNet", 0, 0);
        assertEquals(0, shade.size());
        settings.setNotificationsEnabled(true);
        HotspotNotificationManager.getInstance().showNotification();
        assertEquals("Logged in to CafeNet", shade.getNotification(HotspotNotificationManager.ID_STATUS)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
