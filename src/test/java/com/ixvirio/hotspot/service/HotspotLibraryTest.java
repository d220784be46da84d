/*
 * Exercises the service's library objects against Robolectric's shadow Wi-Fi, alarm and telephony
 * managers: the scan list, the scheduler, alarms, radio control, the carrier check and network
 * connect. setUp writes a policy config plist and reloads it. It then injects that policy, a radio
 * control and a scheduler into a HotspotService that has been built but not started, using
 * reflection. Each test reaches these objects through the service's getters. The radio-control and
 * carrier tests depend on the policy values written in setUp.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.SSID;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The library classes as HotspotService's start (past its licence check) creates them.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotLibraryTest {
    private Application app;
    private HotspotService service;
    /**
     * The shadowed system Wi-Fi manager; tests seed scan results into it and read configured
     * networks back from it.
     */
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Policy defaults are nested under DEFAULT_POLICY in a root dictionary, the layout that
        // HotspotPolicyTest shows a config file must have for its values to be used.
        NSDictionary defaults = new NSDictionary();
        defaults.put(HotspotPolicy.KEY_RETRY_WIFI_INITIAL, 1);
        defaults.put(HotspotPolicy.KEY_RADIO_CONTROL_ENABLE_DISABLE, HotspotRadioControl.FEATURE_SIGNAL_STRENGTH);
        // Comma-separated carrier codes with a space after the comma; onlyAPartnerSimIsAllowed
        // expects 23430 to match and 310260 not to.
        defaults.put(HotspotPolicy.KEY_SIM_LOCK_CARRIER_CODES, "23430, 23433");
        NSDictionary root = new NSDictionary();
        root.put(HotspotPolicy.DEFAULT_POLICY, defaults);
        HotspotPolicy policy = new HotspotPolicy(app);
        File config = new File(policy.getConfigFileName());
        // mkdirs creates the parent directory so saveAsXML has somewhere to write, and does
        // nothing if the directory already exists.
        config.getParentFile().mkdirs();
        PropertyListParser.saveAsXML(root, config);
        // reloadPolicy reads the file just written; the later assertions rely on these values
        // being in effect.
        policy.reloadPolicy();

        // get() returns the service without running onCreate, so the static contexts and fields
        // onCreate would set are injected by reflection below.
        service = Robolectric.buildService(HotspotService.class).get();
        ReflectionHelpers.setStaticField(HotspotService.class, "mContext", app);
        ReflectionHelpers.setStaticField(HotspotService.class, "mServiceContext", service);
        ReflectionHelpers.setField(service, "mHotspotPolicy", policy);
        ReflectionHelpers.setField(service, "mHotspotRadioControl", new HotspotRadioControl(service, new AnalyticsReporter(app)));
        ReflectionHelpers.setField(service, "mHotspotScheduler", new HotspotScheduler(service));
        // Called before any test touches Wi-Fi; its return value is discarded.
        service.getWiFiManager();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Builds a ScanResult by setting its public fields directly; level is the signal in dBm, so
     * -40 is stronger than -70.
     */
    private static ScanResult result(String ssid, String bssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.level = level;
        return r;
    }

    @Test
    public void scanResultsComeBackActiveAndBlacklistingKeepsThemOut() throws Exception {
        // Home has a WPA2 capability string and the stronger signal; Cafe advertises only [ESS],
        // which the test expects to be reported as not secure.
        shadowOf(wifi).setScanResults(Arrays.asList(result("Home", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40),
                result("Cafe", "aa:bb:cc:00:00:02", "[ESS]", -70)));
        // Reads the shadow's scan results into the service's scan list; the assertions expect Home
        // at index 0.
        service.doProcessScanResults();
        ScanList list = service.getScanList();
        List<ScanEntry> active = list.getActive();
        assertEquals("Home", active.get(0).ssid.toString());
        assertTrue(active.get(0).isSecure());
        assertFalse(active.get(1).isSecure());
        // The lookup takes the BSSID in colon form, as given in the scan result.
        assertTrue(list.isInScanList("aa:bb:cc:00:00:02"));

        SSID home = new SSID("\"Home\"");
        SSID cafe = new SSID("\"Cafe\"");
        // Home is blacklisted for a limited time with no BSSID, and Cafe permanently with its
        // BSSID, so both leave the active list.
        list.setBlacklisted(home, null);
        list.setBlacklistedPermanently(cafe, "aa:bb:cc:00:00:02");
        assertTrue(service.getScanList().getActive().isEmpty());
        // Sleeps just past one second so clearExpiredBlacklisting finds Home's timed entry
        // expired; a shorter sleep would leave Home blacklisted and the size check of 1 would
        // fail.
        Thread.sleep(1100);
        list.clearExpiredBlacklisting();
        assertFalse(list.isBlacklisted(home, "aa:bb:cc:00:00:01"));
        assertEquals(1, list.getActive().size());
        // The permanent check passes the BSSID without colons and still matches the entry that was
        // set with colons.
        assertTrue(list.isPermanentlyBlacklisted(cafe, "aabbcc000002"));
        // Clearing Cafe with a null BSSID lifts its permanent blacklisting, which brings both
        // networks back.
        list.clearBlacklist(cafe, null);
        assertEquals(2, list.getActive().size());
    }

    /** Counts its runs; next run a minute on. */
    public static class CountingTask extends HotspotScheduler.HotspotSchedulableTask {
        /**
         * Static because the test never holds a task instance and only passes the class name to
         * the scheduler; reset to zero at the start of the test.
         */
        static int runs;

        public CountingTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService service) {
            super(item, service);
        }

        public void execute() {
            runs++;
        }

        public long getNextScheduleTime() {
            // Example: a base time of T gives T + 60000, one minute later, so a second
            // evaluateTaskQueue at the same moment finds nothing due.
            return getBaseScheduleTime() + 60000;
        }

        /**
         * The follow-up item keeps the same type, so after running, the task stays scheduled under
         * its class name.
         */
        public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
            return new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
        }

        /**
         * The type string is the class name, the same key the test passes to rescheduleItem and
         * scheduleItemExists.
         */
        public String getType() {
            return CountingTask.class.getName();
        }
    }

    @Test
    public void schedulerRunsADueTaskOnceAndAlarmsReachTheServiceActions() {
        HotspotScheduler scheduler = service.getHotspotScheduler();
        CountingTask.runs = 0;
        // Schedules the task for now so it is due at the first evaluateTaskQueue.
        scheduler.rescheduleItem(CountingTask.class.getName(), System.currentTimeMillis());
        scheduler.evaluateTaskQueue();
        // The second evaluation finds the next run a minute away, so the count stays at 1.
        scheduler.evaluateTaskQueue();
        assertEquals(1, CountingTask.runs);
        assertTrue(scheduler.scheduleItemExists(CountingTask.class.getName()));

        new Alarm(app, "usageSummary.Day").oneshotAlarm(60);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent fired = null;
        // Walks every alarm the shadow recorded and keeps the last one whose saved intent has the
        // DO_ALARM_TASK action.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (HotspotService.DO_ALARM_TASK.equals(saved.getAction())) {
                fired = saved;
            }
        }
        // Delivers that intent to a fresh receiver, as happens when the alarm fires; the receiver
        // is expected to start the service with SERVICE_ALARM_TASK and the task name as an extra.
        new Alarm().onReceive(app, fired);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HotspotService.SERVICE_ALARM_TASK, started.getAction());
        assertEquals("usageSummary.Day", started.getStringExtra(HotspotService.EXTRA_ALARM_TASK));

        // A scheduler alarm event is expected to be forwarded as a service start with the
        // SERVICE_SCHEDULER_ALARM_FIRED action.
        new Alarm().onReceive(app, new Intent(HotspotService.SERVICE_SCHEDULER_ALARM_EVENT));
        assertEquals(HotspotService.SERVICE_SCHEDULER_ALARM_FIRED, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void radioControlEnablesWifiOnlyForTriggersItsSettingsAllow() {
        HotspotRadioControl rc = service.getHotspotRadioControl();
        // Wi-Fi starts off so the test can see whether each trigger turns it on.
        wifi.setWifiEnabled(false);
        // Trigger 1 is refused and leaves Wi-Fi off, while trigger 4 is allowed and turns it on,
        // under the radio-control setting written in setUp.
        assertFalse(rc.triggerEnableWifi(1, false));
        assertFalse(wifi.isWifiEnabled());
        assertTrue(rc.triggerEnableWifi(4, false));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(HotspotRadioControl.isWifiAppEnabled(app));
    }

    @Test
    public void onlyAPartnerSimIsAllowed() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // 23430 is one of the two codes in the policy written by setUp, and 310260 is neither, so
        // only the first is allowed.
        shadowOf(tm).setSimOperator("23430");
        assertTrue(HotspotRadioControl.isCarrierAllowed(app));
        shadowOf(tm).setSimOperator("310260");
        assertFalse(HotspotRadioControl.isCarrierAllowed(app));
    }

    @Test
    public void connectToANewNetworkConfiguresItByNameThenEnablesThatEntry() throws Exception {
        // The SSID extra is hex-encoded with CoreUtils.hexString; no network is configured yet, so
        // the first intent must create a configuration.
        Intent connectTo = new Intent("com.ixvirio.hotspot.HotspotService.ConnectTo")
                .putExtra("ssid", CoreUtils.hexString("Dock")).putExtra("bssid", "aa:bb:cc:00:00:03");
        service.onHandleIntent(connectTo, 0);
        // the service connects on a thread of its own
        for (int i = 0; i < 250 && wifi.getConfiguredNetworks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
        assertEquals(1, configured.size());
        // The configured SSID is the plain name wrapped in double quotes.
        assertEquals("\"Dock\"", configured.get(0).SSID);

        // Sets the shadow's last enabled network to -1 so the next poll can tell when the service
        // enables a real entry.
        wifi.enableNetwork(-1, false);
        service.onHandleIntent(connectTo, 0);
        // Waits up to the same five seconds for an enableNetwork call with a real network id.
        for (int i = 0; i < 250 && shadowOf(wifi).getLastEnabledNetwork().first == -1; i++) {
            Thread.sleep(20);
        }
        // Still one configuration: the second connect reuses the existing entry and enables its id
        // instead of adding another.
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals(configured.get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }
}
