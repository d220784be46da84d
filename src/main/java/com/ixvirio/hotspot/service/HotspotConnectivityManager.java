/*
 * Answers connectivity questions for the service by asking the platform ConnectivityManager,
 * reached through the running HotspotService's context, for the active network on every call.
 * getState, getType, isConnected and getInfoAsString each fall back to a "no network" answer when
 * there is no service, context, manager or active network. The Wi-Fi radio state is not read from
 * the platform here: callers push it in through setWiFiState, which raises wifiStateChanged only
 * on a real change.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The service's view of connectivity: the platform's active network, and the Wi-Fi radio state
 * the service was last told of (wifiStateChanged is raised when that state changes).
 */
public class HotspotConnectivityManager {
    /**
     * Created lazily by getInstance(), under the class lock.
     */
    private static HotspotConnectivityManager sInstance;

    /**
     * Set by setWiFiState on each change of state; nothing in this class clears it, so its reader
     * has to reset it.
     */
    public final AtomicBoolean wifiStateChanged = new AtomicBoolean(false);
    /**
     * Volatile, so a state set on one thread is seen by getWifiState() on another.
     */
    private volatile int mWifiState = WifiManager.WIFI_STATE_UNKNOWN;

    public static synchronized HotspotConnectivityManager getInstance() {
        if (sInstance == null) {
            sInstance = new HotspotConnectivityManager();
        }
        return sInstance;
    }

    @SuppressWarnings("deprecation")
    private NetworkInfo activeInfo() {
        // Null while the service is not running, which makes every query below report no network.
        HotspotService hs = HotspotService.getInstance();
        Context ctx = hs == null ? null : hs.getContext();
        if (ctx == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public NetworkInfo.State getState() {
        NetworkInfo ni = activeInfo();
        return ni == null ? NetworkInfo.State.DISCONNECTED : ni.getState();
    }

    /** The active network's ConnectivityManager type, -1 with none. */
    @SuppressWarnings("deprecation")
    public int getType() {
        NetworkInfo ni = activeInfo();
        return ni == null ? -1 : ni.getType();
    }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        NetworkInfo ni = activeInfo();
        return ni != null && ni.isConnected();
    }

    public String getInfoAsString() {
        NetworkInfo ni = activeInfo();
        return ni == null ? "no active network" : ni.toString();
    }

    public int getWifiState() {
        return mWifiState;
    }

    /**
     * Setting the state it already holds leaves wifiStateChanged untouched, so a repeated report
     * does not count as a change.
     */
    public void setWiFiState(int state) {
        if (mWifiState != state) {
            mWifiState = state;
            wifiStateChanged.set(true);
        }
    }
}
