/*
 * Decides when the app itself switches the Wi-Fi radio on or off. Each trigger goes through
 * triggerEnableWifi, which checks the feature bit, airplane and access-point mode, the back-off
 * periods and the current Wi-Fi state. Only then does it record flags, the trigger type and the
 * enable period in preferences and ask the platform to switch Wi-Fi on. While Wi-Fi is off, a
 * SchedulerForRadioControl runs doPeriodicCheck, which tries power, cell service, signal and the
 * end of the disable period in that order. Periods are stored as epoch-millisecond deadlines, with
 * -1 meaning none; scan budgets live only in fields.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Wi-Fi radio control ("X-Radio"): decides when the Wi-Fi radio is switched on or off, and
 * whether the SIM's carrier may use the service at all.
 * <p>
 * Trigger codes: 1 user activity, 2 power connected, 3 no cell service, 4 and 5 poor signal,
 * 6 battery, 7 location history, 8 reboot, 9 none, 10 disable period over, 11 intent.
 * <p>
 * The policy value radio-control-enable-disable switches radio control on (any value but 0) and
 * chooses its features as bits: 1 user activity (screen unlock), 2 USB charger, 4 out of cell
 * service, 8 signal strength, 16 location history, 32 periodic check, 64 user disabling.
 * Radio-control state lives in the "hotspotservice" preferences.
 */
public class HotspotRadioControl {
    private static final String TAG = "HotspotRadioControl";
    private static final String PREFS = "hotspotservice";

    public static final int FEATURE_SCREEN_LOCKING = 1;
    public static final int FEATURE_USB_CHARGER = 2;
    public static final int FEATURE_STATE_OUT_SERVICE = 4;
    public static final int FEATURE_SIGNAL_STRENGTH = 8;
    public static final int FEATURE_LOCATION_HISTORY = 16;
    public static final int FEATURE_PERIODIC_CHECK = 32;
    public static final int FEATURE_USER_DISABLING = 64;

    /**
     * Indexed by trigger code, 0 to 11, so 4 and 5 share a name; nameForTrigger guards the index.
     */
    private static final String[] TRIGGER_NAMES = { "none", "user activity", "power connected",
            "no cell service", "poor signal", "poor signal", "battery", "location history", "reboot",
            "none", "disable period", "intent" };

    private static final String KEY_WIFI_APP_ENABLED = "wifi-app-enabled";
    private static final String KEY_WIFI_APP_DISABLED = "wifi-app-disabled";
    private static final String KEY_WIFI_USER_DISABLED = "wifi-user-disabled";
    private static final String KEY_LAST_TRIGGER = "radio-control-last-trigger";
    private static final String KEY_LAST_CONNECTION = "radio-control-last-connection-type";
    private static final String KEY_LAST_DISABLE = "radio-control-last-disable-type";
    private static final String KEY_ENABLE_PERIOD = "radio-control-enable-connection-period";
    private static final String KEY_DISABLE_PERIOD = "radio-control-disable-connection-period";
    private static final String KEY_DISABLED_TIMEOUT = "radio-control-user-disabled-timeout";
    private static final String KEY_APP_DISABLED_TIMEOUT = "radio-control-app-disabled-timeout";
    private static final String KEY_ENABLED_BY_APP = "wifi-enabled-by-app-count";
    private static final String KEY_ENABLED_BY_USER = "wifi-enabled-by-user-count";
    private static final String KEY_DISABLED_BY_APP = "wifi-disabled-by-app-count";
    private static final String KEY_DISABLED_BY_USER = "wifi-disabled-by-user-count";

    /**
     * Static and volatile so any thread, with or without an instance, can read the flags an
     * external trigger sets.
     */
    private static volatile boolean sExternalTriggerNeedsConnectingResponse = false;
    private static volatile boolean sExternalTriggerNeedsScanningResponse = false;

    private final HotspotService mHotspotService;
    private final Context mContext;
    private final AnalyticsReporter mAnalyticsReporter;
    /**
     * The one periodic-check scheduler of this instance, reset by
     * schedulePeriodicRadioControlCheck and stopped by cancelPeriodicRadioControlCheck and
     * onShutDown.
     */
    private final SchedulerForRadioControl mPeriodicCheck = new SchedulerForRadioControl(false);

    /**
     * Scan budgets; -1 means no budget is running, which is also what the cancel methods set.
     */
    private int mRemainingScreenUnlockScans = -1;
    private int mRemainingExternalTriggerScans = -1;
    private int mInitialExternalTriggerScans = -1;
    private int mRemainingPowerDisconnectScans = -1;
    private int mRemainingRadioControlScans = -1;
    private boolean mWifiEnabledAtPowerEvent = false;
    private boolean mWifiDisabledAtPowerEvent = false;
    private boolean mSignalLowAlarmPending = false;
    private int mRssiMin = 1;
    private int mRssiMax = 1;

    public HotspotRadioControl(HotspotService service, AnalyticsReporter analyticsReporter) {
        mHotspotService = service;
        // Falls back to the service itself when it has no separate context.
        mContext = service.getContext() != null ? service.getContext() : service;
        mAnalyticsReporter = analyticsReporter;
        // Needs the service's policy already loaded; without it the range stays at 1/1.
        restoreRssiRange();
    }

    // ---------------------------------------------------------------- carrier, platform state

    /**
     * True when the SIM's operator code (MCC+MNC) is one of the policy's
     * sim-lock-carrier-codes (a comma or space separated list). With no codes in the policy the
     * service is not locked to a carrier and every SIM is allowed; with codes but no SIM none is.
     */
    public static boolean isCarrierAllowed(Context context) {
        // Built from the context rather than taken from the service, so the check works without a
        // running service.
        String codes = new HotspotPolicy(context).getValueString(HotspotPolicy.KEY_SIM_LOCK_CARRIER_CODES);
        if (codes == null || codes.trim().length() == 0) {
            return true;
        }
        String simCode = null;
        try {
            // The wrapper failing to load counts as having no SIM, which is refused once carrier
            // codes are set.
            simCode = new TelephonyManager(context).getCarrierCode();
        } catch (ClassNotFoundException e) {
            // no telephony: no SIM
        }
        if (simCode == null || simCode.length() == 0) {
            return false;
        }
        // Splits on commas, semicolons and whitespace and needs an exact match; e.g. "310260,
        // 311480" allows SIM code 311480 but not 31148.
        for (String code : codes.trim().split("[,;\\s]+")) {
            if (code.equals(simCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Wi-Fi manager wrapper: the class the wifi_manager_class resource names (a WiFiManager
     * with a (Context) constructor), or WiFiManager itself. Null when none can be made.
     */
    public static WiFiManager selectWiFiManager(Context context) {
        String name = null;
        try {
            // Any failure to read the resource leaves name null, so the default class is used.
            name = ResourceHelper.getString(context, "wifi_manager_class");
        } catch (Throwable t) {
            // no resource provider: the default class
        }
        if (name == null || name.trim().length() == 0) {
            name = WiFiManager.class.getName();
        }
        try {
            // The named class needs a public (Context) constructor and must be a WiFiManager; any
            // failure, the cast included, is logged and gives null.
            Class<?> c = Class.forName(name.trim());
            return (WiFiManager) c.getConstructor(Context.class).newInstance(context);
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "selectWiFiManager: " + name + ": " + t.toString());
            return null;
        }
    }

    /**
     * Adds an open, WEP or PSK network for the profile to the platform's configured networks;
     * with connect set, the new network is enabled.
     */
    public static void addNetworkEntry(Context context, HotspotProfile profile, boolean connect) {
        WiFiManager wm = selectWiFiManager(context);
        if (wm == null || profile == null || profile.ssid == null) {
            return;
        }
        WifiConfiguration wc = new WifiConfiguration();
        // The platform expects a quoted SSID for a plain-text name; keys are quoted the same way,
        // as passphrase or plain-text key.
        wc.SSID = "\"" + profile.ssid + "\"";
        // A PSK takes precedence, so a profile with both keys is added as WPA-PSK and its WEP key
        // is ignored.
        if (profile.psk != null) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.preSharedKey = "\"" + profile.psk + "\"";
        } else if (profile.wepkey != null) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // WEP uses key management NONE with the key in slot 0, marked as the transmit key.
            wc.wepKeys[0] = "\"" + profile.wepkey + "\"";
            wc.wepTxKeyIndex = 0;
        } else {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int id = wm.addNetwork(wc);
        Hotspot.hotspotLog(TAG, "addNetworkEntry " + profile.ssid + " id " + id);
        // A negative id means the platform rejected the network; it is then neither enabled nor
        // reported to the caller.
        if (id >= 0 && connect) {
            wm.enableNetwork(id, true);
        }
    }

    /**
     * Turns off the platform's Wi-Fi watchdog, where the platform still has one and lets the app
     * write it.
     */
    public static void disableWifiWatchdog(Context context) {
        try {
            // Throwable also covers a missing write permission, which is only logged.
            Settings.Global.putInt(context.getContentResolver(), "wifi_watchdog_on", 0);
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "disableWifiWatchdog: " + t.toString());
        }
    }

    public static boolean isAirplaneMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isAPMode(Context context) {
        WiFiManager wm = selectWiFiManager(context);
        return wm != null && wm.isWifiApEnabled();
    }

    public static boolean isPowerConnected(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without registering anything.
        Intent battery = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private static int batteryPercent(Context context) {
        Intent battery = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percent; e.g. level 45 of scale 50 gives 90. -1 means unknown.
        return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }

    public static boolean isLTENetwork() {
        HotspotService hs = HotspotService.getInstance();
        if (hs == null) {
            return false;
        }
        try {
            // Any failure of the wrapper counts as not LTE.
            return new TelephonyManager(hs.getContext()).getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
        } catch (Throwable t) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isCellDataConnected() {
        HotspotService hs = HotspotService.getInstance();
        if (hs == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) hs.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ni != null && ni.isConnected();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isWifiAppEnabled(Context context) {
        return prefs(context).getBoolean(KEY_WIFI_APP_ENABLED, false);
    }

    public static void setWifiAppEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_WIFI_APP_ENABLED, enabled).commit();
    }

    public static boolean isWifiAppDisabled(Context context) {
        return prefs(context).getBoolean(KEY_WIFI_APP_DISABLED, false);
    }

    public static void setWifiAppDisabled(Context context, boolean disabled) {
        prefs(context).edit().putBoolean(KEY_WIFI_APP_DISABLED, disabled).commit();
    }

    public static void setWifiUserDisabled(Context context, boolean disabled) {
        prefs(context).edit().putBoolean(KEY_WIFI_USER_DISABLED, disabled).commit();
    }

    public static boolean getExternalTriggerNeedsConnectingResponse() {
        return sExternalTriggerNeedsConnectingResponse;
    }

    public static void setExternalTriggerNeedsConnectingResponse(boolean needs) {
        sExternalTriggerNeedsConnectingResponse = needs;
    }

    public static boolean getExternalTriggerNeedsScanningResponse() {
        return sExternalTriggerNeedsScanningResponse;
    }

    public static void setExternalTriggerNeedsScanningResponse(boolean needs) {
        sExternalTriggerNeedsScanningResponse = needs;
    }

    // ---------------------------------------------------------------- on/off and features

    private HotspotPolicy policy() {
        HotspotPolicy p = mHotspotService.getHotspotPolicy();
        // Falls back to a policy read from the context while the service holds none.
        return p != null ? p : new HotspotPolicy(mContext);
    }

    private SharedPreferences prefs() {
        return prefs(mContext);
    }

    /**
     * The user's (or app's) radio-control switch; until set, on when the policy enables it.
     */
    public boolean isRadioControlOn() {
        SharedPreferences sp = prefs();
        // A stored switch wins over the policy, in both directions.
        if (sp.contains(HotspotService.SETTINGS_RADIO_CONTROL)) {
            return sp.getBoolean(HotspotService.SETTINGS_RADIO_CONTROL, false);
        }
        // Only a positive policy value turns radio control on while nothing is stored.
        return policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_ENABLE_DISABLE) > 0;
    }

    /**
     * Switches radio control on or off for good (stored) and starts or stops its monitor.
     */
    public void turnRadioControl(boolean on) {
        Hotspot.hotspotLog(TAG, "X-Radio turnRadioControl " + on);
        prefs().edit().putBoolean(HotspotService.SETTINGS_RADIO_CONTROL, on).commit();
        setRadioControl(on);
    }

    /**
     * Starts or stops the radio-control monitor without changing the stored switch (airplane
     * and access-point mode pause it).
     */
    public void setRadioControl(boolean on) {
        // Starting needs the stored switch as well. The periodic check is only scheduled while
        // Wi-Fi is off. Stopping clears the check and both scan budgets.
        if (on && isRadioControlOn()) {
            if (isRadioControlPeriodicCheckEnabled() && !mHotspotService.getWiFiManager().isWifiEnabled()) {
                schedulePeriodicRadioControlCheck();
            }
        } else {
            cancelPeriodicRadioControlCheck();
            cancelRadioControlScans();
            cancelRadioControlPowerDisconnectedScans();
        }
    }

    private boolean featureEnabled(int feature) {
        // Needs both the switch and the bit; e.g. a policy value of 40 (32 + 8) enables the
        // periodic check and signal strength only.
        return isRadioControlOn()
                && (policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_ENABLE_DISABLE) & feature) != 0;
    }

    public boolean isRadioControlScreenLockingEnabled() {
        return featureEnabled(FEATURE_SCREEN_LOCKING);
    }

    public boolean isRadioControlUSBChargerEnabled() {
        return featureEnabled(FEATURE_USB_CHARGER);
    }

    public boolean isRadioControlStateOutServiceEnabled() {
        return featureEnabled(FEATURE_STATE_OUT_SERVICE);
    }

    public boolean isRadioControlSignalStrengthEnabled() {
        return featureEnabled(FEATURE_SIGNAL_STRENGTH);
    }

    public boolean isRadioControlLocationHistoryEnabled() {
        return featureEnabled(FEATURE_LOCATION_HISTORY);
    }

    public boolean isRadioControlPeriodicCheckEnabled() {
        return featureEnabled(FEATURE_PERIODIC_CHECK);
    }

    public boolean isRadioControlUserDisablingEnabled() {
        return featureEnabled(FEATURE_USER_DISABLING);
    }

    /**
     * Whether the settings allow the trigger to turn Wi-Fi on.
     */
    private boolean triggerAllowed(int type) {
        // Triggers 2 (power) and 6 (battery) share the USB charger bit. Reboot (8) also needs the
        // policy's enable-at-reboot flag. 10 and 11 only need the switch, and 0, 9 and unknown
        // codes are never allowed.
        switch (type) {
            case 1:
                return isRadioControlScreenLockingEnabled();
            case 2:
            case 6:
                return isRadioControlUSBChargerEnabled();
            case 3:
                return isRadioControlStateOutServiceEnabled();
            case 4:
            case 5:
                return isRadioControlSignalStrengthEnabled();
            case 7:
                return isRadioControlLocationHistoryEnabled();
            case 8:
                return isRadioControlOn() && policy().getValueBoolean(HotspotPolicy.KEY_WIFI_CONTROL_ENABLE_AT_REBOOT);
            case 10:
                return isRadioControlOn();
            case 11:
                return isRadioControlOn();
            default:
                return false;
        }
    }

    public static String nameForTrigger(int type) {
        // e.g. 5 gives "poor signal (5)" and 12 gives "unknown (12)".
        if (type >= 0 && type < TRIGGER_NAMES.length) {
            return TRIGGER_NAMES[type] + " (" + type + ")";
        }
        return "unknown (" + type + ")";
    }

    // ---------------------------------------------------------------- triggers

    /**
     * Turns Wi-Fi on for the trigger when radio control and the trigger's feature are on, the
     * device is neither in airplane nor access-point mode, no back-off period is running and
     * Wi-Fi is off. Returns true when Wi-Fi was switched on.
     */
    public boolean triggerEnableWifi(int type, boolean external) {
        String name = nameForTrigger(type);
        // Every refusal comes before any preference is written, so a refused trigger leaves no
        // state behind.
        if (!triggerAllowed(type)) {
            Hotspot.hotspotLog(TAG, "X-Radio trigger " + name + " not enabled by settings");
            return false;
        }
        if (isAirplaneMode(mContext) || isAPMode(mContext)) {
            Hotspot.hotspotLog(TAG, "X-Radio trigger " + name + ": airplane or AP mode");
            return false;
        }
        // Trigger 10 ends a disable period itself, so it skips the back-off checks that would
        // block it.
        if (type != 10 && (isWithinWifiDisabledTimeoutPeriod() || isWithinWifiAppDisabledTimeoutPeriod())) {
            Hotspot.hotspotLog(TAG, "X-Radio trigger " + name + ": within a disabled back-off period");
            return false;
        }
        WiFiManager wm = mHotspotService.getWiFiManager();
        // Wi-Fi already on, or no manager, returns false without recording anything.
        if (wm == null || wm.isWifiEnabled()) {
            return false;
        }
        // The flags, trigger types and enable period are stored before the platform call. If the
        // platform refuses, only wifi-app-enabled is rolled back.
        setWifiAppDisabled(mContext, false);
        setWifiAppEnabled(mContext, true);
        setWifiUserDisabled(mContext, false);
        setLastTriggerType(type);
        setLastConnectionType(type);
        setWifiEnableConnectionPeriod();
        if (external) {
            setExternalTriggerNeedsConnectingResponse(true);
            setExternalTriggerNeedsScanningResponse(true);
        }
        if (!wm.setWifiEnabled(true)) {
            Hotspot.hotspotLog(TAG, "X-Radio trigger " + name + ": platform refused to enable Wi-Fi");
            setWifiAppEnabled(mContext, false);
            return false;
        }
        Hotspot.hotspotLog(TAG, "X-Radio Wi-Fi enabled for trigger " + name);
        if (mAnalyticsReporter != null) {
            // Reports the stored count plus one; the stored counter itself is not changed here.
            mAnalyticsReporter.setValue("xradio-enable-" + type, getWifiEnabledByAppCount() + 1);
        }
        return true;
    }

    /**
     * Resumes Wi-Fi once the disable period is over (trigger 10).
     */
    public boolean triggerEnableWifi() {
        return triggerEnableWifi(10, false);
    }

    /**
     * Turns Wi-Fi off for the trigger unless it is connected; returns true when switched off.
     */
    public boolean triggerDisableWifi(int type) {
        WiFiManager wm = mHotspotService.getWiFiManager();
        // Never switches off while connected, and does nothing while radio control is off.
        if (!isRadioControlOn() || wm == null || !wm.isWifiEnabled() || CoreUtils.isWifiConnected(mContext, null)) {
            return false;
        }
        setWifiAppEnabled(mContext, false);
        setWifiAppDisabled(mContext, true);
        prefs().edit().putInt(KEY_LAST_DISABLE, type).commit();
        if (type == 10) {
            // Only trigger 10 sets a disable deadline, radio-control-policy-wait-time seconds
            // ahead; e.g. 300 gives now + 300,000 ms, and a negative value is clamped to 0.
            // doPeriodicCheck resumes Wi-Fi once it has passed.
            long wait = policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_POLICY_WAIT_TIME);
            prefs().edit().putLong(KEY_DISABLE_PERIOD, System.currentTimeMillis() + Math.max(0, wait) * 1000L).commit();
        }
        Hotspot.hotspotLog(TAG, "X-Radio disabling Wi-Fi for trigger " + nameForTrigger(type));
        // The flags are already stored when the platform refuses; only the return value shows the
        // refusal.
        return wm.setWifiEnabled(false);
    }

    /**
     * With no cell service and the out-of-service feature on, turns Wi-Fi on (trigger 3).
     */
    public void triggerWifiIfNoCellService(Context context) {
        if (!isCellService(context, policy())) {
            // The scan budget starts only when Wi-Fi was actually switched on.
            if (triggerEnableWifi(3, false)) {
                initializeRadioControlScans();
            }
        }
    }

    /**
     * True when the phone has cell service, or the no-service trigger is not in use.
     */
    public boolean isCellService(Context context, HotspotPolicy hotspotPolicy) {
        if (!isRadioControlStateOutServiceEnabled()) {
            // With the feature off this reports service, so the no-service trigger never fires.
            return true;
        }
        ServiceState ss = serviceState(context);
        // An unknown service state counts as in service.
        return ss == null || ss.getState() == ServiceState.STATE_IN_SERVICE;
    }

    private static ServiceState serviceState(Context context) {
        try {
            android.telephony.TelephonyManager tm =
                    (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getServiceState();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True when the cell signal is below the policy threshold (LTE RSRP or GSM level).
     */
    public boolean checkTelephonySignal() {
        try {
            android.telephony.TelephonyManager tm =
                    (android.telephony.TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength s = tm == null ? null : tm.getSignalStrength();
            if (s == null) {
                return false;
            }
            if (isLTENetwork()) {
                // MAX_VALUE means no LTE entry was found, which never counts as weak. With several
                // LTE entries the last one wins.
                int rsrp = Integer.MAX_VALUE;
                for (android.telephony.CellSignalStrength c : s.getCellSignalStrengths()) {
                    if (c instanceof android.telephony.CellSignalStrengthLte) {
                        rsrp = ((android.telephony.CellSignalStrengthLte) c).getRsrp();
                    }
                }
                return rsrp != Integer.MAX_VALUE
                        && rsrp < policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_LTE_RSRP_SIGNAL_THRESHOLD);
            }
            // Off LTE, the GSM signal strength is compared with the separate signal-strength
            // threshold.
            return s.getGsmSignalStrength()
                    < policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_SIGNAL_STRENGTH_THRESHOLD);
        } catch (Throwable t) {
            // Any failure, such as a missing permission, counts as an adequate signal.
            return false;
        }
    }

    public void signalLowAlarmTriggered() {
        mSignalLowAlarmPending = false;
    }

    /**
     * The periodic check while Wi-Fi is off: power, cell service, signal and the end of the
     * disable period may each turn Wi-Fi back on.
     */
    public void doPeriodicCheck() {
        WiFiManager wm = mHotspotService.getWiFiManager();
        if (!isRadioControlOn() || wm == null || wm.isWifiEnabled()) {
            return;
        }
        // Power comes first. When that trigger is refused, the later checks still run.
        if (isPowerConnected(mContext) && triggerEnableWifi(2, false)) {
            return;
        }
        if (!isCellService(mContext, policy())) {
            // With no cell service the check ends here, whether or not Wi-Fi came on.
            triggerWifiIfNoCellService(mContext);
            return;
        }
        if (isRadioControlSignalStrengthEnabled() && checkTelephonySignal()) {
            if (triggerEnableWifi(4, false)) {
                initializeRadioControlScans();
            }
            return;
        }
        // Resumes only after an app disable by trigger 10 whose deadline has passed. The deadline
        // is cleared first, and trigger 10 skips the back-off checks.
        if (isWifiAppDisabled(mContext) && getLastDisableType(mContext) == 10
                && !isWithinWifiDisableConnectionPeriod()) {
            clearWifiDisableConnectionPeriod();
            triggerEnableWifi();
        }
    }

    /**
     * Runs doPeriodicCheck every radio-control-policy-poll-period seconds (SchedulerForRadioControl).
     */
    public void schedulePeriodicRadioControlCheck() {
        int period = policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_POLICY_POLL_PERIOD);
        if (period <= 0) {
            // A missing or non-positive period falls back to 60 seconds.
            period = 60;
        }
        mPeriodicCheck.reset(period * 1000, false);
        // The stored time marks the check as running, which rebootRadioMonitorAlarm uses to
        // restart it.
        prefs().edit().putLong(HotspotService.SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME,
                System.currentTimeMillis() + period * 1000L).commit();
    }

    public void cancelPeriodicRadioControlCheck() {
        mPeriodicCheck.stop();
        // Removing the key also keeps the check from being restarted after a reboot.
        prefs().edit().remove(HotspotService.SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME).commit();
    }

    /**
     * After a reboot: picks up the periodic check when it was running.
     */
    public void rebootRadioMonitorAlarm() {
        if (prefs().contains(HotspotService.SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME)
                && isRadioControlPeriodicCheckEnabled()) {
            schedulePeriodicRadioControlCheck();
        }
    }

    public boolean belowNecessaryBatteryLevel() {
        int threshold = policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_BATTERY_LEVEL_THRESHOLD);
        int level = batteryPercent(mContext);
        // A non-positive threshold turns the test off and an unknown level never counts as low;
        // e.g. threshold 15 with level 10 gives true.
        return threshold > 0 && level >= 0 && level < threshold;
    }

    public void userDisabledWifi(Context context) {
        cancelRadioControlScans();
        cancelRadioControlPowerDisconnectedScans();
        // Trigger type 0 records that no trigger is in effect.
        setLastTriggerType(0);
    }

    public void wifiConnected(Context context) {
        setWifiUserDisabled(context, false);
        // A connection ends the user back-off and both scan budgets.
        clearWifiDisabledTimeoutPeriod();
        cancelRadioControlScans();
        cancelRadioControlPowerDisconnectedScans();
    }

    public void onShutDown() {
        mPeriodicCheck.stop();
    }

    // ---------------------------------------------------------------- scan budgets

    public void initializeRadioControlScans() {
        // Budget is valid limit + missed limit - 1; e.g. 3 and 2 give 4 scans.
        mRemainingRadioControlScans = policy().getValueInteger(HotspotPolicy.KEY_SCAN_LIST_HYSTERESIS_VALID_LIMIT)
                + policy().getValueInteger(HotspotPolicy.KEY_SCAN_LIST_HYSTERESIS_MISSED_LIMIT) - 1;
    }

    public void initializeRadioControlPowerDisconnectedScans() {
        mRemainingPowerDisconnectScans = policy().getValueInteger(HotspotPolicy.KEY_SCAN_LIST_HYSTERESIS_VALID_LIMIT)
                + policy().getValueInteger(HotspotPolicy.KEY_SCAN_LIST_HYSTERESIS_MISSED_LIMIT) - 1;
    }

    public void cancelRadioControlScans() {
        mRemainingRadioControlScans = -1;
    }

    public void cancelRadioControlPowerDisconnectedScans() {
        mRemainingPowerDisconnectScans = -1;
    }

    public int remainingScreenUnlockScans() {
        return mRemainingScreenUnlockScans;
    }

    public void setRemainingScreenUnlockScans(int n) {
        mRemainingScreenUnlockScans = n;
    }

    public int remainingExternalTriggerScans() {
        return mRemainingExternalTriggerScans;
    }

    public void setRemainingExternalTriggerScans(int n) {
        mRemainingExternalTriggerScans = n;
    }

    public int initialExternalTriggerScans() {
        return mInitialExternalTriggerScans;
    }

    public void setInitialExternalTriggerScans(int n) {
        mInitialExternalTriggerScans = n;
    }

    public int remainingPowerDisconnectScans() {
        return mRemainingPowerDisconnectScans;
    }

    public void setRemainingPowerDisconnectScans(int n) {
        mRemainingPowerDisconnectScans = n;
    }

    public int remainingRadioControlScans() {
        return mRemainingRadioControlScans;
    }

    public void setRemainingRadioControlScans(int n) {
        mRemainingRadioControlScans = n;
    }

    // ---------------------------------------------------------------- periods (epoch ms, -1 none)

    private long getPeriod(String key) {
        // -1 means the period was never set.
        return prefs().getLong(key, -1);
    }

    private void setPeriod(String key, long policySeconds) {
        // Deadline = now + seconds × 1000, with negative seconds clamped to 0, so a zero policy
        // value gives a period that is already over.
        prefs().edit().putLong(key, System.currentTimeMillis() + Math.max(0, policySeconds) * 1000L).commit();
    }

    private void clearPeriod(String key) {
        // Stores -1 instead of removing the key, which getPeriod and isWithin treat the same as
        // absent.
        prefs().edit().putLong(key, -1).commit();
    }

    private boolean isWithin(String key) {
        long t = getPeriod(key);
        // The bound is strict, so exactly at the deadline the period is already over.
        return t != -1 && System.currentTimeMillis() < t;
    }

    public long getWifiEnableConnectionPeriod() {
        return getPeriod(KEY_ENABLE_PERIOD);
    }

    public void setWifiEnableConnectionPeriod() {
        setPeriod(KEY_ENABLE_PERIOD, policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_ENABLE_CONNECTION_WIFI_TIMEOUT));
    }

    public void clearWifiEnableConnectionPeriod() {
        clearPeriod(KEY_ENABLE_PERIOD);
    }

    public boolean isWithinWifiEnableConnectionPeriod() {
        return isWithin(KEY_ENABLE_PERIOD);
    }

    public void clearWifiDisableConnectionPeriod() {
        clearPeriod(KEY_DISABLE_PERIOD);
    }

    public boolean isWithinWifiDisableConnectionPeriod() {
        return isWithin(KEY_DISABLE_PERIOD);
    }

    public long getWifiDisabledTimeoutPeriod() {
        return getPeriod(KEY_DISABLED_TIMEOUT);
    }

    public void setWifiDisabledTimeoutPeriod() {
        setPeriod(KEY_DISABLED_TIMEOUT, policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_USER_DISABLED_BACKOFF));
    }

    public void clearWifiDisabledTimeoutPeriod() {
        clearPeriod(KEY_DISABLED_TIMEOUT);
    }

    public boolean isWithinWifiDisabledTimeoutPeriod() {
        return isWithin(KEY_DISABLED_TIMEOUT);
    }

    public long getWifiAppDisabledTimeoutPeriod() {
        return getPeriod(KEY_APP_DISABLED_TIMEOUT);
    }

    public void setWifiAppDisabledTimeoutPeriod() {
        setPeriod(KEY_APP_DISABLED_TIMEOUT, policy().getValueInteger(HotspotPolicy.KEY_RADIO_CONTROL_APP_DISABLED_BACKOFF));
    }

    public void clearWifiAppDisabledTimeoutPeriod() {
        clearPeriod(KEY_APP_DISABLED_TIMEOUT);
    }

    public boolean isWithinWifiAppDisabledTimeoutPeriod() {
        return isWithin(KEY_APP_DISABLED_TIMEOUT);
    }

    // ---------------------------------------------------------------- counters and types

    public int getWifiEnabledByAppCount() {
        return prefs().getInt(KEY_ENABLED_BY_APP, 0);
    }

    public void setWifiEnabledByAppCount(int n) {
        prefs().edit().putInt(KEY_ENABLED_BY_APP, n).commit();
    }

    public int getWifiEnabledByUserCount() {
        return prefs().getInt(KEY_ENABLED_BY_USER, 0);
    }

    public void setWifiEnabledByUserCount(int n) {
        prefs().edit().putInt(KEY_ENABLED_BY_USER, n).commit();
    }

    public int getWifiDisabledByAppCount() {
        return prefs().getInt(KEY_DISABLED_BY_APP, 0);
    }

    public void setWifiDisabledByAppCount(int n) {
        prefs().edit().putInt(KEY_DISABLED_BY_APP, n).commit();
    }

    public int getWifiDisabledByUserCount() {
        return prefs().getInt(KEY_DISABLED_BY_USER, 0);
    }

    public void setWifiDisabledByUserCount(int n) {
        prefs().edit().putInt(KEY_DISABLED_BY_USER, n).commit();
    }

    public boolean wifiEnabledAtPowerEvent() {
        return mWifiEnabledAtPowerEvent;
    }

    public void setWifiEnabledAtPowerEvent(boolean b) {
        mWifiEnabledAtPowerEvent = b;
    }

    public boolean wifiDisabledAtPowerEvent() {
        return mWifiDisabledAtPowerEvent;
    }

    public void setWifiDisabledAtPowerEvent(boolean b) {
        mWifiDisabledAtPowerEvent = b;
    }

    public int getLastConnectionType() {
        return prefs().getInt(KEY_LAST_CONNECTION, 0);
    }

    public void setLastConnectionType(int type) {
        prefs().edit().putInt(KEY_LAST_CONNECTION, type).commit();
    }

    public void setLastTriggerType(int type) {
        prefs().edit().putInt(KEY_LAST_TRIGGER, type).commit();
    }

    public int getLastDisableType(Context context) {
        // Reads the preferences of the context passed in, not this instance's context.
        return prefs(context).getInt(KEY_LAST_DISABLE, 0);
    }

    // ---------------------------------------------------------------- RSSI range (1/1 = unset)

    public int getRssiMin() {
        return mRssiMin;
    }

    public int getRssiMax() {
        return mRssiMax;
    }

    public void setRssiRange(int min, int max) {
        mRssiMin = min;
        mRssiMax = max;
    }

    /**
     * Back to the policy's rssi-limit-min/max (1/1 when the policy has none).
     */
    public void restoreRssiRange() {
        HotspotPolicy p = mHotspotService.getHotspotPolicy();
        // Without a service policy both limits go back to 1/1.
        if (p == null) {
            setRssiRange(1, 1);
            return;
        }
        int min = p.getValueInteger(HotspotPolicy.KEY_RSSI_LIMIT_MIN);
        int max = p.getValueInteger(HotspotPolicy.KEY_RSSI_LIMIT_MAX);
        // A policy value of -1 is taken as missing and becomes 1.
        setRssiRange(min == -1 ? 1 : min, max == -1 ? 1 : max);
    }
}
