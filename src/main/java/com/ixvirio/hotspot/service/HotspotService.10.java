package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service {

  static boolean mIsScanning = true;

  private static Context mContext = null;

  private Hotspot mHotspot = null;
  private HotspotConnectionHistory mHotspotConnectionHistory = null;
  private HotspotScheduler mHotspotScheduler = null;
  private HotspotRadioControl mHotspotRadioControl = null;
  private WiFiManager mWm = null;
  private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
  private HotspotQoE mHotspotQoE = null;

  private String mCurrentSsid = null;
  private String mCurrentBssid = null;
  private String mTCSsid = null;
  private String mTCBssid = null;

  private static int mCurrentStatus = -1;
  private final Object UPDATE_LOCK;
  private final UpdateDbMonitor updateDbMonitor;

  private AnalyticsReporter mAnalyticsReporter = null;
  private HotspotPolicy mHotspotPolicy = null;
  private HashMap<String, String> mAliveCheckHeaders = null;

  
  private final void updateSliderPolicy() {
    Hotspot.hotspotLog("HotspotService", "Update slider config");
    // slider policy
    HashMap<String, HashMap<String, Object>> wifi_hysteresis = mHotspotPolicy
        .getDictOfDicts("wifi-hysteresis");
    String decoded_wifi_hysteresis = mHotspotPolicy.encodeFlatXml(wifi_hysteresis, "WifiHysteresis");
    String intelligent_network_selection_mode_default = mHotspotPolicy.getValueString("intelligent-network-selection-mode-default");
    // The slider default is looked up under the key named by another policy value and falls back
    // to 0.0 when that key has no value.
    Double default_slider_position = mHotspotPolicy.getValueDouble(intelligent_network_selection_mode_default, 0.0);

    Hotspot.hotspotLog("HotspotService",
        "Update slider config KEY_WIFI_HYSTERESIS:" + decoded_wifi_hysteresis);
    Hotspot.hotspotLog("HotspotService",
        "Update slider config KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT:" + intelligent_network_selection_mode_default);
    Hotspot.hotspotLog("HotspotService", "Update slider config " + intelligent_network_selection_mode_default + ":" + default_slider_position);

    Intent intent = new Intent("com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED");
    // Setting the package limits the broadcast to receivers in this app.
    intent.setPackage(mContext.getPackageName());
    intent.putExtra("com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION", decoded_wifi_hysteresis);
    intent.putExtra("com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION", default_slider_position);
    mContext.sendBroadcast(intent);

    Hotspot.hotspotLog("HotspotService", "Update slider config:intent sent");

  }

  private final void updateUI() {
      // Passive pages are used when CVN is disabled or the policy's "passive" value is greater
      // than zero. Otherwise normal pages are used.
      if (cvnDisabled() || mHotspotPolicy.getValueInteger("passive") > 0) {
        updateUI(null, "passive-pages");
      } else {
        updateUI(null, "normal-pages");
      }
  }

  private final void updateUI(HotspotPolicy oldPolicy){
      if (cvnDisabled() || mHotspotPolicy.getValueInteger("passive") > 0) {
        updateUI(oldPolicy, "passive-pages");
      }else{
        updateUI(oldPolicy, "normal-pages");
      }
  }

  private final void updateUI(HotspotPolicy oldPolicy, String pager) {
    ArrayList<String> screens_old = new ArrayList<String>();
    ArrayList<String> screens_new = new ArrayList<String>();
  
    Hotspot.hotspotLog("HotspotService", "Pager = " + pager);
  
    Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for oldPolicy... " + (oldPolicy == null ? "No old policy" : "old policy set") );
    // With no old policy the old list is empty. A non-empty new list is then always sent, and an
    // empty one is not.
    if (oldPolicy == null){
      screens_old = new ArrayList<String>();
    }else{
      screens_old = oldPolicy.getArrayOfStringsFromDict("view-pager-pages", pager);
    }
    Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for oldPolicy contains" + screens_old.size());
  
    Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for mHotspotPolicy... ");
    screens_new = mHotspotPolicy.getArrayOfStringsFromDict("view-pager-pages", pager);
    Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for policy contains" + screens_new.size());
  
    // Send the UI update only if the screens changed.  This avoids unnecessary view
    // recreation if the screens are unchanged.
    if (!screens_old.equals(screens_new)) {
        String[] ARRAY = (String[]) screens_new.toArray(new String[screens_new.size()]);
        Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("view-pager-pages",  ARRAY);
        mContext.sendBroadcast(intent);
        Hotspot.hotspotLog("HotspotService", "Config update - sent SERVICE_UPDATE_UI_VIEW_PAGES");
    } else {
        Hotspot.hotspotLog("HotspotService",
          "Config update - KEY_VIEW_PAGER remains unchanged");
    }
  }
  

    

    /* package */boolean _acceptTC(String ssid, String mac) {
        // Parse MAC address
        mac = mac.replaceAll(":", "");

        // Get SSID object
        SSID s = new SSID(ssid, mac);

        // Clear TC mode
        setTCNetwork(null, null, null, 0);

        // Attempt connection
        boolean result = mHotspot.hotspotAcceptTC(s.getBytes(), mac);

        // Only a successful accept clears the blacklisting, hides the pending notification and
        // marks the SSID inserted in the scan list.
        if (result) {
            /* Success */

            // Clear persistent blacklisting
            deleteFromBlacklist(s, null);

            // Hide network pending notification
            HotspotNotificationManager.getInstance().hideNotification(true);

            ScanList sl = getScanList();
            Hotspot.hotspotLog("HotspotService", "Setting inserted SSID to " + s.toString());
            sl.markInserted(s);
        }

        return result;
    }

    /* package */String _getTC(String hexssid, String mac) {
        // Strips colons from the MAC the same way _acceptTC does, so both calls receive the same
        // format.
        mac = mac.replaceAll(":", "");
        return mHotspot.hotspotGetTC(hexssid.getBytes(), mac);
    }

    /**
     * Returns true only for the caller that changed the flag from false to true. That caller owns
     * the update until it sets the flag back to false.
     */
    public final boolean acquireProfileUpdateLock() {
        return mProfileUpdateRunning.compareAndSet(false, true);
    }

    public void activeQosTest() {
        Hotspot.hotspotLog("HotspotService", "switching to active QoE");
        mHotspotQoE.setActive();
        mHotspotQoE.resetQosFailures();
        // Scheduling only when no QoS item exists keeps repeated calls from adding duplicate
        // periodic tests.
        if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
            schedulePeriodicQosTest();
        }
        setSingleQosRun(false);
    }

    public void addToBlacklist(SSID ssid, String bssid) {
        boolean secure = false;

        boolean validSSID = ssid.isValid();

            // An invalid SSID or passive mode leaves the blacklist and the saved networks
            // untouched.
            if (!validSSID || passiveMode()) {
              Hotspot.hotspotLog("HotspotService", 4, "Not blacklisting " + ssid);
            } else {
              // Security stays false (open) when there is no BSSID or the check cannot decide.
              // That value is written into the SSID and used for the profile lookup and the
              // removal.
              if (bssid != null) {
                try {
                  secure = isSecure(ssid, bssid);
                } catch (SecurityUnknownException e) {
                  Hotspot.hotspotLog("HotspotService",
                                        "Unable to determine security for addToBlacklist, assuming open");
                }
             } else {
                    Hotspot.hotspotLog("HotspotService",
                            "No BSSID provided, assuming SSID blacklist is for open");
                }

                ssid.setSecurity(secure);
  
                ScanList sl = getScanList();
                try {
                    Hotspot.hotspotLog("HotspotService", "addToBlacklist " + ssid.toString() + " "
                            + bssid);
                    String hexssid = ssid.getString();
                    // A permanently blacklisted network is not blacklisted again, but execution
                    // still falls through to removeNetwork below.
                    if (isInPermanentBlacklist(ssid) || isInPermanentBlacklist(ssid, bssid)) {
                        // already in the permanentBlacklist, just log and continue removing it
                        Hotspot.hotspotLog("HotspotService",
                                "addToBlacklist for permanently blacklisted ssid, continue removal");

                    } else if (manualConnect()
                            || !isInProfileDb(hexssid, secure)
                            && !isCarrierPreferred(hexssid)) {
                        // manual connection, or neither in the profile db nor carrier preferred: don't blacklist.
                        if (secure) {
                          Hotspot.hotspotLog("HotspotService", "Not blacklisting network");
                        }
                        if(manualConnect()){
                          Hotspot.hotspotLog("HotspotService", "Not blacklisting: manual connection requested");
                        }
                        return;
                    } else {
                        // in the profile db or carrier preferred, not permanently blacklisted, keep going
                        sl.setBlacklisted(ssid, bssid);
                        Hotspot.hotspotLog("HotspotService", "addToBlacklist: after sl.setBlacklisted");

                    }
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "addToBlacklist: exception: " + e.toString());
                }

                removeNetwork(ssid, secure);

                if (isEvalModeEnabled()) {
                    Hotspot.hotspotLog("HotspotService",
                            "adding BLACKLISTING_HS to eval mode");
                    EvalModeManager.processFeatureAction(
                            "BLACKLISTING_HS", ssid, mContext);
                }
              }
            
    }

    public void addToBlacklist(String ssid, String bssid) {
        Hotspot.hotspotLog("HotspotService", "Warning: deprecated addToBlacklist(String,String) called");
        addToBlacklist(new SSID(ssid), bssid);
    }

    public boolean autoConnectEnabled() {
      SharedPreferences mSharedPrefs = getSharedPreferences("hotspotservice", 0);
      // Defaults to true when the preference has never been written.
      return mSharedPrefs.getBoolean("auto-connect", true);
    }

    public void blacklistCurrentConnection(boolean quickBlacklist) {
        WifiManager wm = null;

        try {
            Hotspot.hotspotLog("HotspotService", "blacklistCurrentConnection(" + quickBlacklist
                    + ")");
            wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // Nothing is blacklisted unless Wi-Fi is currently connected. Any exception is logged
            // and swallowed.
            if (CoreUtils.isWifiConnected(mContext, info)) {
                // blacklist current ap
                SSID ssid = new SSID(info);
                String bssid = info.getBSSID();
                if (bssid != null)
                    bssid = bssid.replaceAll(":", "");
                // A quick blacklist only disables the network. The blacklist itself is left
                // unchanged.
                if (quickBlacklist) {
                    // use a proxy for blacklisting. Send a disable network command (not the same as
                    // perma blacklist).
                    doDisableNetwork(ssid.getString(), bssid);
                } else {
                    // set the perma blacklist flag.
                    addToBlacklist(ssid, bssid);
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    boolean bypassBlacklist() {
      SharedPreferences mSharedPrefs = mContext.getSharedPreferences("hotspotservice", 0);
      return mSharedPrefs.getBoolean("bypass-blackist", false);
    }

    public void cancelPeriodicLogin() {
        Hotspot.hotspotLog("HotspotService", "canceling periodic login");
        mHotspotScheduler.cancelScheduleItem(HotspotPeriodicLoginTask.TYPE);
    }

    public void cancelQosTest() {
        Hotspot.hotspotLog("HotspotService", "canceling qos test");
        mHotspotScheduler.cancelScheduleItem(HotspotPeriodicQOSTask.TYPE);
        // Failures are reset together with the cancel, so a later run starts counting from zero.
        mHotspotQoE.resetQosFailures();
    }

    public void cancelScanTask() {
        Hotspot.hotspotLog("HotspotService", "canceling scan processing tasks");
        mHotspotScheduler.cancelScheduleItem(HotspotScanListTask.TYPE);

        try {
            // mIsScanning is cleared only in eval mode. Outside it, the flag keeps its value after
            // the tasks are cancelled.
            if (isEvalModeEnabled()){
                mIsScanning = false;
                EvalModeManager.reportScanning(mContext, false);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    public boolean clearBlacklist() {
        Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
        ScanList sl = getScanList(); 
        // The return value reflects only the scan-list clear. TC state and network entries are
        // reset whether or not that clear succeeds.
        boolean result = sl.clearBlacklist();
        Hotspot.hotspotLog("HotspotService", "clearBlacklist");
        clearTCState();
        enableAllNetworkEntries();

        return result;
    }

    public void clearExpiredBlacklistEntries() {
        Hotspot.hotspotLog("HotspotService", "Clearing expired blacklist entries");
        ScanList sl = getScanList();
        sl.clearExpiredBlacklisting();
    }

    public void clearTCState() {
        Hotspot.hotspotLog("HotspotService", "clearTCState");
        HotspotNotificationManager.getInstance().hideTCNotification();
        // The TC network is removed from the blacklist only when both the SSID and the BSSID are
        // known. The TC network is cleared in every case.
        if (mTCSsid != null && mTCBssid != null) {
            deleteFromBlacklist(mTCSsid, mTCBssid);
        }
        setTCNetwork(null, null, null, 0);
    }

    protected void convertLogFileName() {
        // This function required because we don't want spaces in the log file.
        String logFileNameTemp = ResourceHelper.getString(mContext, "app_name");
        String logFileNameNormal = "error_in_config";
        // "My App" becomes "my_app". If the app_name resource is missing, "error_in_config" is
        // used instead. toLowerCase uses the default locale.
        if (logFileNameTemp != null) {
            logFileNameNormal = logFileNameTemp.toLowerCase().replace(" ", "_");
        }
        setLogFileName(logFileNameNormal);
        Hotspot.hotspotLog("HotspotService", "convertLogFileName: normal log file name: "
                + logFileNameNormal);
    }

    public ScanEntry currentNetworkEntry() {
        ScanEntry se = null;
        // Returns null unless both the current SSID and the current BSSID are known.
        if (mCurrentSsid != null && mCurrentBssid != null) {
            ScanList sl = getScanList();
            Hotspot
                    .hotspotLog("HotspotService",
                            "current network entry - returning value from scanlist hexssid="
                                    + mCurrentSsid + " , bssid=" + mCurrentBssid);
            se = sl.entry(new SSID(mCurrentSsid), mCurrentBssid);
        }
        return se;
    }
    

    public boolean cvnDisabled() {
        return mHotspotPolicy.getValueBoolean("cvn-disabled");
    }

    public void deleteFromBlacklist(SSID ssid) {
        try {
            // Errors are logged and not thrown, so callers continue even if the blacklist entry
            // remains.
            ScanList sl = getScanList();
            sl.clearBlacklist(ssid, ssid.getBssid());
        } catch (Exception e) {
            Hotspot
                    .hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID): "
                            + e.toString());
        }
    }

    public void deleteFromBlacklist(SSID ssid, String bssid) {
        try {
            // A null BSSID falls back to the BSSID stored in the SSID object.
            if (bssid == null)
                bssid = ssid.getBssid();

            ScanList sl = getScanList();
            sl.clearBlacklist(ssid, bssid);
        } catch (Exception e) {
            Hotspot
                    .hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID,String): "
                            + e.toString());
        }
    }

    public void deleteFromBlacklist(String ssid, String bssid) {
        try {
            deleteFromBlacklist(new SSID(ssid), bssid);
        } catch (Exception e) {
            Hotspot
                    .hotspotLog("HotspotService", "Exception in deleteFromBlacklist(String,String): "
                            + e.toString());
        }
    }

    public void doDbUpdateCheck() {
        // The check runs only when not passive, signup is complete, CVN is enabled and
        // auto-connect is on.
        if ( !passiveMode() && isSignupComplete(mContext) && !cvnDisabled() && autoConnectEnabled()) {
            // conditions met, continue below
        } else {
            Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
            return;
        }

        try {
            // get the lock
            if ( ! updateDbMonitor.tryUpdate())
                return;

            // The monitor check admits one caller, and UPDATE_LOCK also serialises this block
            // against any other holder of the same lock.
            synchronized (UPDATE_LOCK) {

                // Status 1 runs both the external and internal setup. Any other status reaches the
                // cellular branch only when the policy allows it and either the status is 7 or
                // Wi-Fi is not connected, and that branch sets up the external database alone.
                if (mCurrentStatus == 1) {
                    boolean external_handled = false;
                    boolean internal_handled = false;

                    Hotspot.hotspotLog("HotspotService", "Setting up external database...");
                    external_handled = HotspotDB.handleExternalDbSetup(mHotspot, mContext);

                    Hotspot.hotspotLog("HotspotService", "Setting up internal database...");
                    internal_handled = HotspotDB.handleInternalDbUpdate(mContext);
 
                    if (external_handled || internal_handled) {
                        // The flag is set only by the caller that flips it from false, so a second
                        // concurrent update returns here without renaming anything. Every caller
                        // that gets true must clear it in a finally block, as below, or later
                        // updates stay blocked.
                        if(!acquireProfileUpdateLock()) return; // already in progress

                        try {
                            // Each database is renamed only after its own setup reported success,
                            // so a failed setup never replaces the database already in use.
                            if (external_handled) {
                                HotspotDB.renameExternalDb(mContext);
                            }

                            if (internal_handled) {
                                HotspotDB.renameInternalDb(mContext);
                            }
                        } finally {
                            mProfileUpdateRunning.set(false);
                        }
                    }

                } else if (mHotspotPolicy.getValueBoolean("initial-db-download-on-cellular")
                               && ((mCurrentStatus == 7) || !CoreUtils.isWifiConnected(mContext, null))) {
                    // attempt initial external database setup over cellular
                    Hotspot.hotspotLog("HotspotService", "Attempting external database setup over cellular");
                    boolean external_handled = HotspotDB.handleExternalDbSetup(mHotspot, mContext);
                    if (external_handled) {
                       if(!acquireProfileUpdateLock()) return; // already in progress

                        try {
                            HotspotDB.renameExternalDb(mContext);
                        } finally {
                            mProfileUpdateRunning.set(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService",
                    "Throwable in profile db update check: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            updateDbMonitor.finished();
        }
    }

    public void doProcessScanResults() {
        List<ScanResult> scanresults = null;
        Hotspot.hotspotLog("HotspotService", "doProcessScanResults: called");

        try {
            scanresults = mWm.getScanResults();
            // A null result, such as when no scan has run, leaves the scan list unchanged.
            if (scanresults != null) {
                ScanList sl = getScanList();
                sl.update(scanresults);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    public void doWifiRadioDisableCheck() {
        int connectionType;
        boolean alarmTriggered = false;
        // Every condition must hold: radio control on, Wi-Fi enabled, the app's Wi-Fi on, not
        // connected, screen off and not charging. If any one fails, nothing is done.
        if (mHotspotRadioControl.isRadioControlOn()) {
            if (mWm != null && mWm.isWifiEnabled()) {
                if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
                    if (!CoreUtils.isWifiConnected(mContext, null)) {
                        if (!HotspotUtil.isScreenOn(mContext)) {
                            if (!HotspotRadioControl.isPowerConnected(mContext)) {
                                Date currentDate = new Date();
                                connectionType = mHotspotRadioControl.getLastConnectionType();
                                Hotspot
                                        .hotspotLog(
                                                "HotspotService",
                                                String
                                                        .format(
                                                                "X-Radio wifi radio disable check for %s @ %s",
                                                                mHotspotRadioControl
                                                                        .nameForTrigger(connectionType),
                                                                currentDate.toString()));

                                // The following block attempts to fix problems with a missing WifiEnableConnectionPeriod
                                if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
                                  Hotspot.hotspotLog("HotspotService", "X-Radio: undefined wifi enable connection period, setting");
                                  mHotspotRadioControl.setWifiEnableConnectionPeriod();
                                }

                                // Trigger 7 hands the decision to the connection history and
                                // returns. Trigger 9 never disables. Triggers 2 and 6 depend only
                                // on battery level. Every other trigger depends on the enable
                                // period.
                                switch (connectionType) {
                                    case 2:
                                    case 6:
                                      // If we are below the batteryLevel, we set alarmTriggered to true and disable Wifi.
                                      // Otherwise we do nothing here.
                                      if (mHotspotRadioControl.belowNecessaryBatteryLevel()) {
                                          Hotspot
                                                  .hotspotLog("HotspotService",
                                                          String
                                                                  .format(
                                                                          "X-Radio: below necessary battery level @ %s",
                                                                          currentDate.toString()));
                                          alarmTriggered = true;
                                      }
                                    break;
                                    case 7:
                                      // The connection history decides whether to disable wifi outside the box.
                                      Hotspot.hotspotLog("HotspotService", String
                                      .format("X-Radio: checking if location outside box for %s @ %s",
                                              mHotspotRadioControl.nameForTrigger(connectionType),
                                              currentDate.toString()));
                                      if(mHotspotConnectionHistory != null){
                                        mHotspotConnectionHistory.disableWifiIfOutsideBox();
                                      }
                                      return; // don't allow further execution.
                                    case 9:
                                      // nothing to disable for this trigger
                                    break;
                                    default:
                                      // Determine if we are outside the allowed time to keep wifi enabled.
                                      // If so, turn off.
                                      if (!mHotspotRadioControl.isWithinWifiEnableConnectionPeriod()) {
                                        Hotspot.hotspotLog("HotspotService", String
                                        .format("X-Radio: outside of wifi enable connection period %s, will disable wifi, @ %s",
                                                new Date(mHotspotRadioControl.getWifiEnableConnectionPeriod()),
                                                currentDate.toString()));
                                        alarmTriggered = true;
                                      }
                                }
                                if (alarmTriggered) {
                                    Hotspot
                                            .hotspotLog("HotspotService",
                                                    String
                                                            .format(
                                                                    "X-Radio: No connection made for trigger: %s, disabling wifi",
                                                                    mHotspotRadioControl
                                                                            .nameForTrigger(connectionType)));
                                    // The period is cleared before Wi-Fi is disabled, so the next
                                    // check starts without the expired window.
                                    mHotspotRadioControl.clearWifiEnableConnectionPeriod();
                                    mHotspotRadioControl.triggerDisableWifi(connectionType);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public void doWifiRadioEnableCheck() {
        int callReceivedType;

        if (mHotspotRadioControl.isRadioControlOn()) {
            if (mWm != null && !mWm.isWifiEnabled()) {
                if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
                    Date currentDate = new Date();
                    boolean alarmTriggered = false;

                    callReceivedType = mHotspotRadioControl.getLastDisableType(this);
                    Hotspot.hotspotLog("HotspotService",
                        String.format("X-Radio wifi radio enable check for %s @ %s",
                                mHotspotRadioControl.nameForTrigger(callReceivedType),
                                currentDate.toString()));
                    // Only disable type 10 can re-enable Wi-Fi, and only once the disable period
                    // has passed. Any other type leaves Wi-Fi off.
                    switch (callReceivedType) {
                      case 10:
                       // re-enable wifi once the disable period is over
                       if (!mHotspotRadioControl.isWithinWifiDisableConnectionPeriod()){
                         alarmTriggered = true;
                       }
                       break;
                    } 

                    if (alarmTriggered) {
                        Hotspot
                                .hotspotLog("HotspotService",
                                        String
                                                .format(
                                                        "X-Radio: Now resuming after: %s, enabling wifi",
                                                        mHotspotRadioControl
                                                                .nameForTrigger(callReceivedType)));
                        // The disable period is cleared before Wi-Fi is enabled, so a later check
                        // does not act on the stale period.
                        mHotspotRadioControl.clearWifiDisableConnectionPeriod();
                        mHotspotRadioControl.triggerEnableWifi();
                    }

                }
            }
        }

    }

    public HashMap<String, String> getAliveCheckHeaders() {
        return mAliveCheckHeaders;
    }

    public String getAliveServiceUrl() {
        String dapi = ResourceHelper.getString(mContext, "DEVAPI");
        if (dapi == null)
            return null;
        return "http://alive." + dapi + "/";
    }

    public AnalyticsReporter getAnalyticsReporter() {
        return mAnalyticsReporter;
    }

    /**
     * Returns the cellular network on Android M and later, otherwise null.
     */
    @TargetApi(Build.VERSION_CODES.M)
    Network getCellularNetwork() {
        Network network = null;
        // Below Android M this always returns null, and no lookup is made.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            network = getCellularNetworkByParsingAllNetworks(connectivityManager, 0);
        }
        return network;
    }
}
