package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotspotService extends Service {

	private static Context mContext = null;

	private static HotspotService mServiceContext = null;

	private Hotspot mHotspot = null;
	
	private WiFiManager mWm = null;

	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	
	private HotspotQoE mHotspotQoE = null;

	private HotspotSessionReporter mSessionReporter;

	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	private String mTCSsid = null;		
	private String mTCBssid = null;		

	private boolean mRegistrationResultPending = false;

	public  boolean mDoingPeriodicAliveCheck = false;

	private HashMap<String, String> mAliveCheckHeaders = null;
	
	final Object cellularLock;

	
	private void doAlarmTask(Intent i) {
		String task = i.getStringExtra("task");

		Hotspot.hotspotLog("HotspotService", 4, "doAlarmTask: " + task + " called");

		if (!UsageSummary.isFeatureEnabled(this)) {
			Hotspot.hotspotLog("HotspotService", 4, "Usage Summary notifications: Old Alarm fired but now feature disabled");
			return;
		}

		SharedPreferences state = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		boolean none   = state.getBoolean("usage_summary_none", false);
		if (none) {
			Hotspot.hotspotLog("HotspotService", 4, "Usage Summary notifications: None started");
			return;
		}

		if (task.equals("usageSummary.Day")) {
			if (UsageSummary.getDailyEnabled()) {
				Hotspot.hotspotLog("HotspotService", 4, "Usage Summary notifications: Show Daily");
				HotspotNotificationManager.getInstance().sendUsageSummaryDailyUpdateNotification(mSessionReporter);
				scheduleDailyAlarm();
			}
			else
				Hotspot.hotspotLog("HotspotService", 4, "Usage Summary notifications: Daily suppressed");
		} else if (task.equals("usageSummary.Week")) {
			if (UsageSummary.getWeeklyEnabled()) {
				Hotspot.hotspotLog("HotspotService", 4, "Usage Summary notifications: Show Weekly");
				HotspotNotificationManager.getInstance().sendUsageSummaryWeeklyUpdateNotification(mSessionReporter);
				scheduleWeeklyAlarm();
			}
			else
				Hotspot.hotspotLog("HotspotService", 4, "Usage Summary notifications: Weekly suppressed");
		} else if (task.equals("usageSummary.Month")) {
			if (UsageSummary.getMonthlyEnabled()) {
				Hotspot.hotspotLog("HotspotService", 4, "Usage Summary notifications: Show Monthly");
				HotspotNotificationManager.getInstance().sendUsageSummaryMonthlyUpdateNotification(mSessionReporter);
				scheduleMonthlyAlarm();
			}
			else
				Hotspot.hotspotLog("HotspotService", 4, "Usage Summary notifications: Monthly suppressed");
		} else {
			Hotspot.hotspotLog("HotspotService", 4, "Usage Summary notifications: All false?");
		}
	}
	

	private void doAutoSignup() {
		if (!getGlobalTCAccepted()) {
			int rstate = getRegState();

			if (rstate == 153) {
				doHotspotRegister(153);
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "Begin signup");
			HotspotDB.deleteExternalDb(mContext);

			int signupState = 153;

			Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
			doHotspotRegister(signupState);

		}

	}

	private void doConnectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {
		Thread connectTo = new Thread() {
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
					_connectTo(ssid, bssid, bypassBlacklist);
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService", "Throwable in connectTo thread: " + t.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", t);
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		};
		mOutstandingThreads.incrementAndGet();
		connectTo.start();
	}


	private void doDisableNetwork(final String ssid, final String bssid) {
		Thread disnet = new Thread() {
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
					_disableNetwork(ssid, bssid, false);
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService", "Throwable in disable network thread: " + t.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", t);
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		};
		mOutstandingThreads.incrementAndGet();
		disnet.start();
	}


	private boolean doHotspotLogin() {
		boolean rc = false;
		Hotspot.hotspotLog("HotspotService", String.format("doHotspotLogin @ %s", new Date().toString()));
		if (!getGlobalTCAccepted()) {
			Hotspot.hotspotLog("HotspotService", String.format("Need to Accept Global TC"));
			return false;
		}
		WifiInfo connectionInfo = mWm.getConnectionInfo();
		String bssid = connectionInfo.getBSSID();
		String ssid  = connectionInfo.getSSID();
		if (ssid == null || ssid.length() == 0 || bssid == null || bssid.equals("00:00:00:00:00:00")) {
			Hotspot.hotspotLog("HotspotService", "Not doing login for null/bad ssid or bssid");
			return false;
		}
		SSID ssidKey = new SSID(connectionInfo);

		if (mTCSsid != null && mTCBssid != null) {
			ScanList scanList = getScanList();
			SSID ssidKey2 = new SSID(mTCSsid, mTCBssid);

			if (ssidKey.getString().equals(mTCSsid) && (scanList.isInScanList(ssidKey2))) {
				Hotspot.hotspotLog("HotspotService", "Not doing login for reconnect to T&C network - wait for acceptance");
				return false;
			} else {
				deleteFromBlacklist(mTCSsid, mTCBssid);
				setTCNetwork(null, null, null, 0);
			}
		}
		boolean pendingAggregateReport = handleAggregateReport();
		if (pendingAggregateReport) {
			hotspotAggregateReport();
		}
		if(mDoingPeriodicAliveCheck == false) {
			mHotspot.hotspotDisconnect(false);
			mSessionReporter.sessionEnded();
			boolean secure = false;
			try {
				secure = isCurrentConnectionSecure();
			} catch (SecurityUnknownException e) {
				Hotspot.hotspotLog("HotspotService", "Failed to get security type for report");
			}
			long now = System.currentTimeMillis() / 1000;
			mSessionReporter.updateSessionStartValues(now, ssidKey, secure, false, isMobile4G(mContext));
		}
		HotspotHttp.clearAliveCheckHeaders();

		if (mAliveCheckHeaders != null) {
			Iterator<Map.Entry<String, String>> iterator = mAliveCheckHeaders.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				HotspotHttp.addAliveCheckHeader(entry.getKey(), entry.getValue());
			}
		}
		Hotspot.hotspotLog("HotspotService", "mDoingPeriodicAliveCheck = " + mDoingPeriodicAliveCheck);
		if(mDoingPeriodicAliveCheck == false) {

			SwitchReporter sr = mIntelligentNetworkManager.switchReporter();

			if (!sr.switchToLtePresent())
				sr.recordEvent(SwitchReporter.Switch.TO_MOBILE, 
						SwitchReporter.Reason.OS_DISCONNECT);
			if (!sr.switchToWifiPresent()) 
				sr.recordEvent(SwitchReporter.Switch.TO_WIFI,  
						SwitchReporter.Reason.RECONNECT);
			String switchm = sr.getLastReportLte();
			String switchw = sr.getLastReportWiFi();

			if (switchm != null && !switchm.equals(""))
				HotspotHttp.addAliveCheckHeader("X-DS-SWITCHM", switchm);
			if (switchw != null && !switchw.equals(""))
				HotspotHttp.addAliveCheckHeader("X-DS-SWITCHW", switchw);
		}
		String sRoaming = getRoaming() ? "1" : "0";
		HotspotHttp.addAliveCheckHeader("X-DS-ROAMING", sRoaming);

		if (HotspotRadioControl.isLTENetwork()) {
			String lteSignal = mHotspotQoE.buildLteQualityString();
			if (lteSignal != null)
				HotspotHttp.addAliveCheckHeader("X-DS-LTE", lteSignal);
		}
		mHotspot.hotspotLogin(connectionInfo);

		rc = true;
		return rc;
	}

	private boolean doHotspotLogout() {
		boolean rc = false;

		try {
			Hotspot.hotspotLog("HotspotService", "doHotspotLogout");
			boolean can_logout = mHotspot.hotspotCanLogout();
			if (can_logout) {
				mHotspot.hotspotLogout(mWm.getConnectionInfo());
				rc = true;
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		return rc;
	}

	private void doHotspotRegister(int regState) {
		Hotspot.hotspotLog("HotspotService", 4, "doHotspotRegister" + regState);
		if (!mRegistrationResultPending) {
			mRegistrationResultPending = true;
			mHotspot.hotspotRegister(regState);
			mOutstandingThreads.incrementAndGet();
		}
	}

	private void doStatsUpdate() {
		try {
			boolean secure = isCurrentConnectionSecure();
			mSessionReporter.setSecurityType(secure);
			mSessionReporter.getUpdatedCounterValues(false);
		} catch (SecurityUnknownException e) {
			Hotspot.hotspotLog("HotspotService", "Failed to get security type for current network; skipping");
		}
	}
	
	private void enableAllNetworkEntries() {
		try {
			List<WifiConfiguration> list = mWm.getConfiguredNetworks();
			if (list == null) {
				return;
			}
			Iterator<WifiConfiguration> iter = list.iterator();
			while (iter.hasNext()) {
				WifiConfiguration entry = iter.next();
				if (entry.status == WifiConfiguration.Status.DISABLED) {
					Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + entry.networkId + " (" + com.ixvirio.hotspot.core.SSID + ")");
					mWm.enableNetwork(entry.networkId, false);
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}

	private String generateVPNPassword() {
		String rc = Long.toString(HotspotUtil.generateRandom(12));
		return rc;
	}

	private String generateVPNUsername(String username) {
		String hashedUserId = CoreUtils.md5(username);

		String vpnUsername = hashedUserId + "@safetynet.lan";
		return vpnUsername;
	}
	private PendingIntent getAlarmPendingIntent() {
		Intent intent = new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent");
		intent.setPackage(getPackageName());
		intent.setAction("com.ixvirio.hotspot.SchedulerAlarmEvent");
		return PendingIntent.getBroadcast(HotspotService.mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	private String getAndroidId() {
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		BigInteger bi = new BigInteger(android_id, 16);
		return bi.toString();
	}

	private String getAutoSignupPassword() {
		String password = null;
		Integer encrypt = ResourceHelper.getInteger(this, "msisdn");
		if (encrypt == null) {
			encrypt = Integer.valueOf(0);
		}
		Hotspot.hotspotLog("HotspotService", "getAutoSignupPassword: encryptOption = " + encrypt);

		String id = null;
		if (encrypt.intValue() == 1) {
			id = getHashedPhoneNumber();
		}
		else if (encrypt.intValue() == 999) {
			id = getAndroidId();
		}
		else {
			id = getPhoneNumber();
		}

		if ((id == null) || (id.length() <= 0)) {
			boolean requirePhoneNumber = ResourceHelper.getBoolean(HotspotService.mContext, "require_phone_number");
			if (requirePhoneNumber) {
				return null;
			}
			else {
				String macAddress = getMacAddress();
				if (macAddress != null) {
					password = getAutoSignupPasswordFromMacAddress(macAddress);
				}
			}
		}
		else {
			password = getAutoSignupPasswordFromPhoneNumber(id);
		}

		return password;
	}

	private static String getAutoSignupPasswordFromMacAddress(String macAddress) {
		String hashedMacAddress = CoreUtils.md5(macAddress);

		String password = hashedMacAddress.substring(0, 8);
		return password;
	}

	private static String getAutoSignupPasswordFromPhoneNumber(String number) {
		String hashedPhoneNumber = CoreUtils.md5(number);

		String password = hashedPhoneNumber.substring(0, 8);
		return password;
	}

	private String getAutoSignupUsername() {
		String username = null;

		Integer encrypt = ResourceHelper.getInteger(this, "msisdn");
		if (encrypt == null) {
			encrypt = Integer.valueOf(0);
		}
		Hotspot.hotspotLog("HotspotService", "getAutoSignupUsername: encryptOption = " + encrypt);

		String id = null;
		if (encrypt.intValue() == 1) {
			id = getHashedPhoneNumber();
		}
		else if (encrypt.intValue() == 999) {
			id = getAndroidId();
		}
		else {
			id = getPhoneNumber();
		}

		if ((id == null) || (id.length() <= 0)) {
			boolean requirePhoneNumber = ResourceHelper.getBoolean(HotspotService.mContext, "require_phone_number");
			if (requirePhoneNumber) {
				return null;
			}
			else {
				String macAddress = getMacAddress();
				if (macAddress != null) {
					username = getAutoSignupUsernameFromMacAddress(macAddress);
				}
			}
		}
		else {
			username = getAutoSignupUsernameFromPhoneNumber(id);
		}

		return username;
	}

	private static String getAutoSignupUsernameFromMacAddress(String macAddress) {
		String username = macAddress;
		return username;
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String rawDigits) {
		String username = rawDigits;
		return username;
	}
	

	// Looks for a cellular network, retrying up to i more times one second apart.
	@TargetApi(23) 
	private Network getCellularNetworkByParsingAllNetworks(ConnectivityManager cMgr, int
			i) {
		Network cellularNwk = null;
		synchronized(cellularLock){
			try{
				Network[] allNwk = cMgr.getAllNetworks();
				for(Network nwk : allNwk ){
					Hotspot.hotspotLog("HotspotService", 4, "getCellularNetwork :: net desc"
							+ nwk.toString());
					NetworkInfo info = cMgr.getNetworkInfo(nwk);
					Hotspot.hotspotLog("HotspotService", 4, "getCellularNetwork ::  Network type = " + info.getType());
					Hotspot.hotspotLog("HotspotService", 4, "getCellularNetwork ::  Network subtype = " + info.getSubtype());
					if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
						Hotspot.hotspotLog("HotspotService", 4, "getCellularNetwork ::  Cellular Network = " + nwk.toString());
						cellularNwk = nwk;
						return cellularNwk;
					}
				}
			}
			catch(Exception e){
				Hotspot.hotspotLogStackTrace("HotspotService", e);
			}		
			if(i > 0){
				try {
					cellularLock.wait(1000);
				} catch (InterruptedException e) {
					Hotspot.hotspotLog("HotspotService", 4, "parsing network interrupted");
				}
				cellularNwk = getCellularNetworkByParsingAllNetworks(cMgr, i - 1 );
			}
		}
		return cellularNwk;
	}

	private WifiConfiguration getConfiguredNetwork(int networkId) {
		if (networkId >= 0) {
			List<WifiConfiguration> list = mWm.getConfiguredNetworks();
			if (list == null) {
				return null;
			}
			Iterator<WifiConfiguration> iter = list.iterator();
			while (iter.hasNext()) {
				WifiConfiguration entry = iter.next();
				if (entry != null && entry.networkId == networkId) {
					return entry;
				}
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	private Network getDefaultBearer(){
		Network defaultNwk = null;
		if (android.os.Build.VERSION.SDK_INT >= 23){
			ConnectivityManager cMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cMgr != null)
				defaultNwk = cMgr.getBoundNetworkForProcess();
		}
		else if(android.os.Build.VERSION.SDK_INT > 20 ) 
			defaultNwk = ConnectivityManager.getProcessDefaultNetwork();
		return defaultNwk;
	}

	private String getDeviceId_2() {
		try {
			TelephonyManager tm = new TelephonyManager(this);
			return tm.getDeviceId();
		} catch (Exception e) {
		}
		return null;
	}

	private PendingIntent getEULANoticePendingIntent() {
		Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		intent.setPackage(getPackageName());
		intent.putExtra("displayed", false);
		return PendingIntent.getService(HotspotService.mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private boolean getEulaScreenDisplayedState() {
		SharedPreferences state = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		boolean displayed = state.getBoolean("eula-screen-displayed", false);
		return displayed;
	}

	public static String getFailedQosBssid(Context context) {
		SharedPreferences state = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		String bssid = state.getString("failed-qos-bssid", null);
		return bssid;
	}

	private List<ScanEntry> getFilteredScanResults() {
		Hotspot.hotspotLog("HotspotService", "getFilteredScanResults() called");

		List<ScanEntry> list = null;
		if (haveScanPermission()) {
			ScanList scanList = getScanList();
			list = scanList.getActive();
		} else {
			Hotspot.hotspotLog("HotspotService", "getFilteredScanResults: no scan (location) permission");
		}
		return list;
	}

	private String getHashedPhoneNumber() {
		String number = null;
		try {
			number = getPhoneNumber();
			number = CoreUtils.md5(number);
		} catch (Exception e) {
		}
		return number;
	}

	public static HotspotService getInstance() {
		return mServiceContext;
	}

	private String getMacAddress() {
		String macAddress = null;
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null) {
				return null;
			} else {
				String rawMacAddress = wifiInfo.getMacAddress();
				if (rawMacAddress == null) {
					macAddress = null;
				} else {
					Pattern pattern = Pattern.compile(":");
					Matcher matcher = pattern.matcher(rawMacAddress);
					macAddress = matcher.replaceAll("");
				}
			}
		} catch (Exception e) {
		}
		return macAddress;
	}

	private String getPhoneNumber() {
		String number = null;
		if (havePhoneStatePermission()) {
			try {
				TelephonyManager tm = new TelephonyManager(this);
				number = tm.getLine1Number();
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "getPhoneNumber: Exception getting number: " + e.toString());
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "getPhoneNumber: No phone state permission; can't read number");
		}
		return number;
	}

	private HotspotProfile getProfile(HotspotDB db, SSID ss, boolean sim) {
		HotspotProfile profile = null;
		if (HotspotUtil.isStaticallyBlacklisted(mContext, ss.toString()) == false) {
			profile = db.getProfile(ss, sim);
		}
		return profile;
	};
}
