package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypographyTest {

    @Test
    public void sha1IsLowercaseHex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Hasher.sha1OrNull("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Sha1Hasher.sha1OrNull(""));
    }

    @Test
    public void stripQuotesRemovesOneOuterPair() {
        assertEquals("Home WiFi", StringUtils.stripQuotes("\"Home WiFi\""));
        assertEquals("\"a\"", StringUtils.stripQuotes("\"\"a\"\""));
        assertEquals("\"", StringUtils.stripQuotes("\""));
        assertEquals("<unknown ssid>", StringUtils.stripQuotes("<unknown ssid>"));
        assertEquals("", StringUtils.stripQuotes(null));
    }
}
