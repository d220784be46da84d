/*
 * Checks the Wfs application Robolectric creates for each test. The first test expects it to be
 * the registered instance, to be ready, to have a WfsApi whose getOm is set, and to have scheduled
 * an alarm for UsageReceiver. The second feeds TrafficStats totals through UsageReceiver and reads
 * the result back through WfsApi and UsageReporter.
 */
package com.seltara.ixvitro.prototype.vmwfsclient;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.seltara.ixvitro.prototype.vmwfsclient.receiver.UsageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WfsTest {

    @Test
    public void applicationStartsAndSchedulesUsageRecording() {
        Wfs app = (Wfs) RuntimeEnvironment.getApplication();
        assertSame(app, Wfs.getInstance());
        assertTrue(Wfs.isReady());
        assertNotNull(app.getWfsApi().getOm());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm's PendingIntent is unwrapped to the Intent it was saved with,
        // whose component must be UsageReceiver.
        Intent scheduled = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UsageReceiver.class.getName(), scheduled.getComponent().getClassName());
    }

    @Test
    public void usageIsRecordedByTheReceiverAndReportedOncePerDay() {
        Wfs app = (Wfs) RuntimeEnvironment.getApplication();
        // 5 MiB received in total and 2 MiB on mobile, nothing sent, leave 5 - 2 = 3 MiB for
        // Wi-Fi; the test expects getWifiUsage to give at least 3 * 1024 and the report to begin
        // "wifi 3".
        ShadowTrafficStats.setTotalRxBytes(5 * 1024 * 1024);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(2 * 1024 * 1024);
        ShadowTrafficStats.setMobileTxBytes(0);

        new UsageReceiver().onReceive(app, new Intent());
        assertTrue(app.getWfsApi().getWifiUsage(app) >= 3 * 1024);

        String report = new UsageReporter(app).report();
        assertTrue(report, report.startsWith("wifi 3"));
        // A fresh UsageReporter still reports null the second time, so the once-per-day state
        // lives outside the reporter object's own fields.
        assertNull(new UsageReporter(app).report());
    }
}
