package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.SSID;

/**
 * One network of the scan list: what the last scan saw of it plus the marks the service keeps.
 */
public class ScanEntry {
    public SSID ssid;
    public String bssid;
    public int rssi;
    public String capabilities;
    public int frequency;
    public long lastSeen;
    boolean managed;
    boolean portal;
    long lastConnect;

    /**
     * True for a network in the profile database (set by ScanList.updateManagedFlags).
     */
    public boolean isManaged() {
        return managed;
    }

    public boolean isPortal() {
        return portal;
    }

    /**
     * Whether the network is secured, from the capabilities the scan reported.
     */
    public boolean isSecure() throws SecurityUnknownException {
        if (capabilities == null) {
            throw new SecurityUnknownException();
        }
        return CoreUtils.hasSecureCapabilities(capabilities);
    }

    @Override
    public String toString() {
        return (ssid == null ? "" : ssid.toString()) + " " + bssid + " " + rssi + " " + capabilities;
    }
}
