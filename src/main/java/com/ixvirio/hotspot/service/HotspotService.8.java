package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Long-lived service state. mOutstandingThreads counts pending background work; every path that
 * finishes such work lowers it and then calls signalWaitObject.
 */
public class HotspotService extends Service {

    /**
     * Static, so every instance and every static helper in this class shares one context.
     */
    private static Context mContext = null;

    private int EWFN_CPID;

    /**
     * -1 means no status; restoreCurrentStatus and resetState both fall back to -1.
     */
    private static int mCurrentStatus = -1;

    private Hotspot mHotspot = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private VpnControllerPwf mVpnControllerPwf = null;

    private WiFiManager mWm = null;
    private HotspotQoE mHotspotQoE = null;

    /**
     * Raised once per pending job and lowered once when that job ends. Lowering it twice for one
     * job throws the count off for anything waiting on signalWaitObject.
     */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    private boolean mClearBlacklist = false;

    private String mCurrentSsid = null;
    private String mCurrentBssid = null;

    private String mTCSsid = null;
    private String mTCBssid = null;
    private Bundle mTCBundle = null;
    private int mTCScanStrikes = 0;
    private HotspotSessionReporter mSessionReporter;
    private Alarm mUsageSummaryDailyUpdateAlarm;
    private Alarm mUsageSummaryWeeklyUpdateAlarm;
    private Alarm mUsageSummaryMonthlyUpdateAlarm;

    private boolean mRegistrationResultPending = false;

    HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();

    /**
     * Removes every blacklisted network found in the filtered scan results. Reconnects only if the
     * network it is connected to now was one of them.
     */
    private void reapplyBlacklist() {
        boolean messageBlacklist = false;
        SSID currentSSID = null;
        String currentBSSID = null;
        WifiInfo wifiInfo;
        // Connection info is read before taking the lock, so the scan walk below runs against that
        // snapshot.
        wifiInfo = mWm.getConnectionInfo();
        if (CoreUtils.isWifiConnected(mContext, wifiInfo)) {
            currentBSSID = wifiInfo.getBSSID();
            currentSSID = new SSID(wifiInfo);
        }
        ScanEntry sc;
        List<ScanEntry> scanResults;
        // The scan list is walked under the service lock. reconnect() runs after the lock is
        // released.
        synchronized (this) { 
            scanResults = getFilteredScanResults();
            if (scanResults == null) {
                return;
            }
            Iterator it = scanResults.iterator();
            while (it.hasNext()) {
                sc = (ScanEntry) it.next();
                if (sc == null || sc.ssid == null) {
                    continue;
                }
                if (isInBlacklist(sc.ssid, sc.bssid)) {
                    Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + sc.ssid.toString());
                    removeNetwork(sc.ssid, false);
                    Hotspot.hotspotLog("HotspotService", "Removed network: " + sc.ssid.toString() + " secure: " + false +
                            " QoE: " + HotspotQoE.getCurrentQosScore("wifi"));
                    // Both SSID and BSSID must match. A blacklisted SSID seen on another access
                    // point does not force a reconnect.
                    if ((currentSSID != null) && (currentBSSID != null) && currentBSSID.equals(sc.bssid)
                            && currentSSID.equals(sc.ssid)) {
                        Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
                        messageBlacklist = true;
                    }
                }
            }
        }
        if (messageBlacklist) {
            reconnect();
        }
    }

    /**
     * -1 means no notice was scheduled. Otherwise the alarm is re-armed for the absolute time
     * saved by scheduleEULANoticeAlarm.
     */
    private void rebootEULANoticeAlarm() {
        SharedPreferences hotspotPrefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        long alarmTime = hotspotPrefs.getLong("next-eula-notification-time", -1);
        if (alarmTime != -1) {
            setEULANoticeAlarm(alarmTime);
        }
    }

    /**
     * Runs the reconnect on a one-shot Timer after 1000 ms. The task cancels its own Timer so the
     * timer thread ends.
     */
    private void reconnect() {
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
                    mWm.reconnect();
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "Exception issuing reconnect: " + e.toString());
                } finally {
                    t.cancel();
                    mOutstandingThreads.decrementAndGet();
                    HotspotService.signalWaitObject();
                }
            }
        }, 1000);
        // Raised here and lowered in the task's finally block, so it is lowered even if reconnect
        // throws.
        mOutstandingThreads.incrementAndGet();
    }

    /**
     * Returns false only when no user code is available. That path has already lowered the counter
     * and signalled, so the caller must just return. A failed hotspotAccountAddVpn is only logged
     * and still returns true, so setup carries on.
     */
    private boolean registerForVpn() {
        boolean result = false;
        Hotspot.hotspotLog("HotspotService", "doAccountSetup 3(b) - VPN");
        String userCode = mHotspot.hotspotGetUserCode();
        if (userCode == null) {
            Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
            Hotspot.hotspotLog("HotspotService", "hotspotGetUserCode failed");
            mRegistrationResultPending = false;
            mOutstandingThreads.decrementAndGet();
            signalWaitObject();
        } else {
            Hotspot.hotspotLog("HotspotService", "VPN: userCode = " + userCode);
            String vpnUsername = generateVPNUsername(userCode);
            String vpnPassword = generateVPNPassword();
            Hotspot.hotspotLog("HotspotService", "VPN: vpnUsername = " + vpnUsername);
            String urlEncodedVpnUsername = null;
            try {
                // If encoding throws, null is passed on as the username.
                urlEncodedVpnUsername = URLEncoder.encode(vpnUsername, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Hotspot.hotspotLog("HotspotService", "VPN: urlEncodedVpnUsername = " + urlEncodedVpnUsername);
            // The URL-encoded name goes to the account; the raw name goes to the VPN controller.
            if (!mHotspot.hotspotAccountAddVpn(urlEncodedVpnUsername, vpnPassword)) {
                Hotspot.hotspotLog("HotspotService", "WARNING: hotspotAccountAddVpn failed");
                result = true;
            } else {
                mVpnControllerPwf.vpnInitialiseAndRegister(vpnUsername, vpnPassword);
                setVpnRegistered(true);
                result = true;
            }
        }
        return result;
    }

    /**
     * Persists the new state, then acts on it. Each state that ends a pending registration clears
     * mRegistrationResultPending, lowers the counter and signals, exactly once.
     */
    private void registrationStateChanged(String newState) {
        Hotspot.hotspotLog("HotspotService", "Now Registered: " + newState);

        SharedPreferences hotspotPrefs = getSharedPreferences("hotspot", MODE_PRIVATE);
        SharedPreferences.Editor editor = hotspotPrefs.edit();

        // A null state removes the key instead of storing null.
        saveString(editor, "registration-status", newState);
        editor.commit();

        Intent intent = null;

        // A null state ends the registration only while blackhole avoidance runs and is neither
        // inactive nor idle. Otherwise nothing is changed and no broadcast is sent.
        if (newState == null) {
            // only act while blackhole avoidance is running and busy
            Blackhole bh = Blackhole.getInstance();
            if (bh.isBlackholeAvoidanceRunning()) {
                com.ixvirio.hotspot.bha.state.State state = bh.getContext().getBlackholeState();
                if (state.isInactive() || state.isIdle()) {
                    // ignore the request for now
                } else {
                    mSessionReporter.setRegistration(false);
                    setSignupComplete(false);
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        } else if (newState.equals("complete")) {
            intent = processCompleteRegistrationState();
        } else if (newState.equals("unknown")) {
            mSessionReporter.setRegistration(false);
            intent = new Intent("com.ixvirio.hotspot.deviceUnregistered");
            setSignupComplete(false);
            mRegistrationResultPending = false;
            mOutstandingThreads.decrementAndGet();
            signalWaitObject();
        } else if (newState.equals("pending")) {
            mSessionReporter.setRegistration(false);
            // Without global T&C acceptance, registration stops at pending.
            if (!getGlobalTCAccepted()) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: EULA not accepted, stop at pending");
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                return;
            }

            // Get the auto signup username
            String prefix = getAutoSignupUsername();
            if (prefix == null) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad username");
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                return;
            }
            // The account name is the stored prefix plus the suffix resource.
            String username = prefix + ResourceHelper.getString(mContext, "auto_signup_username_suffix");

            // Get the auto signup password
            String password = getAutoSignupPassword();
            if (password == null) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad password");
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                return;
            }

            Hotspot.hotspotLog("HotspotService", "doAccountSetup - registration pending - resume account setup");

            // Reuse the existing account, or create a new one if there is none
            if (mHotspot.hotspotAccountExists(username, password) != 0) {
                if (mHotspot.hotspotAccountCreate(username, password, false) != 0) {
                    Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    return;
                }
            }

            Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");

            // add the device to the account
            if (mHotspot.hotspotAccountAddDevice() == false) {
                Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
                return;
            }

            Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");

            if (cvnDisabled()) {
                Hotspot.hotspotLog("HotspotService", "CVN disabled by policy, do not add CPID");
            } else {
                // Enable the EasyWiFi network (CPID) for the account
                if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
                    Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    return;
                }
            }

            if (isVpnPolicyEnabled()) {
                boolean ok = registerForVpn();
                if (!ok) {
                    // registerForVpn already lowered the counter and signalled on this path.
                    return;
                }
            }

            Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");

            // Lowered only if still pending, so this path cannot lower it a second time.
            if (mRegistrationResultPending) {
                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
            }

            doHotspotRegister(getRegState());
            setSignupComplete(true);
            mSessionReporter.resetStats();
            boolean secure = false;
            try {
                secure = isCurrentConnectionSecure();
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "Failed to get security info for current network");
            }
            // Session start time is in whole seconds.
            mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000, new SSID(mCurrentSsid, mCurrentBssid, secure), secure, false, isMobile4G(mContext));
            // status 1: actively probing, status 7: registered
            if ((mCurrentStatus != 1) &&
                    (mCurrentStatus != 7)) {
                WifiInfo wifiInfo = mWm.getConnectionInfo();
                if (CoreUtils.isWifiConnected(mContext, wifiInfo)) {
                    setHotspotLogin("Account Setup");
                }
            }

            Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");
            String phoneNumber = getPhoneNumber();
            if (phoneNumber != null) {
                hotspotPrefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
                editor = hotspotPrefs.edit();
                // Only the MD5 hash of the phone number is stored.
                editor.putString("pnhash", CoreUtils.md5(phoneNumber));
                editor.commit();
            }
            intent = new Intent("com.ixvirio.hotspot.SIGNUP_COMPLETE");
            intent.putExtra("status", true);
            if (!CoreUtils.isWifiConnected(mContext, null)) {
                // Not connected to wifi: show the offline status and hide the T&C and post-login notifications
                HotspotNotificationManager nm = HotspotNotificationManager.getInstance();
                postServiceNotification(ResourceHelper.getString(mContext, "wifi_not_connected"),
                        ResourceHelper.getId(mContext, "status_offline"), 0);
                nm.hideTCNotification();
                nm.hidePostLoginNotification();
            } else {
                // Download the profile database if it is not there yet
                if (HotspotDB.databaseFileExists(this) == false) {
                    Hotspot.hotspotLog("HotspotService", "doAccountSetup: starting profile database download");
                    HotspotDB.setupDatabase(this);
                }
            }
            HotspotAutoCredentialHandler.getInstance().handleInitialSetup();

            // manually trigger a db update check
            // necessary in the case where we re-register
            // since the db may still be up to date
            Hotspot.hotspotLog("HotspotService", "Checking profile db status (post registration)");
            try {
                doDbUpdateCheck();
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace("HotspotService", e);
            }
        }
        if (intent != null) {
            // The package restriction keeps the broadcast inside this app.
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Removes the network without logging the QoE score.
     */
    private int removeNetwork(WifiConfiguration wc) {
        return removeNetwork(wc, false);
    }

    /**
     * Returns the WiFiManager removeNetwork result for the configuration's networkId.
     */
    private int removeNetwork(WifiConfiguration wc, boolean logQoe) {
        Hotspot.hotspotLog("HotspotService", "Removed network netId = " + wc.networkId + " ssid = " + com.ixvirio.hotspot.core.SSID
                + (logQoe ? " QoE: " + HotspotQoE.getCurrentQosScore("wifi") : ""));
        return mWm.removeNetwork(wc.networkId);
    }

    private void reportPortalConnected(boolean success) {
        // Runs only on API 22 and later.
        if (Build.VERSION.SDK_INT > 21) {
            Network defaultBearer = getDefaultBearer();
            if (defaultBearer != null) {
                Hotspot.hotspotLog("HotspotService", "Post-login attempt to clear sign in notification");
                Hotspot.hotspotLog("HotspotService", "Reporting " + defaultBearer.toString() + " as bad (to trigger re-evaluation)");

                ConnectivityManager connectivityMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // Reporting the bearer as bad makes the system re-evaluate the network and clear
                // its sign-in notification.
                connectivityMgr.reportBadNetwork(defaultBearer);

                // The stored bearer is cleared so the same network is reported only once.
                setDefaultBearer(connectivityMgr, null);
            }
        }
    }

    /**
     * -1 clears each scan counter before any pending radio-control scans are cancelled.
     */
    private void resetScanCounters() {
        mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
        mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
        mHotspotRadioControl.setInitialExternalTriggerScans(-1);
        mHotspotRadioControl.cancelRadioControlScans();
        mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
    }

    /**
     * Returns the service to its default state. An exception partway through leaves the remaining
     * fields unchanged, and the exception is only logged.
     */
    private void resetState() {
        try {
            setCurrentNetwork(null, null);
            mPostLoginInfo = new HotspotPostLoginInfo();
            mHotspotRadioControl.setRssiRange(1, 1);
            HotspotNotificationManager.getInstance().setNotificationInfo(null, 0, 0);
            setLocationBssid(null);
            setBypassBlacklist(false);
            setManualConnect(false);
            mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
            mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
            mHotspotRadioControl.setInitialExternalTriggerScans(-1);
            mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
            mHotspotRadioControl.setRemainingRadioControlScans(-1);
            mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
            mHotspotQoE.resetQos();
            setCurrentStatus(-1);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception resetting state: " + e.toString());
        }
    }

    private void restoreClearBlacklist() {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        mClearBlacklist = sharedPrefs.getBoolean("clear-blacklist", false);
    }

    private void restoreCurrentNetwork() {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        mCurrentSsid = sharedPrefs.getString("current-ssid", null);
        mCurrentBssid = sharedPrefs.getString("current-bssid", null);
    }

    private void restoreCurrentStatus() {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        mCurrentStatus = sharedPrefs.getInt("current-status", -1);
    }

    /**
     * If any restore step throws, the whole state falls back to the defaults in resetState, not a
     * partial restore.
     */
    private void restoreStateOnCreate() {
        try {
            restoreCurrentNetwork();
            restoreTCNetwork();
            mPostLoginInfo.restorePostLoginInfo();
            mHotspotRadioControl.restoreRssiRange();
            HotspotNotificationManager nfm = HotspotNotificationManager.getInstance();
            nfm.restoreNotificationInfo();
            restoreLocationBssid();
            restoreCurrentStatus();
            restoreClearBlacklist();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception restoring saved state in onCreate: " + e.toString());
            resetState();
        }
    }

    /**
     * The T&C bundle is built only when both SSID and BSSID were saved. msg and url are optional.
     * Strikes default to 0.
     */
    private void restoreTCNetwork() {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        mTCSsid = sharedPrefs.getString("tc-ssid", null);
        mTCBssid = sharedPrefs.getString("tc-bssid", null);
        mTCScanStrikes = sharedPrefs.getInt("tc-scan-strikes", 0);
        if ((mTCSsid != null) && (mTCBssid != null)) {
            Bundle tcn = new Bundle();
            tcn.putString("ssid", mTCSsid);
            tcn.putString("bssid", mTCBssid);

            String msg = sharedPrefs.getString("tc-msg", null);
            if (msg != null) {
                tcn.putString("msg", msg);
            }

            String url = sharedPrefs.getString("tc-url", null);
            if (url != null) {
                tcn.putString("url", url);
            }
            mTCBundle = tcn;
        }
    }

    /**
     * A null value deletes the key, so a later getString(key, null) returns null.
     */
    private void saveString(SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }

    private void scheduleDailyAlarm() {
        if (UsageSummary.getDailyEnabled()) {
            mSessionReporter.resetUsageSummaryDaily();
            // 24 * 60 * 60 = 86,400, one day counted in seconds. It is a one-shot alarm, so it is
            // re-armed by calling this again.
            mUsageSummaryDailyUpdateAlarm.oneshotAlarm(24 * 60 * 60);
            Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Daily Usage notifications not enabled");
        }
    }

    /**
     * Falls back to 30 seconds when the resource is missing; for example, 30 gives now + 30,000
     * ms.
     */
    @SuppressLint("CommitPrefEdits")
    private void scheduleEULANoticeAlarm() {
        Integer frequency = ResourceHelper.getInteger(mContext, "eula_notify_frequency");
        Integer seconds = (frequency == null) ? 30 : frequency;
        long now = System.currentTimeMillis();
        // seconds * 1000 is computed as int before widening to long, so frequencies above
        // 2,147,483 seconds wrap.
        long alarmTime = now + (seconds * 1000);

        SharedPreferences hotspotPrefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor editor = hotspotPrefs.edit();

        // The time is saved before the alarm is set, so rebootEULANoticeAlarm can re-arm the same
        // moment.
        editor.putLong("next-eula-notification-time", alarmTime);

        editor.commit();
        setEULANoticeAlarm(alarmTime);
    }

    private void scheduleMonthlyAlarm() {
        if (UsageSummary.getMonthlyEnabled()) {
            mSessionReporter.resetUsageSummaryMonthly();
            // A fixed 28 days (2,419,200 seconds), whatever the calendar month's length.
            mUsageSummaryMonthlyUpdateAlarm.oneshotAlarm(28 * 24 * 60 * 60);
            Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Monthly Usage notifications not enabled");
        }
    }

    private void scheduleWeeklyAlarm() {
        if (UsageSummary.getWeeklyEnabled()) {
            mSessionReporter.resetUsageSummaryWeekly();
            // 7 * 24 * 60 * 60 = 604,800 seconds.
            mUsageSummaryWeeklyUpdateAlarm.oneshotAlarm(7 * 24 * 60 * 60);
            Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Weekly Usage notifications not enabled");
        }
    }

    /**
     * Synchronized and idempotent: once mWm is set, it is kept. Returns true only when mWm ends up
     * non-null.
     */
    private synchronized boolean selectWiFiManager() {
        // we may not be running in an environment
        // that supports our own wifimanager

        boolean rc = false;

        if (mWm != null) {
            Hotspot.hotspotLog("HotspotService", "wifi manager already set");
            rc = true;
        } else {

            // try to get our own wifi manager via reflection
            mWm = HotspotRadioControl.selectWiFiManager(mContext);
            if (mWm == null) {
                Hotspot.hotspotLog("HotspotService", "Could not get WiFi Manager via reflection - checking via android api");

                // lets ask the android wifimanager
                WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);

                if (wm != null) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "wifi state is :" + wm.getWifiState());

                    Hotspot.hotspotLog("HotspotService", Log.INFO,
                            "not using real wifi manager - will probably die horridly now - but will give refection one more chance");

                    // one last ditch try
                    mWm = HotspotRadioControl.selectWiFiManager(mContext);
                } else {
                    Hotspot.hotspotLog("HotspotService", "There really is no WiFi Manager");
                }
            }

            if (mWm != null) {
                rc = true;
            }
        }

        return rc;

    }

}
