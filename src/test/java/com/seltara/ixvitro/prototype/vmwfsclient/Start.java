package com.seltara.ixvitro.prototype.vmwfsclient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README "Start"): starts the stand-in servers, gives the device the Wi-Fi
 * state and location asked for, creates the Application and the launcher activity through
 * Robolectric as Android would, and prints what the first screen shows.
 * Settings (system properties): wifi=off|on|connected, ssid, lat, lng.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MapScreenHost host = new MapScreenHost()
                .device(System.getProperty("wifi", "connected"), System.getProperty("ssid", "Simple WiFi"))
                .location(Double.parseDouble(System.getProperty("lat", "51.5074")),
                        Double.parseDouble(System.getProperty("lng", "-0.1278")));
        host.launch().print(System.out);
    }
}
