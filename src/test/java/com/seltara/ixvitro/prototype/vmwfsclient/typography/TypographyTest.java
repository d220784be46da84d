/*
 * Checks three helpers. Sha1Hasher gives lowercase hex digests, and StringUtils.stripQuotes
 * removes one enclosing pair of double quotes and turns null into "". EulaManager's static service
 * binding tells listeners about the connection only once the bind completes, and skips a listener
 * that disconnected while the bind was pending.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TypographyTest {

    @Test
    public void sha1IsLowercaseHex() {
        // Both expected values are 40 lowercase hex characters, two per byte of the 20-byte SHA-1
        // digest; the second covers an input of length zero.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Hasher.sha1OrNull("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Sha1Hasher.sha1OrNull(""));
    }

    @Test
    public void stripQuotesRemovesOneOuterPair() {
        // Only a string that starts and ends with a quote loses them: "\"\"a\"\"" keeps its inner
        // pair, a lone quote counts as both ends but is returned unchanged, text without quotes is
        // unchanged, and null becomes "".
        assertEquals("Home WiFi", StringUtils.stripQuotes("\"Home WiFi\""));
        assertEquals("\"a\"", StringUtils.stripQuotes("\"\"a\"\""));
        assertEquals("\"", StringUtils.stripQuotes("\""));
        assertEquals("<unknown ssid>", StringUtils.stripQuotes("<unknown ssid>"));
        assertEquals("", StringUtils.stripQuotes(null));
    }

    /**
     * Records each callback as "name connected", "name disconnected" or "name changed" in the
     * shared list, so the test sees which listener heard what.
     */
    private static EulaManager.EasyWiFiListener listener(final String name, final List<String> heard) {
        return new EulaManager.EasyWiFiListener() {
            public void onConnected() {
                heard.add(name + " connected");
            }

            public void onDisconnected() {
                heard.add(name + " disconnected");
            }

            public void onSettingsChanged() {
                heard.add(name + " changed");
            }
        };
    }

    @Test
    public void aScreenConnectingWhileTheBindIsPendingHearsTheServiceUntilItDisconnects() {
        // the manager is static: start without the bind of an earlier test
        ReflectionHelpers.setStaticField(EulaManager.class, "wifiManager", null);
        ReflectionHelpers.setStaticField(EulaManager.class, "serviceReady", false);
        Context app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        EulaManager.EasyWiFiListener destroyed = listener("destroyed", heard);
        // Both connects happen before the main looper runs, so the bind is still pending: nobody
        // has heard anything and isConnected is false.
        EulaManager.connect(app, destroyed);
        EulaManager.connect(app, listener("second", heard));
        assertEquals("[]", heard.toString());
        assertFalse(EulaManager.isConnected());

        // The first listener is disconnected before the looper is idled, so when the bind
        // completes only the second is told, and the list holds no "destroyed" entry at all.
        EulaManager.disconnect(destroyed);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EulaManager.isConnected());
        assertTrue(heard.contains("second connected"));
        assertFalse(heard.toString().contains("destroyed"));
    }
}
