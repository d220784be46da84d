package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android service that exposes the hotspot API to clients through the binder returned by onBind.
 * Connection state (current SSID and BSSID, login result, scan flag) is kept in fields and read by
 * the checks below.
 */
public class HotspotService extends Service {
    private static Context mContext = null;
    static boolean mIsScanning = true;
    private Hotspot mHotspot = null;

    boolean mLoginSuccess; /* login */
    private HotspotRadioControl mHotspotRadioControl = null;

    private int EWFN_CPID;

    private WiFiManager mWm = null;

    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

    /* keep track of service threads */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    /* current ssid or null */
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;

    private boolean mEvalModeAvailable = false;
    private HotspotPolicy mHotspotPolicy = null;

    /**
     * isCarrierPreferred(String)
     * Use isCarrierPreferred(SSID) instead
     */
    public boolean isCarrierPreferred(String ssid) {
        Hotspot.hotspotLog("HotspotService", "Warning: isCarrierPreferred called with String ssid");
        return isCarrierPreferred(new SSID(ssid));
    }

    /**
     * Returns false without a scan-list lookup when the blacklist is bypassed, in passive mode,
     * when Wi-Fi is not connected, or when the BSSID is unknown.
     */
    public boolean isCurrentConnectionBlacklisted() {
        boolean result = false;
        if (bypassBlacklist() || passiveMode()) {
            Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (passive mode): false"));
            return result;
        }

        WifiInfo info = mWm.getConnectionInfo();

        if (!CoreUtils.isWifiConnected(mContext, info)) {
            Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (wifi connected): false"));
        } else {
            SSID ssid = new SSID(info);
            if (ssid == null) {
                Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (ssid): false"));
            } else {
                String bssid = ssid.getBssid();
                if (bssid == null) {
                    Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (bssid): false"));
                } else {
                    result = isInBlacklist(ssid, bssid);
                    Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted: %b", result));
                }
            }
        }
        return result;
    }

    /**
     * Security is resolved in a fixed order: a carrier-preferred network is treated as open, then
     * the scan-list entry for the current SSID/BSSID is used, then the configured network with
     * status CURRENT, and last the system service. With no current SSID the result is false. When
     * the configured-network list is null, false is returned without the system fallback.
     */
    public boolean isCurrentConnectionSecure() throws SecurityUnknownException {
        boolean result = false;
        Hotspot.hotspotLog("HotspotService", "verifying if current connection is secure");
        if (mCurrentSsid != null) {
            // Carrier preference is tested before the BSSID requirement, so a carrier-preferred
            // network returns open even when the BSSID is unknown.
            if (isCarrierPreferred(new SSID(mCurrentSsid))) {
                result = false;
                Hotspot.hotspotLog("HotspotService", 4, "Carrier Preferred - assumed open");
            } else {
                // Without both SSID and BSSID, neither the scan list nor the system fallback can
                // be consulted, so the caller gets SecurityUnknownException instead of a guessed
                // value.
                if ((mCurrentSsid == null) || (mCurrentBssid == null)) {
                    throw new SecurityUnknownException();
                }
                // Try scan list first
                ScanEntry entry = getScanList().entry(new SSID(
                        mCurrentSsid, mCurrentBssid), mCurrentBssid);
                if (entry != null) {
                    result = entry.isSecure();
                } else {
                    // Not in scan list - check configured networks (and fallback to
                    // system call)
                    List<WifiConfiguration> cv = mWm.getConfiguredNetworks();
                    if (cv != null) {
                        for (WifiConfiguration wc : cv) {
                            if ((wc != null) && (com.ixvirio.hotspot.core.SSID != null) &&
                                    (wc.status == WifiConfiguration.Status.CURRENT)) {
                                return isSecureConfiguration(wc);
                            }
                        }
                        Hotspot.hotspotLog("HotspotService", "Failed to discover whether current connection secure");
                        /* fallback to system call */
                        return isSecureFromSystemService();
                    }
                }
            }
        }
        return result;
    }

    public boolean mEulaNoticeDisplayed = false;

    public final boolean isEulaNoticeDisplayed()
    {
        return mEulaNoticeDisplayed;
    }
    
    /**
     * All three conditions must hold. The policy is read only when eval mode is available, but the
     * T&C acceptance is always read first.
     */
    public boolean isEvalModeEnabled() {
        boolean acceptance = getGlobalTCAccepted();
        return (mEvalModeAvailable &&
                mHotspotPolicy.getValueBoolean("eval-mode-on") &&
                acceptance);
    }

    /**
     * Support is decided by whether the class can be loaded. Any exception, not only
     * ClassNotFoundException, counts as unsupported.
     */
    public boolean isEvalModeSupported() {
        boolean eval_supported = true;
        try {
            Class.forName("com.ixvirio.EvalContentProvider.EvalMsgType");
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "This client does not support EvalMode.");
            eval_supported = false;
        }
        return eval_supported;
    }

    /**
     * has the first scan been processed
     */
    public boolean isFirstScanProcessed() {
        SharedPreferences settings;
        // Same "hotspotservice" preferences file as lastUpdateTime and manualConnect. The flag
        // stays false until it is stored.
        settings = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        return settings.getBoolean("first-scan-processed", false);
    }

    /**
     * All blacklist lookups below turn any exception from the scan list into "not blacklisted", so
     * callers never see a failure from them.
     */
    public boolean isInBlacklist(SSID ssid) {
        boolean result = false;
        try {
            result = getScanList().isBlacklisted(ssid, ssid.getBssid());
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public boolean isInBlacklist(SSID ssid, String bssid) {
        boolean result = false;
        try {
            result = getScanList().isBlacklisted(ssid, bssid);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public boolean isInBlacklist(String ssid, String bssid) {
        boolean result = false;
        try {
            result = getScanList().isBlacklisted(new SSID(ssid), bssid);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * An invalid SSID returns false without any lookup. A carrier-preferred network counts as
     * present. Any exception from the lookups is reported as false.
     */
    public final boolean isInCvn(SSID ssid, boolean secured) {
        boolean result = false;

        if (ssid.isValid()) {
            try {
                result = (getInstance().isInProfileDb(ssid, secured) ||
                        getInstance().isCarrierPreferred(ssid));
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    public boolean isInPermanentBlacklist(SSID ssid) {
        boolean result = false;
        try {
            result = getScanList().isPermanentlyBlacklisted(ssid, ssid.getBssid());
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public boolean isInPermanentBlacklist(SSID ssid, String bssid) {
        boolean result = false;
        try {
            result = getScanList().isPermanentlyBlacklisted(ssid, bssid);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public boolean isInPermanentBlacklist(String ssid, String bssid) {
        boolean result = false;
        try {
            result =
                    getScanList().isPermanentlyBlacklisted(new SSID(ssid), bssid);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Uses the security already carried by the SSID when it is known. Otherwise security is
     * resolved through the BSSID, which can throw SecurityUnknownException.
     */
    public boolean isInProfileDb(SSID ssid) throws SecurityUnknownException {
        boolean result = false;

        if (ssid.isValid()) {
            result = (ssid.secure() != null) ?
                    isInProfileDb(ssid, ssid.secure()) :
                    isInProfileDb(ssid, ssid.getBssid());
        }
        return result;
    }

    /**
     * isSecure answers carrier-preferred networks itself, so those never need the system fallback.
     * The carrier check is still OR-ed in so that they count as present even when not in the
     * profile database.
     */
    public boolean isInProfileDb(SSID ssid, String bssid) throws SecurityUnknownException {
        boolean result = false;

        if (ssid.isValid()) {
            result = (isInProfileDb(ssid, isSecure(ssid, bssid)) ||
                    getInstance().isCarrierPreferred(ssid));
        }
        return result;
    }

    /**
     * isInProfileDb(String, String)
     * Use isInProfileDb(SSID, String) instead
     */
    public boolean isInProfileDb(String ssid, String bssid) throws SecurityUnknownException {
        Hotspot.hotspotLog("HotspotService", "Warning: Calling isInProfileDb(String,String) with string SSID");
        // Also checks carrier preference on the raw string, in addition to the check inside the
        // SSID overload.
        return (isInProfileDb(new SSID(ssid), bssid) || getInstance().isCarrierPreferred(ssid));
    }

    /**
     * isInProfileDb(Str, bool)
     * Use isInProfileDb(SSID, bool) instead
     */
    boolean isInProfileDb(String ssid, boolean secured) {
        Hotspot.hotspotLog("HotspotService", "Warning: isInProfileDb(String,boolean) called with String ssid");
        return isInProfileDb(new SSID(ssid), secured);
    }

    /**
     * isInProfileDbAlt(SSID, String)
     * Falls back to the security of the current connection when the
     * security of the network is unknown
     */
    protected boolean isInProfileDbAlt(SSID ssid, String bssid) {
        boolean result = false;
        boolean secured;

        try {
            result = isInProfileDb(ssid, bssid);
        } catch (SecurityUnknownException ex) {
            if (ssid.equals(mCurrentSsid) && bssid.equals(mCurrentBssid)) {
                try {
                    secured = isCurrentConnectionSecure();
                    result = isInProfileDb(ssid, secured);
                } catch (SecurityUnknownException ex2) {
                    Hotspot.hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - Failed to get security info for " +
                            ssid.toString());
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - not current network " +
                        ssid.toString());
            }
        }

        return result;
    }

    public boolean isLoggedInToWifi() {
        return mLoginSuccess;
    }

    /**
     * True only when the active network is mobile with subtype LTE. An active Wi-Fi network, or no
     * active network, gives false.
     */
    public boolean isMobile4G(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobile = connManager.getActiveNetworkInfo();
        return (mMobile != null) &&
                (mMobile.getType() == ConnectivityManager.TYPE_MOBILE) &&
                (mMobile.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE);
    }

    /**
     * Any status other than DISABLED counts as enabled. The stored security must also match, so an
     * open and a secured network with the same name are told apart. The comparison is against the
     * hex form of the configured SSID.
     */
    public boolean isNetworkAlreadyEnabled(SSID ssid, boolean secured) {
        List<WifiConfiguration> cv = mWm.getConfiguredNetworks();

        if (cv != null) {
            for (WifiConfiguration wc : cv) {
                if ((wc != null) && (com.ixvirio.hotspot.core.SSID != null) && (wc.status != WifiConfiguration.Status.DISABLED) &&
                        ssid.equals(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID))) {
                    if (isSecureConfiguration(wc) == secured) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same match as isNetworkAlreadyEnabled but ignores the enabled status. Exceptions are logged
     * and reported as false.
     */
    public boolean isNetworkConfigured(SSID ssid, boolean secured) {
        try {
            List<WifiConfiguration> cv = mWm.getConfiguredNetworks();
            if (cv != null) {
                for (WifiConfiguration wc : cv) {
                    if ((wc != null) && (com.ixvirio.hotspot.core.SSID != null)
                            && ssid.equals(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID))) {
                        if (isSecureConfiguration(wc) == secured) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
        return false;
    }

    /**
     * isNetworkConfigured(String)
     * Matches by SSID only, ignoring security.
     */
    boolean isNetworkConfigured(String ssid) {
        try {
            List<WifiConfiguration> cv = mWm.getConfiguredNetworks();
            if (cv != null) {
                for (WifiConfiguration wc : cv) {
                    if ((wc != null) && (com.ixvirio.hotspot.core.SSID != null)
                            && ssid.equals(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
        return false;
    }

    public boolean isProfileUpdateRunning() {
        return mProfileUpdateRunning.get();
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * Resolution order: a carrier-preferred network counts as open, then the scan-list entry, then
     * the system service. Any exception during the first two steps is logged and treated as "not
     * found", so it falls through to the system service. That last step may throw
     * SecurityUnknownException.
     */
    public boolean isSecure(SSID ssid, String bssid) throws SecurityUnknownException {
        boolean security = false;
        boolean found = false;

        try {
            ScanList scanlist = getScanList();

            Hotspot.hotspotLog("HotspotService", "verifying if " + ssid + "/" + bssid + " is secure");

            if (isCarrierPreferred(ssid)) {
                security = false;
                found = true;
                Hotspot.hotspotLog("HotspotService", 4, "Network " + ssid + "Carrier Preferred - assumed open");
            } else {
                // Try scan list first
                ScanEntry entry = scanlist.entry(ssid, bssid);
                if (entry != null) {
                    security = entry.isSecure();
                    found = true;
                } else {
                    Hotspot.hotspotLog("HotspotService", "isSecure(" + ssid.toString() + ", " + bssid + ") - network not found");
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        // nothing found, resort to system request
        if (!found) {
            security = isSecureFromSystemService(ssid.toString());
        }
        return security;
    }

    /**
     * isSecure(String, String)
     * Use isSecure(SSID, String) instead
     */
    public boolean isSecure(String ssid, String bssid) throws SecurityUnknownException {
        return isSecure(new SSID(ssid), bssid);
    }

    public long lastUpdateTime() {
        Context context = mContext;
        SharedPreferences settings =
                context.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        // 0 when no update time has ever been stored.
        return settings.getLong("last-update-time", 0);
    }

    /**
     * @return the stored manual-connect flag
     */
    public boolean manualConnect() {
        Context context = mContext;
        SharedPreferences settings =
                context.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        return settings.getBoolean("manual-connect", false);
    }

    /**
     * Renames only when the source exists and the target does not, so an existing target file is
     * never overwritten. If the rename fails, both paths are left as they were.
     */
    void moveLogInSDRoot(String prev, String cur) {
        File previous = new File(atSDRoot(prev));
        File current = new File(atSDRoot(cur));
        if (previous.exists() && !current.exists()) {
            if (previous.renameTo(current)) {
                previous.delete();
                return;
            }
        }
    }

    /**
     * Returns a null binder when the service is not initialised or no Wi-Fi manager can be
     * selected. In those cases the thread counter is left unchanged.
     */
    @Override
    public IBinder onBind(Intent intent) {
        /* check service is fully running, should always complete */
        if (mHotspot == null) {
            Hotspot.hotspotLog("HotspotService", "onBind: service not initialized");
            return null;
        }

        if (!selectWiFiManager()) {
            Hotspot.hotspotLog("HotspotService", "onBind: unable to obtain wifi manager");
            return null;
        }

        // Counted once per successful bind, before the stub is handed out.
        mOutstandingThreads.incrementAndGet();
        return new IHotspotService.Stub() {
            /**
             * _acceptTC(ssid, bssid)
             */
            public boolean acceptTC(String ssid, String bssid) {
                return _acceptTC(ssid, bssid);
            }

            /**
             * AccountAddDevice
             */
            public boolean accountAddDevice() {
                return mHotspot.hotspotAccountAddDevice();
            }

            /**
             * accountCreate
             */
            public int accountCreate(String emailAddress, String password, boolean processDetails) {
                return mHotspot.hotspotAccountCreate(emailAddress, password, processDetails);
            }

            /**
             * accountEdit
             */
            public int accountEdit(int processDetails) {
                return mHotspot.hotspotAccountEdit(processDetails);
            }

            /**
             * accountExists (email value)
             */
            public int accountExists(String email_address, String password_val) {
                return mHotspot.hotspotAccountExists(email_address, password_val);
            }

            /**
             * canLogout
             */
            public boolean canLogout() {
                return mHotspot.hotspotCanLogout();
            }

            /**
             * clearLocationFix
             */
            public void clearLocationFix() {
                setFix(null);
            }

            /**
             * connectTo as a manual connection
             */
            public void connectTo(String ssid, String bssid, boolean bypassBlacklist) {
                // The manual-connect flag is recorded before the connection attempt begins.
                setManualConnect(true);
                doConnectTo(ssid, bssid, bypassBlacklist);
            }

            /**
             * serviceCredentialAdd
             */
            public boolean credentialAdd(int customer, String login, String password) {
                return serviceCredentialAdd(customer, login, password);
            }

            /**
             * serviceCredentialDelete
             */
            public boolean credentialDelete(int customer) {
                return serviceCredentialDelete(customer);
            }

            /**
             * hotspotCredentialEdit
             */
            public boolean credentialEdit(int customer, String login, String password) {
                return mHotspot.hotspotCredentialEdit(customer, login, password);
            }

            /**
             * credentialList
             */
            public List<Map<String, Object>> credentialList() {
                return serviceCredentialList();
            }

            /**
             * disableNetwork
             */
            public void disableNetwork(String ssid, String bssid) {
                doDisableNetwork(ssid, bssid);
            }

            /**
             * emptyPreferredList
             */
            public void emptyPreferredList(int trim, boolean notify) {
                trimPreferredList(trim, notify);
            }

            /**
             * getCommunityMessageEnabled
             */
            public boolean getCommunityMessageEnabled() {
                return mHotspot.hotspotCommunityMessageIsEnabled();
            }

            /**
             * getEasyWiFiNetworkEnabled
             */
            public boolean getEasyWiFiNetworkEnabled() {
                return mHotspot.hotspotEasywifiNetworkIsEnabled();
            }

            /**
             * _getTC(ssid, bssid);
             */
            public String getTC(String ssid, String bssid) {
                return _getTC(ssid, bssid);
            }

            /**
             * hideServiceNotification
             */
            public void hideServiceNotification() {
                HotspotNotificationManager hnm =
                        HotspotNotificationManager.getInstance();
                hnm.hideNotification(false);
            }

            public List<Map<String, Object>> history() {
                /* do we need history */
                return null;
            }

            /**
             * hotspotMessage
             */
            public String hotspotMessage() {
                return mHotspot.hotspotHotspotMessage();
            }

            /**
             * test for blacklisted item
             */
            public boolean isBlacklisted(String ssid, String bssid) {
                ScanList list = getScanList();
                return list.isBlacklisted(new SSID(ssid), bssid);
            }

            /**
             * isInProfileDB
             */
            public boolean isInProfileDB(String ssid, String bssid) {
                // False when the SSID is invalid, when it is not in the scan list, or when its
                // security cannot be determined. Unlike isSecure, there is no system-service
                // fallback here.
                boolean result = false;
                ScanList list = getScanList();
                boolean encrypted;
                SSID _ssid = new SSID(ssid, bssid);

                if (_ssid.isValid()) {
                    ScanEntry entry = list.entry(_ssid);
                    if (entry != null) {
                        try {
                            encrypted = entry.isSecure();
                            result = isInProfileDb(_ssid, encrypted);
                        } catch (SecurityUnknownException e) {
                            Hotspot.hotspotLog("HotspotService", "Unable to determine security for " + ssid);
                        }
                    }
                }
                return result;
            }

            /**
             * isRadioControlOn
             */
            public boolean isRadioControlEnabled() {
                return mHotspotRadioControl.isRadioControlOn();
            }

            /**
             * locationSearch
             */
            public List<HashMap<String, Object>> locationSearch(String ln, double latitude, double longitude, double altitude,
                    double accuracy, double speed, double direction, int sat_count, int ann_flag, int venue_id,
                    boolean quick_connect, int in_transit, int annotation_search, int venue_search) {
                return null;
            }

            /** login */
            public void login() {
                // The request state is set before the waiting thread is signalled, so the woken
                // thread sees the new request. checkServiceThread runs last.
                Hotspot.hotspotLog("HotspotService", "api login");
                setHotspotLogin("Login API");
                signalWaitObject();
                checkServiceThread();
            }

            /** logout */
            public void logout() {
                setHotspotLogout();
                signalWaitObject();
                checkServiceThread();
            }

            /**
             * mapIsBroken
             */
            public boolean mapIsBroken() {
                return mHotspot.hotspotMapIsBroken();
            }

            public HashMap<String, Object> metaData(String ssid, int customer) {
                return null;
            }

            public float metaDataUpload(String tag, int speed, String ssid, String bssid, int encrypted,
                    List<String> channelMetaData, String manufacturer, String model, String dataPath, int test) {
                return (float) 0.0;
            }

            public void postServiceNotification(String message, int resid, int duration) {
                HotspotNotificationManager hnm =
                        HotspotNotificationManager.getInstance();
                hnm.postNotification(message, resid, duration);
            }

            public List<Map<String, Object>> providerList(String provider) {
                DSServerRequest request = new DSServerRequest(mContext, mHotspot);
                return request.providerList(provider);
            }

            /**
             * hotspotRegister
             */
            public void register(int registration) {
                doHotspotRegister(registration);
            }

            /**
             * 150 = registration completed
             */
            public boolean registrationIsComplete() {
                return (getRegState() == 150);
            }

            // The account edit must return 0 before the community-message setting is changed. The
            // argument is 1 to enable and 0 to disable. If the edit fails, false is returned and
            // the setting is left untouched.
            public boolean setCommunityMessageEnabled(boolean enable) {
                boolean success = false;
                if (enable) {
                    if (mHotspot.hotspotAccountEdit(1) == 0) {
                        success = mHotspot.hotspotCommunityMessageEnable();
                    }
                } else {
                    if (mHotspot.hotspotAccountEdit(0) == 0) {
                        success = mHotspot.hotspotCommunityMessageDisable();
                    }
                }
                return success;
            }

            // Enabling reports the result of the enable call with the stored CPID. Disabling
            // always reports success.
            public boolean setEasyWiFiNetworkEnabled(boolean enable, boolean utilize) {
                boolean success = false;
                if (enable) {
                    success = mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, utilize);
                } else {
                    mHotspot.hotspotEasywifiNetworkDisable();
                    success = true;
                }
                return success;
            }

            /**
             * setLocationFix
             */
            public void setLocationFix(Location loc) {
                setFix(loc);
            }

            /**
             * setRadioControlEnabled
             */
            public void setRadioControlEnabled(boolean on) {
                mHotspotRadioControl.turnRadioControl(on);
            }

            /**
             * setRegistration
             */
            public void setRegistration(int regState) {
                mHotspot.hotspotSetRegistration(regState);
            }

            /**
             * showServiceNotification
             */
            public void showServiceNotification() {
                HotspotNotificationManager hnm =
                        HotspotNotificationManager.getInstance();
                hnm.showNotification();
            }

            /** testNetwork */
            public void testNetwork() {
                setTestNetwork();
                signalWaitObject();
                checkServiceThread();
            }

            /**
             * uuid
             */
            public String uuid() {
                return mHotspot.hotspotUuid();
            }

            /**
             * version
             */
            public String version() {
                return Hotspot.hotspotVersion();
            }
        };
    }
}
