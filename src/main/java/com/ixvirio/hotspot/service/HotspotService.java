package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	private static final String TAG = "HotspotService";

	// Hotspot status
	public static final int HOTSPOT_STATUS_ERROR = -1;
	public static final int HOTSPOT_STATUS_LOGGING_IN = 0;
	public static final int HOTSPOT_STATUS_ONLINE = 1;
	public static final int HOTSPOT_STATUS_NO_ACCOUNT = 2;
	public static final int HOTSPOT_STATUS_FAILED = 3;
	public static final int HOTSPOT_STATUS_LOGGING_OUT = 4;
	public static final int HOTSPOT_STATUS_LOGGED_OUT = 5;
	public static final int HOTSPOT_STATUS_NO_CONNECTIVITY = 6;
	public static final int HOTSPOT_STATUS_CELLULAR = 7;
	public static final int HOTSPOT_STATUS_TEST_STARTED = 8;

	public static final String SERVICE_TRIGGER_DISABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerDisableWifi";
	public static final String SERVICE_TRIGGER_ENABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerEnableWifi";
	
	public static final String SERVICE_DISABLE_WIFI_QA_MODE = "com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI";

	/**
	 * Message codes 0–2 must stay distinct from each other.
	 */
	final static int ON_START_MSG = 0;
	final static int ON_RECEIVE_MSG = 1;
	final static int STOP_LOOPER_MSG = 2;
	final static int MSG_QUEUE_MAX_WAIT = 1000;

	// Shared prefs
	public static final String SETTINGS_BUNDLE = "hotspotservice";
	public static final String SETTINGS_FIRST_SCAN_PROCESSED = "first-scan-processed";
	public static final String SETTINGS_ENABLE_WIFI_COUNT = "enable-wifi-count";
	public static final String SETTINGS_DISABLE_WIFI_COUNT = "disable-wifi-count";
	public static final String SETTINGS_AUTO_CONNECT = "auto-connect";
	/**
	 * Uses underscores, unlike the hyphenated keys around it. Keys are matched exactly as written,
	 * so this one cannot be normalised without losing stored values.
	 */
	public static final String SETTINGS_TRY_NEW_NETWORKS = "try_new_networks";
	public static final String SETTINGS_PASSIVE_MODE = "passive";
	public static final String SETTINGS_HND_CLIENT = "hnd-client-enabled";
	public static final String SETTINGS_HND_SERVER = "hnd-server-enabled";
	public static final String SETTINGS_PHONE_NUMBER = "phonenumber";
	public static final String SETTINGS_CPID = "cpid";
	public static final String SETTINGS_NEXT_EULA_NOTIFICATION_TIME = "next-eula-notification-time";
	public static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";
	public static final String SETTINGS_FAILED_QOS_BSSID = "failed-qos-bssid";
	public static final String SETTINGS_LAST_QOS_COUNT_WIFI = "last-qos-count-wifi";
	public static final String SETTINGS_LAST_QOS_COUNT_MOBILE = "last-qos-count-mobile";
	public static final String SETTINGS_GLOBAL_TC_ACCEPTED = "global-tc-accepted";
	public static final String SETTINGS_EULA_SCREEN_DISPLAYED = "eula-screen-displayed";
	public static final String SETTINGS_EULA_NOTICE_DISPLAYED = "eula-notice-displayed";
	public static final String SETTINGS_DEVICE_ID = "device-id";
	public static final String SETTINGS_NOTIFICATIONS = "notifications-enabled";
	public static final String SETTINGS_REPORT_LOCATIONS = "report-locations";
	public static final String SETTINGS_CONNECTION_COUNT = "wifi-connection-count";
	public static final String SETTINGS_ENABLE_WIFI_FAILURE_DELAY = "enable-wifi-failure-delay";
	public static final String SETTINGS_USER_WIFI_DISABLING_ALARM_TIME = "user-wifi-disabling-alarm-time";
	public static final String SETTINGS_LAST_AGGREGATE_REPORT = "last-aggregate-report";
	public static final String SETTINGS_NEXT_AGGREGATE_REPORT = "next-aggregate-report";
	public static final String SETTINGS_NEXT_SCAN_TIME = "next-scan-time";
	public static final String SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME = "radio-control-monitor-alarm-time";
	public static final String SETTINGS_PHONE_NUMBER_HASH = "pnhash";

	/**
	 * Public, static and mutable; it stays empty until something assigns it.
	 */
	public static String appLogFileName = "";
	public static final int MDN_PLAIN_TEXT = 0;
	public static final int MDN_HASHED = 1;
	public static final int MDN_NEVER = 999;

	/**
	 * The sign carries the answer: positive is accepted, negative is declined, zero is not yet
	 * known.
	 */
	public static final int GLOBAL_TC_ACCEPTED = 1;
	public static final int GLOBAL_TC_DECLINED = -1;
	public static final int GLOBAL_TC_UNKNOWN = 0;

	// For both internal and external broadcasts (i.e. from activities) for communicating status
	public static final String HOTSPOT_STATUS = "com.ixvirio.hotspot.HOTSPOT_STATUS";
	public static final String CURRENT_STATUS = "current-status";

	// Hotspot service commands sent through the BR (need to be unique)
	public static final String SERVICE_UPDATE_UI_VIEW_PAGES = "com.ixvirio.hotspot.HotspotService.UpdateUIViewPages";
	public static final String SERVICE_UPDATE_PROFILE = "com.ixvirio.hotspot.HotspotService.StartProfileUpdate";
	public static final String SERVICE_WIFI_STATE = "com.ixvirio.hotspot.HotspotService.WiFiState";
	public static final String SERVICE_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.NetworkState";
	public static final String SERVICE_WIFI_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.WifiNetworkState";
	public static final String SERVICE_CELL_SERVICE_STATE = "com.ixvirio.hotspot.HotspotService.CellServiceState";
	public static final String SERVICE_ALARM_TASK = "com.ixvirio.hotspot.HotspotService.AlarmTask";
	public static final String SERVICE_AIRPLANE_MODE_CHANGE = "com.ixvirio.hotspot.HotspotService.AirplaneModeChange";
	public static final String SERVICE_BOOT_COMPLETED = "com.ixvirio.hotspot.HotspotService.BootCompleted";
	public static final String SERVICE_LOCATION = "com.ixvirio.hotspot.HotspotService.LocationAvail";
	public static final String SERVICE_LOGIN = "com.ixvirio.hotspot.HotspotService.Login";
	public static final String SERVICE_LOGOUT = "com.ixvirio.hotspot.HotspotService.Logout";

	public static final String SERVICE_DISABLE_NETWORK = "com.ixvirio.hotspot.HotspotService.DisableNetwork";
	public static final String SERVICE_POWER_CONNECTED = "com.ixvirio.hotspot.HotspotService.PowerConnected";
	public static final String SERVICE_POWER_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.PowerDisconnected";
	public static final String SERVICE_SCHEDULER_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired";
	public static final String SERVICE_REPORT_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.ReportAlarmFired";
	public static final String SERVICE_POOR_SIGNAL_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired";
	public static final String SERVICE_SIGNAL_STRENGTH = "com.ixvirio.hotspot.HotspotService.SignalStrength";
	public static final String SERVICE_USER_ACTIVITY = "com.ixvirio.hotspot.HotspotService.UserActivity";
	public static final String SERVICE_CLEAR_BLACKLIST = "com.ixvirio.hotspot.HotspotService.ClearBlacklist";
	public static final String SERVICE_BLACKLIST_CURRENT = "com.ixvirio.hotspot.HotspotService.BlacklistCurrent";
	public static final String SERVICE_INVALID_CARRIER = "com.ixvirio.hotspot.HotspotService.InvalidCarrier";
	public static final String SERVICE_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.DisconnectOccurred";
	public static final String SERVICE_DISPLAY_TC = "com.ixvirio.hotspot.HotspotService.DisplayTC";
	public static final String SERVICE_CONNECT_TO = "com.ixvirio.hotspot.HotspotService.ConnectTo";
	public static final String SERVICE_DELETE_BLACKLIST = "com.ixvirio.hotspot.HotspotService.DeleteBlacklist";
	public static final String SERVICE_ADD_BLACKLIST = "com.ixvirio.hotspot.HotspotService.AddBlacklist";
	public static final String SERVICE_SYSTEM_SHUTTING_DOWN = "com.ixvirio.hotspot.HotspotService.SystemShutdown";
	public static final String SERVICE_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.EULANoticeCleared";
	public static final String SERVICE_EULA_SCREEN_STATE = "com.ixvirio.hotspot.HotspotService.EulaScreenState";
	public static final String SERVICE_OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow";
	public static final String SERVICE_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm";
	public static final String SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared";
	public static final String SERVICE_CURRENT_QOS_SCORE = "com.ixvirio.hotspot.HotspotService.CurrentQosScore";
	public static final String SERVICE_START_EXTERNAL_TRIGGER_TIMER = "com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer";
	public static final String SERVICE_AP_STATE = "com.ixvirio.hotspot.HotspotService.APState";

	/**
	 * These two leave out the "HotspotService." segment the commands above use. They still have to
	 * differ from every other command string here.
	 */
	public static final String SERVICE_SCANLIST_CHANGED = "com.ixvirio.hotspot.SCANLIST_CHANGED";
	public static final String SERVICE_SCHEDULER_ALARM_EVENT = "com.ixvirio.hotspot.SchedulerAlarmEvent";
	
	// Slider policy update broadcast and its extras
	public static final String SLIDER_POLICY_UPDATED = "com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED";
	/**
	 * Extra keys are matched by exact string against the sender's. They use a different namespace
	 * from the action string above, so neither can be derived from the other.
	 */
	private static final String SLIDER_POLICY_UPDATED_POS = "com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION";
	private static final String SLIDER_POLICY_UPDATED_CONFIG = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION";

	// Action strings for handling the processing of posted notifications
	public static final String NOTIFICATION_DISPLAY = "com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION";
	public static final String NOTIFICATION_CLEAR = "com.ixvirio.hotspot.ACTION.CLEAR_NOTIFICATION";

	// Alarm task types
	public static final String DO_UPDATE = "com.ixvirio.hotspot.DO_UPDATE";
	public static final String DO_SCAN = "com.ixvirio.hotspot.DO_SCAN";
	public static final String DO_REPORT_ALARM = "com.ixvirio.hotspot.DO_REPORT_ALARM";

	public static final String DO_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM";
	public static final String DO_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED";
	public static final String DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED";
	public static final String DO_MANUAL_LOGIN = "com.ixvirio.hotspot.DO_MANUAL_LOGIN";
	public static final String DO_LOGIN = "com.ixvirio.hotspot.DO_LOGIN";
	public static final String DO_LOGOUT = "com.ixvirio.hotspot.DO_LOGOUT";
	public static final String DO_BLACKHOLE_SIGNIN = "com.ixvirio.hotspot.DO_BLACKHOLE_SIGNIN";
	public static final String DO_DISPLAY_TC = "com.ixvirio.hotspot.DO_DISPLAY_TC";
	public static final String DO_OFT_SEEN_HOTSPOT_FLOW = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW";
	public static final String DO_NOTHING = "com.ixvirio.hotspot.DO_NOTHING";
	public static final String EXTRA_ALARM_TASK = "task";
	public static final String DO_ALARM_TASK = "com.ixvirio.hotspot.AlarmTaskAction";
	public static final String OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.OFT_SEEN_HOTSPOT";

	public static final String HOTSPOT_SERVICE_CREATION_TIME = "hotspot-service-creation-time";
	public static final String HOTSPOT_SERVICE_ACCUMULATED_WAIT_TIME = "hotspot-service-accumulated-wait-time";

	// Bundle keys
	private static final String MANUAL_CONNECT = "manual-connect";
	private static final String SINGLE_QOS = "single-qos";
	private static final String CLEAR_BLACKLIST = "clear-blacklist";
	private static final String REENABLE_ABC = "reenable-abc";
	private static final String BYPASS_BLACKLIST = "bypass-blackist";
	private static final String REPORT_FAILURES = "report-failures";

	// QOE values
	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2;

	/**
	 * Login, logout and test results share one code space from 0 to 11: login uses 0–4 and 11,
	 * logout 5–7, test 8–10. A new code needs a value none of these already takes.
	 */
	private static final int LOGIN_STARTED = 0;
	private static final int LOGIN_FAILED = 1;
	private static final int LOGIN_NO_ACCOUNT = 2;
	private static final int LOGIN_NONE_REQUIRED = 3;
	private static final int LOGIN_SUCCESSFUL = 4;
	private static final int LOGIN_NEED_TC_ACCEPT = 11;

	private static final int LOGOUT_FAILED = 5;
	private static final int LOGOUT_STARTED = 6;
	private static final int LOGOUT_SUCCESSFUL = 7;

	private static final int TEST_SUCCESSFUL = 8;
	private static final int TEST_FAILED = 9;
	private static final int TEST_STARTED = 10;

	public static final String LAST_UPDATE_TIME = "last-update-time";

	private static final String LOGGED_IN_RESULT = "result";

	private static final String VPN_REGISTERED = "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED";

	/**
	 * Same key string as SETTINGS_CONNECTION_COUNT, so both constants name one entry wherever they
	 * are used against the same store; changing either value splits them apart.
	 */
	public static final String OFFLOAD_WIFI_CONNECTION_COUNT = "wifi-connection-count";

	/**
	 * Units match what LocationManager.requestLocationUpdates takes: minimum distance in meters
	 * and minimum time in milliseconds.
	 */
	public static final int LOCATION_UPDATE_MIN_DISTANCE = 10; // 10 meters
	public static final int LOCATION_UPDATE_MIN_TIME = 30000; // 30 seconds

	private static final int MAX_FIX_AGE = 60000; // One minute
	private static final int ALIVE_CHECK_TIMEOUT = 30;
	/**
	 * 120000 ms = 2 × 60 × 1000.
	 */
	private static final long TWO_MINUTES = 120000; // 120 seconds
	/**
	 * 2592000 = 30 × 24 × 3600, which is thirty days if counted in seconds.
	 */
	private static final int MAX_REPORTING_INTERVAL = 2592000;

	private boolean mDisconnectOccurred = false;

	// Connect and failover related timers
	private Timer mConnectToTimer = null;
	private Timer mAliveCheckTimer = null;

	private static final String CURRENT_SSID = "current-ssid";
	private static final String CURRENT_BSSID = "current-bssid";

	public static final String LOCATION_BSSID = "location-bssid";

	private static final String TC_MSG = "tc-msg";
	private static final String TC_SSID = "tc-ssid";
	private static final String TC_BSSID = "tc-bssid";
	private static final String TC_URL = "tc-url";
	private static final String TC_SCAN_STRIKES = "tc-scan-strikes";

	// Hotspot Service Object
	private static Context mContext = null;
	private static HotspotService mServiceContext = null;
	private Thread mServiceThread = null;

	// Where all the "business" logic is found
	private Hotspot mHotspot = null;

	// Where all the connection history is tracked
	private HotspotConnectionHistory mHotspotConnectionHistory = null;

	// Where all the connection scheduling happens
	private HotspotScheduler mHotspotScheduler = null;

	// Take measurements, decide whether to enable/disable based on various metrics.
	private HotspotRadioControl mHotspotRadioControl = null;

	private Handler mHandler = null;

	// Handle to VPN controller
	private VpnControllerPwf mVpnControllerPwf = null;

	// Do we do a hotspot login or logout on this scan pass?
	private boolean mDoHotspotLogin = false;
	private boolean mDoHotspotLogout = false;

	// Intent based scan signalling
	private boolean mScanResultsAvail = false;

	// Boolean for indicating new location available.
	private AtomicBoolean mLocationAvail = new AtomicBoolean(false);

	/**
	 * Static, package-private and true from class load, so every class in the package sees
	 * scanning as on until something clears it.
	 */
	static boolean mIsScanning = true;

	// Set to initiate shutting down of the service
	private boolean mServiceStopRequested = false;
	/**
	 * Static, so every instance shares one wait object and one signal flag. The object is not
	 * final, so reassigning it would give waiters and notifiers different monitors.
	 */
	private static Object mThreadWaitObj = new Object();
	private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);

	private boolean mTestNetwork = false;

	private boolean mIntentDisabledWifi = false;

	// Initial Quality of Service Test flag
	private boolean mInitialQoSTest = false;
	public boolean mDoQoSCheckAtLoginComplete = false;

	// Various managers
	private WiFiManager mWm = null;
	private LocationManager mLm = null;

	// Location timer and most recent fix
	private Timer mLocTimer = null;
	private Location mLastFix = null;

	// Profile Update flag
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

	// All the user stats are consolidated here
	private HotspotStatistics mHotspotStatistics = null;

	private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;
    private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;

	//Current QoE info
	private HotspotQoE mHotspotQoE = null;

	/**
	 * Starts at -1, the same value as HOTSPOT_STATUS_ERROR, so until a status is set the current
	 * status reads as the error status. Static, so one value is shared by every instance.
	 */
	private static int mCurrentStatus = -1;

	public boolean mEulaNoticeDisplayed = false;

	// Track outstanding threads
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	private HotspotConnectivityStateStore mConnStore = null;

	/**
	 * Static atomics, so these change flags are shared across all instances and can be set and
	 * read from different threads without locking. The NetworkInfo field below is a plain field
	 * with no such guarantee.
	 */
	private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
	private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
	private NetworkInfo mNetworkStateChangeInfo;

	private HotspotOftSeenStore mOftSeenStore = null;

	private boolean mClearBlacklist = false;

	// Whether we are currently processing a fix
	private boolean mProcessingFix = false;

	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mLocationBssid = null;

	private String mTCSsid = null;
	private String mTCBssid = null;
	private Bundle mTCBundle = null;
	/**
	 * Strike count starts at zero for each service instance.
	 */
	private int mTCScanStrikes = 0;

	private Thread mAutoSignupThread = null;

	private boolean mRegistrationResultPending = false;

	private long mAliveCheckStart = 0; // The start time of the alive check
	public boolean mDoingPeriodicAliveCheck = false;
	private boolean mDoingPassiveModeReport = false;
	private boolean mEvalModeAvailable = false;
	private boolean stopFlag = false;
	/**
	 * Atomic, so the start id can be updated from several threads without locking. It starts at
	 * zero.
	 */
	private AtomicInteger mStartId = new AtomicInteger(0);

	// Set while a login is running
	private boolean mLoginRunning = false;

	private Thread mAliveCheckThread = null;

	private Thread mReportThread = null;

	// And analytics
	private HotspotAnalytics mAnalytics = null;

	private int EWFN_CPID;

	private HotspotBroadcastReceiver mBroadcastReceiver;

	// Analytics reporting
	private AnalyticsReporter mAnalyticsReporter = null;
	private Alarm mUsageSummaryDailyUpdateAlarm;
	private Alarm mUsageSummaryWeeklyUpdateAlarm;
	private Alarm mUsageSummaryMonthlyUpdateAlarm;

	private HotspotSessionReporter mSessionReporter;

	private static MobileAnalyticsManager mAwsAnalytics;

	private static final String USAGE_SUMMARY_DAY_TASK = "usageSummary.Day";
	private static final String USAGE_SUMMARY_WEEK_TASK = "usageSummary.Week";
	private static final String USAGE_SUMMARY_MONTH_TASK = "usageSummary.Month";

	HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();

	// Count of AP state changes received
	private int numAPStateChangeReceived = 1;

	private HotspotPolicy mHotspotPolicy = null;

	// Add geocoder support
	private Geocoder mGeocoder = null;

	private Thread mMessageQueueThread = null;
	HotspotMQueue mMq = null;

	private boolean mServiceLooperRun = true;

	private HashMap<String,String> mAliveCheckHeaders = null;

	/**
	 * Final with no initializer here, so every constructor must assign it exactly once before it
	 * is read; the compiler rejects any path that leaves it unset or sets it twice.
	 */
	private final boolean mNewScheduler;

	public static final String ANALYTICS_ALARM_EVENT = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent";
	public static final String ANALYTICS_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired";

	private HotspotNetworkCallback mNetworkCallback;

}
