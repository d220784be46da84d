/*
 * Fetches hotspots from the servers StandInServers starts once for the class and checks that a
 * central London box returns exactly three, by name and provider.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.services.api;

import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.Hotspot;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HotspotFetcherTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start(new File(StandInServers.DEFAULT_DATA_DIR));
    }

    @Test
    public void fetchForABoxReturnsOnlyTheHotspotsInsideIt() throws Exception {
        // Central London: north 51.52, east -0.11, south 51.50, west -0.15.
        List<Hotspot> hotspots = HotspotFetcher.fetch(RuntimeEnvironment.getApplication(),
                51.52, -0.11, 51.50, -0.15, true, false);
        List<String> names = new ArrayList<>();
        for (Hotspot hotspot : hotspots) {
            names.add(hotspot.getName() + "/" + hotspot.getProvider());
        }
        // Comparing the joined "name/provider" list checks membership, providers and order at
        // once, so a hotspot outside the box or a reordered result fails the test.
        assertEquals("[Oxford Circus/LONDON_UNDERGROUND, Trafalgar Square/CLOUD, South Bank/ARQIVA]",
                names.toString());
    }
}
