package com.seltara.ixvitro.prototype.vmwfsclient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README "Start"): starts the stand-in servers, gives the device the Wi-Fi
 * state and location asked for, creates the Application and the launcher activity through
 * Robolectric as Android would, and prints what the first screen shows.
 * Settings (system properties): wifi=off|on|connected, ssid, account=user:password (a set-up
 * broadband account; empty = not set up), lat, lng.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MapScreenHost host = new MapScreenHost()
                .device(System.getProperty("wifi", "connected"), System.getProperty("ssid", "Simple WiFi"))
                .location(Double.parseDouble(System.getProperty("lat", "51.5074")),
                        Double.parseDouble(System.getProperty("lng", "-0.1278")));
        String account = System.getProperty("account", "alice@example.com:Garden-Path-42");
        if (!account.isEmpty()) {
            String[] userPass = account.split(":", 2);
            host.broadbandAccount(userPass[0], userPass[1]);
        }
        host.launch().print(System.out);
    }
}
