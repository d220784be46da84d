package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android Service that handles action intents through onHandleIntent. The analytics manager,
 * context and the two network-change flags are static, so every instance of the service shares
 * them.
 */
public class HotspotService extends Service {
    private static MobileAnalyticsManager mAwsAnalytics;
    private static Context mContext = null;
    /**
     * Both flags are only ever raised here: NetworkState sets both, and WifiNetworkState sets only
     * this one.
     */
    private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
    private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
    private NetworkInfo mNetworkStateChangeInfo;
    private HotspotSessionReporter mSessionReporter;
    private Hotspot mHotspot = null;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private boolean mIntentDisabledWifi = false;
    private WiFiManager mWm = null;
    public boolean mEulaNoticeDisplayed = false;
    private HotspotOftSeenStore mOftSeenStore = null;
    private String mTCSsid = null;
    private String mTCBssid = null;
    private Bundle mTCBundle = null;
    private boolean mDoingPassiveModeReport = false;
    /**
     * Holds the start id of the last intent that ran to the end of onHandleIntent.
     */
    private AtomicInteger mStartId = new AtomicInteger(0);
    /**
     * Starting at 1 means the first APState intent is dropped and the second one is handled. The
     * pattern repeats: drop, handle, drop, handle.
     */
    private int numAPStateChangeReceived = 1;
    private HotspotPolicy mHotspotPolicy = null;

    /**
     * Handles one service intent, choosing the work by its action string. A null action is handled
     * as Login. Any action that doesn't match is ignored but still reaches the final startId and
     * wake-up steps. Every exception is logged and swallowed, which also skips those final steps.
     */
    protected void onHandleIntent(Intent intent, int startId) {
        try {
            // Always reload the EULA notice state
            SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
            mEulaNoticeDisplayed = sp.getBoolean("eula-notice-displayed", false);

            int field;

            String action = intent.getAction();

            // Check to see if global EULA has been accepted, if not, alert the user
            if (!getGlobalTCAccepted() && !mEulaNoticeDisplayed) {
                HotspotNotificationManager nm = HotspotNotificationManager.getInstance();
                nm.showGlobalEULA();
            }

            if (action == null) {
                Hotspot.hotspotLog("HotspotService", "null action");
                // A start intent with no action therefore behaves like an explicit Login.
                action = "com.ixvirio.hotspot.HotspotService.Login";
            }

            // Send any pending aggregate report
            if (handleAggregateReport()) {
                hotspotAggregateReport();
            }

            Hotspot.hotspotLog("HotspotService", "onStart: " + action);

            if (action.equals("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired")) {
                runSchedulerNow(false);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {
                boolean upgrade = intent.getBooleanExtra("upgrade", false);

                if (upgrade) {
                    // On upgrade the current session is dropped before the new login request is
                    // set.
                    mHotspot.hotspotDisconnect(true);
                }
                boolean manualLogin = intent.getBooleanExtra("manual_login", false);
                // Set before setHotspotLogin so that login uses the bypass value from this intent.
                setBypassBlacklist(manualLogin);
                Hotspot.hotspotLog("HotspotService", "external login set bypassBlacklist to " + manualLogin);
                setHotspotLogin("Service Login");
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AlarmTask")) {
                String task_string = intent.getStringExtra("task");
                Hotspot.hotspotLog("HotspotService", 4, "SERVICE ALARM TASK : " + task_string);
                doAlarmTask(intent);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
                setHotspotLogout();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
                setDisconnectOccurred();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
                setProfileUpdate();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
                setLocationAvail();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
                mNetworkStateChange.set(true);
                mMobileStateChange.set(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.WifiNetworkState")) {
                NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                // The info is stored before the flag is raised, so the new info is already in
                // place once the flag reads true.
                mNetworkStateChangeInfo = ni;
                Hotspot.hotspotLog("HotspotService", "Setting mNetworkStateChange to true");
                mNetworkStateChange.set(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
                // Falls back to 4 when the sender left the extra out.
                field = intent.getIntExtra("wifi_state", 4);
                HotspotConnectivityManager hcm = HotspotConnectivityManager.getInstance();
                hcm.setWiFiState(field);

                // run the scheduler to see if we need to start
                // scanning
                // or connecting state changes.
                runSchedulerNow(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
                clearBlacklist();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {
                boolean permanent = intent.getBooleanExtra("permanent", false);
                blacklistCurrentConnection(permanent);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");
                boolean permanent = intent.getBooleanExtra("permanent", false);

                Hotspot.hotspotLog("HotspotService", "Processing intent SERVICE_ADD_BLACKLIST");

                // One identifier is enough to act on a named network. Only when both are null does
                // it fall back to the current connection. With permanent set, the network is
                // disabled instead of being blacklisted.
                if (ssid != null || bssid != null) {
                    if (permanent) {
                        doDisableNetwork(ssid, bssid);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "Black listing because requested to do so by an intent");
                        addToBlacklist(ssid, bssid);
                    }
                } else
                    blacklistCurrentConnection(permanent);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");
                boolean blacklist = intent.getBooleanExtra("blacklist", false);

                doConnectTo(ssid, bssid, blacklist);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
                // disconnect any existing network and disable it.

                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");

                doDisableNetwork(ssid, bssid);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");

                deleteFromBlacklist(ssid, bssid);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
                // Acts only when all three T&C fields are set. Otherwise the intent does nothing.
                // The network is blacklisted before the notification is shown.
                if (mTCSsid != null && mTCBssid != null && mTCBundle != null) {
                    Hotspot.hotspotLog("HotspotService", "Black listing because displaying T&C");

                    addToBlacklist(mTCSsid, mTCBssid);
                    HotspotNotificationManager nm = HotspotNotificationManager.getInstance();

                    int status_type = ResourceHelper.getId(mContext, "status_alert");
                    nm.displayTCNotification(selectMessage("old_hotspot_tc_notification",
                            "R.string.hotspot_tc_notification"), CoreUtils.unhexString(mTCSsid), status_type, mTCBundle);
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
                // Enable the easywifi network locally when asked to wake the service
                if (intent.getBooleanExtra("wake_service", false)) {
                    mHotspot.hotspotEasywifiNetworkEnableLocally();
                }
                // Check if service phone number update has happened.
                if (hasNumberChanged()) {
                    doHotspotRegister(153);
                    setSignupComplete(false);
                }

                // Handle wifi enabled triggers
                this.checkRCWifiTiggers();

                // Initiate radio monitor if wifi is not enabled.
                if ((mWm == null || !mWm.isWifiEnabled())
                        && this.mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                }

                WifiInfo wifiInfo = mWm.getConnectionInfo();
                if (wifiInfo != null) {
                    // Reconnects only when the supplicant is in DISCONNECTED. Any other state is
                    // left alone.
                    if (wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED)
                        this.reconnect();
                }

                // run the scheduler to see if we need to start
                // scanning or connecting state changes.
                runSchedulerNow(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
                onEulaChange(intent);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
                Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
                mDoingPassiveModeReport = true;
                setTestNetwork();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {
                this.mSessionReporter.onShutDown();
                this.mHotspotRadioControl.onShutDown();
                resetState();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
                resetState();
                setFirstScanProcessed(false);
                // Boot begins as though one report had already failed.
                setReportFailures(1); // initial state is seen as one failed
                                      // report.
                getScanList().clear();
                trimPreferredList(-1, true);
                // Clear the registration status if registration is not complete.
                if (getGlobalTCAccepted() && getRegState() != 150) {
                    SharedPreferences sp1 = mContext.getSharedPreferences("hotspot", 0);
                    SharedPreferences.Editor editor = sp1.edit();
                    saveString(editor, "registration-status", null);
                    editor.commit();
                }

                // Cancel notification if OFT SEEN is pending
                if (getGlobalTCAccepted() && mOftSeenStore.isNotificationPending()) {
                    HND hnd = HND.getInstance();
                    hnd.cancelHNDNotificationAndDialog();
                }

                // Adaptive auto connect: turn auto-connect back on at boot
                if (ResourceHelper.getBoolean(mContext, "use_adaptive_auto_connect_setting")) {
                    // commit writes synchronously, so auto-connect is stored before the next step
                    // runs.
                    getSharedPreferences("hotspotservice", 0).edit().putBoolean("auto-connect", true).commit();
                }

                // Clear the blacklist at every boot
                Hotspot.hotspotLog("HotspotService", "Boot complete: clearing blacklist");
                clearBlacklist();

                if (getGlobalTCAccepted()) {
                    mHotspotRadioControl.rebootRadioMonitorAlarm();
                }
                // Clear any wifi enable period related state information.
                mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                if (mHotspotConnectionHistory != null) {
                    mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                }

                // Because && binds tighter than ||, the T&C check guards only the manual-disabling
                // filter. The battery-low policy or user-disabling alone can satisfy the first
                // part. Wifi must also be off, or mWm null, and the periodic check must be
                // enabled.
                if (((getGlobalTCAccepted()
                        && mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")
                        || mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low"))
                        || mHotspotRadioControl.isRadioControlUserDisablingEnabled())
                        && (mWm == null || !mWm.isWifiEnabled())
                        && this.mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                    // The periodic check is scheduled only when the enable attempt returns false.
                    if (!(this.mHotspotRadioControl.triggerEnableWifi(2, false))) {
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    }
                }

                // Check to enable wifi on reboot
                if (getGlobalTCAccepted() && mHotspotPolicy.getValueBoolean("wifi-control-enable-at-reboot")
                        && mHotspotRadioControl.isRadioControlOn()) {
                    mHotspotRadioControl.triggerEnableWifi(8, false);
                }

                // Check if T&c is accepted and wifi is not
                // enabled, then start periodic monitor
                if (getGlobalTCAccepted() && (mWm == null || !mWm.isWifiEnabled())
                        && this.mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                }

                setEulaScreenDisplayedState(false);
                mEulaNoticeDisplayed = false;
                SharedPreferences sp3 = getSharedPreferences("hotspotservice", 0);
                SharedPreferences.Editor edit3 = sp3.edit();
                edit3.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
                edit3.commit();

                rebootEULANoticeAlarm();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")) {
                Hotspot.hotspotLog("HotspotService", "SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED: resetting notification ");
                mOftSeenStore.setNotificationPending(null, null, false);
                mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
                        mOftSeenStore.getPendingNotificationBSSID(), System.currentTimeMillis());
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")) {
                scheduleEULANoticeAlarm();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
                // Runs only while wifi is off, or mWm is null, and radio control is on.
                if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()) {
                    /*
                     * Power connected while wifi is off: trigger the wifi
                     * enable process.
                     */
                    Hotspot.hotspotLog("HotspotService", "X-Radio: Power connected, attempting to enable WiFi");
                    if (mHotspotRadioControl.triggerEnableWifi(2, false)) {
                        if (mHotspotPolicy
                                .getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                            mHotspotRadioControl.initializeRadioControlPowerDisconnectedScans();
                        }
                        // Recorded only after a successful enable. PowerDisconnected checks this
                        // flag before it turns wifi off.
                        mHotspotRadioControl.setWifiEnabledAtPowerEvent(true);

                        if (mHotspotRadioControl.isRadioControlUSBChargerEnabled()) {
                            mHotspotRadioControl.initializeRadioControlScans();
                        }
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected")) {
                /*
                 * Power disconnected: trigger the disable wifi process if wifi
                 * was enabled by the app and a power event and we are not
                 * connected.
                 */
                if ((mWm == null || mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()) {
                    // Wifi is disabled only when all three hold: the app enabled it, that happened
                    // at a power event, and no wifi connection is up.
                    if (HotspotRadioControl.isWifiAppEnabled(mContext) && mHotspotRadioControl.wifiEnabledAtPowerEvent()
                            && !CoreUtils.isWifiConnected(mContext, null)) {
                        /*
                         * If the policy asks for it, only disable wifi when the
                         * battery level is at or below the threshold.
                         */
                        Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was enabled by app and power event");
                        if (mHotspotPolicy
                                .getValueBoolean("wifi-control-check-battery-level-on-power-disconnect")) {
                            /*
                             * Get the battery level based on the last sticky
                             * broadcast for Intent ACTION_BATTERY_CHANGED
                             */
                            Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(
                                    Intent.ACTION_BATTERY_CHANGED));

                            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            // scale is a double, so level / scale below is a floating-point
                            // division and not truncated. For example, level 15 and scale 100 give
                            // 0.15, which becomes 15.0 percent.
                            double scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                            // When either extra is missing (-1) or scale is 0, nothing is done.
                            // Wifi stays on and the power-event flags are left as they were.
                            if (level >= 0 && scale > 0) {
                                double batteryPct = level / scale;
                                double batteryLevelPct = batteryPct * 100.0;
                                int batteryThreshold = mHotspotPolicy
                                        .getValueInteger("radio-control-battery-level-threshold");
                                // The threshold is inclusive. A level exactly at the threshold
                                // disables wifi.
                                if (batteryLevelPct <= batteryThreshold) {
                                    Hotspot.hotspotLog("HotspotService",
                                            "X-Radio: Power disconnected, disabling WiFi, battery level below threshold");
                                    mHotspotRadioControl.setWifiDisabledAtPowerEvent(true); // flag
                                                                                            // as
                                                                                            // disabled
                                                                                            // by
                                                                                            // power
                                                                                            // event
                                    mHotspotRadioControl.triggerDisableWifi(2);
                                    mHotspotRadioControl.setWifiEnabledAtPowerEvent(false); // reset
                                                                                            // the
                                                                                            // power
                                                                                            // event
                                                                                            // enable
                                                                                            // flag
                                    if (mHotspotPolicy
                                            .getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                                        mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
                                    }
                                    mHotspotRadioControl.cancelRadioControlScans();
                                } else {
                                    Hotspot.hotspotLog("HotspotService",
                                            "X-Radio: Power disconnected, not disabling WiFi, battery level above threshold");
                                }
                            }
                        } else {
                            // With the battery check off, wifi is left on. The power-event flag is
                            // still cleared, so a later PowerDisconnected won't disable wifi until
                            // another PowerConnected enables it.
                            Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected");
                            Hotspot.hotspotLog("HotspotService", String.format("X-Radio: %s is false, not disabling wifi",
                                    "wifi-control-check-battery-level-on-power-disconnect"));
                            mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
                            if (mHotspotPolicy
                                    .getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                                mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
                            }
                            mHotspotRadioControl.cancelRadioControlScans();
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio: Power disconnected: Wifi was connected or was not enabled by app or was not enabled at power connected");
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    // A missing type is passed on as -1.
                    int type = intent.getIntExtra("type", -1);
                    boolean external = intent.getBooleanExtra("external", false);
                    if (mHotspotRadioControl.triggerEnableWifi(type, external)) {
                        // Only init scans if the signal based feature or the no
                        // service feature was enabled
                        if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled()
                                || mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
                            mHotspotRadioControl.initializeRadioControlScans();
                        }
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    // The flag is set before the disable is triggered.
                    mIntentDisabledWifi = true;
                    mHotspotRadioControl.triggerDisableWifi(11);
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")) {
                // track the number of scans for external trigger
                int externalTriggerScans = mHotspotPolicy
                        .getValueInteger("scan-list-hysteresis-valid-limit")
                        + mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;
                mHotspotRadioControl.setRemainingExternalTriggerScans(externalTriggerScans);
                mHotspotRadioControl.setInitialExternalTriggerScans(externalTriggerScans);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    /*
                     * Do not get Signal Strength while on WiMAX.
                     */
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // This early return still signals the service thread, but it skips the startId
                    // update at the end.
                    if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIMAX) {
                        checkServiceThread();
                        signalWaitObject();
                        return;
                    }

                    TelephonyManager tm = null;
                    boolean networkTypeGSM = false;
                    boolean isGSM = true;
                    boolean isLTE = false;

                    // Check if device can support telephony signal strength
                    // callbacks
                    try {
                        // This is the app's own TelephonyManager. The platform class is named in
                        // full further down. isGSM keeps its default of true until the network
                        // type is read.
                        tm = new TelephonyManager(mContext);
                        networkTypeGSM = tm.isNetworkTypeGSM();
                        isLTE = tm.isNetworkTypeLTE();
                        isGSM = networkTypeGSM;
                    } catch (ClassNotFoundException e) {
                        // no telephony support, bail out
                        checkServiceThread();
                        signalWaitObject();
                        return;
                    } catch (TelephonyManager.NetworkTypeUnknownException e1) {
                        // unknown network type, fall back on the phone type;
                        // bail out if the phone type is unknown too
                        try {
                            isGSM = tm.isPhoneTypeGSM();
                        } catch (TelephonyManager.PhoneTypeUnknownException e) {
                            checkServiceThread();
                            signalWaitObject();
                            return;
                        }
                    } catch (Throwable t) {
                        // fall back on the network type of the platform
                        // TelephonyManager
                        Object objref = null;
                        objref = getSystemService(Context.TELEPHONY_SERVICE);
                        if (objref != null) {
                            android.telephony.TelephonyManager mainTM = (android.telephony.TelephonyManager) objref;

                            int networkType = mainTM.getNetworkType();
                            // Maps the platform network type onto the two flags. LTE sets isLTE.
                            // The GPRS to HSPAP family sets isGSM. Everything else, including
                            // unknown and the CDMA/EVDO family, clears both, so the CdmaDbm extra
                            // is read below.
                            switch (networkType) {
                            case android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                isGSM = false;
                                isLTE = false;
                                break;
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
                                isGSM = false;
                                isLTE = false;
                                break;
                            case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
                                isGSM = false;
                                isLTE = true;
                                break;
                            case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
                                isGSM = true;
                                isLTE = false;
                                break;
                            case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
                            default:
                                isGSM = false;
                                isLTE = false;
                                break;
                            }
                        } else {
                            // With no platform service, isGSM falls back to whatever was read
                            // before the failure. That is false if the first call itself threw.
                            isGSM = networkTypeGSM;
                        }
                    }

                    // A missing extra leaves -1, which is then compared against the threshold as
                    // if it were a reading.
                    int defaultSignal = -1;
                    if (isLTE) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for LTE device");
                        defaultSignal = -1;
                        defaultSignal = intent.getIntExtra("LteRsrp", defaultSignal);
                    } else if (isGSM) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
                        defaultSignal = -1;
                        defaultSignal = intent.getIntExtra("GsmSignalStrength", defaultSignal);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
                        defaultSignal = -1;
                        defaultSignal = intent.getIntExtra("CdmaDbm", defaultSignal);
                    }
                    /*
                     * Before checking the signal, check that the cell service
                     * feature is not enabled, or if enabled, we have cell
                     * service.
                     */
                    if (!mHotspotRadioControl.isCellService(mContext, mHotspotPolicy)) {
                        // No cell service, enable wifi.
                        if (mHotspotRadioControl.triggerEnableWifi(3, false)) {
                            // Only init scans if the signal based feature or the
                            // no service feature was enabled
                            if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled()
                                    || mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
                                mHotspotRadioControl.initializeRadioControlScans();
                            }
                        }
                    } else if (isLTE) {
                        /*
                         * check against the RSRP threshold defined in policy
                         */
                        if (defaultSignal < mHotspotPolicy.getValueInteger("radio-control-lte-rsrp-signal-threshold")) {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
                            mHotspotRadioControl.doPeriodicCheck();
                        }
                    } else {
                        if (defaultSignal < mHotspotPolicy.getValueInteger("radio-control-signal-strength-threshold")) {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
                            mHotspotRadioControl.doPeriodicCheck();
                        }
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    int type = intent.getIntExtra("type", -1);

                    // Type 3 goes straight to the no-cell-service path. For types 4 and 5, a true
                    // result from checkTelephonySignal enables wifi with the alarm's own type, and
                    // false falls through to the no-cell-service path.
                    if (type == 3) {
                        mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
                    } else if (type == 4 || type == 5) {
                        if (mHotspotRadioControl.checkTelephonySignal()) {
                            if (mHotspotRadioControl.triggerEnableWifi(type, false)) {
                                // Only init scans if the signal based feature or
                                // the no service feature was enabled
                                if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled()
                                        || mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
                                    mHotspotRadioControl.initializeRadioControlScans();
                                }
                            }
                        } else {
                            /*
                             * no cell service, trigger wifi if needed.
                             */
                            mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Poor Signal Alarm Fired, unknown type");
                    }

                    /*
                     * In all cases, reset the poor signal alarm state.
                     */
                    mHotspotRadioControl.signalLowAlarmTriggered();
                }

            } else if (action.equals("com.ixvirio.hotspot.HotspotService.APState")) {
                /*
                 * Only every second AP state event is handled.
                 */
                if (numAPStateChangeReceived != 0) {
                    numAPStateChangeReceived = 0;
                    return;
                } else {
                    numAPStateChangeReceived = 1;
                }

                boolean ap_state = intent.getBooleanExtra("enabled", false);
                // When AP is disabled while airplane mode is on, nothing changes.
                if (ap_state) {
                    // AP enabled: turn off radio control
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(false);
                    }
                } else if (!HotspotRadioControl.isAirplaneMode(mContext)) {
                    // Device is not in airplane mode and AP is disabled. Set
                    // the radio control.
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(true);
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AirplaneModeChange")) {
                boolean airplane_mode = intent.getBooleanExtra("state", false);
                // Both branches act only while radio control is already on.
                if (airplane_mode) {
                    // set radio control state to off
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(false);
                    }
                } else {
                    // turn on the monitor
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(true);
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired")) {
                // With no analytics manager the alarm is ignored.
                if (mAwsAnalytics != null) {
                    AnalyticsEvent dailyEvent = mAwsAnalytics.getEventClient().createEvent("DailyStatus")
                            .withAttribute("uuid", mHotspot.hotspotUuid())
                            .withAttribute("eula", getGlobalTCStateString())
                            .withAttribute("android_version", Build.VERSION.RELEASE)
                            .withAttribute("lib_version", Hotspot.hotspotVersion())
                            .withAttribute("pkg_name", getPackageName())
                            .withAttribute("pkg_version", packageVersion())
                            .withAttribute("installer", appInstaller());
                    // Permission info is added only on API 23 and later, where permissions are
                    // granted at runtime.
                    if (Build.VERSION.SDK_INT > 22) {
                        addPermissionsInfo(dailyEvent);
                    }
                    Hotspot.hotspotLog("HotspotService", "Analytics Event: " + dailyEvent.toString());
                    EventClient eventClient = mAwsAnalytics.getEventClient();
                    // recordEvent queues the event, and submitEvents sends the queue.
                    eventClient.recordEvent(dailyEvent);
                    eventClient.submitEvents();
                }
            }

            // Recorded only after the action has run. The service thread is checked before waiters
            // are signalled.
            mStartId.set(startId);
            checkServiceThread();
            signalWaitObject();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

}
