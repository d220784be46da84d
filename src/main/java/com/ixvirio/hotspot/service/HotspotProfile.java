package com.ixvirio.hotspot.service;

/**
 * One profile of the profile database (a network the service may connect to, with its keys), or
 * one change to it from a profile download (op 1 add/update, 2 delete, 3 trim the preferred list).
 */
public class HotspotProfile {
    public int op;
    public String ssid;
    public int cpid;
    public int priority;
    /** The ssid ends in "%" and matches every network whose name starts with the rest. */
    public boolean wildcard;
    public String psk;
    public String wepkey;
}
