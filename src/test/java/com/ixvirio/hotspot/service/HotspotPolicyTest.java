/*
 * Checks how HotspotPolicy resolves a key across three layers: values bundled with the app, a
 * config file at the policy's config path, and overrides added at run time. The first test expects
 * a config value to replace the bundled one. It also expects bundled values to remain for keys the
 * config lacks, and an override to win only for keys where it returns non-null. The second test
 * expects a config file that fails to parse to leave the bundled values readable and user settings
 * writable.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotspotPolicyTest {

    @Test
    public void valuesComeBackByKeyThroughConfigAndOverrideLayers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HotspotPolicy policy = new HotspotPolicy(context);
        // bundled client-policy.plist
        assertEquals("connectivity-prefer-balanced",
                policy.getValueString(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT));
        // The mode string read above is itself used as a key, whose bundled value is 0.5.
        assertEquals(0.5, policy.getValueDouble("connectivity-prefer-balanced"), 0.0);
        // An unknown key comes back as -1 from getValueInteger.
        assertEquals(-1, policy.getValueInteger("no-such-key"));

        // a downloaded config wins over the bundled file
        NSDictionary defaults = new NSDictionary();
        defaults.put(HotspotPolicy.KEY_QOS_THRESHOLD, 55);
        NSDictionary root = new NSDictionary();
        root.put(HotspotPolicy.DEFAULT_POLICY, defaults);
        File config = new File(policy.getConfigFileName());
        config.getParentFile().mkdirs();
        PropertyListParser.saveAsXML(root, config);
        // KEY_QOS_MAX_FAILURES is absent from this file yet still comes back as 3, so the bundled
        // layer remains underneath.
        policy.reloadPolicy();
        assertEquals(55, policy.getValueInteger(HotspotPolicy.KEY_QOS_THRESHOLD));
        assertEquals(3, policy.getValueInteger(HotspotPolicy.KEY_QOS_MAX_FAILURES));

        // an override wins over everything, for its own keys only
        policy.addOverride(new HotspotPolicy.PolicyOverride() {
            // Empty because this override has no source to reload.
            public void reloadPolicy() {
            }

            public NSObject objectForKey(String key) {
                // Returning null for every other key lets those lookups fall through to the lower
                // layers.
                return HotspotPolicy.KEY_QOS_THRESHOLD.equals(key) ? new NSNumber(70) : null;
            }
        });
        assertEquals(70, policy.getValueInteger(HotspotPolicy.KEY_QOS_THRESHOLD));
        assertEquals(3, policy.getValueInteger(HotspotPolicy.KEY_QOS_MAX_FAILURES));
    }

    @Test
    public void aConfigThatFailsToParseLeavesTheUserAndBundledLayers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File config = new File(new HotspotPolicy(context).getConfigFileName());
        config.getParentFile().mkdirs();
        // An unclosed plist, written before the policy is constructed, so the constructor meets
        // the broken file.
        Files.write(config.toPath(), "<plist><dict>".getBytes("UTF-8"));

        HotspotPolicy policy = new HotspotPolicy(context);
        assertEquals("connectivity-prefer-balanced",
                policy.getValueString(HotspotPolicy.KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT));
        // The write succeeds and is read back even though the config layer did not load; the
        // default of true passed to getValueBoolean goes unused.
        assertTrue(policy.setValueBoolean(HotspotPolicy.KEY_NOTIFICATIONS_ENABLED, false));
        assertFalse(policy.getValueBoolean(HotspotPolicy.KEY_NOTIFICATIONS_ENABLED, true));
    }
}
