package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * service that manages Hotspots.
 */
public class HotspotService extends Service {

    private Hotspot mHotspot = null;
    private HotspotSessionReporter mSessionReporter;

    /**
     * Static, so it is shared by all instances for the life of the process. It is -1 until a
     * status is stored.
     */
    private static int mCurrentStatus = -1;

    /**
     * Static and null until assigned. getContext(), getLogFileName() and the preference getters
     * reading it need it assigned first.
     */
    private static Context mContext = null;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private VpnControllerPwf mVpnControllerPwf = null;

    private           boolean mIntentDisabledWifi = false;

    private boolean mInitialQoSTest = false;
    private int EWFN_CPID;

    private WiFiManager mWm = null;
    private LocationManager mLm = null;
    private HotspotStatistics mHotspotStatistics = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;
    private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
    private HotspotQoE mHotspotQoE = null;

    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    private boolean mClearBlacklist = false;

    private String mCurrentSsid = null;
    private String mCurrentBssid = null;

    private String mLocationBssid = null;
    private LocationListener mLocListener;

    private String mTCSsid = null;
    private String mTCBssid = null;
    private boolean mLoginRunning = false;

    private HotspotAnalytics mAnalytics = null;

    private HotspotPolicy mHotspotPolicy = null;


    public  int  getEWFNCPID ( ) {
        return ( EWFN_CPID);
    }

    String getLastVersion( ) {
        return (getShared("LAST_VERSION", ""));
    }

    /**
     * @return get log file name based on application name
     */
    public String getLogFileName() {
        // An app_name of "My App" gives "my_app.txt". toLowerCase uses the default locale.
        String fileName = ResourceHelper.getString(mContext, "app_name").toLowerCase().replace(" ", "_") + ".txt";
        return fileName;
    }

    /**
     * @return context of self
     */
    public final Context getContext() {
        return mContext;
    }


    public IntelligentNetworkManager getIntelligentNetworkManager() {
        return mIntelligentNetworkManager;
    }

    public HysteresisHelper getWifiConnectivityOverride() {
        return mWifiConnectivityOverride;
    }

    public HotspotQoE.WifiQoEOverride getWifiQoEOverride() {
        return mWifiQoEOverride;
    }

    public HotspotQoE getHotspotQoE() {
        return mHotspotQoE;
    }

    public String getCurrentSsid() {
        return mCurrentSsid;
    }

    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    public LocationListener getLocationListener() {
        return mLocListener;
    }

    public String getLocationBssid() {
        return mLocationBssid;
    }

    public boolean getInitialQosTest() {
        return mInitialQoSTest;
    }

    public LocationManager getLocationManager() {
        return mLm;
    }

    public AtomicInteger getOutstandingThreads() {
        return mOutstandingThreads;
    }

    public HotspotStatistics getHotspotStatistics() {
        return mHotspotStatistics;
    }

    public int getCurrentStatus() {
        return mCurrentStatus;
    }

    public Hotspot getHotspot() {
        return mHotspot;
    }

    public HotspotAnalytics getHotspotAnalytics() {
        // Created lazily on first use without synchronisation, so it is meant for one thread, such
        // as the main looper.
        if (mAnalytics == null) {
            mAnalytics = HotspotUtil.selectHotspotAnalytics(getInstance());
        }
        return mAnalytics;
    }

    public HotspotConnectionHistory getHotspotConnectionHistory() {
        return mHotspotConnectionHistory;
    }

    public HotspotPolicy getHotspotPolicy() {
        return mHotspotPolicy;
    }

    public HotspotRadioControl getHotspotRadioControl() {
        return mHotspotRadioControl;
    }

    public HotspotScheduler getHotspotScheduler() {
        return mHotspotScheduler;
    }

    public HotspotSessionReporter getHotspotSessionReporter() {
        return mSessionReporter;
    }

    public VpnControllerPwf getVpnPwfController() {
        return mVpnControllerPwf;
    }

    public long getHotspotServiceAccumulatedWaitTime() {
        // 0 when nothing has been stored. It reads the same "hotspotservice" file as the getShared
        // helpers.
        return (mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE)
                .getLong("hotspot-service-accumulated-wait-time", 0L));
    }

    public long getHotspotServiceCreationTime() {
        return (mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE)
                .getLong("hotspot-service-creation-time", 0L));
    }

    /**
     * @return the T&C network, or null if no T&C network is known
     */
    public SSID getTCSsid() {
        // Both SSID and BSSID are needed; if either is missing the result is null.
        if ((mTCSsid != null) && (mTCBssid != null)) {
            return (new SSID(mTCSsid, mTCBssid));
        }
        return (null);
    }

    public Looper getServiceLooper() {
        return (getMainLooper());
    }

    public ScanList getScanList() {
        return (new ScanList(this));
    }

    public WiFiManager getWiFiManager() {
        // Selected lazily on first use.
        if (mWm == null) {
            selectWiFiManager();
        }
        return mWm;
    }

    /**
     * From API 23 the WiFi network is found by going through all networks,
     * before that by a network callback.
     */
    Network getWiFiNetwork(ConnectivityManager manager) {
        // The second branch covers API levels below 23.
        if (Build.VERSION.SDK_INT >= 23) {
            return (getWifiNetworkByParsingAllNetworks(manager, 1));
        }
        return (getWiFiNetworkUsingNetworkCallback(manager));
    }

    /**
     * @return true if the device is roaming, false if unknown
     */
    public boolean getRoaming() {
        // Any exception counts as not roaming, so false means either not roaming or unknown.
        boolean roaming = false;
        try {
            roaming = new TelephonyManager(this).isNetworkRoaming();
        } catch (Exception e) {
        }
        return (roaming);
    }

    /**
     * @param ssid   the network SSID
     * @param secure true to look for a secure configuration
     * @return the matching configured network, or null if none
     */
    public WifiConfiguration getConfiguredNetwork(SSID ssid, boolean secure) {
        if (ssid == null) {
            return (null);
        }
        // mWm is read directly rather than through getWiFiManager(), so it must already be
        // selected. A null ssid or a null list gives null. The first configuration whose hex SSID
        // and security both match is returned.
        List<WifiConfiguration> configuredNetworks = mWm.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return (null);
        }
        String ssidString = ssid.getString();
        for (WifiConfiguration configuration : configuredNetworks) {
            if ((configuration != null) && (configuration.SSID != null)
                    && ssidString.equals(HotspotUtil.hexSSID(configuration.SSID))
                    && (isSecureConfiguration(configuration) == secure)) {
                return (configuration);
            }
        }
        return (null);
    }

    /**
     * @param secure true to count secure configurations, false for the others
     * @return number of configured networks with the given security
     */
    int getNumNetworks(boolean secure) {
        int count = 0;
        List<WifiConfiguration> configuredNetworks = mWm.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuration : configuredNetworks) {
                if (isSecureConfiguration(configuration) == secure) {
                    count++;
                }
            }
        }
        return (count);
    }

    /**
     * @return true if global T&C are not required or have been accepted
     */
    public boolean getGlobalTCAccepted() {
        // Only a stored 1 counts as accepted. 0 (no response, also the default) and -1 (declined)
        // both give false.
        return (!ResourceHelper.getBoolean(mContext, "global_tc_required")
                || (getSharedPreferences("hotspotservice", MODE_PRIVATE)
                        .getInt("global-tc-accepted", 0) == 1));
    }

    /**
     * @return -1 declined, 0 no response, 1 accepted (or not required)
     */
    protected int getGlobalTCState() {
        if (!ResourceHelper.getBoolean(mContext, "global_tc_required").booleanValue()) {
            return (1);
        }
        // The stored value is returned as is. Values other than -1, 0 and 1 are reported as
        // "undefined" by getGlobalTCStateString().
        return (getSharedPreferences("hotspotservice", MODE_PRIVATE).getInt("global-tc-accepted", 0));
    }

    protected String getGlobalTCStateString() {
        switch (getGlobalTCState()) {
            case -1:
                return ("declined");
            case 0:
                return ("no-response");
            case 1:
                return ("accepted");
            default:
                return ("undefined");
        }
    }

    public void handleWifiDisabled() {
        // WiFi is off, so QoS state, scan results, the current network and scheduled scans are
        // dropped before the disable is classified.
        mHotspotQoE.resetQosScore();
        mHotspotQoE.resetQos();
        mHotspotQoE.resetWiFiStats();
        mHotspotQoE.resetMobileStats();
        cancelQosTest();
        setCurrentNetwork(null, null);
        getScanList().clear();
        mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);
        Hotspot.hotspotLog("HotspotService", "X-Radio clear wifi enable connection period");
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();
        HND.getInstance().cancelHNDNotificationAndDialog();
        if (isVpnPolicyEnabled()) {
            mVpnControllerPwf.vpnDisconnect();
        }
        Hotspot.hotspotLog("HotspotService", "WiFi disabled");
        setDisconnectOccurred();
        Hotspot.hotspotLog("HotspotService", "canceling scan tasks (wifi disabled)");
        cancelScanTask();

        WiFiManager wifiManager = mWm;
        // A tethering access point or airplane mode also turns station WiFi off, so in those
        // states nothing here runs: no disable is counted, no back-off is set and no location
        // trigger is scheduled.
        if (((wifiManager == null) || !wifiManager.isWifiApEnabled())
                && !HotspotRadioControl.isAirplaneMode(mContext)) {

            // Every counted disable goes to exactly one counter, chosen by the app-disabled flag.
            if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
                mHotspotRadioControl.setWifiDisabledByAppCount(
                        mHotspotRadioControl.getWifiDisabledByAppCount() + 1);
            } else {
                mHotspotRadioControl.setWifiDisabledByUserCount(
                        mHotspotRadioControl.getWifiDisabledByUserCount() + 1);
            }

            if (mHotspotRadioControl.isRadioControlOn()) {
                if (!HotspotRadioControl.isWifiAppDisabled(mContext)) {
                    mHotspotRadioControl.userDisabledWifi(mContext);
                    Hotspot.hotspotLog("HotspotService", "X-Radio Wifi disabled by user");
                    HotspotRadioControl.setWifiUserDisabled(mContext, true);
                    if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                        // The app timeout is cleared first so that only the user timeout governs
                        // when WiFi may be re-enabled.
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mHotspotRadioControl.setWifiDisabledTimeoutPeriod();
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio User manually disabled wifi, will not enable until "
                                        + new Date(mHotspotRadioControl.getWifiDisabledTimeoutPeriod()));
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    } else {
                        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
                    }
                } else {
                    mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
                    // mIntentDisabledWifi is one-shot and is cleared once consumed. Neither an
                    // intent nor a power event applies the app back-off; any other app disable
                    // does.
                    if (mIntentDisabledWifi) {
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mIntentDisabledWifi = false;
                    } else if (mHotspotRadioControl.wifiDisabledAtPowerEvent()) {
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio Application disabled wifi based on power event, no back off applied");
                    } else {
                        mHotspotRadioControl.setWifiAppDisabledTimeoutPeriod();
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio Application disabled wifi, will not enable until "
                                        + new Date(mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod()));
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    }
                }
            }

            HotspotRadioControl.setWifiAppEnabled(mContext, false);
            if (!HotspotRadioControl.isAirplaneMode(mContext)
                    && ((mWm == null) || !mWm.isWifiApEnabled())) {
                resetScanCounters();
            }

            /* earliest time at which wifi may be enabled again, 0 if none */
            long disabledTimeout;
            // Earliest time WiFi may come back on. This is the app back-off when the app turned
            // WiFi off, otherwise the user back-off when user disabling is enabled, otherwise 0
            // for no limit.
            if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
                disabledTimeout = mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
            } else if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                disabledTimeout = mHotspotRadioControl.getWifiDisabledTimeoutPeriod();
            } else {
                disabledTimeout = 0L;
            }

            if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()
                    && !HotspotRadioControl.isAirplaneMode(mContext)
                    && !HotspotRadioControl.isAPMode(mContext)
                    && autoConnectEnabled() && !passiveMode()
                    && !mHotspotRadioControl.belowNecessaryBatteryLevel()
                    && (mHotspotConnectionHistory != null)
                    && !mHotspotConnectionHistory.isDisabled()
                    && !mHotspotConnectionHistory.isEmpty()) {

                HotspotConnectionHistory.WifiEnablerTask task =
                        new HotspotConnectionHistory.WifiEnablerTask(true, this);
                long nextScheduleTime = task.getNextScheduleTime();
                if (nextScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                    HotspotScheduler.HotspotSchedulerItem schedulerItem = task.getSchedulerItem();
                    // A pending back-off wins over the task's own next time. The enabler task then
                    // fires at the end of the back-off rather than earlier.
                    if (disabledTimeout > 0L) {
                        mHotspotScheduler.rescheduleItem(schedulerItem.getType(), disabledTimeout);
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio Location Trigger: scheduling task for " + new Date(disabledTimeout));
                    } else {
                        mHotspotScheduler.rescheduleItem(schedulerItem, nextScheduleTime);
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio Location Trigger: scheduling task for " + new Date(nextScheduleTime));
                    }
                    // Attempt and back-off periods restart only when a valid schedule time was
                    // found.
                    mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                    mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
                } else {
                    Hotspot.hotspotLog("HotspotService", "invalidate schedule time for WifiEnablerTask");
                }
            }
        }
    }

    public void handleWifiEnabled() {
        setCurrentNetwork(null, null);
        mLoginRunning = false;
        mHotspotQoE.resetWiFiStats();
        mHotspotQoE.resetMobileStats();
        mHotspotQoE.resetQosScore();
        mIntentDisabledWifi = false;
        mHotspotRadioControl.setWifiDisabledAtPowerEvent(false);
        getScanList().clear();
        trimPreferredList(-1, true);

        // mClearBlacklist is reset after it is handled, whether or not the blacklist was actually
        // cleared, so a request is honoured at most once.
        if (mClearBlacklist) {
            // With none of the disabling filters active, the blacklist is always cleared. With any
            // of them active, it is cleared only when WiFi was not turned on by the app.
            if (!mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")
                    && !mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low")
                    && !mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (2)");
                clearBlacklist();
            } else if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (1)");
                clearBlacklist();
            } else {
                Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (1)");
            }
            setClearBlacklist(false);
        } else {
            Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (2)");
        }

        // A user enable also resets the last trigger and connection type to 0.
        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
            mHotspotRadioControl.setWifiEnabledByAppCount(
                    mHotspotRadioControl.getWifiEnabledByAppCount() + 1);
        } else {
            mHotspotRadioControl.setWifiEnabledByUserCount(
                    mHotspotRadioControl.getWifiEnabledByUserCount() + 1);
            mHotspotRadioControl.setLastTriggerType(0);
            mHotspotRadioControl.setLastConnectionType(0);
        }
        // WiFi is on, so the periodic radio check and any pending enabler task are no longer
        // needed.
        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);

        // Scanning is scheduled only when not already connected to WiFi.
        if (!CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService", "handleWifiEnabled scheduling scanning");
            scheduleScanTask(true);
        }
        activeQosTest();

        if (mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")
                || mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low")
                || mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
            if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by user");
                Hotspot.hotspotLog("HotspotService", "X-Radio clear wifi enable connection period");
                mHotspotRadioControl.clearWifiEnableConnectionPeriod();
            } else {
                Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by app");
            }
            // Both disabled flags and both timeouts are cleared whoever enabled WiFi.
            HotspotRadioControl.setWifiAppDisabled(mContext, false);
            HotspotRadioControl.setWifiUserDisabled(mContext, false);
            mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
            mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
        }

        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()
                && (mHotspotConnectionHistory != null)
                && !mHotspotConnectionHistory.isDisabled()) {
            mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
            mHotspotConnectionHistory.clearUnAcceptableLocationBackoffPeriod();
            mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
            mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
        }
    }

    public boolean haveLocationPermission() {
        // Up to API 22 permissions are granted at install time, so these checks pass there. The
        // short circuit keeps checkSelfPermission, which exists from API 23, from being called on
        // older levels. 0 is PERMISSION_GRANTED.
        return ((Build.VERSION.SDK_INT <= 22)
                || (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0));
    }

    public boolean havePhoneStatePermission() {
        // ContextCompat performs the check on every API level.
        return (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == 0);
    }

    public boolean haveScanPermission() {
        // Scanning accepts either fine or coarse location, while haveLocationPermission() needs
        // fine.
        return ((Build.VERSION.SDK_INT <= 22)
                || (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0)
                || (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0));
    }

    /**
     * On a version change keep the old log files under a time stamped name.
     */
    void initLog() {
        // A first run, seen as an empty stored version, also moves the logs. For example, at
        // 1700000000 seconds "my_app.txt" becomes "my_app_1700000000.txt". The version is stored
        // only after the moves, so an interruption before that repeats them on the next start.
        String lastVersion = getLastVersion();
        if (lastVersion.isEmpty() || !lastVersion.equals(Hotspot.hotspotVersion())) {
            Long seconds = System.currentTimeMillis() / 1000L;
            moveLogInSDRoot(getLogFileName(),
                    getLogFileName().replace(".txt", "_" + seconds.toString() + ".txt"));
            moveLogInSDRoot("ds_eval_mode.txt",
                    "ds_eval_mode.txt".replace(".txt", "_" + seconds.toString() + ".txt"));
            setLastVersion(Hotspot.hotspotVersion());
        }
        convertLogFileName();
    }

    public void initUsageSummary() {
        Hotspot.hotspotLog("HotspotService", "Initializing usage summary alarms");
        scheduleDailyAlarm();
        scheduleWeeklyAlarm();
        scheduleMonthlyAlarm();
    }

    public void initWifiScan() {
        // The static selector is used, so this works even before mWm has been selected. A null
        // manager skips the scan.
        WiFiManager manager = HotspotRadioControl.selectWiFiManager(mContext);
        if (manager != null) {
            Hotspot.hotspotLog("HotspotService", "initWifiScan: doing one-off scan to get latest results ");
            manager.startScan();
        }
    }

    /**
     * @param ssid the network SSID
     * @return true if the specified SSID is a carrier preferred network
     */
    public boolean isCarrierPreferred(SSID ssid) {

        // The policy value is a comma separated list whose entries are trimmed before comparison,
        // so "NetA, NetB" matches NetB. A null or blank value gives false. ssid must be non-null
        // whenever the list has entries.
        String partnerNetworks = mHotspotPolicy
            .getValueString("preferred-partners-networks");
        if ( (partnerNetworks != null)
         &&  (partnerNetworks.trim().length() != 0) ) {

            String[] preferredArray = partnerNetworks.trim().split(",");
            for (int i = 0; i < preferredArray.length; i++) {
                if (ssid.equals(preferredArray[i].trim())) {
                    return (true);
                }
            }
        }
        return (false);
    }

    public boolean getVpnRegistered() {
        // False until registration is stored.
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        return (prefs.getBoolean(
                "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED",
                false));
    }

    /**
     * All getShared overloads read the "hotspotservice" preferences, so keys are shared with the
     * other getters here.
     */
    public boolean getShared(String stat, boolean defaultValue) {
        return (getSharedPreferences("hotspotservice", MODE_PRIVATE).getBoolean(stat, defaultValue));
    }

    public String getShared(String stat, String defaultValue) {
        return (getSharedPreferences("hotspotservice", MODE_PRIVATE).getString(stat, defaultValue));
    }

    public long getShared(String stat, long defaultValue) {
        return (getSharedPreferences("hotspotservice", MODE_PRIVATE).getLong(stat, defaultValue));
    }

}
