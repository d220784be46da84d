package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This service implements a Wi-Fi experience. User can turn Wi-Fi radio on or
 * off and the service will automatically connect to networks that user has been
 * logged into before or has signed up with.
 */
public class HotspotService extends Service {
    /**
     * Service context.
     */
    private static Context mContext = null;
    /**
     * Holds the current status for this class.
     */
    private static int mCurrentStatus = -1;
    private Hotspot mHotspot = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private VpnControllerPwf mVpnControllerPwf = null;
    private WiFiManager mWm = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HotspotQoE mHotspotQoE = null;
    /**
     * This flag is static, so it is shared by all instances. It is reset after each Lollipop-path
     * state change that runs to the end.
     */
    private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private String mTCSsid = null;
    private String mTCBssid = null;
    private boolean mLoginRunning = false;
    private NetworkInfo mNetworkStateChangeInfo;
    private HotspotSessionReporter mSessionReporter;

    /**
     * Handles what happens on a Network Connectivity State Change caused by a
     * cellular (not Wi-Fi) connection.
     *
     * @param wifiInfo Information about the Wi-Fi connection.
     * @param netType The type of network connection we are processing such as
     *            cellular.
     * @throws NullPointerException
     */
    private void handleNetworkConnectOther(WifiInfo wifiInfo, int netType)
            throws NullPointerException {
        // Scanning is rescheduled on every call, even when the connectivity state is not CONNECTED
        // and nothing else runs.
        Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther rescheduling scanning now");
        scheduleScanTask(true);
        if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED) {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // The status 7 broadcast is sent only when the status changes, so repeated mobile
            // events do not re-send the sticky intent. The status is recorded before the broadcast
            // goes out.
            if (null != activeNetwork && activeNetwork.getType() == netType
                    && mCurrentStatus != 7) {
                /*
                 * Mobile connection came up; broadcast the new status.
                 */
                Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
                i.putExtra("status", 7);
                setCurrentStatus(7);
                mContext.sendStickyBroadcast(i);
            }
            mSessionReporter.setMobile4G(isMobile4G(mContext));
            if (isVpnPolicyEnabled())
                mVpnControllerPwf.vpnDisconnect();
            Hotspot.hotspotLog("HotspotService", "Cellular network");
            // is disconnect actually from wifi? or a failed
            // connection attempt? if wifi isn't connected still, then disconnect
            if (!CoreUtils.isWifiConnected(mContext, wifiInfo)) {
                HotspotNotificationManager mgr = HotspotNotificationManager.getInstance();
                postServiceNotification(selectMessage("old_wifi_not_connected",
                        "wifi_not_connected"), ResourceHelper.getId(mContext, "status_offline"), 0);
                mgr.hidePostLoginNotification();
                mHotspotQoE.resetQos();
                if (mCurrentStatus == 1) {
                    mHotspot.hotspotDisconnect(false);
                    mSessionReporter.sessionEnded();
                }
                setDisconnectOccurred();
                // remove inserted Ssids
                if (mCurrentSsid != null) {
                    // This reads mCurrentSsid, so it must run before setCurrentNetwork(null, null)
                    // below. Only an inserted network matching the one just lost is removed.
                    ScanList list = getScanList();
                    SSID ssid = list.insertedSsid();
                    if (ssid != null && ssid.equals(mCurrentSsid)) {
                        Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther: Removing inserted network"
                                + ssid.toString());
                        removeNetwork(ssid, ssid.secure());
                    }
                }
                setCurrentNetwork(null, null);
            } // isWifiConnected
            // The bypass is cleared on every CONNECTED mobile event, whether or not Wi-Fi is still
            // up.
            setBypassBlacklist(false);
        } // HotspotConnectivityManager().getState()
    }

    /**
     * Handles what happens on a Network Connectivity State Change caused by a
     * Wi-Fi connection.
     *
     * @param wifiInfo Information about the Wi-Fi connection.
     * @throws NullPointerException
     */
    private void handleNetworkConnectToWifi(WifiInfo wifiInfo) throws NullPointerException {
        boolean isInFixedProfile = false;
        /* connected to wifi; reset enabling timer value to none */
        mHotspotRadioControl.wifiConnected(mContext);
        // The disconnect handlers start a new connection period only while
        // getWifiEnableConnectionPeriod() returns -1.
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();

        /* location based wifi on */
        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
            if (cvnDisabled()) {
                handleConnectionHistoryConnectionStateChange(wifiInfo, true);
            }
            // see if we need to turn wifi off
            doWifiRadioDisableCheck();
            // and cancel any pending notifications since we're obviously
            // not out of range
            HND hndReport = HND.getInstance();
            hndReport.cancelHNDNotificationAndDialog();
        }
        SSID ssid = new SSID(wifiInfo);
        /* Check HND reporting - this is 2.4/5 agnostic */
        String hndSsid = HotspotHNDReport.getHndSsid(mContext);
        if (hndSsid != null && ssid.equals(hndSsid)) {
            // insert a metric here for connections
            Hotspot.hotspotLog("HotspotService",
                    "Found HND Network for Reporting - Incr HND SETTINGS_HND_CONNECTIONS count");
            HotspotHNDReport.incCounter(mContext, "hnd-connections");
        }

        // remove any inserted network other than the one we just connected to
        ScanList slist = getScanList();
        SSID insertedSsid = slist.insertedSsid();
        // Any inserted network other than the newly connected one is removed. The connected one is
        // kept even if it was inserted.
        if (insertedSsid != null && !insertedSsid.equals(ssid)) {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkConnectToWifi: Removing inserted network " + insertedSsid.toString());
            removeNetwork(insertedSsid, insertedSsid.secure());
        }
        Hotspot.hotspotLog("HotspotService",
                "current network entry - not in scanlist - process scan results");
        // A connection made outside the last scan has no scan table entry, so the scan results are
        // processed again before continuing.
        if (slist.entry(ssid, ssid.getBssid()) == null) {
            Hotspot.hotspotLog("HotspotService", "Connected network not in scan table; updating now");
            doProcessScanResults();
        }
        isInFixedProfile = isInProfileDbAlt(ssid, ssid.getBssid());
        // Connections matched to a fixed profile or a carrier-preferred network are not recorded
        // as a remembered-network switch.
        boolean isPassPoint = isInFixedProfile || HotspotService.getInstance().isCarrierPreferred(ssid);
        if (!isPassPoint) {
            mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_WIFI,
                    SwitchReporter.Reason.REMEMBERED_NETWORK);
        }

        // clear any stale HND state info
        HotspotHNDReport.clearNetwork(mContext);
        // throw in here a check for any Intelligent Network switch
        if (cvnDisabled()) {
            // see if connection info has been updated since last scan event
            if (((ssid.getBssid() != null && mCurrentBssid != null && !mCurrentBssid
                    .equals(ssid.getBssid())) || (mCurrentSsid != null && !ssid.equals(mCurrentSsid)))) {
                mSessionReporter.sessionEnded();
                mCurrentBssid = ssid.getBssid();
                mCurrentSsid = ssid.getString();
                boolean secured = false;
                try {
                    // If the security cannot be determined, the session starts as unsecured.
                    secured = isCurrentConnectionSecure();
                } catch (SecurityUnknownException e) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security for current network");
                }
                // The session start time is recorded in seconds, not milliseconds.
                mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000L,
                        new SSID(mCurrentSsid, mCurrentBssid, secured), secured, false,
                        isMobile4G(mContext));
            } // if entry isn't the same as current
        }

        // check if type matches and we've connected anyway, and just return in
        // this case
        if (ssid.getBssid() != null && mCurrentBssid != null && mCurrentBssid.equals(ssid.getBssid())
                && mCurrentSsid != null && ssid.equals(mCurrentSsid)) {
            Hotspot.hotspotLog("HotspotService", "Ignoring connection event for current Wi-Fi network");
        } else {
            // either we are curated, or in preferred and not same SSID or BSSID
            // showing now -- either is sufficient to do our stuff
            int statusId = 0;
            // Any exception from the blacklist checks or the login is logged and dropped, so the
            // connect handling never throws from here.
            try {
                // check for existence on blacklist
                if (isInPermanentBlacklist(ssid)) {
                    statusId = ResourceHelper.getId(mContext, "status_offline");
                    postServiceNotification(selectMessage("old_wifi_not_connected",
                            "wifi_not_connected"), statusId, 0);
                    Hotspot.hotspotLog("HotspotService", "Network State Change, Login, Permanent Blacklist");
                    // A permanently blacklisted network is still recorded as the current network
                    // before its login is requested.
                    setCurrentNetwork(ssid.getString(), ssid.getBssid());
                    setHotspotLogin("Permanent Blacklist");
                } else if (isInBlacklist(ssid, ssid.getBssid())) {
                    setBypassBlacklist(true);
                    setCurrentNetwork(ssid.getString(), ssid.getBssid());
                    setHotspotLogin("Blacklist");
                } else if (ssid.getBssid() != null) {
                    setCurrentNetwork(ssid.getString(), ssid.getBssid());
                    setBypassBlacklist(false);
                    Hotspot.hotspotLog("HotspotService", "conn event login - " + bypassBlacklist());
                    setHotspotLogin("Connectivity Event");
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception handling WiFi event: " + e.toString());
            }
        }
    }

    /**
     * Handles what happens on a Network Connectivity State Change caused by
     * disconnect from a Wi-Fi connection.
     *
     * @param wifiInfo Information about the Wi-Fi connection.
     * @throws NullPointerException
     */
    private void handleNetworkDisconnectFromWifi(WifiInfo wifiInfo) throws NullPointerException {
        Hotspot.hotspotLog("HotspotService", "WIFI NETWORK DISCONNECT");
        // Scanning is rescheduled only if no Wi-Fi connection has already replaced the one that
        // dropped.
        if (!CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService", "handleNetworkDisconnectFromWifi rescheduling scanning now");
            scheduleScanTask(true);
        }
        mHotspotScheduler.cancelScheduleItem(HotspotProfileUpdateTask.TYPE);
        mLoginRunning = false;
        // The passive QoS test runs before the QoS state is reset further down.
        passiveQosTest();
        HotspotNotificationManager mgr = HotspotNotificationManager.getInstance();
        postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"),
                ResourceHelper.getId(mContext, "status_offline"), 0);
        mgr.hidePostLoginNotification();
        // remove inserted network if we get a disconnect
        ScanList slist = getScanList();
        SSID insertedSsid = slist.insertedSsid();
        // This compares against mCurrentSsid, so it must run before setCurrentNetwork(null, null)
        // below.
        if (insertedSsid != null && insertedSsid.equals(mCurrentSsid)) {
            Hotspot.hotspotLog("HotspotService",
                    "handleNetworkDisconnectFromWifi: removing inserted network " + insertedSsid.toString());
            removeNetwork(insertedSsid, insertedSsid.secure());
        }

        setCurrentNetwork(null, null);
        mHotspotQoE.resetQos();
        trimPreferredList(-1, true);
        // This check must see the status from before this event, so the status is set to 6 only at
        // the end of the method.
        if (mCurrentStatus == 1) {
            mHotspot.hotspotDisconnect(false);
            mSessionReporter.sessionEnded();
        }
        setDisconnectOccurred();
        // This is a sticky broadcast, so later receivers get status 6 together with the
        // manual-connect flag.
        Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
        i.putExtra("status", 6);
        boolean manualConnect = manualConnect();
        i.putExtra("manualconnect", manualConnect);
        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manualConnect);
        mContext.sendStickyBroadcast(i);
        Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");
        // possible cellular HO or cell connect went away
        // we may have a cellular connection
        if (mWm.isWifiEnabled()) {
            // an unconnet always cancels any location task
            mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);
            if (HotspotRadioControl.isWifiAppEnabled(mContext)
                    && mHotspotRadioControl.isRadioControlOn()
                    && !CoreUtils.isWifiConnected(mContext, null)) {
                Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
                // The timer is started only when none is pending, so repeated disconnects do not
                // push it forward.
                if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
                    // set wifi enable connection timer to current time
                    mHotspotRadioControl.setWifiEnableConnectionPeriod();
                }
            }
            // make sure we're in the right state
            if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
                // transition to allowed state
                mHotspotRadioControl.initializeRadioControlScans();
            }
        }
        setCurrentStatus(6);
    }

    /**
     * Handles what happens on a Network Connectivity State Change caused by no
     * connection.
     */
    private void handleNetworkNotConnected() {
        try {
            Hotspot.hotspotLog("HotspotService", "handleNetworkNotConnected rescheduling scanning");
            scheduleScanTask(true);

            /*
             * Lost mobile network, or no connectivity at all... don't allow
             * signup to proceed again. Need to check to see if registered.
             */
            final int regState = getRegState();
            // For registration state 151, the stored registration status is removed and signup is
            // marked incomplete before the offline status is sent.
            if (regState == 151) {
                SharedPreferences p = getSharedPreferences("hotspot", MODE_PRIVATE);
                SharedPreferences.Editor ed = p.edit();
                ed.remove("registration-status");
                // commit() writes the preference synchronously, before the signup flag changes.
                ed.commit();
                setSignupComplete(false);
            }

            /* leave state as before; lost coverage */
            Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
            i.putExtra("status", 6);
            boolean manualConnect = manualConnect();
            i.putExtra("manualconnect", manualConnect);
            Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manualConnect);
            mContext.sendStickyBroadcast(i);
            Hotspot.hotspotLog("HotspotService", "No connectivity");
            HotspotNotificationManager mgr = HotspotNotificationManager.getInstance();
            int statusId = ResourceHelper.getId(mContext, "status_offline");
            postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"), statusId, 0);
            mgr.hideNotification(101);
            mgr.hidePostLoginNotification();
            trimPreferredList(-1, true);
            setCurrentNetwork(null, null);
            mHotspotQoE.resetQos();
            // This runs before the status is set to 6 below, so it sees the previous status.
            if (mCurrentStatus == 1) {
                mHotspot.hotspotDisconnect(false);
                mSessionReporter.sessionEnded();
            }
            setDisconnectOccurred();

            // if wifi network is active, but is unable to connect
            if (mWm.isWifiEnabled() && HotspotRadioControl.isWifiAppEnabled(mContext)
                    && mHotspotRadioControl.isRadioControlOn()) {
                if (!CoreUtils.isWifiConnected(mContext, null)) {
                    Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
                    // Same rule as the Wi-Fi disconnect path: a timer that is already pending is
                    // not restarted.
                    if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
                        // set wifi enable connection timer to current time
                        mHotspotRadioControl.setWifiEnableConnectionPeriod();
                    }
                }
                // make sure we're in the right state
                if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
                    // transition to allowed state
                    mHotspotRadioControl.initializeRadioControlScans();
                }
            }
            setCurrentStatus(6);

            if (isVpnPolicyEnabled())
                mVpnControllerPwf.vpnDisconnect();
        } catch (Exception e) {
            // Any exception is logged with its stack trace, and the remaining steps of the method
            // are skipped.
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    /**
     * Handles what happens on a Network Connectivity State Change.
     */
    private void handleNetworkStateChange() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: @start of lollipop stuff ");

                final NetworkInfo.DetailedState state;
                NetworkInfo.DetailedState state2;
                boolean connectedToPortal = false;
                boolean wifiDisconnected = false;

                ConnectivityManager cm =
                        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // Without recorded change info, the state comes straight from the Wi-Fi
                // NetworkInfo and connectedToPortal stays false, so the default bearer is not
                // bound.
                if (mNetworkStateChangeInfo != null) {
                    Hotspot.hotspotLog("HotspotService", "mNetworkStateChangeInfo = "
                            + mNetworkStateChangeInfo.toString());
                    Hotspot.hotspotLog("HotspotService", "wifi = " + wifi.toString());
                    state = mNetworkStateChangeInfo.getDetailedState();
                    state2 = wifi.getDetailedState();
                    Hotspot.hotspotLog("HotspotService", "state = " + state.toString() + " state2 = "
                            + state2.toString());
                    // handle all APIs on >= 6
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectedToPortal = true;
                    }
                    else if (state2.equals(NetworkInfo.DetailedState.DISCONNECTED)
                            && state.equals(NetworkInfo.DetailedState.CONNECTED))
                        connectedToPortal = true;
                } else {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: mNetworkStateChangeInfo is null - getting from wifi info ");
                    state = wifi.getDetailedState();
                }

                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: " + "Found WiFi in state: "
                        + state.toString() + "; portal = " + connectedToPortal);
                if (state.equals(NetworkInfo.DetailedState.CONNECTED)) {
                    Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling WiFi connected");
                    if (connectedToPortal) {
                        // The default bearer can only be bound with a Network object. If none is
                        // found, the connection is blacklisted and the connect handling is skipped
                        // entirely.
                        Network nw = getWiFiNetwork(cm);
                        if (nw == null) {
                            Hotspot.hotspotLog("HotspotService",
                                    "Failed to get Network object; blacklisting");
                            blacklistCurrentConnection(false);
                            // Returning here also skips the mMobileStateChange reset further down,
                            // so a pending mobile flag survives into the next call.
                            return;
                        }
                        setDefaultBearer(cm, nw);
                    }
                    handleNetworkConnectToWifi(mWm.getConnectionInfo());
                } else if (state.equals(NetworkInfo.DetailedState.CONNECTING)) {
                    // check to see if radio is connecting - if so insert-if-none
                    // should suffice
                    Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: WiFi is connecting");
                } else if (state.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                    if (!mMobileStateChange.get()) {
                        Hotspot.hotspotLog("HotspotService",
                                "handleNetworkStateChange: Handling WiFi disconnected");
                        handleNetworkDisconnectFromWifi(mWm.getConnectionInfo());
                        // Clearing the recorded info makes the next call read the Wi-Fi state from
                        // ConnectivityManager. The bearer and DNS servers are released only on
                        // this non-mobile disconnect path.
                        mNetworkStateChangeInfo = null;
                        setDefaultBearer(cm, null);
                        mHotspot.hotspotSetDnsServers(null);
                    }
                    wifiDisconnected = true;
                }
                // The mobile flag is consumed by every call that reaches this point. While it is
                // set, one DISCONNECTED event skips the Wi-Fi disconnect handling but still goes
                // on to the mobile check.
                mMobileStateChange.set(false);
                // the mobile state only matters once wifi is disconnected
                if (wifiDisconnected) {
                    if (mobileNetwork.isConnected()) {
                        Hotspot.hotspotLog("HotspotService",
                                "handleNetworkStateChange: Handling connected mobile network");
                        handleNetworkConnectOther(mWm.getConnectionInfo(),
                                ConnectivityManager.TYPE_MOBILE);
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "handleNetworkStateChange: Ignoring disconnected mobile network");
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: ignoring mobile state (wifi connected)");
                }
            } else {
                boolean banished = !HotspotConnectivityManager.getInstance().isConnected();
                Hotspot.hotspotLog("HotspotService",
                        "handleNetworkStateChange: mNoConnectivity=" + banished + " mNetworkInfo="
                                + HotspotConnectivityManager.getInstance().getInfoAsString());
                // Only this pre-Lollipop branch checks autoConnectEnabled(). The branch above
                // handles events even when auto-connect is off.
                if (!autoConnectEnabled()) {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: curator is disabled, returning");
                } else if (banished) {
                    handleNetworkNotConnected();
                } else {
                    WifiInfo wifiInfo = mWm.getConnectionInfo();
                    // type may be of WIFI, MOBILE, DUN, etc.
                    if (HotspotConnectivityManager.getInstance().getType() == ConnectivityManager.TYPE_WIFI) {
                        // Only CONNECTED with a Wi-Fi connection confirmed, or DISCONNECTED, is
                        // handled. All other Wi-Fi states are ignored.
                        if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED
                                && CoreUtils.isWifiConnected(mContext, wifiInfo) == true) {
                            /*
                             * Wi-Fi connection state changed to connected
                             */
                            handleNetworkConnectToWifi(wifiInfo);
                        } else if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.DISCONNECTED) {
                            handleNetworkDisconnectFromWifi(wifiInfo);
                        }
                    } else {
                        /*
                         * this path is possible, but bearer is non-Wi-Fi.
                         * Handling this case includes inserted networks that
                         * may be any of 13 types, bluetooth, etc. For example a
                         * cellular (2|3|4G) connect would be handled here.
                         */
                        int radioType = HotspotConnectivityManager.getInstance().getType();
                        // These auxiliary, Bluetooth, dummy and Ethernet types are never handled
                        // as a cellular-style connection.
                        if (radioType != ConnectivityManager.TYPE_MOBILE_SUPL
                                && radioType != ConnectivityManager.TYPE_MOBILE_HIPRI
                                && radioType != ConnectivityManager.TYPE_BLUETOOTH
                                && radioType != ConnectivityManager.TYPE_DUMMY
                                && radioType != ConnectivityManager.TYPE_ETHERNET) {
                            handleNetworkConnectOther(wifiInfo, radioType);
                        }
                    }
                } // /* autoconnect enabled */
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleNetworkStateChange: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    /**
     * Migrates from storing the phone number to storing its hash. The stored
     * phone number is removed, and its hash is saved when it still matches the
     * current phone number.
     */
    private void handleNumberUpgrade() {
        Context c = mContext;
        SharedPreferences p = c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        String storedNumber = p.getString("phonenumber", null);
        if (storedNumber != null) {
            String number = getPhoneNumber();
            // The editor returned here is reused for the hash, so both changes are written by the
            // single commit below.
            SharedPreferences.Editor ed = saveString("phonenumber", null, null, false);

            // The hash is saved only if the current number is known and still equals the stored
            // one. Otherwise the stored number is removed and no hash is saved.
            if (number != null && number.equals(storedNumber)) {
                saveString("pnhash", CoreUtils.md5(number), ed, false);
            }

            ed.commit();
        }
    }

    /**
     * Handles what happens on a Wi-Fi Radio Enabled Change.
     *
     * When the Wi-Fi radio has been turned off, temporary blacklist entries and
     * notifications are cleared.
     */
    private void handleWiFiStateChange() {
        // getAndSet(false) consumes the change flag atomically, so each change is handled once. If
        // auto-connect is off, the flag is still consumed and the change is dropped.
        if (HotspotConnectivityManager.getInstance().wifiStateChanged.getAndSet(false)) {
            Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = "
                    + +HotspotConnectivityManager.getInstance().getWifiState());
            if (!autoConnectEnabled()) {
                Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange: curator is disabled, returning");
                return;
            }

            switch (HotspotConnectivityManager.getInstance().getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLED:
                    handleWifiDisabled();
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    handleWifiEnabled();
                    break;
                default:
            }
            /* clear/move all blacklist entries */
            String value =
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.WIFI_ON);
            // The cleanup runs if either the secure setting reads "0" or WifiManager reports Wi-Fi
            // disabled, whatever the switch above did.
            if ((value != null && value.equals("0")) || !mWm.isWifiEnabled()) {
                // remove any temp profiles
                if (mTCSsid != null && mTCBssid != null) {
                    deleteFromBlacklist(mTCSsid, mTCBssid);
                }
                setTCNetwork(null, null, null, 0);
                HotspotNotificationManager.getInstance().hideNotification(true);
                HotspotNotificationManager.getInstance().hideTCNotification();
                HotspotNotificationManager.getInstance().hidePostLoginNotification();
                setClearBlacklist(true);
            }
        } // if wifiStateChanged.getAndSet(false)
    }
}
