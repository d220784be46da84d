package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.os.Build;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background service that runs a work loop (serviceThread) alongside a message loop
 * (serviceMessageLooper); the two hand over through mThreadWaitObj, wasSignalled and the
 * mOutstandingThreads count.
 */
public class HotspotService extends Service {

    private Hotspot mHotspot = null;

    private static Context mContext = null;
    private static Object mThreadWaitObj = new Object();
    private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
    private HotspotBroadcastReceiver mBroadcastReceiver;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private boolean mDoHotspotLogin = false;
    private boolean mDoHotspotLogout = false;
    private boolean mScanResultsAvail = false;
    private AtomicBoolean mLocationAvail = new AtomicBoolean(false);
    private boolean mServiceStopRequested = false;
    private boolean mTestNetwork = false;
    private HotspotSessionReporter mSessionReporter;
    private WiFiManager mWm = null;
    private boolean mDisconnectOccurred = false;
    private HotspotQoE mHotspotQoE = null;
    /**
     * Work started but not yet finished; while above zero the work loop polls every second instead
     * of waiting for a signal.
     */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private Timer mConnectToTimer = null;
    private boolean mClearBlacklist = false;
    private boolean mProcessingFix = false;
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private boolean mRegistrationResultPending = false;
    /**
     * Latest start id; a stop message only ends the message loop if its id still matches this
     * value.
     */
    private AtomicInteger mStartId = new AtomicInteger(0);
    private boolean mLoginRunning = false;
    private AnalyticsReporter mAnalyticsReporter = null;
    HotspotMQueue mMq = null;
    private boolean mServiceLooperRun = true;
    boolean mLoginSuccess;
    private HotspotNetworkCallback mNetworkCallback;
    private HashMap<String, String> mAliveCheckHeaders = null;
    /**
     * Set by signalWaitObject so a signal sent while the work loop is busy is not lost before its
     * next wait.
     */
    private static final AtomicBoolean wasSignalled = new AtomicBoolean( false );

    /**
     * Sends the accumulated analytics as one alive-check header and records when the next report
     * is due.
     */
    private void sendAggregateReport() {
        // The stored QoS counts and report time change only after a successful report, so failed
        // periods are folded into the next one.
        SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);

        // seconds since the last successful aggregate report, 0 if never reported
        long sinceLastReport = 0;
        if (prefs.getLong("last-aggregate-report", 0) > 0) {
            // Stored value is epoch milliseconds, so a report 90,000 ms ago gives rdiff 90.
            sinceLastReport = (System.currentTimeMillis() - prefs.getLong("last-aggregate-report", 0)) / 1000;
        }
        mAnalyticsReporter.setValue("rdiff", sinceLastReport);

        int qosCountWifi;
        int qosCountMobile;
        int result;

        // Alive-check headers are shared static state; clearing and rebuilding them under this
        // lock keeps other senders from mixing in their headers.
        synchronized (Hotspot.syncObject()) {
            HotspotHttp.clearAliveCheckHeaders();

            if (mAliveCheckHeaders != null) {
                for (Map.Entry<String, String> entry : mAliveCheckHeaders.entrySet()) {
                    HotspotHttp.addAliveCheckHeader(entry.getKey(), entry.getValue());
                }
            }

            // Mode 2 is passive auto-connect, 1 is active auto-connect, and 0 covers a disabled
            // service or auto-connect off.
            if (cvnDisabled() == false && autoConnectEnabled()) {
                if (passiveMode()) {
                    mAnalyticsReporter.setValue("mode", 2L);
                } else {
                    mAnalyticsReporter.setValue("mode", 1L);
                }
            } else {
                mAnalyticsReporter.setValue("mode", 0L);
            }

            mSessionReporter.updateAggregateTrafficStats(cvnDisabled());
            HotspotHNDReport.updateHndAggregateReport(mContext);

            if (mHotspotConnectionHistory != null) {
                mAnalyticsReporter.setValue("hscap", mHotspotConnectionHistory.currentCapacity());
                mAnalyticsReporter.setValue("hsscap", mHotspotConnectionHistory.currentCapacityWithSecurity());
            }

            qosCountWifi = mHotspotQoE.getQosTestCount("wifi");
            qosCountMobile = mHotspotQoE.getQosTestCount("mobile");
            // Deltas since the last successful report, e.g. a count of 12 with 9 stored gives 3.
            mAnalyticsReporter.setValue("qosw", qosCountWifi - prefs.getInt("last-qos-count-wifi", 0));
            mAnalyticsReporter.setValue("qosm", qosCountMobile - prefs.getInt("last-qos-count-mobile", 0));
            mAnalyticsReporter.setValue("android", Long.valueOf(Build.VERSION.SDK_INT));
            // Preference scaled to a whole percent and truncated, e.g. 0.734 becomes 73.
            mAnalyticsReporter.setValue("cpref",
                    (long) (100.0 * getIntelligentNetworkManager().connectivityPreference()));
            // Makes sure these keys are present, as zero when nothing set them this period.
            mAnalyticsReporter.setToZeroIfNotPresent("rctua", "rctpwr", "rctcvg", "rctls3", "rctls4", "rctrmg",
                    "rctloc", "rcdua", "rcdpwr", "rcdcvg", "rcdls3", "rcdls4", "rcdrmg", "rcdloc", "rccua", "rccpwr",
                    "rcccvg", "rcclsg", "rccrmg", "rccloc", "ndnts", "ndntt", "ndnty", "ndntn", "ndntl", "ndccnt");

            HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE", mAnalyticsReporter.getJSON());
            result = mHotspot.hotspotAggregateReport(mContext, false);
        }

        long delay;
        // On failure the analytics values and mAliveCheckHeaders are kept, so the next attempt
        // resends them.
        if (result < 0) {
            HotspotHttp.clearAliveCheckHeaders();
            Hotspot.hotspotLog("HotspotService", "Aggregate report failed");
            delay = getReportingInterval(true);
        } else {
            mAnalyticsReporter.clear();
            HotspotHttp.clearAliveCheckHeaders();
            HotspotHNDReport.clearHndCounters(mContext);
            mSessionReporter.clearAggregateSessionStats();
            mAliveCheckHeaders = null;

            // With the service disabled, session start values are reset to now and the current
            // network after each report.
            if (cvnDisabled()) {
                boolean secure;
                try {
                    secure = isCurrentConnectionSecure();
                } catch (SecurityUnknownException e) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security info");
                    secure = false;
                }
                mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000,
                        new SSID(mCurrentSsid, mCurrentBssid, secure), secure, true,
                        isMobile4G(mContext));
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last-aggregate-report", System.currentTimeMillis());
            editor.putInt("last-qos-count-mobile", qosCountMobile);
            editor.putInt("last-qos-count-wifi", qosCountWifi);
            editor.commit();

            delay = getReportingInterval(false);
            setTestNetwork();
        }

        Hotspot.hotspotLog("HotspotService", "Schedule for delay " + delay);
        // delay is in seconds; the stored time is epoch milliseconds, e.g. a delay of 3600 puts
        // the next report one hour from now.
        updatePassiveModeReportTime(delay * 1000 + System.currentTimeMillis());
    }

    @SuppressLint("CommitPrefEdits")
    private void setBypassBlacklist(boolean bypass) {
        SharedPreferences preferences = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("bypass-blackist", bypass);
        editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    private void setClearBlacklist(boolean clear) {
        mClearBlacklist = clear;
        SharedPreferences preferences = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("clear-blacklist", clear);
        editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    private void setCurrentNetwork(String ssid, String bssid) {
        mCurrentSsid = ssid;
        mCurrentBssid = bssid;
        SharedPreferences preferences = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        saveString(editor, "current-ssid", mCurrentSsid);
        saveString(editor, "current-bssid", mCurrentBssid);
        editor.commit();
    }

    @SuppressLint("NewApi")
    private boolean setDefaultBearer(final ConnectivityManager cm, final Network network) {
        boolean success = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            success = false;

        } else // a null network clears the process default
        {
            if (network != null) {
                // On M and later the bound network's DNS servers are also passed to mHotspot.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // bindProcessToNetwork added in M, marshmallow
                {
                    success = cm.bindProcessToNetwork(network);
                    if (success) {
                        LinkProperties lp = cm.getLinkProperties(network);
                        Hotspot.hotspotLog("HotspotService", "DNS Servers: " + lp.getDnsServers().toString());
                        mHotspot.hotspotSetDnsServers(lp.getDnsServers());
                    }
                } else {
                    success = ConnectivityManager.setProcessDefaultNetwork(network);
                }

                if (success) {
                    Hotspot.hotspotLog("HotspotService", "Set default bearer to " + network.toString());
                } else {
                    Hotspot.hotspotLog("HotspotService", "Failed to set default bearer to " + network.toString());
                }
            } else if (getDefaultBearer() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    success = cm.bindProcessToNetwork(null);
                } else {
                    success = ConnectivityManager.setProcessDefaultNetwork(null);
                }

                if (success) {
                    Hotspot.hotspotLog("HotspotService", "Cleared default bearer");
                } else {
                    Hotspot.hotspotLog("HotspotService", "Failed to clear default bearer");
                }

                if (mNetworkCallback != null) {
                    cm.unregisterNetworkCallback(mNetworkCallback);
                    mNetworkCallback = null;
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "No default bearer set; ignoring");
            }
        }

        return (success);
    }

    /**
     * Periodic login is cancelled even when the service is disabled; the QoS reset and disconnect
     * flag are skipped in that case.
     */
    private void setDisconnectOccurred() {
        Hotspot.hotspotLog("HotspotService", "setDisconnectOccurred: Canceling periodic login");

        cancelPeriodicLogin();

        if (cvnDisabled()) {
            return;
        }

        if (mHotspotQoE != null) {
            mHotspotQoE.resetQosScore();
        }

        mDisconnectOccurred = true;
    }

    private void setEULANoticeAlarm(long time) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; an alarm already set with an equal PendingIntent is
        // replaced.
        am.set(AlarmManager.RTC, time, getEULANoticePendingIntent());
        return;
    }

    private void setEulaScreenDisplayedState(boolean flag) {
        SharedPreferences preferences = getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("eula-screen-displayed", flag);
        editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void setFailedQosBssid(Context context, String bssid) {
        SharedPreferences preferences = context.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("failed-qos-bssid", bssid);
        editor.commit();
    }

    private void setHotspotLogout() {
        if (cvnDisabled()) {
            return;
        }

        mDoHotspotLogout = true;
    }

    /**
     * Requests are ignored while the service is disabled; the work loop consumes the flag.
     */
    private void setLocationAvail() {
        if (cvnDisabled())
            return;

        mLocationAvail.set(true);
    }

    private void setLoggedInToWifi(boolean success) {
        mLoginSuccess = success;
    }

    @SuppressLint("CommitPrefEdits")
    private void setManualConnect(boolean manual) {
        SharedPreferences preferences = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("manual-connect", manual);
        editor.commit();
    }

    private void setProfileUpdate() {
        if (cvnDisabled() || autoConnectEnabled() == false)
            return;

        Hotspot.hotspotLog("HotspotService", String.format("scheduling profile update"));

        HotspotProfileUpdateTask.scheduleIfNecessary();
    }

    @SuppressLint("CommitPrefEdits")
    private void setReenableAbc(boolean reenableAbc) {
        SharedPreferences preferences = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("reenable-abc", reenableAbc);
        editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    private void setReportFailures(int failures) {
        SharedPreferences preferences = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("report-failures", failures);
        editor.commit();
    }

    // persist whether the user has completed sign up
    private void setSignupComplete(boolean signedUp) {
        SharedPreferences preferences = getSharedPreferences("hotspot", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("signup-complete", signedUp);
        editor.commit();

        Hotspot.hotspotLog("HotspotService", "set sign up complete = " + signedUp);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSingleQosRun(boolean done) {
        SharedPreferences preferences = getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("single-qos", done);
        editor.commit();
    }

    private void setTestNetwork() {
        // 151: registration state for which no network test is run
        if (getRegState() != 151)
            mTestNetwork = true;
    }

    @SuppressLint("CommitPrefEdits")
    private void setVpnRegistered(boolean registered) {
        SharedPreferences preferences = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", registered);
        editor.commit();
    }

    /**
     * Flag is set under the same lock the work loop waits on, so a notify with no waiter still
     * cuts the next wait short.
     */
    public static void signalWaitObject() {
        synchronized (mThreadWaitObj) {
            wasSignalled.set(true);
            mThreadWaitObj.notify();
        }
    }

    /**
     * Any previous timer is cancelled first, so only one connection attempt is timed at a time.
     */
    private void startConnectionTimer(final String ssid, final String bssid) {
        cancelConnectionTimer();

        Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);

        mConnectToTimer = new Timer();
        // After 30 s with no Wi-Fi connection, the attempt counts as a failed login and the
        // network is blacklisted.
        mConnectToTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    WifiInfo info = mWm.getConnectionInfo();

                    if (CoreUtils.isWifiConnected(mContext, info) == false) {
                        Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + ssid);

                        mDisconnectOccurred = true;

                        Intent intent = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
                        intent.setPackage(mContext.getPackageName());
                        intent.putExtra("ssid", ssid);
                        intent.putExtra("bssid", bssid);
                        handleHotspotState(1, intent);

                        Hotspot.hotspotLog("HotspotService", "Black listing because login failed");
                        addToBlacklist(ssid, bssid);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "connectTo() made a connection to " + new SSID(info));
                    }
                } catch (Throwable e) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: " + e.toString());
                    Hotspot.hotspotLogStackTrace("HotspotService", e);
                } finally {
                    // The timer runs one time only; its thread is released here, and the
                    // outstanding count and signal let the work loop go back to a plain wait.
                    if (mConnectToTimer != null) {
                        mConnectToTimer.cancel();
                        mConnectToTimer = null;
                    }
                    mOutstandingThreads.decrementAndGet();

                    signalWaitObject();
                }
            }
        }, 30 * 1000);

        // Counted as outstanding until the task's finally block runs.
        mOutstandingThreads.incrementAndGet();
    }

    private void updatePassiveModeReportTime(long t) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("next-aggregate-report", t);
        editor.commit();
    }

    /**
     * Handles queued messages: 0 is a start intent, 1 a broadcast intent, 2 a stop request
     * carrying a start id.
     */
    private void serviceMessageLooper() {
        int startId = -1;

        completeOnCreate();

        do {
            try {
                checkAutoSignup();
                // Waits for the next message; null is logged and skipped.
                HotspotMQueue.HotspotMQueueMsg msg = mMq.dequeue(-1);
                Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: msg=" + msg);

                if (msg == null) {
                    Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: empty message?");
                } else if (msg.what == 0) {
                    onHandleIntent((Intent) msg.obj, msg.arg1);
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == 1) {
                    mBroadcastReceiver.handleIntent(mContext, (Intent) msg.obj);
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == 2) {
                    startId = msg.arg1;

                    // only stop if no newer start request has arrived
                    if (startId == mStartId.get()) {
                        mServiceLooperRun = false;
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService", "ServiceHandler: unknown messsage type: " + msg.what);
                }
            } catch (Exception e) {
                // A failing message is logged and the loop continues.
                Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: " + e.toString());
            }
        } while (mServiceLooperRun);

        Hotspot.hotspotLog("HotspotService", "calling stopSelf");
        // Service.stopSelf(int) stops the service only if startId is still its most recent start
        // id.
        stopSelf(startId);
    }

    /**
     * Polls the request flags, runs each pending piece of work, then waits for a signal or polls
     * once a second.
     */
    private void serviceThread() {
        int startId;

        // initial service updates here
        doStatsUpdate();

        do {
            // the start id passed on with the stop message
            startId = mStartId.get();

            try {
                // compareAndSet clears the flag as it reads it, so a change posted during handling
                // triggers another pass.
                if (mNetworkStateChange.compareAndSet(true, false)) {
                    handleNetworkStateChange();
                }

                if (mDoHotspotLogout) {
                    mDoHotspotLogout = false;

                    Hotspot.hotspotLog("HotspotService", "Logout");
                    doHotspotLogout();
                    // Counted as outstanding so the loop keeps polling while the logout runs.
                    mOutstandingThreads.incrementAndGet();
                }

                // A new login is not started while one is running; if it cannot be started the
                // running flag is cleared so a later request can try again.
                if (mDoHotspotLogin && !mLoginRunning) {
                    mLoginRunning = true;

                    Hotspot.hotspotLog("HotspotService", "Login");
                    if (doHotspotLogin() == false) {
                        Hotspot.hotspotLog("HotspotService", "Failed to start the login process");
                        mLoginRunning = false;
                    } else {
                        mOutstandingThreads.incrementAndGet();
                    }

                    // reset the login if it succeeded or failed
                    mDoHotspotLogin = false;
                }

                // Deferred while a registration result is pending; mTestNetwork stays set, so it
                // runs after that clears.
                if (mTestNetwork && !mRegistrationResultPending) {
                    mTestNetwork = false;

                    // Without accepted terms the test request is dropped.
                    if (getGlobalTCAccepted() == true) {
                        Hotspot.hotspotLog("HotspotService", "Test");
                        hotspotTestNetwork();
                        mOutstandingThreads.incrementAndGet();
                    }
                }

                // process the location fix in its own thread
                if (mLocationAvail.compareAndSet(true, false)) {
                    Hotspot.hotspotLog("HotspotService", "Location update requested");

                    // A request that arrives while a fix is being processed is dropped, not
                    // queued.
                    if (mProcessingFix == false) {
                        mProcessingFix = true;

                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Hotspot.hotspotLog("HotspotService", "Location update running");
                                    processFix();
                                    Hotspot.hotspotLog("HotspotService", "location update thread completed");
                                } catch (Throwable e) {
                                    Hotspot.hotspotLog("HotspotService", "Throwable in location update thread: " + e.toString());
                                    Hotspot.hotspotLogStackTrace("HotspotService", e);
                                } finally {
                                    // Cleared in finally so a throwing processFix does not block
                                    // later location updates.
                                    mProcessingFix = false;

                                    mOutstandingThreads.decrementAndGet();
                                    signalWaitObject();
                                }
                            }
                        };

                        // Counted before start so the thread's own decrement cannot run first.
                        mOutstandingThreads.incrementAndGet();
                        thread.start();
                    }
                }

                handleWiFiStateChange();
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
                Hotspot.hotspotLogStackTrace("HotspotService", e);
                // Any exception ends the loop, which then posts the stop message.
                break;
            }

            // Read outside the lock; a flag set after this point still reaches the loop through
            // wasSignalled and notify.
            boolean workPending = mScanResultsAvail
                    || mDoHotspotLogout
                    || mDoHotspotLogin
                    || mTestNetwork
                    || mLocationAvail.get()
                    || mNetworkStateChange.get()
                    || HotspotConnectivityManager.getInstance().wifiStateChanged.get();

            try {
                synchronized (mThreadWaitObj) {
                    // skip waiting if a signal arrived since the last wait
                    if (!wasSignalled.getAndSet(false)) {
                        // Waits without a timeout only when nothing is pending and no work is
                        // outstanding.
                        if (workPending == false && mOutstandingThreads.get() <= 0) {
                            mThreadWaitObj.wait();
                        } else {
                            // poll once a second while work or threads are outstanding
                            Hotspot.hotspotLog("HotspotService", "serviceThread: blocking 1s " + "outstanding threads=" + mOutstandingThreads);

                            mThreadWaitObj.wait(1000);
                        }
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
            } finally {
                if (startId != mStartId.get()) {
                }
            }
        } while (!mServiceStopRequested);

        // Asks the message loop to stop, carrying the start id seen at the start of the last pass.
        HotspotMQueue.HotspotMQueueMsg m = new HotspotMQueue.HotspotMQueueMsg();
        m.what = 2; // stop self
        m.arg1 = startId;
        mMq.enqueue(m);
    }
}
