package com.ixvirio.hotspot.service;

/**
 * Tells an EasyWiFiManager user when its binding to the hotspot service comes up and goes down.
 */
public interface EasyWiFiManagerCallbacks {
    void serviceConnected();

    void serviceDisconnected();
}
