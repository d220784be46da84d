package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.ServiceHealthCheck.FileDescriptorCounter;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.BitSet;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotspotService extends Service {
    private final static String TAG = "HotspotService";

    private static Context mContext = null;

    private static final String PREFS_NAME = "hotspotservice";

    private Hotspot              mHotspot = null;
    private HotspotSessionReporter mSessionReporter;
    private HotspotRadioControl  mHotspotRadioControl = null;
    private VpnControllerPwf     mVpnControllerPwf = null;
    private WiFiManager          mWm = null;
    private Location             mLastFix = null;
    private AtomicBoolean        mProfileUpdateRunning = new AtomicBoolean(false);
    private AtomicInteger        mOutstandingThreads = new AtomicInteger(0);
    private int                  EWFN_CPID = 0;
    private boolean              mRegistrationResultPending = false;

    private Timer  mAliveCheckTimer = null;
    private Thread mAliveCheckThread = null;
    private Thread mReportThread = null;
    private AnalyticsReporter mAnalyticsReporter = null;

    private HotspotPolicy mHotspotPolicy = null;
    

    /**
     * Check if this is the same user number as we last saw.
     *
     * @return true if user's number has changed
     */
    private boolean hasNumberChanged() {
        // In airplane mode no change is reported and the saved hash is left as it is.
        if (HotspotRadioControl.isAirplaneMode(mContext)) {
            return false;
        }

        handleNumberUpgrade();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        boolean changed = false;
        String savedHash = prefs.getString("pnhash", null);
        String currentHash = CoreUtils.md5(getPhoneNumber());

        // When the current hash is null, a saved hash is kept, and the result depends only on
        // signup state when nothing was ever saved. A new or different hash is stored and reported
        // as a change. An equal hash gives false.
        if ((savedHash == null) && (currentHash == null)) {
            // no phone number known: changed only while signup is incomplete
            changed = !isSignupComplete(mContext);
        } else if ((savedHash != null) && (currentHash == null)) {
            // keep the saved hash
        } else if ((savedHash == null) && (currentHash != null)) {
            Editor editor = prefs.edit();
            editor.putString("pnhash", currentHash);
            editor.commit();
            changed = true;
        } else if (!savedHash.equals(currentHash)) {
            Editor editor = prefs.edit();
            editor.putString("pnhash", currentHash);
            editor.commit();
            changed = true;
        }

        return changed;
    }
    /**
     * This is synchronized so that two callers cannot both see mReportThread as null and start two
     * reports.
     */
    private synchronized void hotspotAggregateReport() {
        
        Hotspot.hotspotLog(TAG, Log.DEBUG, "starting hotspot aggregate report");
        // No report is sent until the global terms have been accepted.
        if (!getGlobalTCAccepted()) {
            Hotspot.hotspotLog(TAG, Log.DEBUG, "Not sending aggregate (EULA not accepted)");
        } else if (mReportThread == null) {
            mReportThread = new Thread() {
                @Override
                public void run() {
                    try {
                        sendAggregateReport();
                    } catch (Throwable e) {
                        Hotspot.hotspotLogStackTrace(TAG, e);
                    } finally {
                        // Clearing mReportThread in finally lets a later call start a new report
                        // even when the send threw.
                        mOutstandingThreads.decrementAndGet();
                        mReportThread = null;
                        signalWaitObject();
                    }
                }
            };
            
            // Every increment of mOutstandingThreads is paired with a decrement followed by
            // signalWaitObject.
            mOutstandingThreads.incrementAndGet();
            mReportThread.start();
        } else {
            Hotspot.hotspotLog(TAG, Log.DEBUG, "Reporting thread already running");
        }
    }

    private void hotspotLogExt(String tag, String msg) {
        FileDescriptorCounter count = FileDescriptorCounter.countFiles();
        // The count is -1 when file descriptors could not be counted.
        Hotspot.hotspotLogExt(tag, msg, count == null ? -1 : count.getCount());
    }

    private void hotspotTestNetwork() {
        try {
            // Only one alive check runs at a time. The check ends when the timer fires.
            if (mAliveCheckThread == null) {
                if (handleAggregateReport()) {
                    hotspotAggregateReport();
                }
                
                mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
                mAliveCheckTimer = new java.util.Timer();
                // After 30000 ms (30 s) the check thread is interrupted. This task makes the only
                // decrement matching the increment below.
                mAliveCheckTimer.schedule(new java.util.TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (mAliveCheckThread != null) {
                                    Hotspot.hotspotLog(TAG, "Interrupting alive check thread");
                                    mAliveCheckThread.interrupt();
                                }
                            } catch (Exception e) {
                            } finally {
                                if (mAliveCheckTimer != null) mAliveCheckTimer.cancel();
                                mOutstandingThreads.decrementAndGet();
                                signalWaitObject();
                                // Clearing the thread lets the next call start a fresh check.
                                mAliveCheckThread = null;
                            }
                        }
                    }, 30000);
                
                mOutstandingThreads.incrementAndGet();
            }
            
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    @SuppressLint("CommitPrefEdits")
    private int incReportFailures() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        Editor editor = prefs.edit();
        // This returns the new total, so the first failure returns 1.
        int fails = prefs.getInt("report-failures", 0);
        fails++;
        editor.putInt("report-failures", fails);
        editor.commit();
        return fails;
    }

    private void initVPNController() {
        // safetynet check: 1) make sure the feature is enabled
        if (mVpnControllerPwf == null && isVpnPolicyEnabled()) {
            mVpnControllerPwf = new VpnControllerPwf(mContext);
            mVpnControllerPwf.vpnCreate();
        }
    }

    /* Values for the core are configured here. */
    private Hotspot.CoreConfiguration initializeCoreConfig() {
        Hotspot.CoreConfiguration config = new Hotspot.CoreConfiguration();
        config.simLockCarrierCodes = mHotspotPolicy.getValueString("sim-lock-carrier-codes");
        // The log upload mode defaults to 0 when the policy has no value.
        config.logUploadMode = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
        config.maxGreyShade = mHotspotPolicy.getValueInteger("max-grey-shade");
        /* Specifies whether to perform logging or not. */
        config.loggingEnabled = ResourceHelper.getBoolean(this, "LOGGING");
        /* Base (web) API URL */
        config.webApi = ResourceHelper.getString(this, "WEBAPI");
        /* Local storage of WiFi credentials at the core level */
        config.storePersonalCredsLocally = ResourceHelper.getBoolean(this, "store_personal_creds_locally");

        return config;
    }

    /* Collects the device identifiers that are available to the core. */
    private Hotspot.DeviceIdentifiers initializeDeviceIDs() {
        Hotspot.DeviceIdentifiers ids = new Hotspot.DeviceIdentifiers();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        ids.deviceId = prefs.getString("device-id", null);

        if (havePhoneStatePermission()) {
            TelephonyManager tm = null;
            try {
                tm = new TelephonyManager(this);
                ids.operatorName = tm.getNetworkOperatorName();
                ids.iccid = tm.getICCID();
                // An empty ICCID is normalized to null.
                if (ids.iccid != null && ids.iccid.length() == 0) ids.iccid = null;
                // The saved "device-id" takes priority over the identifier reported by telephony.
                if (ids.deviceId == null) ids.deviceId = tm.getDeviceId();
                // Which field gets the identifier depends on the network type. If the network type
                // is unknown, the phone type is used instead, and if that is also unknown, neither
                // field is set.
                if (tm.isNetworkTypeGSM()) ids.imei = ids.deviceId;
                else ids.meid = ids.deviceId;
            } catch (ClassNotFoundException e) {
            } catch (TelephonyManager.NetworkTypeUnknownException e) {
                try {
                    if(tm.isPhoneTypeGSM()) ids.imei = ids.deviceId;
                    else ids.meid = ids.deviceId;
                } catch (TelephonyManager.PhoneTypeUnknownException e1) { /* Can't determine phone type. */ }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception getting device info");
            }

            // A value of "0" or an empty string counts as absent.
            if (ids.imei != null && (ids.imei.equals("0") || ids.imei.length() == 0)) ids.imei = null;
            if (ids.meid != null && (ids.meid.equals("0") || ids.meid.length() == 0)) ids.meid = null;

            // A leading hex letter or more than 16 characters makes the value an MEID. For
            // example, a 15-digit value starting with a digit stays an IMEI.
            if (ids.imei != null) {
                Pattern p = Pattern.compile("[A-Fa-f]");
                Matcher m = p.matcher(ids.imei.substring(0, 1));
                if (m.find()) {
                    /* A leading hex letter means this is really an MEID. */
                    ids.meid = ids.imei;
                    ids.imei = null;
                } else if (ids.imei.length() > 16) {
                    /* Too long for an IMEI, so it is taken as an MEID. */
                    ids.meid = ids.imei;
                    ids.imei = null;
                }
            }

            // This runs after the IMEI check, so a value just moved to the MEID there has a hex
            // letter or more than 16 characters and is not moved back.
            if (ids.meid != null) {
                /* An MEID without a leading hex letter and of IMEI length is taken as an IMEI. */
                Pattern p = Pattern.compile("[A-Fa-f]");
                Matcher m = p.matcher(ids.meid.substring(0, 1));
                if (!m.find() && ids.meid.length() <= 16) {
                    ids.imei = ids.meid;
                    ids.meid = null;
                }
            }
        } else {
            Hotspot.hotspotLog(TAG, "No permission to read device identifiers");
            /* Retrieve the operator name if possible */
            try {
                TelephonyManager tm = new TelephonyManager(this);
                ids.operatorName = tm.getNetworkOperatorName();
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception reading operator name: " + e.toString());
            }
        }

        /* Getting the WiFi info can occur even without the permission. */
        WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo != null) {
            String wifiMac = wifiInfo.getMacAddress();
            if (wifiMac != null) {
                // Colons are removed and letters lowercased, so "AA:BB:CC:DD:EE:FF" becomes
                // "aabbccddeeff".
                wifiMac = wifiMac.replaceAll(":", "");
                ids.wifiMac = wifiMac.toLowerCase();
            }
        }

        return ids;
    }

    private boolean isConfigDisabled(String ssid, boolean canonicalSsid) {
        boolean disabled = false;
        // A null SSID, or one with no saved configuration, counts as not disabled.
        if (ssid != null) {
            WifiConfiguration config =
                    getConfiguredNetwork(new SSID(ssid), canonicalSsid);
            if (config != null) {
                disabled = (config.status == WifiConfiguration.Status.DISABLED);
            }
        }

        return disabled;
    }

    private boolean isInProfileDb(SSID ssid, boolean canonicalSsid) {
        boolean rc = false;
        if (ssid.isValid()) {
            // While a profile update runs, the database is treated as unavailable and false is
            // returned.
            if (mProfileUpdateRunning.get()) {
                Hotspot.hotspotLog(TAG, "profile database is unavailable");
            } else {
                /* First look for the ssid in the internal profile db */
                HotspotDB hsDb = openHotspotDB();
                if (hsDb != null) {
                    try {
                        HotspotProfile profile = getProfile(hsDb, ssid,
                                canonicalSsid);
                        rc = (profile != null);
                        if (rc) {
                            if (mHotspot.hotspotEasywifiNetworkIsEnabled()) {
                                /* With the EasyWi-Fi network enabled every profile counts */
                                rc = true;
                            } else if (profile.cpid == EWFN_CPID) {
                                /* Otherwise the EasyWi-Fi network is treated as not in db */
                                rc = false;
                            } else if (profile.cpid != 0) {
                                rc = true;
                            } else {
                                /* Unresolved profiles only count with an external db */
                                rc = hsDb.usingExternal();
                            }
                        }
                    } catch (Exception e) {
                        rc = false;
                        Hotspot.hotspotLog(TAG, "isInProfileDb(" +
                                ssid.toString() + ", " + canonicalSsid +
                                "): " + e);
                    } finally {
                        // The database is closed on every path, including when the lookup throws.
                        hsDb.dbClose();
                    }

                }
            }

        }

        return rc;
    }

    private boolean isInProfileDb(String ssidString) {
        return isInProfileDb(ssidString, false);
    }

    private boolean isSecureConfigInRange() {

        // Find all ssids from this provider in range
        List<ScanEntry> hsNets = getFilteredScanResults();
        // No scan results means no secure network is in range.
        if (hsNets == null) return false;

        for (ScanEntry entry : hsNets) {

            // This returns true for the first secure network in range that also has a saved
            // configuration, matched by canonical SSID.
            if (CoreUtils.hasSecureCapabilities(entry.capabilities)) {
                WifiConfiguration config = getConfiguredNetwork(entry.ssid, true);
                if (config != null) return true;
            }
        }

        return false;
    }

    private static boolean isSecureConfiguration(WifiConfiguration config) {
        boolean result = true;
        BitSet keyManagement = config.allowedKeyManagement;

        // A configuration is insecure only when it allows key management NONE and has neither a
        // pre-shared key nor any WEP key. Every other key management scheme counts as secure.
        if (keyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            result = false;
            if (config.preSharedKey != null) result = true;

            for (String wepKey : config.wepKeys) {
                if (wepKey != null) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private boolean isSecureFromSystemService() throws SecurityUnknownException {
        return isSecureFromSystemService(null);
    }

    private boolean isSecureFromSystemService(String ourSsid) throws SecurityUnknownException {
        boolean  			result = false;
        WifiManager 		wm;

        Hotspot.hotspotLog(TAG, "Trying to get current network from System Service WiFi manager");
        try {

            Object service = getSystemService(WIFI_SERVICE);
            if (service != null) {
                if (service instanceof WifiManager) {
                    wm = (WifiManager)service;
                    String ssid, searchSsid;
                    if (ourSsid != null) ssid = ourSsid;
                    else ssid = wm.getConnectionInfo().getSSID();
                    searchSsid = ssid;

                    Hotspot.hotspotLog(TAG, "Searching for ssid " + searchSsid);
                    // Saved configurations are checked before scan results, so a saved network is
                    // judged by its stored security, not by what it advertises.
                    List<WifiConfiguration> conf = wm.getConfiguredNetworks();
                    if (conf != null) {
                        for (WifiConfiguration config : conf) {
                            if (com.ixvirio.hotspot.core.SSID.compareTo(searchSsid) == 0) {
                                int security;
                                String[]	secString = { "NONE", "WEP", "EAP", "PSK" };

                                security = getSecurity(config);
                                Hotspot.hotspotLog(TAG, "The ssid " + searchSsid + " is in network list " +
                                        " -  security =" + ((security > 0 && security < 4) ? secString[security] : secString[0]));
                                return (security > 0);
                            }
                        }
                    }

                    List<ScanResult> scanResults = wm.getScanResults();

                    if (scanResults != null) {
                        for (ScanResult scan : scanResults) {
                            Hotspot.hotspotLog(TAG, "scan list ssid '" + com.ixvirio.hotspot.core.SSID + "'");
                            if (com.ixvirio.hotspot.core.SSID.compareTo(searchSsid) == 0) {
                                try {
                                    Hotspot.hotspotLog(TAG, scan.capabilities);
                                    // When several capabilities are advertised, PSK is checked
                                    // first, then EAP, then WEP.
                                    if (scan.capabilities.contains("PSK")) {
                                        hotspotLogExt(TAG, com.ixvirio.hotspot.core.SSID + " is secure - WPA[2]/PSK");
                                        result = true;
                                    } else if (scan.capabilities.contains("EAP")) {
                                        hotspotLogExt(TAG, com.ixvirio.hotspot.core.SSID + " is secure - EAP");
                                        result = true;
                                    } else if (scan.capabilities.contains("WEP")) {
                                        hotspotLogExt(TAG, com.ixvirio.hotspot.core.SSID + " is secure - WEP");
                                        result = true;
                                    } else {
                                        hotspotLogExt(TAG, "Insecure");
                                        result = false;
                                    }
                                } finally {
                                    // The scan list is refreshed whether or not reading the
                                    // capabilities threw.
                                    getScanList().update(scanResults);
                                }

                                return result;
                            }
                        }
                    }

                    Hotspot.hotspotLog(TAG, "The ssid '" + searchSsid + "' not in list");
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        // Reached when the SSID is in neither the configured list nor the scan list, or when any
        // step threw. Callers get an exception rather than a false "insecure".
        throw new SecurityUnknownException();
    }

    public static boolean isSignupComplete(Context context) {
        boolean signupComplete = false;

        // This reads the "hotspot" preferences file, not PREFS_NAME. A missing value means signup
        // is incomplete.
        SharedPreferences prefs = context.getSharedPreferences("hotspot", MODE_PRIVATE);
        signupComplete = prefs.getBoolean("signup-complete", false);

        return signupComplete;
    }

    private boolean isVpnNetworkAllowed(SSID ssid, String pwd) throws SecurityUnknownException {

        boolean isAllowed;
        String networkTypeStr = getVpnPolicyNetworkType();
        Hotspot.hotspotLog(TAG, "networkTypeStr = " + networkTypeStr);

        // An unrecognized network type allows nothing. Because of short-circuiting, "all" skips
        // the database and security lookups. A SecurityUnknownException from isSecure propagates
        // to the caller.
        isAllowed =
                (networkTypeStr.equals("all")
                        || (networkTypeStr.equals("cvn") && isInProfileDbAlt(ssid, pwd))
                        || (networkTypeStr.equals("open") && !isSecure(ssid, pwd))
                        || (networkTypeStr.equals("open-or-cvn") && (!isSecure(ssid, pwd) || isInProfileDbAlt(
                        ssid, pwd))));

        return isAllowed;
    }

    private boolean isVpnPolicyEnabled() {
        return mHotspotPolicy.getValueBoolean("safetynet-enabled");
    }

    private void onEulaChange(Intent intent) {
        int tcState = getGlobalTCState();

        // A value of 1 means accepted and -1 means declined. Any other value is the initial state.
        if (tcState == 1) {
            Hotspot.hotspotLog(TAG, "User has accepted the EULA -- RPT_TOS_EVENT");
            mAnalyticsReporter.setValue("tos", System.currentTimeMillis());
            HotspotNotificationManager.getInstance().hideGlobalTCNotification();
        } else if (tcState == -1) {
            Hotspot.hotspotLog(TAG, "User has DECLINED the EULA ");
            HotspotNotificationManager.getInstance().hideGlobalTCNotification();
        } else {
            Hotspot.hotspotLog(TAG, "EULA state is initial (neither accepted nor declined) ");

            boolean shown = intent.getBooleanExtra("displayed", false);
            setEulaScreenDisplayedState(shown);
            cancelEULANoticeAlarm();

            if (shown) {
                /* The EULA screen has been shown, so clear any pending notification. */
                HotspotNotificationManager.getInstance().hideGlobalTCNotification();
            } else {
                HotspotNotificationManager.getInstance().showGlobalEULA();
            }

            // Only the initial state resets stats, enables the EasyWi-Fi network locally and
            // checks for automatic signup.
            mSessionReporter.resetStats();
            mHotspot.hotspotEasywifiNetworkEnableLocally();

            checkAutoSignup();

            // A periodic radio check is scheduled only when Wi-Fi is off or unknown and the policy
            // enables it.
            if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                mHotspotRadioControl.schedulePeriodicRadioControlCheck();
            }
        }
    }

    private HotspotDB openHotspotDB() {
        return openHotspotDB(false);
    }

    /**
     * The caller owns the returned database and must call dbClose. The developer database is
     * opened in private mode.
     */
    private synchronized HotspotDB openHotspotDB(boolean devDb) {
        HotspotDB db = new HotspotDB(mContext, devDb);
        if (devDb) {
            db.dbOpen(Context.MODE_PRIVATE);
        } else {
            db.dbOpen();
        }

        return db;
    }

    private String packageVersion() {
        String version = "unavailable";
        try {
            Context context = getApplicationContext();
            String pkg = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_META_DATA);
            // This produces versionName followed by versionCode in parentheses, for example "2.1
            // (45)". It stays "unavailable" if the lookup fails.
            version = String.format("%s (%d)", info.versionName,
                    info.versionCode);
        } catch (Exception e) {
        }

        return version;
    }

    private String permissionState(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                ? "granted"
                : "not-granted";
    }

    private final Intent processCompleteRegistrationState() {
        mSessionReporter.setRegistration(true);

        SharedPreferences preferences = mContext.getSharedPreferences("hotspot", MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("device-id", getDeviceId_2());
        editor.commit();

        mHotspot.hotspotDisconnect(false);
        setSignupComplete(true);

		/* Update the local profile db after signup, a retry will happen in 2 mins if it fails */
        Thread t = new Thread() {
            private void update(int tries) throws InterruptedException {

                // There are at most 3 attempts, with a 120000 ms (2 min) sleep after each failure.
                // Three failures take about 6 min before this message is logged.
                if (tries <= 0) {
                    Hotspot.hotspotLog(TAG, "Exceeded [" + 3 + "] attempts to download the plist");
                } else {

                    Hotspot.CoreConfiguration config =
                            initializeCoreConfig();

                    if (!mHotspot.doConfigUpdate(config)) {
                        Thread.sleep(120000);

                        Hotspot.hotspotLog(TAG, "Attempting to re-down load plist");
                        update(tries - 1);
                    }
                }
            }

            @Override
            public void run() {
                try {

                    update(3);
                } catch (InterruptedException e) {
                    // An interrupt during a sleep ends all further retries.
                    Hotspot.hotspotLogStackTrace(TAG, e);
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    HotspotService.signalWaitObject();
                }
            }
        };

        // The counter goes up before the thread starts, so a waiter cannot see zero while the
        // update is still pending.
        mOutstandingThreads.incrementAndGet();
        t.start();

        // Registration is marked as no longer pending and the scheduler runs without waiting for
        // the profile download.
        mRegistrationResultPending = false;
        runSchedulerNow(true);

        /* Tell observers that the device has been registered. */
        return new Intent("com.ixvirio.hotspot.deviceRegistered");
    }

    private void processFix() {
        // A fix older than 60000 ms (1 min) is discarded. For example, a fix 45000 ms old is used.
        int locationThreshhold = 60000;

        if (mLastFix == null) {
			/* There is no last fix, so we'll do nothing */
        } else {
            long age = System.currentTimeMillis() - mLastFix.getTime();
            if (age > locationThreshhold) {
                Hotspot.hotspotLog(TAG, "discarding old fix " + age + "ms");
            } else {
                Hotspot.hotspotLog(TAG, "have recent fix " + age + "ms");
					/* Use potentially current hotspot list to search for near-by APs */
                buildLocationReport(getFilteredScanResults());
            }
        }
    }

}
