package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// This file is written using tabstop=4.
//
public class HotspotService extends Service {

    private static MobileAnalyticsManager mAwsAnalytics;
    private static Context mContext = null;
    private static int mCurrentStatus = -1;
    static boolean mIsScanning=true;
    private Hotspot mHotspot = null;
    private HotspotScheduler mHotspotScheduler = null;
    private boolean mScanResultsAvail = false;
    private WiFiManager mWm = null;
    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HotspotQoE mHotspotQoE = null;
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private String mLocationBssid = null;
    public boolean mDoingPeriodicAliveCheck = false;
    private boolean stopFlag = false;
    private HotspotPolicy mHotspotPolicy = null;
    HotspotMQueue mMq = null;
    private HashMap<String, String> mAliveCheckHeaders = null;
    SchedulerForScanList mScanListScheduler;
    SchedulerForPeriodicLogin mPeriodicLoginScheduler;

 
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // This runs before any of the checks below, so the session is resumed even for intents
        // that are then dropped.
        if (null != mAwsAnalytics) {
            Hotspot.hotspotLog("HotspotService", "Resuming AWS Analytics") ;
            mAwsAnalytics.getSessionClient().resumeSession() ;
        }

        try {
            if (mHotspot == null) {
                Hotspot.hotspotLog("HotspotService", "onStart: service not initialized");
                return;
            }

            if (stopFlag) {
                Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");
                return;
            }

            if (intent == null) {
                Hotspot.hotspotLog("HotspotService", "onStart: null intent");
                return;
            }

            // Ignore any intents that are not for us.
            String pkg = intent.getPackage();
            // An intent with no package set counts as foreign and is dropped as well.
            if (pkg == null || !pkg.equals(getPackageName())) {
                Hotspot.hotspotLog("HotspotService", "onStart: foreign intent received");
                return;
            }

            String intentAction = intent.getAction();
            // EulaScreenState actions are always let through; other actions
            // are dropped when the carrier is not allowed.
            if (intentAction != null &&
                !intentAction.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState") &&
                !HotspotRadioControl.isCarrierAllowed(this)) {
                // When the carrier is not allowed, every notification is hidden and the intent is
                // never queued.
                HotspotNotificationManager hotspotNM = HotspotNotificationManager.getInstance();
                hotspotNM.hideNotification(true);
                hotspotNM.hideTCNotification();
                hotspotNM.hidePostLoginNotification();
                return;
            }

            // The finally block below runs on every exit from this try, including the early
            // returns above, and lowers this counter each time.
            mOutstandingThreads.incrementAndGet();
            HotspotMQueue.HotspotMQueueMsg  msg = new HotspotMQueue.HotspotMQueueMsg();
            // arg1 carries the start id and obj the intent itself, for whatever drains mMq.
            msg.arg1 = startId;
            msg.obj = intent;

            msg.what = 0;

            // Nothing is handled here; the intent only reaches its handler through mMq, so onStart
            // returns without waiting for it.
            mMq.enqueue(msg);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            mOutstandingThreads.decrementAndGet();
        }
    }


    public boolean onUnbind(Intent intent) {
        if (mHotspot == null) {
            Hotspot.hotspotLog("HotspotService", "onUnbind: no hotspot object");
        } else {
            mOutstandingThreads.decrementAndGet();
        }

        return false;
    }

    /**
     * Synchronized, so only one open runs at a time on this service. Read-only and update opens
     * use dbOpen(0). On any failure this returns null, and callers must check for it.
     */
    public synchronized HotspotDB openHotspotDB(boolean readonly,
                                                boolean isDbUpdate) {
        HotspotDB db = new HotspotDB(mContext, readonly);
        try {
            if (isDbUpdate || readonly) {
                db.dbOpen(0);
            } else {
                db.dbOpen();
            }
        } catch (Exception e) {
            // Opening failed; the caller gets null.
            Hotspot.hotspotLog("HotspotService", "openHotspotDB: " + e.toString());

            db = null;
        }

        return db;
    }

     /**
      * Precedence is the stored "passive" preference first, then the policy, then the resource
      * default. A policy value of -1 means unset, any value above 0 means passive, and any other
      * value means not passive. For example, with a policy of 2 the default is true, but a stored
      * false still returns false. With a policy of -1 and no resource value, the default is false.
      */
     public boolean passiveMode() {
        // Ok, let's look for a defined policy.
        SharedPreferences prefData = mContext.getSharedPreferences("hotspotservice",
                                                                     Context.MODE_PRIVATE);
        int passive = mHotspotPolicy.getValueInteger("passive");
        Boolean passive_default = ResourceHelper.getBoolean(mContext, "passive_mode_default");
        boolean default_passive = false;
        if (passive == -1) {
            // No policy value; fall back to the resource default.
            if (passive_default != null)
                default_passive = passive_default.booleanValue();
        } else {
            if (passive > 0) {
                default_passive = true;
            } else {
                default_passive = false;
            }
        }

        boolean isPassive = prefData.getBoolean("passive", default_passive);
        return isPassive;
    }
    
    /**
     * Switches QoE testing to passive mode.
     */
    public void passiveQosTest() {
        Hotspot.hotspotLog("HotspotService", "switching to passive QoE");
        mHotspotQoE.setPassive();
        mHotspotQoE.resetQosFailures();
        
        if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
            schedulePeriodicQosTest();
        }
        setSingleQosRun(false);
    }
    
    /**
     * Post a persistent notification requiring user interaction.
     */
    public void postServiceNotification(String hotspotSsid, int intConnectionType, int intRoamType) {
        HotspotNotificationManager.getInstance().postNotification(hotspotSsid, intConnectionType, intRoamType);
    }
    
    /**
     * Print a CSV formatted line of LTE stats to the log
     */
    public void printCommaSeparatedLTEStats() {
        //performance optimization. If LTE is disconnected, there is no need to print.
        if (mIntelligentNetworkManager != null && HotspotRadioControl.isLTENetwork() 
                && mCurrentSsid!=null && mCurrentSsid.length()!=0) {
            boolean secure = false;
            try {
                secure = isSecure(mCurrentSsid, mCurrentBssid);
            } catch (SecurityUnknownException e) {
                // if not sure yet if open/secure, assume open by making secure = false
                Hotspot.hotspotLog("HotspotService", Log.ERROR, "Security exception for " + mCurrentSsid);
            }
            // only log unencrypted wifi, or during the periodic alive check
            if (!secure || mDoingPeriodicAliveCheck) {
                Hotspot.hotspotLog(
                             "LTE-Diagnostics",
                             "CQI," + LteStrengthMonitor.getLteCqi() +
                             ",RSRP," + LteStrengthMonitor.getLteRsrp() +
                             ",RSRQ,"+ LteStrengthMonitor.getLteRsrq() + 
                             ",RSSNR," + LteStrengthMonitor.getLteRssnr() + 
                             ",RSSI," + LteStrengthMonitor.getLteRssi() + 
                             ",calcRSRP," + (LteStrengthMonitor.getLteAsuLevel()-140) +
                             ",calcCQI," + LteStrengthMonitor.getCalculatedLteCqi() +
                             ",filtCQI," + LteStrengthMonitor.getFilteredLteCqi() +
                             ",filtRSRQ," + LteStrengthMonitor.getFilteredLteRsrq());
            }
        }
    }

    /**
     * Contract shared by every putShared and saveString overload: with a null editor, a new one is
     * opened on the "hotspotservice" preferences. When close is true, the editor is committed
     * synchronously and null is returned. When close is false, the value is only staged, and the
     * returned editor must be committed by the caller.
     */
    public SharedPreferences.Editor putShared(String saveVar,
                                              int saveVal) {
        return putShared(saveVar, saveVal, null, true);
    }

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor putShared(String saveVar,
                                              int saveVal,
                                              SharedPreferences.Editor prefDataEdit,
                                              boolean close) {
        if (prefDataEdit != null) {
            prefDataEdit.putInt(saveVar, saveVal);
            if (close) {
                prefDataEdit.commit();
                prefDataEdit = null;
            }
        } else {
            prefDataEdit = getSharedPreferences("hotspotservice",
                                                Context.MODE_PRIVATE).edit();
            prefDataEdit.putInt(saveVar, saveVal);
            if (close) {
                prefDataEdit.commit();
                prefDataEdit = null;
            }
        }

        return prefDataEdit;
    }

    public SharedPreferences.Editor putShared(String saveVar,
                                              String saveVal) {
        return putShared(saveVar, saveVal, null, true);
    }

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor putShared(String saveVar,
                                              String saveVal,
                                              SharedPreferences.Editor prefDataEdit,
                                              boolean close) {
        if (prefDataEdit != null) {
            prefDataEdit.putString(saveVar, saveVal);
            if (close) {
                prefDataEdit.commit();
                prefDataEdit = null;
            }
        } else {
            prefDataEdit = getSharedPreferences("hotspotservice",
                                                Context.MODE_PRIVATE).edit();
            prefDataEdit.putString(saveVar, saveVal);
            if (close) {
                prefDataEdit.commit();
                prefDataEdit = null;
            }
        }

        return prefDataEdit;
    }

    public SharedPreferences.Editor putShared(String saveVar,
                                              boolean saveVal) {
        return putShared(saveVar, saveVal, null, true);
    }

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor putShared(String saveVar,
                                              boolean saveVal,
                                              SharedPreferences.Editor prefDataEdit,
                                              boolean close) {
        if (prefDataEdit != null) {
            prefDataEdit.putBoolean(saveVar, saveVal);
            if (close) {
                prefDataEdit.commit();
                prefDataEdit = null;
            }
        } else {
            prefDataEdit = getSharedPreferences("hotspotservice",
                                                Context.MODE_PRIVATE).edit();
            prefDataEdit.putBoolean(saveVar, saveVal);
            if (close) {
                prefDataEdit.commit();
                prefDataEdit = null;
            }
        }

        return prefDataEdit;
    }

    /**
     * Unlike the other overloads, this one always commits at once and cannot be chained.
     */
    @SuppressLint("CommitPrefEdits")
    public void putShared(String saveVar,
                          long saveVal) {
        SharedPreferences.Editor prefDataEdit =
            getSharedPreferences("hotspotservice",
                                 Context.MODE_PRIVATE).edit();

        prefDataEdit.putLong(saveVar, saveVal);
        prefDataEdit.commit();
    }

    boolean reenableAbc() {
        SharedPreferences prefData = mContext.getSharedPreferences("hotspotservice",
                                                                   Context.MODE_PRIVATE);
        // Returns false when the key has never been stored.
        return prefData.getBoolean("reenable-abc", false);
    }

    /**
     * This clears the flag unconditionally, whoever set it, so call it only when holding the lock
     * from acquireProfileUpdateLock.
     */
    public final void releaseProfileUpdateLock() {
        mProfileUpdateRunning.set(false);
    }

    /**
     *  Removes the current connected network
     *
     */
    public void removeCurrentNetwork()
    {
        WifiInfo conInfo = mWm.getConnectionInfo();
        if ( conInfo != null ) {
            Hotspot.hotspotLog("HotspotService", "Removed network netId = " + conInfo.getNetworkId()
                         + " ssid = " + conInfo.getSSID());
            // The network is removed before reconnect is called, then the scan list's inserted
            // entry is cleared.
            mWm.removeNetwork(conInfo.getNetworkId());

            reconnect();

            ScanList scanList = getScanList();
            scanList.clearInserted();
        }

    }

    /**
     * A null SSID does nothing. An SSID whose security is unknown is removed as an open network.
     */
    public void removeNetwork(SSID ssid) {
        // Use the SSID's known security; if unknown, assume open.
        if (ssid != null) {
            Boolean secure = ssid.secure();
            if (secure != null) {
                removeNetwork(ssid, secure);
            } else {
                Hotspot.hotspotLog("HotspotService", "Warning: removing network without security (assuming open)");
                removeNetwork(ssid, false);
            }
        }
    }

    public void removeNetwork(SSID ssid, boolean secure) {
        removeNetwork(ssid, secure, false/*wildcard*/);
    }

    /**
     * Removes every configured network whose hex SSID and security both match. If the removed
     * network is the one currently connected, the reconnect happens only after all removals are
     * done.
     */
    public void removeNetwork(SSID ssid, boolean secure, boolean wildcard) {
        boolean reconnect = false;

        if (ssid != null) {
            List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
            if (nets == null) {
                Hotspot.hotspotLog("HotspotService", "removeNetwork: No configured nets!?");
            } else {
                // Deleting the current connection?
                WifiInfo info = mWm.getConnectionInfo();
                if (CoreUtils.isWifiConnected(mContext, info)) {
                    SSID connectedSsid = new SSID(info);

                    // When the connected network has an empty SSID, the method returns before any
                    // configuration is removed or the inserted entry is cleared.
                    if (null == connectedSsid || 0 == connectedSsid.length()) {
                        return;
                    }

                    // BSSID colons are stripped to match the form isSecure takes, e.g.
                    // "00:11:22:33:44:55" becomes "001122334455".
                    String bssid = info.getBSSID().replaceAll(":", "");
                    try {
                        if (ssid.equals(connectedSsid) &&
                            secure == isSecure(connectedSsid, bssid)) {
                            Hotspot.hotspotLog("HotspotService", "Disconnecting in removeNetwork");
                            reconnect = true;
                        }
                    } catch (SecurityUnknownException e) {
                        // Security unknown; don't treat it as the
                        // currently connected network.
                        Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeNetwork");
                    }
                }

                for (WifiConfiguration cf: nets) {
                    if (cf == null || com.ixvirio.hotspot.core.SSID == null)
                        continue;

                    String nSsid = HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID);
                    if (wildcard) {
                        // Wildcard mode is a prefix match, so "Cafe" also removes "Cafe_5G" when
                        // the security agrees.
                        if (nSsid.startsWith(ssid.getString()) &&
                            secure == isSecureConfiguration(cf)) {
                            removeNetwork(cf);
                            Hotspot.hotspotLog("HotspotService", "wildcard: removeNetwork(" + nSsid + ")");
                        }
                    } else {
                        if (ssid.equals(nSsid) &&
                            secure == isSecureConfiguration(cf)) {
                            removeNetwork(cf);
                            Hotspot.hotspotLog("HotspotService", "removeNetwork(" + ssid.toString() + ")");
                        }
                    }
                }

                // Remove any inserted network.
                ScanList scanList = getScanList();
                SSID insertedSsid = scanList.insertedSsid();
                if (insertedSsid != null) {
                    // The inserted entry is cleared only on an exact SSID match, even in wildcard
                    // mode.
                    if (insertedSsid.equals(ssid)) {
                        scanList.clearInserted();
                    }
                }

                if (reconnect) {
                    Hotspot.hotspotLog("HotspotService",
                                 String.format("removeNetwork: reconnecting"));
                    reconnect();
                }
            }
        }
    }

    /**
     * The rebuild is skipped while the initial db is corrupt, while a profile download is in
     * progress, or while an external db is unavailable. It also needs the profile update lock; if
     * another thread holds it, nothing happens.
     */
    public void repairDb(HotspotDB db) {
        if (db == null) {
            Hotspot.hotspotLog("HotspotService", "NULL database passed to repair; ignoring");
            return;
        }

        // (Attempt to) repair the db.

        Hotspot.hotspotLog("HotspotService", "repairDb()");

        if (db.initialDbCorrupt()) {
            // The initial db is corrupt; leave it alone for now.
        } else if (HotspotDB.isDownloadingProfileDB()) {
            // A profile download is in progress; leave the db alone.
        } else if (!db.usingExternal() ||
                   (db.usingExternal() &&
                    HotspotDB.isExternalDbAvailable(mContext))) {
            // Using internal or external db and it's accessable.

            if (!acquireProfileUpdateLock()) {
                Hotspot.hotspotLog("HotspotService", "Failed to acquire lock" +
                             " on profileDb - assume it is being" +
                             " updated0");
            } else {
                try {
                    Hotspot.hotspotLog("HotspotService", "Profile database corrupt/missing, rebuilding");
                    // The db is closed before any backup restore or delete touches its files.
                    db.dbClose();

                    // For an external db, restore the backup if there
                    // is one; otherwise delete the external db.

                    if (db.usingExternal()) {
                        // First see if there is a backup we can use.
                        if (!HotspotDB.restoreBackup(mContext)) {
                            // Otherwise, (silently) whack the external db.
                            HotspotDB.deleteExternalDb(mContext);
                        }

                        // The reopened db lives only in this local variable; the caller's
                        // reference still points at the closed instance.
                        db = this.openHotspotDB();
                    } else {
                        db = this.openHotspotDB(true);
                    }

                    db.clearErrors();
                    doDbUpdateCheck();
                    
                    getScanList().updateManagedFlags();
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: " +
                                 t.toString());
                    Hotspot.hotspotLogStackTrace("HotspotService", t);
                    return;
                } finally {
                    // The lock is released on every path, including the early return after a
                    // Throwable.
                    releaseProfileUpdateLock();
                }
            }
        }
  
    }


    public void restoreLocationBssid() {
        SharedPreferences prefData = mContext.getSharedPreferences("hotspotservice",
                                                                   Context.MODE_PRIVATE);
        mLocationBssid = prefData.getString("location-bssid", null);
    }

    public void runSchedulerNow() {
        runSchedulerNow(false);
    }

    /**
     * This does nothing unless the global T&C are accepted and the scheduler is idle; there is no
     * retry.
     */
    public void runSchedulerNow(boolean reloadScanList) {
        if (getGlobalTCAccepted()) {
            // If scheduler is not currently executing, then run it now.
            if (!mHotspotScheduler.isRunning()) {
                Hotspot.hotspotLog("HotspotService", "Running the scheduler now");

                // Since we are now running the scheduler, the
                // previous run time and next run time must be setup
                // appropriately by us.
                mHotspotScheduler.setPreviousSchedulerRunTime();
                mHotspotScheduler.setNextSchedulerRunTime();
                // Rescheduling the scan list item to the current time makes the evaluateTaskQueue
                // call below pick it up in this pass.
                if (reloadScanList) {
                    // Reschedule the scanlist task to run now.
                    
                    HotspotScanListTask task = new HotspotScanListTask(this);
                    long curTime = System.currentTimeMillis();
                    HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                    mHotspotScheduler.rescheduleItem(item, curTime);
                }
                mHotspotScheduler.evaluateTaskQueue();
                // The alarm is set after evaluation so it reflects whatever the run just
                // rescheduled.
                setSchedulerAlarm();
            }
        }
    }

    /**
     * Same editor and close contract as putShared; the actual write is delegated to
     * saveString(editor, key, value).
     */
    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor saveString(String saveVar,
                                               String saveVal,
                                               SharedPreferences.Editor prefDataEdit,
                                               boolean close) {
        // Allows the caller to pass in an already open
        // SharedPreferences.Editor instance, and to request it be
        // closed.
        if (prefDataEdit != null) {
            saveString(prefDataEdit, saveVar, saveVal);
            if (close) {
                prefDataEdit.commit();
                prefDataEdit = null;
            }
        } else {
            prefDataEdit = getSharedPreferences("hotspotservice",
                                                Context.MODE_PRIVATE).edit();
            saveString(prefDataEdit, saveVar, saveVal);
            if (close) {
                prefDataEdit.commit();
                prefDataEdit = null;
            }
        }

        return prefDataEdit;
    }

    public boolean scanResultsAvail() {
        return mScanResultsAvail;
    }

    /**
     * Failures are only logged. An invalid schedule time leaves the task unscheduled.
     */
    public void schedulePeriodicLogin() {
        Hotspot.hotspotLog("HotspotService", "called schedulePeriodicLogin");
        try {
            HotspotPeriodicLoginTask task = new HotspotPeriodicLoginTask(this);
            long schedTime = task.getNextScheduleTime();

            if (schedTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(item, schedTime);
            } else {
                Hotspot.hotspotLog("HotspotService", "invalidate schedule time for HotspotPeriodicLoginTask");
            }
        } catch (final Exception e) {
            Hotspot.hotspotLog("HotspotService",
                         "Exception checking network status in schedulePeriodicLoginTask: " + e.toString());
        }
    }

    public void schedulePeriodicQosTest() {
        schedulePeriodicQosTest(mCurrentSsid, mCurrentBssid);
    }

    /**
     * qosMode and qosInterval are read here only for the log line.
     */
    public void schedulePeriodicQosTest(final String ssid, final String bssid) {
        try {
        	int qosMode = mHotspotPolicy.getValueInteger("periodic-qos-mode");
			int qosInterval = mHotspotPolicy.getValueInteger("qos-test-interval");
			
			 //stop the the login task
            mPeriodicLoginScheduler.stop();
            HotspotPeriodicQOSTask periodicQosTask = new HotspotPeriodicQOSTask(this);
            // Schedule the next invocation of the periodic qos
            // task.
            long nextTime = periodicQosTask.getNextScheduleTime();
            
            if ( nextTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {                
                mHotspotScheduler.rescheduleItem(HotspotPeriodicQOSTask.TYPE, nextTime);
                Hotspot.hotspotLog("HotspotService", String.format("QoS Mode: %d; Interval: %d", qosMode, qosInterval));            
            } else {
                Hotspot.hotspotLog("HotspotService", "invalid schedule time for HotspotPeriodicQOSTask");
            }
        } catch (final Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception checking network status in schedulePeriodicQosTest: " + e.toString());
        }
    }

    /**
     * The scan list scheduler is always stopped first. A failure in eval-mode reporting is logged
     * and does not prevent scheduling.
     */
    public void scheduleScanTask(boolean updateOnStart) {
        mScanListScheduler.stop();

        try {
            if (isEvalModeEnabled()) {
                mIsScanning = true;
                EvalModeManager.reportScanning(mContext, true);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        HotspotScanListTask task = new HotspotScanListTask(this);
        if (updateOnStart) {
            Hotspot.hotspotLog("HotspotService", "scheduleScanTask: running task now");
            // Running now does not replace the scheduled run; the next run is still scheduled
            // below.
            task.executeWithThread();
        }

        long schedTime = task.getNextScheduleTime();
        if (schedTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
            long now = System.currentTimeMillis();
            // A time in the past is still scheduled; it is only logged.
            if (schedTime <= now)
                Hotspot.hotspotLog("HotspotService", "WARNING..... we are scheduling the scanlist task in the past: " + 
                             new Date(schedTime));

            HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
            mHotspotScheduler.rescheduleItem(item, schedTime);
            Hotspot.hotspotLog("HotspotService", "scheduling scan processing for " +
                         new Date(schedTime));
        } else {
            Hotspot.hotspotLog("HotspotService", "invalid schedule time for scan processing task");
        }
    }


    /**
     * API level 10 (GINGERBREAD) and below get the older resource. This overload takes resource
     * ids, while the String overload looks resources up by name.
     */
    protected String selectMessage(final int olderResId, final int newerResId) {
        // Picks the message resource for the running Android version.
        int rval;
        
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            rval = olderResId;
        } else {
            rval = newerResId;
        }
        return getString(rval);
    }

    protected String selectMessage(final String olderResString, final String newerResString) {
        // Picks the message resource for the running Android version.
        String resString;
        
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            resString = olderResString;
        } else {
            resString = newerResString;
        }
        
        return ResourceHelper.getString(mContext, resString);
    }
    /*-------------------------------------------------------------------
     * Service Call Handlers
     *-------------------------------------------------------------------*/

    public boolean serviceCredentialAdd(int credentialId,
                                        String credentialName,
                                        String credentialSecret) {
        boolean ok = mHotspot.hotspotCredentialAdd(credentialId,
                                                   credentialName,
                                                   credentialSecret);
        return ok;
    }

    /**
     * handleCredentialDelete runs even when the delete itself returns false.
     */
    public boolean serviceCredentialDelete(int credentialId) {
        boolean ok = mHotspot.hotspotCredentialDelete(credentialId);
        handleCredentialDelete(credentialId);
        return ok;
    }

    public List<Map<String, Object>> serviceCredentialList() {
        DSServerRequest ds = new DSServerRequest(mContext, mHotspot);

        return ds.credentialList();
    }

    public void setAliveCheckHeaders(HashMap<String, String> aliveCheckHeaders) {
        mAliveCheckHeaders = aliveCheckHeaders;
    }

  
    /**
     * The previous value is read before the write so the handler receives both the old and the new
     * setting.
     */
    public void setAutoConnectEnabled(boolean autoConnect) {
        boolean prevAuto = autoConnectEnabled();

        // Record the current connect setting.
        SharedPreferences prefData = getSharedPreferences("hotspotservice",
                                                          Context.MODE_PRIVATE);
        SharedPreferences.Editor prefDataEdit = prefData.edit();
        prefDataEdit.putBoolean("auto-connect", autoConnect);
        prefDataEdit.commit();

        handleAutoConnectChange(prevAuto, autoConnect);
    }

    /**
     * mCurrentStatus is static, so every instance sees the last value set. It stays -1 until the
     * first call, and each call also persists the value under "current-status".
     */
    @SuppressLint("CommitPrefEdits")
    public void setCurrentStatus(int val)  {
        mCurrentStatus = val;

        // Store the current status in shared preferences.
        SharedPreferences prefData = mContext.getSharedPreferences("hotspotservice",
                                                                      Context.MODE_PRIVATE);
        SharedPreferences.Editor prefDataEdit = prefData.edit();

        prefDataEdit.putInt("current-status", val);
        prefDataEdit.commit();
    }

}
