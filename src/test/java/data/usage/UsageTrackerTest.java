/*
 * Checks UsageTracker's running totals since reset, in KiB, with mobile counting received plus
 * sent. After the reset at 100/30/10, the sync at 160/35/15 gives Wi-Fi 60 and mobile 5 + 5 = 10.
 * The next sync at 200/50/20 gives 100 and 20 + 10 = 30, and 100 KiB reads as 100/1024 MB. Once
 * tracking is off, a sync leaves both totals as they were.
 */
package data.usage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {

    /** Sets the counters since boot (wifi + mobile received, mobile sent) in KiB, a second later. */
    private static void counters(int wifiKib, int mobileRxKib, int mobileTxKib) {
        ShadowTrafficStats.setTotalRxBytes((wifiKib + mobileRxKib) * 1024);
        // All sent bytes are mobile, so Wi-Fi counts only received traffic.
        ShadowTrafficStats.setTotalTxBytes(mobileTxKib * 1024);
        ShadowTrafficStats.setMobileRxBytes(mobileRxKib * 1024);
        ShadowTrafficStats.setMobileTxBytes(mobileTxKib * 1024);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    @Test
    public void recordsWifiAndMobileSinceResetInKib() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UsageTracker tracker = new UsageTracker(ctx);
        counters(100, 30, 10);
        tracker.resetUsage(ctx);

        counters(160, 35, 15);
        tracker.syncUsage(ctx);
        assertEquals(60, tracker.getWifiUsage(ctx));
        assertEquals(10, tracker.getMobileUsage(ctx));

        counters(200, 50, 20);
        tracker.syncUsage(ctx);
        assertEquals(100, tracker.getWifiUsage(ctx));
        assertEquals(30, tracker.getMobileUsage(ctx));
        assertEquals(100 / 1024f, tracker.getWifiUsageMb(ctx), 1e-6f);

        tracker.setTrackingEnabled(ctx, false);
        counters(300, 60, 20);
        tracker.syncUsage(ctx);
        // The counters moved on to 300/60/20, yet the totals stay at 100 and 30.
        assertEquals(100, tracker.getWifiUsage(ctx));
        assertEquals(30, tracker.getMobileUsage(ctx));
    }
}
