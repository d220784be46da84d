/*
 * Walks IntelligentNetworkManager through three sets of Wi-Fi and LTE measurements and checks the
 * network it picks. The manager and the hysteresis slider are both added as policy overrides and
 * set on the service, so a slider update changes the preference the manager reads. Wi-Fi quality
 * is recorded through HotspotQoE and LTE signal through LteStrengthMonitor's static update, and
 * evaluateNetwork weighs both.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntelligentNetworkManagerTest {

    @Test
    public void switchDecisionFollowsMeasuredWifiAndLteQuality() {
        HotspotService service = ServiceTestSupport.service();
        HotspotQoE qoe = new HotspotQoE(service);
        IntelligentNetworkManager inm = new IntelligentNetworkManager(service);
        inm.updatePolicy();
        service.getHotspotPolicy().addOverride(inm);
        HysteresisHelper slider = new HysteresisHelper();
        service.getHotspotPolicy().addOverride(slider);
        ReflectionHelpers.setField(service, "mIntelligentNetworkManager", inm);
        ReflectionHelpers.setField(service, "mWifiConnectivityOverride", slider);
        // 0.5 is the bundled value for connectivity-prefer-balanced, which HotspotPolicyTest also
        // checks.
        assertEquals(0.5, inm.connectivityPreference(), 0.0); // connectivity-prefer-balanced

        // good Wi-Fi, weak LTE: stay on Wi-Fi, nothing to report
        qoe.setActive();
        qoe.recordQosTest(HotspotQoE.WIFI, 40, 54);
        LteStrengthMonitor.update(3, -120, -18, 0, -100, 20);
        assertEquals(SwitchReporter.Switch.TO_WIFI, inm.evaluateNetwork());
        assertFalse(inm.switchReporter().switchToLtePresent());

        // Wi-Fi degrades while LTE gets strong: switch to mobile, with a report
        for (int i = 0; i < 3; i++) {
            qoe.recordQosTest(HotspotQoE.WIFI, 900, 1);
        }
        LteStrengthMonitor.update(14, -70, -5, 200, -60, 70);
        assertEquals(SwitchReporter.Switch.TO_MOBILE, inm.evaluateNetwork());
        // The LTE switch report is expected to contain a "wscr" field.
        assertTrue(inm.switchReporter().getLastReportLte().contains("\"wscr\""));

        // the user slides fully to Wi-Fi: the same measurements now keep Wi-Fi
        Intent update = new Intent("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE");
        update.putExtra(HysteresisHelper.EXTRA_SLIDER_POSITION, 1.0);
        // Handled statically; the slider registered as an override takes position 1.0, which the
        // manager then reads as its preference.
        HysteresisHelper.handleHysteresisState(update);
        assertEquals(1.0, inm.connectivityPreference(), 0.0);
        qoe.recordQosTest(HotspotQoE.WIFI, 60, 54);
        assertEquals(SwitchReporter.Switch.TO_WIFI, inm.evaluateNetwork());
        // Five Wi-Fi tests in all: one good, three poor, and this last one.
        assertEquals(5, qoe.getQosTestCount(HotspotQoE.WIFI));
    }
}
