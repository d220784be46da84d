package com.ixvirio.hotspot.service;

/**
 * State of the VPN as VpnControllerPwf follows it: nothing running, initialised with the VPN
 * service, or connected.
 */
public enum VpnState {
    INACTIVE,
    INITIALISED,
    CONNECTED
}
