package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.Date;

public class HotspotService extends Service {

	private static Context mContext = null;
	private static HotspotService mServiceContext = null;
	private int EWFN_CPID;

	/**
	 * Main service thread.
	 */
	private Thread mServiceThread = null;

	/**
	 * Core Controller object.
	 */
	private Hotspot mHotspot = null;

	/**
	 * Location history object.
	 */
	private HotspotConnectionHistory mHotspotConnectionHistory = null;

	/**
	 * Scheduler object.
	 */
	private HotspotScheduler mHotspotScheduler = null;

	/**
	 * Radio control object.
	 */
	private HotspotRadioControl mHotspotRadioControl = null;

	/**
	 * Handler, attached to the thread that created the service.
	 */
	private Handler mHandler = null;

	/** Controller for the VPN connected when connected to PWF networks. */
	private VpnControllerPwf mVpnControllerPwf = null;

	/**
	 * Set to true when service stop is requested. Wakes up service thread
	 * to terminate.
	 */
	private boolean mServiceStopRequested = false;

	/**
	 * When set, a QoS check is requested once login completes.
	 */
	public boolean mDoQoSCheckAtLoginComplete = false;

	/**
	 * WiFi Manager object.
	 */
	private WiFiManager mWm = null;

	private LocationManager mLm = null;

	private HotspotBroadcastReceiver mBroadcastReceiver = null;

	private HotspotSessionReporter mSessionReporter;

	private HotspotStatistics mHotspotStatistics = null;
	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HysteresisHelper mWifiConnectivityOverride = null;
	private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;

	private HotspotQoE mHotspotQoE = null;


	private HotspotConnectivityStateStore mConnStore = null;
	private HotspotOftSeenStore mOftSeenStore = null;

	private boolean mEvalModeAvailable = false;

	private boolean stopFlag = false;

	private HotspotAnalytics mAnalytics = null;
	private AnalyticsReporter mAnalyticsReporter;

	private HotspotPolicy mHotspotPolicy = null;

	private static MobileAnalyticsManager mAwsAnalytics;

	private Thread mMessageQueueThread = null;

	HotspotMQueue mMq = null;

	private Alarm mUsageSummaryDailyUpdateAlarm = null;
	private Alarm mUsageSummaryWeeklyUpdateAlarm = null;
	private Alarm mUsageSummaryMonthlyUpdateAlarm = null;

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();

		initLog();

		stopFlag = false;
		mDoQoSCheckAtLoginComplete = false;

		mEvalModeAvailable = isEvalModeSupported();

		// If no WiFiManager can be selected, the service stops before any other object is built,
		// so onDestroy must cope with every field still being null.
		if (selectWiFiManager() == false) {
			Hotspot.hotspotLog("HotspotService", "onCreate unable to set WiFiManager: stopFlag set");
			stopFlag = true;
			stopSelf();
			return;
		}

		// The static service reference is set only after a WiFiManager is chosen and is cleared
		// again at the end of onDestroy.
		mServiceContext = this;

		setHotspotServiceCreationTime(new Date().getTime());
		setHotspotServiceAccumulatedWaitTime(0L);

		mHotspotPolicy = new HotspotPolicy(this);

		mAnalyticsReporter = new AnalyticsReporter(this);

		try {
			String appId = ResourceHelper.getString(this, "aws_analytics_app_id");
			String poolId = ResourceHelper.getString(this, "aws_analytics_pool_id");

			// AWS analytics is used only when both the app id and the pool id are non-empty.
			// Otherwise it stays null, and onDestroy skips pausing it.
			if ((appId != null) && (appId.length() > 0) && (poolId != null) && (poolId.length() > 0)) {
				Hotspot.hotspotLog("HotspotService", "AWS Analytics " + appId + " / " + poolId);

				mAwsAnalytics = MobileAnalyticsManager.getOrCreateInstance(getApplicationContext(), appId, poolId);
				if (mAwsAnalytics == null) {
					Hotspot.hotspotLog("HotspotService", "Analytics configuration failed; check the appId/poolId");
				} else {
					Hotspot.hotspotLog("HotspotService", "Analytics configured & ready");
				}
			} else {
				mAwsAnalytics = null;
				Hotspot.hotspotLog("HotspotService", "Analytics not configured - check resource settings");
			}
		} catch (InitializationException exception) {
			Hotspot.hotspotLog("HotspotService", "Failed to initialize Amazon Mobile Analytics: " + exception.toString());
		}

		mHotspotRadioControl = new HotspotRadioControl(this, mAnalyticsReporter);

		boolean signupComplete = isSignupComplete(this);
		mSessionReporter = new HotspotSessionReporter(this, signupComplete, mAnalyticsReporter);

		/*
		 * Instantiate the scheduler object.
		 */
		mHotspotScheduler = new HotspotScheduler(this);

		EWFN_CPID = mHotspotPolicy.getValueInteger("ewfn-cpid");
		TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));
		TrafficStats.setAllStatsPolicies(mHotspotPolicy.getDictOfDicts("traffic-stats"));

		/*
		 * Disable system wifi watchdog when installed as a system app
		 */
		ApplicationInfo ai = mContext.getApplicationInfo();
		// The system wifi watchdog is disabled only when the app carries FLAG_SYSTEM.
		if (ai != null) {
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
			HotspotRadioControl.disableWifiWatchdog(mContext);
		}
		}

		/*
		 * Restore persisted state.
		 */
		restoreStateOnCreate();

		// Passive mode is read once here. It is passed to the Hotspot constructor and later
		// applied through setPassiveMode and radio control, so both see the same value.
		boolean passiveMode = passiveMode();
		try {
			String deviceapihost = ResourceHelper.getString(mContext, "DEVAPI");
			String WebAPIHost = ResourceHelper.getString(mContext, "WEBAPI");
			String DnsDomain = ResourceHelper.getString(mContext, "DNSDOMAIN");
			String CurationDomain = ResourceHelper.getString(mContext, "CURATIONDOMAIN");
			String ProfileApiHost = ResourceHelper.getString(mContext, "PROFILE");
			String MapApiHost = ResourceHelper.getString(mContext, "MAPAPI");
			String EchoServerHost = ResourceHelper.getString(mContext, "ECHO");
			String mAPIKey = ResourceHelper.getString(mContext, "LICENSE");
			// The token is pipe-separated, for example hosts a, b, c, d give "https|a|b|c|d".
			String mToken = "https|" + deviceapihost + "|" + WebAPIHost + "|" + DnsDomain + "|" + CurationDomain;

			// This exception leaves onCreate, because the catch below handles only
			// IllegalStateException.
			if ((mAPIKey == null) || (mAPIKey.isEmpty()) || (deviceapihost == null) || (deviceapihost.isEmpty())) {
				throw new RuntimeException("license or server domain absent. Have you placed the config file in assets/config?");
			}

			Hotspot.DeviceIdentifiers ids = initializeDeviceIDs();
			Hotspot.CoreConfiguration hotspotConfig = initializeCoreConfig();
			mHotspot = new Hotspot(mContext, mAPIKey, ids, hotspotConfig, mToken, passiveMode);

			// The device id is stored under "device-id" in the "hotspotservice" preferences.
			// commit() writes synchronously before startup continues.
			SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("device-id", ids.deviceId);
			editor.commit();

			Hotspot.hotspotLog("HotspotService", "onCreate called");

			String serversmsg = String.format(
					"Configured Servers:\n\n" +
							"Domain: %s\nWSAPI: %s\nDNS: %s\nCuration: %s\nProfile: %s\nMap: %s\nEcho: %s\n",
					deviceapihost, WebAPIHost, DnsDomain, CurationDomain, ProfileApiHost, MapApiHost, EchoServerHost);
			Hotspot.hotspotLog("HotspotService", serversmsg);

		} catch (IllegalStateException e) {
			Hotspot.hotspotLog("HotspotService", "IllegalStateException creating Hotspot object: " + e);
			mHotspot = null;
			stopSelf();
			return;
		}

		mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);

		/*
		 * rssi limit settings
		 */
		if ((mHotspotRadioControl.getRssiMin() == 1) && (mHotspotRadioControl.getRssiMax() == 1)) {
			mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"),
					mHotspotPolicy.getValueInteger("rssi-limit-max"));
		}

		mLm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		setPassiveMode(passiveMode);

		if (passiveMode == true) {
			Hotspot.hotspotLog("HotspotService", "Passive mode");
			// In passive mode, radio control is switched off after setPassiveMode has been
			// applied.
			mHotspotRadioControl.turnRadioControl(false);
		}

		mBroadcastReceiver = new HotspotBroadcastReceiver();
		mBroadcastReceiver.register();

		/*
		 * Build message queue
		 */
		mMq = new HotspotMQueue();
		// The message queue is serviced on its own thread, which onDestroy interrupts.
		mMessageQueueThread = new Thread(new Runnable() {
			public void run() {
				serviceMessageLooper();
			}
		});

		mMessageQueueThread.start();
		/*
		 * Build our connection history, if desired
		 */
		if ((mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) && (haveLocationPermission() == true)) {
			Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
			// The same policy value, "connection-history-capacity", is passed for both capacity
			// arguments.
			mHotspotConnectionHistory = new HotspotConnectionHistory(mServiceContext,
					mHotspotPolicy.getValueInteger("connection-history-capacity"),
					mHotspotPolicy.getValueInteger("connection-history-capacity"), false, false, Hotspot.deviceId());

			// When CVN is disabled, connection history is primed with a null state change
			// immediately.
			if (cvnDisabled()) {
				handleConnectionHistoryConnectionStateChange(null);
			}

			mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
			mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();

		} else {
			// When location history is off or location permission is missing, any stored history
			// database is removed.
			if (mHotspotConnectionHistory != null) {
				mHotspotConnectionHistory.setDisabled(true);
				mHotspotConnectionHistory.removeDatabase();

			} else {
				HotspotConnectionHistory.removeDatabase(mServiceContext);
			}
		}

		if (cvnDisabled() == false) {
			Hotspot.hotspotLog("HotspotService", "CVN enabled");

		} else {
			Hotspot.hotspotLog("HotspotService", "CVN disabled");
		}

		Hotspot.hotspotLog("HotspotService", mHotspotPolicy.dumpDefaultClientPolicy());

		initVPNController();

		/*
		 * Apply default startup values.
		 */
		handleDefaultStartupValues();

		/*
		 * Update slider policy
		 */
		updateSliderPolicy();


		if (mHotspotPolicy.getValueBoolean("connection-history-location-use-gps")) {
			Hotspot.hotspotLog("HotspotService", "GPS available for use");

		} else {
			Hotspot.hotspotLog("HotspotService", "GPS NOT available for use");
		}

		mHandler = new Handler();
		mHotspotStatistics = new HotspotStatistics();

		mHotspotQoE = new HotspotQoE(this);

		mWifiQoEOverride = new HotspotQoE.WifiQoEOverride();
		mWifiQoEOverride.updatePolicy();
		// Each override refreshes its policy before it is added to HotspotPolicy.
		mHotspotPolicy.addOverride(mWifiQoEOverride);

		mIntelligentNetworkManager = new IntelligentNetworkManager(this);
		mIntelligentNetworkManager.updatePolicy();
		mHotspotPolicy.addOverride(mIntelligentNetworkManager);

		// The previous run time is recorded before the alarm is set, and the next run time is
		// computed after it.
		mHotspotScheduler.setPreviousSchedulerRunTime();

		/*
		 * Set the initial scheduler alarm.
		 */
		setSchedulerAlarm();

		/*
		 * Set the next scheduler alarm.
		 */
		mHotspotScheduler.setNextSchedulerRunTime();

		/*
		 * bootstrap scheduler tasks.
		 */
		bootStrapSchedulerTasks();

		/*
		 * Register call state listener, unregistered in onDestroy.
		 */
		try {
			TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony != null) {
				// This registration is undone in onDestroy with LISTEN_NONE. Any failure is logged
				// and does not stop startup.
				telephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			} else {
				Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
			}
		} catch (Throwable t) {
			Hotspot.hotspotLog("HotspotService", "Throwable registering call state listener");
		}

		/*
		 * Instantiate and initialize to Blackhole singleton.
		 */
		Blackhole.getInstance().init(mContext, mHotspotPolicy);

		mUsageSummaryDailyUpdateAlarm = new Alarm(this, "usageSummary.Day");
		mUsageSummaryWeeklyUpdateAlarm = new Alarm(this, "usageSummary.Week");
		mUsageSummaryMonthlyUpdateAlarm = new Alarm(this, "usageSummary.Month");

		initUsageSummary();
	}

	private final PhoneStateListener mPhoneStateListener;

	@Override
	public void onDestroy() {
		Hotspot.hotspotLog("HotspotService", "onDestroy");

		Blackhole.getInstance().destroy();

		/* symmetric unregister telephony listener - see onCreate */
		try {
			TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony != null) {
				telephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			} else {
				Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
			}
		} catch (Throwable t) {
			Hotspot.hotspotLog("HotspotService", "Exception unregistering call state listener");
		}

		if (mBroadcastReceiver != null) {
			mBroadcastReceiver.unregister();
			mBroadcastReceiver = null;
		}

		// The stop flag and the wake-up signal are used only if a service thread exists.
		if (mServiceThread != null) {
			mServiceStopRequested = true;
			signalWaitObject();
		}

		if (mConnStore != null) {
			mConnStore.dbClose();
			mConnStore = null;
		}

		if (mOftSeenStore != null) {
			mOftSeenStore.dbClose();
			mOftSeenStore = null;
		}

		if (mWm != null) {
			mWm.terminate();
			mWm = null;
		}

		if (mAnalytics != null) {
			mAnalytics.endSession();
		}

		if (mAwsAnalytics != null) {
			Hotspot.hotspotLog("HotspotService", "Pausing AWS Analytics");
			mAwsAnalytics.getSessionClient().pauseSession();
			mAwsAnalytics.getEventClient().submitEvents();
		}

		if (mHotspot != null) {
			// State is saved before hotspotDeinit.
			mHotspot.hotspotSaveState();
			mHotspot.hotspotDeinit();
		}

		if (mHotspotConnectionHistory != null) {
			mHotspotConnectionHistory.close();
			mHotspotConnectionHistory = null;
		}

		if (mHotspotScheduler != null) {
			/*
			 * cancel the scheduler alarm
			 */
			cancelSchedulerAlarm();

			/*
			 * save the scheduler information
			 */
			mHotspotScheduler.saveSchedule(true);

			mHotspotScheduler = null;
		}

		if (mHotspotRadioControl != null) {
			mHotspotRadioControl = null;
		}

		if (mMessageQueueThread != null) {
			mMessageQueueThread.interrupt();
		}

		if (mIntelligentNetworkManager != null) {
			mIntelligentNetworkManager = null;
		}

		if (mWifiConnectivityOverride != null) {
			mWifiConnectivityOverride = null;
		}

		if (mHotspotPolicy != null) {
			mHotspotPolicy = null;
		}

		if (mVpnControllerPwf != null) {
			mVpnControllerPwf.endVpnService();
		}

		// The static reference is cleared just before super.onDestroy, after all teardown that
		// runs before it.
		mServiceContext = null;
		super.onDestroy();
	}

}
