/*
 * Checks that HotspotAnalytics holds a recorded event until eventsSent is called. The analytics
 * manager's submit file in the app's files directory serves as evidence. The file is absent after
 * sendEvent, and after eventsSent it holds the event type and the attribute value.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotspotAnalyticsTest {

    @Test
    public void recordedEventIsSubmittedWhenEventsAreSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HotspotAnalytics analytics = new HotspotAnalytics(
                MobileAnalyticsManager.getOrCreateInstance(context, "app-id", "pool-id"));
        File submitted = new File(context.getFilesDir(), MobileAnalyticsManager.SUBMIT_FILE);

        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("ssid", "CafeNet");
        analytics.sendEvent("wifi connected", attributes);
        // Recording alone writes nothing, so the submit file must not exist yet.
        assertFalse(submitted.exists());

        analytics.eventsSent();
        String text = new String(Files.readAllBytes(submitted.toPath()), StandardCharsets.UTF_8);
        // The file's text is the failure message, so a mismatch shows what was actually written.
        assertTrue(text, text.contains("\"event_type\":\"wifi connected\"") && text.contains("CafeNet"));
    }
}
