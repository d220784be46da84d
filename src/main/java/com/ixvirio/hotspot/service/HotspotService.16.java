package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import com.ixvirio.hotspot.core.Hotspot;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
    
    private static Context mContext = null;

    private Hotspot mHotspot = null;
    
    private HotspotScheduler mHotspotScheduler = null;

    private boolean mDoHotspotLogin = false;
    
    private boolean mScanResultsAvail = false;

    private boolean mInitialQoSTest = false;
    
    private WiFiManager mWm = null;
    
    private Location mLastFix = null;
    
    // QoE handler
    private HotspotQoE mHotspotQoE = null;
    
    public boolean mEulaNoticeDisplayed = false;
    
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    
    private String mLocationBssid = null;

    private String mTCSsid = null;
    private String mTCBssid = null;
    private Bundle mTCBundle = null;
    private int mTCScanStrikes = 0;

    private HotspotPolicy mHotspotPolicy = null;
    
    private Geocoder mGeocoder = null;
    
    // log file name
    public static String appLogFileName = "";
    
    /**
     * Set EULA notice displayed.
     */
    
    public final void setEulaNoticeDisplayed(boolean b) {
        mEulaNoticeDisplayed = b;
    }
    
    /**
     * Set first scan processed.
     */
    
    @SuppressLint("CommitPrefEdits")
    public void setFirstScanProcessed(boolean processed) {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("first-scan-processed", processed);
        // commit() writes synchronously, so the value is on disk before this returns. The lint
        // warning is suppressed for that reason.
        editor.commit();
    }
    
    /**
     * Set location.
     */
    public void setFix(Location location) {
        Hotspot.hotspotLog("HotspotService", "set fix " + location);

        // A new fix is taken only when none is stored yet or it is at least 10 metres from the
        // stored one. Smaller moves skip the geocoder lookup but still wake waiters.
        if (mLastFix == null || location.distanceTo(mLastFix) >= 10.0f) {
            mLastFix = location;         

            // resolve the fix to a policy name in the background
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        List<Address> addr =
                            mGeocoder.getFromLocation(mLastFix.getLatitude(), mLastFix.getLongitude(), 1);
                        // One result is requested, so any other count, an empty list included,
                        // falls back to the "default" policy name.
                        if (addr.size() != 1) {
                            mHotspotPolicy.setPolicyName("default");
                            Hotspot.hotspotLog("HotspotService",  "setting policy name: default");
                        } else {
                            Address a = addr.get(0);
                            // The policy name is the locality and admin area joined by ", ".
                            mHotspotPolicy.setPolicyName(a.getLocality() + ", " + a.getAdminArea());
                            Hotspot.hotspotLog("HotspotService", "setting policy name: " + a.getLocality() + ", " +
                                a.getAdminArea());
                        }
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService", "geocoder exception: " + e);
                    } finally {
                        // Location availability is signalled even when geocoding failed, as long
                        // as a fix is stored.
                        if (mLastFix != null) {
                            setLocationAvail();
                        }
                        mOutstandingThreads.decrementAndGet();
                        signalWaitObject();
                    }
                }
            };
                                   
            // The counter is raised before start() so a waiter never sees zero while a lookup is
            // pending. The finally block always lowers it, even when the geocoder throws.
            mOutstandingThreads.incrementAndGet();
            thread.start();
            
        } else {
            // Callers waiting on a fix are released even when this fix was too close to be used.
            signalWaitObject();
        }
    }
    
    public void setHotspotLogin(String forSsid) {

        Hotspot.hotspotLog("HotspotService", String.format("setHotspotLogin @ %s : %s", new Date().toString(), forSsid));

        // Login is requested only when CVN is enabled, auto-connect is on, and the service is not
        // passive with policy "passive" set to 2. Otherwise any shown notification is hidden
        // instead.
        if (cvnDisabled() || 
                (!autoConnectEnabled() ||
                    (passiveMode() && mHotspotPolicy.getValueInteger("passive") == 2))) {
            HotspotNotificationManager.getInstance().hideNotification(true);
        } else {
            mDoHotspotLogin = true;
        }
    }
    
    /**
     * Set hotspot service accumulated wait time.
     */
    public void setHotspotServiceAccumulatedWaitTime(long accumulatedTime) {
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("hotspot-service-accumulated-wait-time", accumulatedTime);
        editor.commit();
    }
    
    /**
     * Set hotspot service creation time.
     */
    
    public void setHotspotServiceCreationTime(long creationTime) {
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("hotspot-service-creation-time", creationTime);
        editor.commit();
    }
    
    public void setInitialQosTest(boolean scheduled) {
        mInitialQoSTest = scheduled;
    }
    
    /**
     * Set last update time
     */
    
    @SuppressLint("CommitPrefEdits")
    public void setLastUpdateTime(long lastUpdateTime) {
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("last-update-time", lastUpdateTime);
        editor.commit();
    }

    void setLastVersion(String version) {
        putShared("LAST_VERSION", version);
    }
    
    @SuppressLint("CommitPrefEdits")
    public void setLocationBssid(String bssid) {
        // The field and the stored "location-bssid" are updated together, so both hold the same
        // value.
        mLocationBssid = bssid;
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        saveString(editor, "location-bssid", mLocationBssid);
        editor.commit();
    }
    
    /**
     * Set log file name.
     */
    public void setLogFileName(String logFileName) {
        Hotspot.hotspotSetLogFileName(this, logFileName);
        appLogFileName = logFileName;
        Hotspot.hotspotLog("HotspotService", "setLogFileName: " + appLogFileName);
    }
    
    /**
     * Passive Mode 
     */
    
    @SuppressLint("CommitPrefEdits")
    public void setPassiveMode(boolean status) {
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("passive", status);
        editor.commit();
        mHotspot.hotspotSetPassiveMode(status);
    }

    /**
     * Set scan results available.
     */
    public void setScanResultsAvail() {
        mScanResultsAvail = true;
    }

    /**
     * Set scan results unavailable.
     */
    public void setScanResultsUnavail() {
        mScanResultsAvail = false;
    }

    /**
     * Set scheduler alarm.
     */
    public void setSchedulerAlarm() {
        Hotspot.hotspotLog("HotspotService",  "setSchedulerAlarm() called");

        // The policy period is in seconds. The default of 60 gives 60000 ms.
        long millis = mHotspotPolicy.getValueInteger("scheduler-alarm-period", 60) * 1000;

        Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() period = " + millis);

        if (millis == -1) {
            Hotspot.hotspotLog("HotspotService", "failed to obtain scheduler alarm period");
            return;
        }

        long next = System.currentTimeMillis() + millis;
        PendingIntent pi = getAlarmPendingIntent();

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC alarms use wall-clock time and do not wake a sleeping device. The alarm fires once,
        // so it must be set again for each period.
        am.set(AlarmManager.RTC, next, pi);
        Hotspot.hotspotLog("HotspotService", String.format("setSchedulerAlarm() scheduled for @ %s", new Date(next)));
    }

    /**
     * Store the TC network state and save it to the preferences.
     */
    
    @SuppressLint("CommitPrefEdits")
    final void setTCNetwork(String ssid, String bssid, Bundle bundle, int strikes) {
        mTCSsid = ssid;
        mTCBssid = bssid;
        mTCBundle = bundle;
        mTCScanStrikes = strikes;
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        saveString(editor, "tc-ssid", mTCSsid);
        saveString(editor, "tc-bssid", mTCBssid);
        // Strikes are always written, even when both strings are null.
        editor.putInt("tc-scan-strikes", mTCScanStrikes);
        // With no bundle the stored message and URL are removed, so earlier terms-and-conditions
        // text cannot outlive the network it belonged to.
        if (bundle != null) {
            saveString(editor, "tc-msg", bundle.getString("msg"));
            saveString(editor, "tc-url", bundle.getString("url"));
        } else {
            editor.remove("tc-msg");
            editor.remove("tc-url");
        }
        editor.commit();
    }

    // immediate one off single qos test
    public void singleQosTest() {
        // only run once
        if (singleQosTestRun()) {
            Hotspot.hotspotLog("HotspotService", "Ignoring single QoS: already run");
            // A repeated request cancels the QoS test rather than running it again.
            cancelQosTest();
        } else {
            Hotspot.hotspotLog("HotspotService", "Scheduling single QoS test");
            
            mHotspotQoE.setPassive();
            
            // reset the QoS failure count
            mHotspotQoE.resetQosFailures();

            // schedule the periodic QoS task unless it is already scheduled
            if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
                schedulePeriodicQosTest();
            }
            
            // set flag to ignore subsequent requests
            setSingleQosRun(true);
        }
    }

    public boolean singleQosTestRun() {
        // Mode 0 is MODE_PRIVATE, the same file the setters write.
        SharedPreferences currentIndexValue = getSharedPreferences("hotspotservice", 0);
        return currentIndexValue.getBoolean("single-qos", false);
    }
    
    /**
     * Trim the list of configured networks when it holds more than maxCount entries (or always when
     * maxCount is -1). Only open networks that are in the profile database and are not carrier
     * preferred are removed; the current network only when attempt is set and the service is in
     * passive mode or CVN is disabled.
     */

    @SuppressWarnings("deprecation")
    public void trimPreferredList(int maxCount, boolean attempt) {
        List<WifiConfiguration> wifiConfigList = mWm.getConfiguredNetworks();

        // && binds tighter than ||, so this returns on a null list, or on a list within maxCount
        // unless maxCount is -1. With maxCount 20 and 20 entries nothing is trimmed; with 21 the
        // scan runs.
        if (wifiConfigList == null || maxCount != -1 && wifiConfigList.size() <= maxCount) {
            return;
        }

        Hotspot.hotspotLog("HotspotService", "trimPreferredList: " + wifiConfigList.size() + " entries");

        for (WifiConfiguration wifiConfig : wifiConfigList) {
            if (wifiConfig == null || com.ixvirio.hotspot.core.SSID == null) {
                continue;
            }

            if (isSecureConfiguration(wifiConfig)) {
                continue;
            }

            if (!isInProfileDb(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID))) {
                continue;
            }

            if (isCarrierPreferred(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID))) {
                continue;
            }

            // The network in use survives the trim unless this is a connection attempt and the
            // service is passive or CVN is disabled.
            if (WifiConfiguration.Status.CURRENT == wifiConfig.status) {
                if (attempt && (passiveMode() || cvnDisabled())) {
                    removeNetwork(wifiConfig);
                }
                continue;
            }

            removeNetwork(wifiConfig);
        }
    }
    
    public void verifyProfileDb() {
        Hotspot.hotspotLog("HotspotService", "verifyProfileDb()");
        HotspotDB hotspotDB = new HotspotDB(this);
        // Repair runs only when the database is configured on external storage and that storage
        // cannot be reached.
        if (hotspotDB.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext)) {
            repairDb(hotspotDB);
        }
    }

    /*
     * Network callback that records the available network and lets a caller wait briefly for it.
     */

    @SuppressLint("NewApi")
    private class HotspotNetworkCallback extends ConnectivityManager.NetworkCallback {
        Network mNetwork;
        private Object mSync = new Object();

        public Network network() {
            return this.mNetwork;
        }

        @Override
        public void onAvailable(Network network) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onAvailable()");
            // The network is recorded before notify so a woken waiter can read it through
            // network().
            mNetwork = network;
            synchronized (mSync) {
                // notify() wakes at most one thread blocked in block().
                mSync.notify();
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onCapabilitiesChanged()");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onLinkPropertiesChanged(): " + linkProperties.toString());
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onLosing()");
        }

        @Override
        public void onLost(Network network) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onLost()");
        }

        /**
         * Waits at most one second for onAvailable. A timeout and a notify look alike here, so
         * callers must check network() afterwards.
         */
        public void block() throws InterruptedException {
            synchronized (mSync) {
                mSync.wait(1000);
            }
        }
    }
}
