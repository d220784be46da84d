package com.ixvirio.hotspot.service;

/**
 * Lets one profile-database update check run at a time: tryUpdate admits a caller when none is
 * running, finished lets the next one in.
 */
public class UpdateDbMonitor {
    private boolean mUpdating = false;

    public synchronized boolean tryUpdate() {
        if (mUpdating) {
            return false;
        }
        mUpdating = true;
        return true;
    }

    public synchronized void finished() {
        mUpdating = false;
    }
}
