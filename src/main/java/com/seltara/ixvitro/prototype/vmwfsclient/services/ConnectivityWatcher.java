/*
 * Turns Android Wi-Fi and connectivity broadcasts into calls on a Listener, and answers one-off
 * questions about the current network. The listener must also be the Activity whose context
 * registers the two receivers and is queried for system services. Construction registers both
 * receivers at once. unregisterReceivers and registerReceivers detach and reattach the same two
 * receiver objects, and each swallows IllegalArgumentException. The query methods read
 * ConnectivityManager, WifiManager or system settings on every call and cache nothing.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.StringUtils;

/**
 * Watch for connectivity changes
 */
public class ConnectivityWatcher {
    Listener listener;
    private Activity activity;

    /**
     * Mirrors the four definite WifiManager.WIFI_STATE_* values; WIFI_STATE_UNKNOWN has no
     * counterpart and produces no callback.
     */
    public enum WifiState {
        ENABLED, DISABLED, ENABLING, DISABLING
    }

    /**
     * Both callbacks run from the receivers' onReceive; onNetworkChange may receive null when no
     * network is active.
     */
    public interface Listener {
        void onWifiStateChange(WifiState state);
        void onNetworkChange(NetworkInfo networkinfo);
    }

    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver networkReceiver;

    public ConnectivityWatcher(Listener listener) {

        // The cast throws ClassCastException unless the listener is an Activity; that activity is
        // the context for registration and for every later query.
        this.activity = (Activity) listener;
        this.listener = listener;

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing extra defaults to WIFI_STATE_UNKNOWN, which falls to the default
                // branch and is ignored.
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        ConnectivityWatcher.this.listener.onWifiStateChange(WifiState.DISABLING);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        ConnectivityWatcher.this.listener.onWifiStateChange(WifiState.DISABLED);
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        ConnectivityWatcher.this.listener.onWifiStateChange(WifiState.ENABLING);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        ConnectivityWatcher.this.listener.onWifiStateChange(WifiState.ENABLED);
                        break;
                    default:
                        break;
                }
            }
        };

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // getActiveNetworkInfo returns null when there is no active network, and that null
                // is passed on to the listener unchanged.
                NetworkInfo connectivityManagerInfo = connectivityManager.getActiveNetworkInfo();

                ConnectivityWatcher.this.listener.onNetworkChange(connectivityManagerInfo);
            }
        };

        /*
         * Register for wifi/network state change
         */
        activity.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Both actions are sticky broadcasts, so each receiver is called with the current state
        // soon after registering, not only on later changes.
        activity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterReceivers() {
        // wifiReceiver is set in the constructor, so this check passes for any constructed
        // watcher. unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; swallowing it makes a repeated call harmless.
        if (wifiReceiver != null) {
            try {
                activity.unregisterReceiver(wifiReceiver);
                activity.unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Reattaches the receivers created in the constructor, with the same filters as the first
     * registration.
     */
    public void registerReceivers() {
        try {
            activity.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            activity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (IllegalArgumentException e) {
        }
    }

    public boolean isConnected() {

        ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        // No active network counts as disconnected.
        if (activeNetwork == null) return false;

        return activeNetwork.isConnected();
    }


    public boolean isMobileNetwork() {

        ConnectivityManager connMgr = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Only the active network's type is checked, and a null active network yields false.
        return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public boolean isAirplaneModeOn() {
        // The setting is 1 while airplane mode is on; an absent value defaults to 0 and is read as
        // off.
        return Settings.System.getInt(activity.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Reports whether the Wi-Fi radio is on, not whether a Wi-Fi network is joined.
        return wifiManager.isWifiEnabled();
    }

    public String getNetworkName() {

        ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        String networkName = "Network Unknown";

        // The SSID is read whenever the active network is connected, whatever its type; otherwise
        // the placeholder text is returned.
        if (activeNetwork != null && activeNetwork.isConnected()) {

            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // getSSID wraps a UTF-8 network name in double quotes, so a network called Home comes
            // back quoted; the value is passed through StringUtils.stripQuotes before return.
            networkName = StringUtils.stripQuotes(wifiInfo.getSSID());
        }

        return networkName;
    }

    public void enableWifi() {
        try {
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            // The boolean result is ignored; any exception, such as a missing permission, is
            // logged to Crashlytics and logcat instead of being thrown.
            wifiManager.setWifiEnabled(true);
        }
        catch(Exception e)
        {
            com.crashlytics.android.Crashlytics.log(Log.ERROR, "WFS", "Error when trying to set wifi to enabled, using the wifi manager");
            com.crashlytics.android.Crashlytics.logException(e);
            Log.e("ConnectivityWatcher", "Error when trying to set wifi to enabled, using the wifi manager in the ConnectionsFragment");
        }
    }

    public boolean disableWifi() {
        boolean disabled = false;
        try {
            // Gets the system service from the application instance held by Wfs rather than from
            // the activity.
            WifiManager wifiManager = (WifiManager) Wfs.getInstance().getSystemService(Context.WIFI_SERVICE);
            disabled = wifiManager.setWifiEnabled(false);
        }
        catch(Exception e)
        {
            com.crashlytics.android.Crashlytics.log(Log.ERROR, "WFS", "Error when trying to set wifi to disabled, using the wifi manager");
            com.crashlytics.android.Crashlytics.logException(e);
            Log.e("ConnectivityWatcher", "Error when trying to set wifi to disabled, using the wifi manager");
        }

        // True only when setWifiEnabled accepted the request; false after an exception.
        return disabled;
    }
}
