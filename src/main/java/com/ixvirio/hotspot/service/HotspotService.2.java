package com.ixvirio.hotspot.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	private static Context mContext = null;
	private int EWFN_CPID;

	private Thread mServiceThread = null;
	private Hotspot mHotspot = null;
	private HotspotScheduler mHotspotScheduler = null;
	private HotspotRadioControl mHotspotRadioControl = null;
	private WiFiManager mWm = null;
	private LocationManager mLm = null;
	private Timer mLocTimer = null;
	private Location mLastFix = null;
	private HotspotStatistics mHotspotStatistics = null;

	public boolean mEulaNoticeDisplayed = false;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	private Timer mConnectToTimer = null;
	private HotspotConnectivityStateStore mConnStore = null;
	private HotspotOftSeenStore mOftSeenStore = null;

	// Currently connected SSID and BSSID
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;

	/*
    SSID and BSSID of the network that is waiting for T&Cs (registration)
    acceptance. Both are null when there is none.
	 */
	private String mTCSsid = null;
	private String mTCBssid = null;

	private Thread mAutoSignupThread = null;
	private boolean mRegistrationResultPending = false;
	private HotspotPolicy mHotspotPolicy = null;
	private Geocoder mGeocoder = null;
	
	// If true, new hotspot scheduler will be used
	private final boolean mNewScheduler = false;

	private HotspotNetworkCallback mNetworkCallback=null;

	// Telephony
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String ignored) {
			Hotspot.hotspotLog("HotspotService", "Received Phone State change");
			switch(state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Hotspot.hotspotLog("HotspotService", "Received Phone Hang Up");
					// Runs the scheduler one second after the call ends. It uses its own thread so
					// the telephony callback does not block during the sleep.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(1000);
								Hotspot.hotspotLog("HotspotService", "Updating Signal Strength Based On Phone Hang Up");
								
								runSchedulerNow();
								
							} catch (Exception ex) { Hotspot.hotspotLogStackTrace("HotspotService", ex); }
						}
					}.start();
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					break;
			}
		}
	};

	//Location Callbacks
	private LocationListener mLocListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setFix(location);
		}
		@Override
		public void onProviderDisabled(String provider) {
			// Dropping the fix means no location report is built until a new fix arrives.
			setFix(null);
		}

		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	boolean mLoginSuccess = false;
	final Object wifiNetworkLock = new Object();
	final Object cellularLock = new Object();
	SchedulerForScanList mScanListScheduler = new SchedulerForScanList(false);
	private final UpdateDbMonitor updateDbMonitor = new UpdateDbMonitor();
	private final Object UPDATE_LOCK = new Object();
	SchedulerForPeriodicLogin mPeriodicLoginScheduler = new SchedulerForPeriodicLogin(false);

	private void _connectTo(String ssid, String bssid, boolean bypassBlacklist) {
		Hotspot.hotspotLog("HotspotService", "connectTo "+ssid+" "+bssid);
		if (null == ssid) {
			Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
			return;
		}
		if (null == bssid) {
			Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
			return;
		}


		// Get list of currently configured networks
		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
		if (null == configuredNets) {
			Hotspot.hotspotLog("HotspotService", "connectTo configuredNets is null!");
			return;
		}

		// The bypass flag and connection timer are set before anything is enabled or added. A null
		// configured list returns before either is set.
		setBypassBlacklist(bypassBlacklist);
		startConnectionTimer(ssid, bssid);

		/*
          If the user takes care of the registration,
          T&Cs page is removed. Check if we have a T&Cs
          page for this SSID and BSSID and hide the notification
		 */
		if (mTCSsid != null && mTCBssid != null) {
			if (ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
				Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
				HotspotNotificationManager.getInstance().hideTCNotification();
			}
		}

		// Clean up blacklist, if present.
		if (isInBlacklist(ssid, bssid)) {
			Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
			deleteFromBlacklist(ssid, bssid);
		}

		// Only the first configuration whose SSID matches is enabled; the method returns right
		// after it.
		if (isNetworkConfigured(ssid)) {
			// If there is a network matching the given SSID, try to re-enable it
			for (WifiConfiguration wc : configuredNets) {
				if (null == wc) {
					continue;
				}
				if (null == com.ixvirio.hotspot.core.SSID) {
					continue;
				}

				// These will be different formats; SSID will be surrounded by quotes
				// configuredNets is unsorted so have to loop each time
				if (ssid.equals(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID))) {
					// Found the network
					Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to "+ssid+" "+bssid);
					mWm.enableNetwork(wc.networkId, true);
					return;
				}
			}
		} else {
			// Add a basic - no authentication, no encryption entry to wifi configuration.
			HotspotProfile hp = new HotspotProfile();
			hp.ssid = ssid;
			HotspotRadioControl.addNetworkEntry(mContext, hp, true);
			Hotspot.hotspotLog("HotspotService", "connectTo: network not configured");
		} // if networkConfigured
	} // _connectTo() //

	private void _disableNetwork(String ssid, String bssid, boolean keepTcState) {
		/*
          Mark the network disabled in our internal tables
          and remove the wifi configuration.
		 */
		SSID s = new SSID(ssid);
		// The permanent blacklist entry is written first, so it stays even when the configured
		// networks cannot be read.
		getScanList().setBlacklistedPermanently(s, bssid);

		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
		if (null == configuredNets) {
			Hotspot.hotspotLog("HotspotService", "No configured nets!?");
			return;
		}

		/*
      * If we have a saved T&Cs SSID and we want to blacklist that
      * network, hide the notification and clear the T&Cs network details.
		 */
		if (!keepTcState) {
			// Matches on SSID only. With keepTcState set, the T&Cs network and its notification
			// are left as they are.
			if (null != mTCSsid && null != ssid && mTCSsid.equals(ssid)) {
				Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
				HotspotNotificationManager.getInstance().hideTCNotification();
				setTCNetwork(null, null, null, 0);
			}
		}

		boolean configuredNetFound = false;
		// There is no break, so every configuration with this SSID is removed. reconnect() then
		// runs once, only if at least one was removed.
		for (WifiConfiguration wc : configuredNets) {
			if (null == wc) {
				continue;
			}

			if (null == com.ixvirio.hotspot.core.SSID) {
				continue;
			}

			// These will be different formats; SSID will be surrounded by quotes
			// configuredNets is unsorted so have to loop through all networks
			if (ssid.equals(HotspotUtil.hexSSID(com.ixvirio.hotspot.core.SSID))) {
				// Found the network
				removeNetwork(wc, true);
				configuredNetFound = true;
			}
		}

		// A matching configured network was removed, so reconnect.
		if (configuredNetFound) {
			reconnect();
		}
	} // _disableNetwork() //

	private void addPermissionsInfo(AnalyticsEvent act) {
		act.addAttribute("permission_coarse_location",
				permissionState(Manifest.permission.ACCESS_COARSE_LOCATION));
		act.addAttribute("permission_fine_location",
				permissionState(Manifest.permission.ACCESS_FINE_LOCATION));
		act.addAttribute("permission_phone_state",
				permissionState(Manifest.permission.READ_PHONE_STATE));
	}

	private String appInstaller() {
		String installedBy = "unavailable";
		try {
			Context ctx = getApplicationContext();
			String packageName = ctx.getPackageName();
			PackageManager mgr = ctx.getPackageManager();
			ApplicationInfo ainfo = mgr.getApplicationInfo(packageName, 0);

			int FLAG_UPDATED_SYSTEM_APP = 128;
			// Checked before FLAG_SYSTEM because an updated system app carries both flags. 128 is
			// the value of ApplicationInfo.FLAG_UPDATED_SYSTEM_APP.
			if ((ainfo.flags & FLAG_UPDATED_SYSTEM_APP) != 0) {
				installedBy = "updated-system";
			} else if ((ainfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				installedBy = "system";
			} else {
				String installer = mgr.getInstallerPackageName(packageName);
				// A null or empty installer package means no installer recorded the install.
				if ((installer == null)
					|| (installer.length() <= 0)) {
					installedBy = "side-loaded";
				} else {
					installedBy = "installed-by:" + installer;
				}
			}
		} catch (Exception e) {
		}
		// Any failure during the lookup leaves the result as "unavailable".
		return installedBy;
	}

	private String atSDRoot(String filename) {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + filename;
	}

	private void bootStrapSchedulerTasks(){
		// No startup task is scheduled while auto-connect is disabled.
		if(autoConnectEnabled()){
			HotspotSchedulableTask task = new HotspotStatsUpdateTask(this);
			if(task!=null){
			long nextScheduleTime = task.getNextScheduleTime();
			// A task that reports INVALID_SCHEDULE_TIME is left unscheduled.
			if(nextScheduleTime!=HotspotSchedulableTask.INVALID_SCHEDULE_TIME){
			HotspotSchedulerItem item = task.getSchedulerItem();
			mHotspotScheduler.rescheduleItem(item, nextScheduleTime);
			Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling "+task.getType()+" for "+item.getScheduledTime());
			}
			}
			
			if(mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")){
				mHotspotStatistics.scheduleThroughputTest();
			}

			task = new HotspotHNDTask(this);
			if(task!=null){
			long nextScheduleTime = task.getNextScheduleTime();
			if(nextScheduleTime!=HotspotSchedulableTask.INVALID_SCHEDULE_TIME){
			HotspotSchedulerItem item = task.getSchedulerItem();
			mHotspotScheduler.rescheduleItem(item, nextScheduleTime);
			Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling "+task.getType()+" for "+item.getScheduledTime());
			}
			}

			task = new ServiceHealthCheckTask(this);
			if(task!=null){
			long nextScheduleTime = task.getNextScheduleTime();
			if(nextScheduleTime!=HotspotSchedulableTask.INVALID_SCHEDULE_TIME){
			HotspotSchedulerItem item = task.getSchedulerItem();
			mHotspotScheduler.rescheduleItem(item, nextScheduleTime);
			Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling "+task.getType()+" for "+item.getScheduledTime());
				}
			}
		}
	}

	private void buildLocationReport(List<ScanEntry> scanEntryList) {
		if (null == scanEntryList) {
			return;
		}

		if (!haveLocationPermission()) {
			Hotspot.hotspotLog("HotspotService", "buildLocationReport: no location permission");
			return;
		}

		// Check user settings
		SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		boolean report;
		// Reporting stays on unless the user setting turns it off.
		report = settings.getBoolean("report-locations", true);
		if (!report) {
			return;
		}

		// We must have a fix that is accurate enough
		if (mLastFix==null || !mLastFix.hasAccuracy() ||
				mLastFix.getAccuracy() > mHotspotPolicy.getValueInteger("gps-min-accuracy")) {
			return;
		}

		String list = "";
		// An accurate enough fix has been taken, so location updates and the location timer are
		// stopped. A live mLocTimer counts once in mOutstandingThreads.
		mLm.removeUpdates(mLocListener);
		if (null != mLocTimer) {
			try {
				mLocTimer.cancel();
				mOutstandingThreads.decrementAndGet();
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "Exception canceling location timer: " +
						e.toString());
			}
			mLocTimer = null;
		}

		// Entries are joined as ssid,bssid,rssi,secure with ':' between entries. For example, two
		// entries give "A,<bssid>,-60,1:B,<bssid>,-72,0". Here secure is 1 when the capabilities
		// report security.
		int size = scanEntryList.size();
		for (int i = 0; i < size; i++) {
			ScanEntry se = scanEntryList.get(i);
			String entrySep;
			boolean last = ((i + 1) == size);
			if (last) {
				entrySep = "";
			} else {
				entrySep = ":";
			}
			int hasSec = (CoreUtils.hasSecureCapabilities(se.capabilities)) ? 1 : 0;
			// An entry with a null field is skipped, and the rest of the list is still reported.
			try {
				list += se.ssid.getString() + "," + se.bssid + "," + se.rssi + "," +
						hasSec + entrySep;
			} catch (NullPointerException npe) {
				Hotspot.hotspotLog("HotspotService", "Null pointer processing scan list entry (skipping)");
			}
		}

		try {
			// Report at most once every 5 minutes
			long lastUpdateTime = lastUpdateTime();
			// A stored time of 0 means no report has been sent yet. Otherwise 5*60*1000 = 300000
			// ms must have passed since the last one.
			if (lastUpdateTime == 0 ||
					System.currentTimeMillis() > (lastUpdateTime + (5*60*1000))) {
				Hotspot.hotspotLog("HotspotService", "location report from " + mLastFix + " with list " + list +
						" ssid " + mCurrentSsid + " bssid " + mCurrentBssid);
				mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(),
						mLastFix.getLongitude(),
						mLastFix.getAltitude(),
						mLastFix.getAccuracy(),
						list,
						new SSID(mCurrentSsid),
						mCurrentBssid);
				setLastUpdateTime(System.currentTimeMillis());
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "location report exception: " + e);
		}
	}

	private void cancelConnectionTimer() {
		if (null == mConnectToTimer) {
			return;
		}

		// The finally block also runs on the early return, so the field is cleared and
		// mOutstandingThreads drops by one whether or not cancel() throws.
		try {
			Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
			mConnectToTimer.cancel();
		} catch (Exception e) {
			return;
		} finally {
			mConnectToTimer = null;
			mOutstandingThreads.decrementAndGet();
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void cancelEULANoticeAlarm() {
		SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

		SharedPreferences.Editor sEditor = settings.edit();
		sEditor.putLong("next-eula-notification-time", -1L);
		sEditor.commit();

		cancelEULANoticeAlarm(getEULANoticePendingIntent());
	}

	/**
	 * Scheduling the same PendingIntent again replaces its pending alarm. With Long.MAX_VALUE as
	 * the RTC time it in practice never fires, which is how this cancels it.
	 */
	private void cancelEULANoticeAlarm(PendingIntent pi) {
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}

	private void cancelSchedulerAlarm() {
		cancelSchedulerAlarm(getAlarmPendingIntent());
	}

	/**
	 * Same replacement as cancelEULANoticeAlarm(PendingIntent): the scheduler alarm is moved to
	 * Long.MAX_VALUE rather than removed.
	 */
	private void cancelSchedulerAlarm(PendingIntent pi) {
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}

	private synchronized void checkAutoSignup() {
		if (HotspotRadioControl.isAirplaneMode(mContext)) {
			return;
		}

		Boolean autoSignup = ResourceHelper.getBoolean(mContext, "auto_signup");
		// Only one auto-signup thread runs at a time. The method is synchronized, and a thread
		// starts only while mAutoSignupThread is null and no registration result is pending.
		if (!isSignupComplete(mContext) && (autoSignup != null) && autoSignup &&
				(null == mAutoSignupThread) &&
				!mRegistrationResultPending) {
			mAutoSignupThread = new Thread() {
				@Override
				public void run() {
					try {
						Hotspot.hotspotLog("HotspotService", "Auto-signup started");
						doAutoSignup();
						Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
					} catch (Throwable th) {
						Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: " + th.toString());
						Hotspot.hotspotLogStackTrace("HotspotService", th);
					} finally {
						// Cleared in finally so a failed signup still allows a later attempt.
						// Waiters are signalled either way.
						mAutoSignupThread = null;
						mOutstandingThreads.decrementAndGet();
						signalWaitObject();
					}
				}
			};
			// Counted before start() so the decrement in the thread's finally block can never run
			// ahead of the increment.
			mOutstandingThreads.incrementAndGet();
			mAutoSignupThread.start();
		} else if (cpidChanged()) {
			handleCpidChange();
		}
	}

	private void checkRCWifiTiggers() {
		boolean triggered = false;

		// Screen lock radio control
		if (mHotspotRadioControl.isRadioControlScreenLockingEnabled()) {
			if (mWm == null || !mWm.isWifiEnabled()) {
				// If the wifi is not enabled
				Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - user activity");
				// triggerEnableWifi is evaluated before the ||, so it is always called.
				triggered = mHotspotRadioControl.triggerEnableWifi(1, false) || triggered; // X-Radio Code 1 - user activity
				if (triggered) {
					// Allows valid-limit + missed-limit - 1 scans after unlocking. For example,
					// limits of 3 and 2 give 3 + 2 - 1 = 4.
					mHotspotRadioControl.setRemainingScreenUnlockScans(mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit")+
							mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit")-1);
					mHotspotRadioControl.initializeRadioControlScans();
				}
			}
		}
	}

	private synchronized void checkServiceThread() {
		// Synchronized so at most one service thread is alive. A thread that has died is replaced
		// by a new one.
		if ((mServiceThread == null) || !mServiceThread.isAlive()) {
			mServiceThread = new Thread() {
				@Override
				public void run() {
					try {
						serviceThread();
					} catch(Throwable th) {
						Hotspot.hotspotLog("HotspotService", "Throwable from service thread: " + th.toString());
						Hotspot.hotspotLogStackTrace("HotspotService", th);
					}
				}
			};

			mServiceThread.start();
		}
	}

	private void clearTCStateIfMatch(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch "+ssid+" "+bssid);
		if (null == ssid) {
			return;
		}
		// Without a BSSID, the T&Cs network matches on SSID alone, and its stored BSSID is the one
		// removed from the blacklist.
		if (null == bssid) {
			if (null != mTCSsid && mTCSsid.equals(ssid)) {
				Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
				HotspotNotificationManager.getInstance().hideTCNotification();
				deleteFromBlacklist(mTCSsid, mTCBssid);
				setTCNetwork(null, null, null, 0);
			}
		} else { // (null != bssid)
			if (null != mTCSsid && null != mTCBssid) {
				if (mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
					// Hide the notification, remove the entry from the
					// blacklist and clear the T&Cs state.
					Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
					HotspotNotificationManager.getInstance().hideTCNotification();
					deleteFromBlacklist(mTCSsid, mTCBssid);
					setTCNetwork(null, null, null, 0);
				}
			}
		}
	}

	private void completeOnCreate() {
		SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		// Connectivity store
		mConnStore = new HotspotConnectivityStateStore(mContext);
		// mConnStore stays null when the database cannot be opened, so later users must check it
		// for null.
		if (!mConnStore.dbOpen()) {
			mConnStore = null;
		}

		mOftSeenStore = HND.getInstance().getStore();

		boolean isClearable = ResourceHelper.getBoolean(mContext, "eula_notification_clearable");
		// Resetting the stored flag makes the notice show again on this start.
		if (isClearable) {
			/* We cannot reliably know if the notice has been seen if the user can clear it. By
             default, it will be shown again */
			if (HotspotNotificationManager.getInstance().eulaNotifyNeeded()) {
				mEulaNoticeDisplayed = false;
				SharedPreferences.Editor sEditor = settings.edit();
				sEditor.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
				sEditor.commit();
			}
		}

		// Set Geocoder field
		mGeocoder = new Geocoder(mContext);

		boolean isConnected = CoreUtils.isWifiConnected(mContext, null);
		boolean autoConnect = autoConnectEnabled();
		// Scanning is scheduled only when wifi is on, not connected and auto-connect is enabled.
		// When already connected, only the wifi scan state is initialized.
		if ((mWm != null) && mWm.isWifiEnabled() && !isConnected && autoConnect) {
			Hotspot.hotspotLog("HotspotService", "onCreate scheduling scanning");
			scheduleScanTask(true);
		} else {
			// Initialize the wifi scan when already connected
			if (isConnected) {
				initWifiScan();
			}
			Hotspot.hotspotLog("HotspotService", String.format(
					"onCreate not scheduling scanning (wifi %s, autoconnect %s)",
					isConnected ? "connected" : "disconnected",
					autoConnect ? "enabled" : "disabled"));
		}
	}

	@SuppressLint("CommitPrefEdits")
	private boolean cpidChanged() {
		SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		int cpid = settings.getInt("cpid", -1);
		// -1 marks that no value is stored yet. The current EWFN_CPID is saved, so the first call
		// always reports no change. Later, a stored 5 against an EWFN_CPID of 7 returns true.
		if (cpid == -1) {
			cpid = EWFN_CPID;
			SharedPreferences.Editor sEditor = settings.edit();
			sEditor.putInt("cpid", EWFN_CPID);
			sEditor.commit();
		}

		return (cpid != EWFN_CPID);
	}

}
