/*
 * Sets Robolectric's traffic counters, takes a usage baseline through Wfs's API, moves the
 * counters on and checks what UsageActivity shows. Going from a baseline of 100 KiB Wi-Fi and 30
 * KiB mobile to 160 and 35, the screen should show 60 KB and 5 KB. The reset button then zeroes
 * both lines, since the counters have not moved after it.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.UsageActivity;
import com.virginmedia.simplewifi.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class UsageScreenTest {

    /** The device's counters since boot (Wi-Fi and mobile received), in KiB, a second later. */
    private static void counters(int wifiKib, int mobileKib) {
        // Total received is Wi-Fi plus mobile, so the Wi-Fi share is whatever part of the total is
        // not mobile; sent bytes stay zero throughout.
        ShadowTrafficStats.setTotalRxBytes((wifiKib + mobileKib) * 1024);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(mobileKib * 1024);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    private static String text(UsageActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTrackedUsageAndResetsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        counters(100, 30);
        // Baseline taken at 100 KiB Wi-Fi and 30 KiB mobile.
        Wfs.getInstance().getWfsApi().resetUsage(app);
        counters(160, 35);

        UsageActivity screen = Robolectric.setupActivity(UsageActivity.class);
        assertEquals("Wi-Fi: 60 KB", text(screen, R.id.usage_wifi));
        assertEquals("Mobile: 5 KB", text(screen, R.id.usage_mobile));

        screen.findViewById(R.id.usage_reset_button).performClick();
        assertEquals("Wi-Fi: 0 KB", text(screen, R.id.usage_wifi));
        assertEquals("Mobile: 0 KB", text(screen, R.id.usage_mobile));
    }
}
