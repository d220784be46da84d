/*
 * Runs the alive-check login on its own single-thread scheduled executor. reset cancels the
 * pending task, shuts down the old executor, builds a new one and schedules execute every
 * mFrequency milliseconds. Each run fetches the service singleton afresh and does nothing when it
 * is gone, CVN is disabled, auto-connect is off or Wi-Fi is down; otherwise it raises the
 * service's periodic flag and then asks it to log in.
 */
package com.ixvirio.hotspot.service;

import android.util.Log;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The periodic login (alive check) on the connected Wi-Fi network, as a fixed-rate runner like
 * SchedulerForScanList and SchedulerForRadioControl; HotspotPeriodicLoginTask runs the same
 * execute() from the service's scheduler.
 */
public class SchedulerForPeriodicLogin {

    private final String TAG = "SchedulerForPeriodicLogin";

    private ScheduledExecutorService scheduler;
    ScheduledFuture<?> mFutureTask = null;
    int mFrequency;

    /**
     * One alive check: on a connected network with CVN and auto-connect on, the service logs in
     * again with the periodic flag set.
     */
    public void execute() {
        HotspotService hs = HotspotService.getInstance();
        if (hs == null) {
            return;
        }
        try {
            if (hs.cvnDisabled() || !hs.autoConnectEnabled()) {
                Hotspot.hotspotLog(TAG, "execute(): CVN or auto-connect disabled");
                return;
            }
            if (!CoreUtils.isWifiConnected(hs.getContext(), null) || hs.getCurrentSsid() == null) {
                Hotspot.hotspotLog(TAG, "execute(): not connected to Wi-Fi");
                return;
            }
            // Raised before setHotspotLogin is called; nothing in this class lowers it again.
            hs.mDoingPeriodicAliveCheck = true;
            hs.setHotspotLogin("Periodic login " + hs.getCurrentSsid());
        } catch (Throwable ex) {
            Hotspot.hotspotLog(TAG, "Throwable in periodic login: " + ex.toString());
            Hotspot.hotspotLogStackTrace(TAG, ex);
        }
    }

    public void reset(int frequency, boolean immediate) {
        mFrequency = frequency;
        Log.d(TAG, "reset(frequency=" + mFrequency);
        // Without stop, start would keep the old executor, and a second reset would add a second
        // repeating task beside the first.
        stop();
        start();
        // immediate picks the first delay. With frequency 60000, true runs at 0 s and false at 60
        // s, then every 60 s after that; a frequency of zero or less makes this call throw
        // IllegalArgumentException.
        mFutureTask = scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                execute();
            }
        }, (immediate ? 0 : frequency), frequency, TimeUnit.MILLISECONDS);
    }

    /**
     * With cvnEnabled false no executor is made, but a later reset still works because it calls
     * start itself.
     */
    public SchedulerForPeriodicLogin(boolean cvnEnabled) {
        if (!cvnEnabled) {
            stop();
        } else {
            start();
        }
    }

    public void start() {
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
    }

    public void stop() {
        if (mFutureTask != null) {
            mFutureTask.cancel(true);
        }
        if (scheduler != null) {
            // shutdownNow also interrupts a check in progress, and nulling the field lets start
            // build a new executor.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
