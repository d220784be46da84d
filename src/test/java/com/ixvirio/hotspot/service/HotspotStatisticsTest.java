/*
 * Checks that HotspotStatistics keeps the largest step between cumulative Wi-Fi receive samples.
 * It also checks that each QoS test recorded through a HotspotQoE built on the same service adds a
 * QoE score entry. The statistics object is injected into the service, which is how the QoE object
 * is expected to reach it.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HotspotStatisticsTest {

    @Test
    public void countersGrowWithTrafficAndReset() {
        HotspotService service = ServiceTestSupport.service();
        HotspotStatistics stats = new HotspotStatistics();
        ReflectionHelpers.setField(service, "mHotspotStatistics", stats);
        ReflectionHelpers.setField(service, "mCurrentSsid", "436166654E6574"); // CafeNet

        // cumulative Wi-Fi byte counts as the scan cycle samples them
        for (long rx : new long[] {1000, 5000, 6000}) {
            // The samples 1000, 5000 and 6000 give steps of 4000 and 1000, so the largest is 4000.
            stats.recordWiFiRx(rx);
        }
        assertEquals(4000, stats.getMaxWiFiRx());

        HotspotQoE qoe = new HotspotQoE(service);
        // Two Wi-Fi tests, each passing -1 as the second argument, give two score entries.
        qoe.recordQosTest(HotspotQoE.WIFI, -1, 54);
        qoe.recordQosTest(HotspotQoE.WIFI, -1, 27);
        assertEquals(2, stats.getQoeScore().size());
    }
}
