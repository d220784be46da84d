package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The service's wrapper over the platform WifiManager. HotspotRadioControl.selectWiFiManager
 * creates it (or the subclass the wifi_manager_class resource names) by reflection.
 */
public class WiFiManager {
    private static final String TAG = "WiFiManager";

    protected final Context mContext;
    protected WifiManager mWifiManager;

    public WiFiManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager == null) {
            throw new IllegalStateException("no Wi-Fi service");
        }
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return mWifiManager.getConfiguredNetworks();
    }

    public List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return mWifiManager.setWifiEnabled(enabled);
    }

    /**
     * Access-point (tethering) mode. The platform keeps isWifiApEnabled hidden, so it is called
     * by reflection; false when it cannot be asked.
     */
    public boolean isWifiApEnabled() {
        try {
            Method m = mWifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) m.invoke(mWifiManager);
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean enableNetwork(int netId, boolean disableOthers) {
        return mWifiManager.enableNetwork(netId, disableOthers);
    }

    public int addNetwork(WifiConfiguration config) {
        return mWifiManager.addNetwork(config);
    }

    public boolean saveConfiguration() {
        return mWifiManager.saveConfiguration();
    }

    public boolean reconnect() {
        return mWifiManager.reconnect();
    }

    /**
     * Returns the platform's removeNetwork result: 1 when removed, 0 when not.
     */
    public int removeNetwork(int netId) {
        return mWifiManager.removeNetwork(netId) ? 1 : 0;
    }

    public boolean startScan() {
        Hotspot.hotspotLog(TAG, "startScan");
        return mWifiManager.startScan();
    }

    /**
     * Called when the service goes down: the wrapper lets go of the platform manager.
     */
    public void terminate() {
        mWifiManager = null;
    }
}
