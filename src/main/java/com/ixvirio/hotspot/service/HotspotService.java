package com.ixvirio.hotspot.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotNetworkBind;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;
import com.ixvirio.hotspot.service.ServiceHealthCheck.FileDescriptorCounter;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This service implements a Wi-Fi experience. User can turn Wi-Fi radio on or
 * off and the service will automatically connect to networks that user has been
 * logged into before or has signed up with.
 *
 * Report scheduling and failure counts are persisted in the "hotspotservice" preferences, and
 * registration status in "hotspot".
 *
 * Long-lived service state. mOutstandingThreads counts pending background work; every path that
 * finishes such work lowers it and then calls signalWaitObject.
 *
 * Background service that runs a work loop (serviceThread) alongside a message loop
 * (serviceMessageLooper); the two hand over through mThreadWaitObj, wasSignalled and the
 * mOutstandingThreads count.
 *
 * service that manages Hotspots.
 *
 * Android service that exposes the hotspot API to clients through the binder returned by onBind.
 * Connection state (current SSID and BSSID, login result, scan flag) is kept in fields and read by
 * the checks below.
 *
 * Android Service that handles action intents through onHandleIntent. The analytics manager,
 * context and the two network-change flags are static, so every instance of the service shares
 * them.
 */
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

	// log file name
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
	/**
	 * Service context.
	 *
	 * Static, so every instance and every static helper in this class shares one context.
	 *
	 * Static and null until assigned. getContext(), getLogFileName() and the preference getters
	 * reading it need it assigned first.
	 */
	private static Context mContext = null;
	private static HotspotService mServiceContext = null;
	/**
	 * Main service thread.
	 */
	private Thread mServiceThread = null;

	// Where all the "business" logic is found
	/**
	 * Core Controller object.
	 */
	private Hotspot mHotspot = null;

	// Where all the connection history is tracked
	/**
	 * Location history object.
	 */
	private HotspotConnectionHistory mHotspotConnectionHistory = null;

	// Where all the connection scheduling happens
	/**
	 * Scheduler object.
	 */
	private HotspotScheduler mHotspotScheduler = null;

	// Take measurements, decide whether to enable/disable based on various metrics.
	/**
	 * Radio control object.
	 */
	private HotspotRadioControl mHotspotRadioControl = null;

	/**
	 * Handler, attached to the thread that created the service.
	 */
	private Handler mHandler = null;

	// Handle to VPN controller
	/** Controller for the VPN connected when connected to PWF networks. */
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
	/**
	 * Set to true when service stop is requested. Wakes up service thread
	 * to terminate.
	 */
	private boolean mServiceStopRequested = false;
	/**
	 * Static, so every instance shares one wait object and one signal flag. The object is not
	 * final, so reassigning it would give waiters and notifiers different monitors.
	 */
	private static Object mThreadWaitObj = new Object();
	/**
	 * Set by signalWaitObject so a signal sent while the work loop is busy is not lost before its
	 * next wait.
	 */
	private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);

	private boolean mTestNetwork = false;

	private boolean mIntentDisabledWifi = false;

	// Initial Quality of Service Test flag
	private boolean mInitialQoSTest = false;
	/**
	 * When set, a QoS check is requested once login completes.
	 */
	public boolean mDoQoSCheckAtLoginComplete = false;

	// Various managers
	/**
	 * WiFi Manager object.
	 */
	private WiFiManager mWm = null;
	private LocationManager mLm = null;

	// Location timer and most recent fix
	private Timer mLocTimer = null;
	private Location mLastFix = null;

	// Profile Update flag
	/**
	 * This flag is the profile-update lock; handleCpidChange releases it in its finally block.
	 */
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

	// All the user stats are consolidated here
	private HotspotStatistics mHotspotStatistics = null;

	private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;
    private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;

	//Current QoE info
	// QoE handler
	private HotspotQoE mHotspotQoE = null;

	/**
	 * Starts at -1, the same value as HOTSPOT_STATUS_ERROR, so until a status is set the current
	 * status reads as the error status. Static, so one value is shared by every instance.
	 *
	 * Holds the current status for this class.
	 *
	 * -1 means no status; restoreCurrentStatus and resetState both fall back to -1.
	 *
	 * Static, so it is shared by all instances for the life of the process. It is -1 until a
	 * status is stored.
	 */
	private static int mCurrentStatus = HOTSPOT_STATUS_ERROR;

	public boolean mEulaNoticeDisplayed = false;

	// Track outstanding threads
	/* keep track of service threads */
	/**
	 * Raised once per pending job and lowered once when that job ends. Lowering it twice for one
	 * job throws the count off for anything waiting on signalWaitObject.
	 *
	 * Work started but not yet finished; while above zero the work loop polls every second instead
	 * of waiting for a signal.
	 */
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	private HotspotConnectivityStateStore mConnStore = null;

	/**
	 * Static atomics, so these change flags are shared across all instances and can be set and
	 * read from different threads without locking. The NetworkInfo field below is a plain field
	 * with no such guarantee.
	 *
	 * Both flags are only ever raised here: NetworkState sets both, and WifiNetworkState sets only
	 * this one.
	 */
	private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
	/**
	 * This flag is static, so it is shared by all instances. It is reset after each Lollipop-path
	 * state change that runs to the end.
	 */
	private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
	private NetworkInfo mNetworkStateChangeInfo;

	private HotspotOftSeenStore mOftSeenStore = null;

	private boolean mClearBlacklist = false;

	// Whether we are currently processing a fix
	private boolean mProcessingFix = false;

	// Currently connected SSID and BSSID
	/* current ssid or null */
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mLocationBssid = null;

	/*
    SSID and BSSID of the network that is waiting for T&Cs (registration)
    acceptance. Both are null when there is none.
	 */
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
	 *
	 * Latest start id; a stop message only ends the message loop if its id still matches this
	 * value.
	 *
	 * Holds the start id of the last intent that ran to the end of onHandleIntent.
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
	/**
	 * Starting at 1 means the first APState intent is dropped and the second one is handled. The
	 * pattern repeats: drop, handle, drop, handle.
	 */
	private int numAPStateChangeReceived = 1;

	private HotspotPolicy mHotspotPolicy = null;

	// Add geocoder support
	private Geocoder mGeocoder = null;

	private Thread mMessageQueueThread = null;
	HotspotMQueue mMq = null;

	private boolean mServiceLooperRun = true;

	private HashMap<String,String> mAliveCheckHeaders = null;

	public static final String ANALYTICS_ALARM_EVENT = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent";
	public static final String ANALYTICS_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired";

	private HotspotNetworkCallback mNetworkCallback;

	
	// If true, new hotspot scheduler will be used
	private final boolean mNewScheduler = false;

	// Telephony
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String ignored) {
			Hotspot.hotspotLog("HotspotService", "Received Phone State change");
			switch(state) {
				case android.telephony.TelephonyManager.CALL_STATE_IDLE:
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

				case android.telephony.TelephonyManager.CALL_STATE_OFFHOOK:
					break;

				case android.telephony.TelephonyManager.CALL_STATE_RINGING:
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
	/**
	 * This is the monitor for getWifiNetworkByParsingAllNetworks; its timed retry wait releases
	 * it.
	 */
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
				if (null == wc.SSID) {
					continue;
				}

				// These will be different formats; SSID will be surrounded by quotes
				// configuredNets is unsorted so have to loop each time
				if (ssid.equals(HotspotUtil.hexSSID(wc.SSID))) {
					// Found the network
					Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to "+ssid+" "+bssid);
					mWm.enableNetwork(wc.networkId, true);
					return;
				}
			}
		} else {
			// Add a basic - no authentication, no encryption entry to wifi configuration.
			HotspotProfile hp = new HotspotProfile();
			hp.ssid = CoreUtils.unhexString(ssid);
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

			if (null == wc.SSID) {
				continue;
			}

			// These will be different formats; SSID will be surrounded by quotes
			// configuredNets is unsorted so have to loop through all networks
			if (ssid.equals(HotspotUtil.hexSSID(wc.SSID))) {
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


	
	private void doAlarmTask(Intent i) {
		String task = i.getStringExtra("task");

		Hotspot.hotspotLog("HotspotService", Log.INFO, "doAlarmTask: " + task + " called");

		if (!UsageSummary.isFeatureEnabled(this)) {
			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Old Alarm fired but now feature disabled");
			return;
		}

		SharedPreferences state = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		boolean none   = state.getBoolean("usage_summary_none", false);
		if (none) {
			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: None started");
			return;
		}

		if (task.equals("usageSummary.Day")) {
			if (UsageSummary.getDailyEnabled()) {
				Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Daily");
				HotspotNotificationManager.getInstance().sendUsageSummaryDailyUpdateNotification(mSessionReporter);
				scheduleDailyAlarm();
			}
			else
				Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Daily suppressed");
		} else if (task.equals("usageSummary.Week")) {
			if (UsageSummary.getWeeklyEnabled()) {
				Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Weekly");
				HotspotNotificationManager.getInstance().sendUsageSummaryWeeklyUpdateNotification(mSessionReporter);
				scheduleWeeklyAlarm();
			}
			else
				Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Weekly suppressed");
		} else if (task.equals("usageSummary.Month")) {
			if (UsageSummary.getMonthlyEnabled()) {
				Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Monthly");
				HotspotNotificationManager.getInstance().sendUsageSummaryMonthlyUpdateNotification(mSessionReporter);
				scheduleMonthlyAlarm();
			}
			else
				Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Monthly suppressed");
		} else {
			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: All false?");
		}
	}
	

	private void doAutoSignup() {
		if (!getGlobalTCAccepted()) {
			int rstate = getRegState();

			if (rstate == Hotspot.REGISTRATION_START) {
				doHotspotRegister(Hotspot.REGISTRATION_START);
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "Begin signup");
			HotspotDB.deleteExternalDb(mContext);

			int signupState = Hotspot.REGISTRATION_START;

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
		Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotRegister" + regState);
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
					Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + entry.networkId + " (" + entry.SSID + ")");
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
			encrypt = Integer.valueOf(MDN_PLAIN_TEXT);
		}
		Hotspot.hotspotLog("HotspotService", "getAutoSignupPassword: encryptOption = " + encrypt);

		String id = null;
		if (encrypt.intValue() == MDN_HASHED) {
			id = getHashedPhoneNumber();
		}
		else if (encrypt.intValue() == MDN_NEVER) {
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
			encrypt = Integer.valueOf(MDN_PLAIN_TEXT);
		}
		Hotspot.hotspotLog("HotspotService", "getAutoSignupUsername: encryptOption = " + encrypt);

		String id = null;
		if (encrypt.intValue() == MDN_HASHED) {
			id = getHashedPhoneNumber();
		}
		else if (encrypt.intValue() == MDN_NEVER) {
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
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork :: net desc"
							+ nwk.toString());
					NetworkInfo info = cMgr.getNetworkInfo(nwk);
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork ::  Network type = " + info.getType());
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork ::  Network subtype = " + info.getSubtype());
					if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
						Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork ::  Cellular Network = " + nwk.toString());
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
					Hotspot.hotspotLog("HotspotService", Log.INFO, "parsing network interrupted");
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

	private String getTelephonyDeviceId() {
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
	}

	private int getRegState() {
		SharedPreferences prefs = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		String regStatus = prefs.getString("registration-status", "unknown");
		// "pending" maps to 151 and "complete" to 150. Anything else, including the "unknown"
		// default for a missing key, gives 153.
		int regState = Hotspot.REGISTRATION_START;
		if (regStatus != null && regStatus.equals("pending")) {
			regState = Hotspot.REGISTRATION_PENDING;
		}
		else if (regStatus != null && regStatus.equals("complete"))  {
			regState = Hotspot.REGISTRATION_COMPLETE;
		}
		Hotspot.hotspotLog("HotspotService", "regStatus: " + regStatus + "; regState: " + regState);
		return regState;
	}

	private int getReportFailures() {
		return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getInt("report-failures", 0);
	}

	private long getReportingInterval(boolean inFailure) {
		long interval = 0;
		int failures = 0;
		if (inFailure) {
			// Passing true has a side effect: the stored failure count is incremented before the
			// retry limit is checked.
			failures = incReportFailures();
		}
		// Retry after the short failure delay until the retry limit is reached
		if ((inFailure) && (failures < mHotspotPolicy.getValueInteger("reporting-retries", 10)+1))  {
			interval = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
		}
		else {
			interval  = mHotspotPolicy.getValueInteger("reporting-interval", 86400);
			setReportFailures(0);
		}
		// Never defer for more than 30 days
		if (interval > 2592000L) {
			interval = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
		}
		return interval;
	}

	private int getSecurity(WifiConfiguration config) {
		int security = 1;
		// The checks run in precedence order: WPA-PSK beats EAP/802.1X. Without either, a missing
		// WEP key 0 gives 0 and a present one leaves the default 1.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			security = 4;
		} else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			security = 2;
		} else if (config.wepKeys[0] == null) {
			security = 0;
		}
		return security;
	}

	private String getVpnPolicyNetworkType() {
		return mHotspotPolicy.getValueString("safetynet-network-type");
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Network getWiFiNetworkUsingNetworkCallback(ConnectivityManager cm) {
		Network wifiNet = null;
		try {

			// The callback is created once and reused on later calls. If construction fails, null
			// is returned before any request is made.
			if (mNetworkCallback == null) {
				Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Creating callback");
				try {
					mNetworkCallback = new HotspotNetworkCallback();
				}
				catch (Exception e)
				{
					Hotspot.hotspotLog("HotspotService", Log.ERROR, "Failed to create Network callback");
					Hotspot.hotspotLogStackTrace("HotspotService", e);
					return wifiNet;
				}
			}
			else {
				Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Re-using old callback");
			}

		}
		catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}


		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				cm.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).build(), mNetworkCallback);
		}
		catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e); 
		}

		try {
			// Blocks until the callback reports a network. After an interruption the result is
			// still read and may be null.
			mNetworkCallback.block();
		} catch (InterruptedException e) {
			Hotspot.hotspotLog("HotspotService", "Interrupted waiting for Network object");
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

		Hotspot.hotspotLog("HotspotService", "Leaving getWiFiNetwork");
		wifiNet = mNetworkCallback.network();
		return wifiNet;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private Network getWifiNetworkByParsingAllNetworks(ConnectivityManager cm, int tries) {

		synchronized(wifiNetworkLock) {

			Network[] networks;
			Network wifiNetwork = null;

			try {
				HotspotNetworkBind.logAllNetworkCapabilities(this);
				networks = cm.getAllNetworks();
				for (Network n : networks) {	
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net desc" + n.toString());
					// getNetworkCapabilities returns null for a network that has already gone
					// away; the resulting exception lands in the retry path below.
					NetworkCapabilities caps = cm.getNetworkCapabilities(n);
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net cap" + caps.toString());

					// Only plain Wi-Fi counts: Wi-Fi Direct, VPN and restricted networks are
					// skipped, and the first match in getAllNetworks order wins.
					if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) {

						// Check if we've found multiple wifi networks, we'll just return the first
						if (wifiNetwork == null)
						{
							Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork ::  Wifi Network = " + n.toString());    
							wifiNetwork = n;
						} else {
							Hotspot.hotspotLog("HotspotService", Log.INFO, "Found multiple WiFi networks, selected " + wifiNetwork.toString() + " ignoring " + n.toString());
						}

					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace("HotspotService", e);
				wifiNetwork = null;
				// Wait a second and retry while tries remain
				if (tries > 0)
				{						
					// wait() releases wifiNetworkLock for up to one second so other callers are
					// not held out. The recursive call re-enters the same monitor, giving at most
					// tries + 1 attempts in all.
					try { wifiNetworkLock.wait(1*1000); } catch(Exception ee) { Hotspot.hotspotLog("HotspotService", Log.INFO, "parsing network interrupted"); }
					wifiNetwork = getWifiNetworkByParsingAllNetworks(cm,tries-1);
				}
			}
			return wifiNetwork;
		}
	}

	@SuppressLint("CommitPrefEdits")
	private boolean handleAggregateReport() {
		boolean report = true;
		Hotspot.hotspotLog("HotspotService", "Attempting to handle a X-DS-AGGREGATE-REPORT");

		if (HotspotRadioControl.isAirplaneMode(mContext) && !CoreUtils.isWifiConnected(mContext, null)) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - in airplane mode with no wifi");
			report = false;

		} else if (mReportThread != null) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - report thread null");
			report = false;

		} else if (getGlobalTCState() != 1) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - global TCs not accepted");
			report = false;

		} else {

			SharedPreferences hotspotServicePrefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			long nextAggregateReportTime = hotspotServicePrefs.getLong("next-aggregate-report", 0);

			if (nextAggregateReportTime == 0) {
				// On the very first call this only records when the first report is due and sends
				// nothing. getReportFailures() > 0 also bumps the failure count through
				// getReportingInterval. The factor of 1000 turns seconds into milliseconds.
				long nextTime = System.currentTimeMillis() + (1000 * getReportingInterval(getReportFailures() > 0));
				SharedPreferences.Editor ed = hotspotServicePrefs.edit();
				ed.putLong("next-aggregate-report", nextTime);
				ed.commit();
				report = false;

			} else if (nextAggregateReportTime > System.currentTimeMillis()) {
				Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - too soon elapsed time = " + (nextAggregateReportTime - System.currentTimeMillis()));
				report = false;
			} else {
				// We must check this last
				if (cvnDisabled()) {
					report = true;
				}
			}
		}

		return report;
	}

	private void handleAutoConnectChange(boolean previousState, boolean newState) {
		try {
			if (previousState) {
				if (!newState) {
					// autoconnect was previously enabled (true) and has changed to (false)
					mHotspotScheduler.cancelAllScheduleItemExcluding(new String[]{HotspotStatsUpdateTask.TYPE});

					trimPreferredList(
							-1, 
							false);


					HotspotNotificationManager.getInstance().hideNotification(true);
					HotspotNotificationManager.getInstance().hideTCNotification();
					HotspotNotificationManager.getInstance().hidePostLoginNotification();
				}
			} else {
				if (newState) {
					// autoconnect was previously disabled (false) and has changed to (true)
					bootStrapSchedulerTasks();
					// Make sure curator still enabled
					if (!autoConnectEnabled()) {
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: curator is disabled, returning");
						return;
					}
					if (mWm == null) return;
					if (!mWm.isWifiEnabled()) {
						return;
					}

					// - wifi not connected: start the schedule scan task
					// - wifi connected: do login 
					if ( !CoreUtils.isWifiConnected(mContext, null) ) {
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange scheduling scanning");
						// wifi is not fully connected (and logged in yet), enable scanning
						scheduleScanTask(true);                                   
						int smallIconId = ResourceHelper.getId(mContext, "status_offline");
						postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"), smallIconId, 0); 	
					} else {
						// If we are already connected to a SSID when starting the client then handle it
						doHotspotLogin();
						String wifiNetworkName = "N/A";

						if (mCurrentSsid!= null) {
							wifiNetworkName = CoreUtils.unhexString(mCurrentSsid);
						}

						// show a different network name for a managed network
						int smallIconId = ResourceHelper.getId(mContext, "status_offline");
						String msg = ResourceHelper.getString(mContext, "wifi_logged_in");
						ScanEntry se = getScanList().entry(new SSID(mCurrentSsid, mCurrentBssid));
						boolean cvn = false;
						if (se != null) {
							cvn = se.isManaged();
						}
						// Managed networks show the CVN suffix instead of the SSID. "N/A" is shown
						// when no SSID is known.
						String titleString = String.format(msg, 
								cvn?ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix"):wifiNetworkName);
						postServiceNotification(titleString, smallIconId, 2);
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: Scheduling periodic login");
						schedulePeriodicLogin();
					}
				}
			}
		}
		catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

	}


	private void handleConnectionHistoryConnectionStateChange(NetworkInfo networkInfo) {

		boolean shouldhandle = true;

		if (networkInfo != null) {
			if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				return;
			}
			// A null NetworkInfo is treated as a connect event and the current connection is read
			// instead. Non-Wi-Fi events are dropped.
			shouldhandle = networkInfo.isConnectedOrConnecting();
		}

		if (shouldhandle) {
			if (mWm == null || !mWm.isWifiEnabled()) {
				return;
			}
			// The true flag is passed unconditionally; the supplicant-state check in the overload
			// is what actually filters.
			handleConnectionHistoryConnectionStateChange(mWm.getConnectionInfo(), true);
		}
	}

	private void handleConnectionHistoryConnectionStateChange(WifiInfo connectionInfo, boolean wifiConnected) {

		// Disabled - nothing to do
		if (!autoConnectEnabled()) {
			Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: curator is disabled, returning");
			return;
		}

		if ((mHotspotConnectionHistory == null) || mHotspotConnectionHistory.isDisabled()) {
			Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: connection history is disabled");
			return;	
		}

		// Passive mode - don't do anything while in passive mode
		if (!autoConnectEnabled() || passiveMode()) {
			Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: client is not autoconnecting or is in passive mode, not modifying connection history");
			return;
		}

		if (connectionInfo == null) {
			Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null WifiInfo");
			return;
		}

		// Only a fully completed supplicant association is recorded; earlier handshake states are
		// ignored.
		if ((wifiConnected == true) && (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED)) {

			SSID ssid = new SSID(connectionInfo);

			if (ssid.getBssid()!=null) {
				if (ssid.toString() != null) {
					Date now = new Date();
					Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: processing connection event @ " + now + " for BSSID = " + ssid.getBssid() + " and SSID = " + ssid.toString());

					boolean updateSecurity = false;
					String securityCapability =  "";

					HotspotConnectionHistory.HotspotLocation hotspotLocation = mHotspotConnectionHistory.fetchHistoryEntry(ssid.getBssid(), ssid.toString());

					// Does this entry exist in the connection history?
					if ((hotspotLocation == null) || hotspotLocation.isEmpty()) {
						Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: adding new entry for BSSID = " + ssid.getBssid() + " SSID = " + ssid.toString());

						hotspotLocation = mHotspotConnectionHistory.addHistoryEntry(ssid.getBssid(), ssid.toString(), 
								mHotspotConnectionHistory.getSecurityCapability(ssid.getBssid(), ssid.toString()),
								now.getTime());
					} else if ((hotspotLocation.mSecurity == null) || hotspotLocation.mSecurity.trim().equals("")) {
						// existing entry without a security capability - fetch it
						securityCapability = mHotspotConnectionHistory.getSecurityCapability(hotspotLocation.mBssid, hotspotLocation.mSsid);
						Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: security capability =  " + securityCapability);
						updateSecurity = true;
					}

					if ((hotspotLocation != null) && !hotspotLocation.isEmpty()) {
						// The current BSSID must be set before the LocationTask below is built,
						// since the task is created with getCurrentBssid().
						mHotspotConnectionHistory.setCurrentBssid(ssid.getBssid());
						hotspotLocation = mHotspotConnectionHistory.bumpHistoryEntryConnectionCount(ssid.getBssid(), ssid.toString());

						// After bumping the connection count, purge entries that exceeded their lifetime.
						mHotspotConnectionHistory.purgeExceededLifetime();

						// The security value is written onto the entry returned by the bump, so
						// the stored update also carries the new connection count.
						if (updateSecurity) {
							// persist the reported security capability
							hotspotLocation.mSecurity = securityCapability;
							mHotspotConnectionHistory.updateHistoryEntry(hotspotLocation);
						} 

						Location location = hotspotLocation.getLocation();
						if ((location == null) || !mHotspotConnectionHistory.locationIsAccurate(location) || mHotspotConnectionHistory.locationIsStale(location)) {
							if (location != null) {
								Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: connection history location invalid: " +
										" provider = " + location.getProvider() + 
										", time = " + location.getTime() + 
										" , accuracy = " + location.getAccuracy() +
										", is accurate = " + (mHotspotConnectionHistory.locationIsAccurate(location) ? "true" : "false") +
										", is stale = " + (mHotspotConnectionHistory.locationIsStale(location) ? "true" : "false"));
							} else {
								Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null connection history location");
							}

							// At most one location refresh runs at a time. A queued LocationTask
							// or an update already in progress suppresses another.
							if (!mHotspotScheduler.scheduleItemExists(HotspotConnectionHistory.LocationTask.TYPE) && 
									!mHotspotConnectionHistory.locationUpdateInProgress()) {

								//
								// If we have connected to this access point before (location not null) and the
								// location has gone stale, touch the history entry
								//
								if ((location != null) && mHotspotConnectionHistory.locationIsStale(location)) {
									mHotspotConnectionHistory.touchHistoryEntry(hotspotLocation.mBssid, hotspotLocation.mSsid, true);
								}

								Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: schedule location update for: " + mHotspotConnectionHistory.getCurrentBssid());
								HotspotConnectionHistory.LocationTask task = new HotspotConnectionHistory.LocationTask(mHotspotConnectionHistory.getCurrentBssid(), this);
								task.executeWithThread();
							} else {
								Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: already processing location update, skipping requesting location update for hotspot");
							}



						} else {
							Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: nothing to do for: " + mHotspotConnectionHistory.getCurrentBssid());
						}
					} else {
						Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: failed to find/create entry for BSSID = " + ssid.getBssid());
					}

				}
			}			
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void handleCpidChange() {
		if(acquireProfileUpdateLock()){ // acquired lock
			try{
				SharedPreferences settings = getSharedPreferences("hotspotservice", MODE_PRIVATE);
				int oldCpid = settings.getInt("cpid", -1);
				// Returning here still runs the finally block, so the profile-update flag is
				// always cleared.
				if(oldCpid == -1)   return;
				if(mHotspot.hotspotCredentialDelete(oldCpid))  // delete cpid
				{
					// The stored cpid is replaced only when both the delete and the enable
					// succeed. Otherwise the old value stays and a later call repeats the change.
					if(mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false))
					{
						Hotspot.hotspotLog("HotspotService", "handleCpidChange() EWFN CPID changed " + oldCpid + " -> " + EWFN_CPID);          
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("cpid", EWFN_CPID);
						editor.commit();

						// remove external database
						HotspotDB.deleteExternalDb(mContext, true);
						Hotspot.hotspotLog("HotspotService", "handleCpidChange() Removed old external DB");

					}
				}
			}
			catch(Exception e){
				Hotspot.hotspotLog("HotspotService",e.toString());
			}
			finally{
				mProfileUpdateRunning.set(false);    
			}
		}else{
			Hotspot.hotspotLog("HotspotService","handleCpidChange() failed to acquire lock");
		}
	}

	private void handleCredentialDelete(int cpid) {
		HotspotDB db = openHotspotDB(false, true);
		if (db != null)
		{
			try 
			{
				// Profiles are read before deletion because the list is still needed to remove
				// each Wi-Fi network afterwards. An early return still closes the DB in the
				// finally block.
				ArrayList<HotspotProfile> profiles = db.getProfilesForCpid(cpid);
				if ((profiles == null) || (profiles.size() < 1))
				{
					return;
				}

				// remove all profiles
				db.deleteProfile(null, cpid);

				// remove the wifi network for each profile
				for (HotspotProfile profile : profiles) {
					SSID pssid = new SSID(profile.ssid);
					// Passes true when the profile carries a PSK or a WEP key.
					removeNetwork(pssid, ((profile.psk != null) || (profile.wepkey != null))?true:false);	
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: " + e.toString());
			} 
			finally
			{
				db.dbClose();
			}
		}
	}		

	private void handleDefaultStartupValues() {
		Hotspot.hotspotLog("HotspotService", "Pager mode passive=" + mHotspotPolicy.getValueInteger("passive") + " disabled=" + cvnDisabled());

		updateUI();
	}


	private void handleHotspotState(int state, Intent intent)
	{
		try {
			// Every state report cancels the connection timer first, including those ignored below
			// because auto-connect is off.
			cancelConnectionTimer();

			String ssidStr = intent.getStringExtra("ssid");
			String bssid = intent.getStringExtra("bssid");

			HotspotNotificationManager hotspotNotificationManager = HotspotNotificationManager.getInstance();

			SSID ssid = null;
			String ssidLog = "null";
			// An SSID object exists only when both extras are present. Otherwise ssid stays null
			// and ssidLog is the text "null".
			if (ssidStr != null && bssid != null) {
				ssid = new SSID(ssidStr);
				try {
					// If the security lookup fails, the network is treated as not secure.
					ssid.setSecurity(isSecure(ssidStr, bssid));
				} catch (Exception e) {
					ssid.setSecurity(false);
				}
				ssidLog = ssid.toString();
			}
	
			Hotspot.hotspotLog("HotspotService", "handleHotspotState: ssid=" + ssidStr + "; bssid=" + bssid);

			/*
			 * If the curator is disabled, ignore all state changes
			 */
			if (autoConnectEnabled() == false) {
				Hotspot.hotspotLog("HotspotService", "handleHotspotState: " + 
						"curator is disabled ignoring: " +
						"ssid=" + ssidLog + "; bssid=" + bssid + "; state=" + state);
				return;
			}

			int statusCode, statusIcon;
			String notifyMsg;
			long qosTime = -1;

			ScanList mScanList = getScanList();

			switch (state) {
			case LOGIN_STARTED: // login started
				setLoggedInToWifi(false);
				if (isEvalModeEnabled())
					EvalModeManager.processHotspotAction("LOGIN_STARTED", ssid, mContext);
				setCurrentNetwork(ssidStr, bssid);
				statusCode = HOTSPOT_STATUS_LOGGING_IN;
				statusIcon = ResourceHelper.getId(mContext, "status_anim_updating");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_logging_in");
				// The notification and QoS score reset are skipped for permanently blacklisted
				// networks, periodic checks and passive mode.
				if (ssid != null && !isInPermanentBlacklist(ssid)
						&& !mDoingPeriodicAliveCheck && passiveMode() == false) {
					postServiceNotification(notifyMsg, statusIcon, 0);
					mHotspotQoE.resetQosScore();
				}
				// A new login attempt starts with no recorded disconnect. The failure paths below
				// use this flag to decide on blacklisting and notifications.
				mDisconnectOccurred = false;
				break;

			case LOGIN_FAILED: // login failed
				setLoggedInToWifi(false);
				if (isEvalModeEnabled())
					EvalModeManager.processHotspotAction("LOGIN_FAILED", ssid, mContext);
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					reportPortalConnected(true);
				}
				boolean needsSixtyPlusCentralLogs = false;
				int sixtyPlusCentralLogPolicy = mHotspotPolicy.getValueInteger("upload-logs-server-mode",
						0);
				// Policy value 1 or 2 requires a log upload. Any other value, including the
				// default 0, clears the requirement.
				if (sixtyPlusCentralLogPolicy == 1 ||
						sixtyPlusCentralLogPolicy == 2) {
					needsSixtyPlusCentralLogs = true;
				}

				Hotspot.setRequireUploadLogToServer(mContext, needsSixtyPlusCentralLogs);

				if (ssid != null) {
					mHotspotStatistics.addFailedNetwork(ssid, bssid, HotspotStatistics.FAIL_NETWORK_LOGIN_FAILURE);
				}
				mLoginRunning = false;

				mDoQoSCheckAtLoginComplete = false;
				
				statusCode = HOTSPOT_STATUS_FAILED;

				if (mDisconnectOccurred == false) {
					String ssidMsg = ssid != null ?
							ssidLog :
							ResourceHelper.getString(mContext, "wifi_login_failed_suffix_no_ssid");
							notifyMsg = String.format(ResourceHelper.getString(mContext, "wifi_login_failed"), ssidMsg);
					statusIcon = ResourceHelper.getId(mContext, "status_broken_target");
					postServiceNotification(notifyMsg, statusIcon, 1);
				}
				

				boolean managed = false;

				/*
				 * Check to see if the network failed at logging in is a
				 * CVN.  If a CVN is detected there should be a periodic
				 * login timer already outstanding, otherwise schedule a
				 * new one.
				 */
				if (ssid != null) {
					try {
						ScanEntry scanEnt = mScanList.entry(ssid, bssid);
						if (scanEnt != null) {
							managed = scanEnt.isManaged();
						} else {
							managed = isInProfileDb(ssidStr, bssid);
						}
					} catch (SecurityUnknownException e) {
						Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssidLog);
					} 
				}
				// A managed network that is not in passive mode keeps at most one periodic login
				// outstanding. Every other case schedules one.
				if (managed == true &&
						passiveMode() == false) {
					// Cancel periodic login as we only want one outstanding
					// at a time for a CVN
					Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Canceling periodic login");
					cancelPeriodicLogin();
				} else {
					Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Scheduling periodic login");
					schedulePeriodicLogin();
				}

				Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred " + 
						mDisconnectOccurred + " bypassBlacklist " + bypassBlacklist());

				// Blacklisting happens only when no disconnect was seen during the attempt, or
				// when the current network's config is disabled.
				if (mDisconnectOccurred == false || isConfigDisabled(mCurrentSsid, false) == true) {
					boolean blacklisted = intent.getBooleanExtra("blacklisted", false);
					if (blacklisted) {
						// A network already on the permanent blacklist is not disabled again.
						if (!isInPermanentBlacklist(ssidStr,bssid))
	     	    				_disableNetwork(ssidStr, bssid, false);
					} else if (bypassBlacklist() == false) {
						if (managed == true || isCarrierPreferred(ssidStr)) {
							Hotspot.hotspotLog("HotspotService",
									"Adding to blacklist as disconnect occured (LOGIN FAILED)");
							addToBlacklist(ssidStr, bssid);
						}
					}

					// Periodic login failed on this network, record a switch to mobile
					if (mDoingPeriodicAliveCheck == true) {
						mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_MOBILE,
								SwitchReporter.Reason.LOGIN_FAILURE);
					}
				}
				setBypassBlacklist(false);
				mHotspotQoE.resetQos();
				// A failure that follows a logged-in status ends the hotspot session and reports
				// the session end.
				if (mCurrentStatus == HOTSPOT_STATUS_ONLINE)
				{
					mHotspot.hotspotDisconnect(false);
					mSessionReporter.sessionEnded();
				}
				// Returning here skips setCurrentStatus and the status broadcast, so the previous
				// status 7 or 6 stays in place. The periodic flag is cleared here because the
				// clear near the end of the method is not reached.
				if (mCurrentStatus == HOTSPOT_STATUS_CELLULAR || mCurrentStatus == HOTSPOT_STATUS_NO_CONNECTIVITY)
				{
					mDoingPeriodicAliveCheck = false;
					return;
				}
				break;

			case LOGOUT_SUCCESSFUL:
				setLoggedInToWifi(false);
				statusCode = HOTSPOT_STATUS_LOGGED_OUT;
				statusIcon = ResourceHelper.getId(mContext, "status_anim_updating");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_logged_out");
				postServiceNotification(notifyMsg + " " + ssidLog, statusIcon, 1);
				break;

			case LOGIN_NEED_TC_ACCEPT: // terms and conditions need to be accepted
				setLoggedInToWifi(false);
			    if (isEvalModeEnabled())
			          EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT", ssid, mContext);
			    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    reportPortalConnected(true);
                }
			    Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
			    statusCode = HOTSPOT_STATUS_FAILED;
			    mLoginRunning = false;
			    
			    /* Blacklist the T&C network until signup is complete */
			    if (!isSignupComplete(mContext)) {
				Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
				addToBlacklist(ssidStr, bssid);
			    }
			    else {
				Bundle extra = new Bundle();
				extra.putString("ssid", ssidStr);
				extra.putString("bssid", bssid);

				/* Ensure a notification using toast as well as the tray */
				final HotspotService hp = this;

				// The toast is shown through mHandler rather than on the calling thread.
				mHandler.post(new Runnable() {
					public void run() {
						try {
							String selectedMessage = hp.selectMessage("old_wifi_available_check_notice", "wifi_available_check_notice");
							Toast.makeText(mContext, selectedMessage, Toast.LENGTH_LONG).show();
							
						} catch (Throwable t) {
							Hotspot.hotspotLogStackTrace("HotspotService", t);
						}
					}
				});
				String tcDNSMessage = _getTC(ssidLog, bssid);
				if (tcDNSMessage != null) {
				    // The DNS text is split on the \001 control character. The first token is the
				    // message and the optional second token is the URL. Empty text makes nextToken
				    // throw, and then the bundle keeps only ssid and bssid.
				    StringTokenizer tok = new StringTokenizer(tcDNSMessage, "\001");
				    try {
					String msg = tok.nextToken();
					String url = null;
					if (tok.hasMoreTokens()) {
					    url = tok.nextToken();
					}
					if (msg != null) {
					    extra.putString("msg", msg);
					}
					if (url != null) {
					    extra.putString("url", url);
					}
				    }
				    catch (NoSuchElementException e) {
					Hotspot.hotspotLog("HotspotService", "invalid message from DNS: " + tcDNSMessage);
				    }
				    catch (Exception ex) {
					Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + tcDNSMessage + " => " + ex.toString());
				    }				
				}
				setTCNetwork(ssidStr, bssid, extra, 0);

				Hotspot.hotspotLog("HotspotService", "Calling postServiceNotification with bundle " + extra);

				statusIcon = ResourceHelper.getId(mContext, "terms_icon");
				String hotspotTcNotification = selectMessage("old_hotspot_tc_notification", "hotspot_tc_notification");
				hotspotNotificationManager.displayTCNotification(hotspotTcNotification, ssid.toString(), statusIcon, extra);

				// A T&C network that is not blacklisted is disabled. Otherwise the service reports
				// that no network is connected and clears the current network.
				if (isInBlacklist(ssid) == false) {
					_disableNetwork(ssidStr, bssid, true);
				}
				else {
					notifyMsg = ResourceHelper.getString(mContext, "wifi_not_connected");
					statusIcon = ResourceHelper.getId(mContext, "status_offline");
					postServiceNotification(notifyMsg, statusIcon, 0);
					setCurrentNetwork(null,null);
				}

			    }

			    break;

			case LOGOUT_STARTED: // logout started
				setLoggedInToWifi(false);
				statusCode = HOTSPOT_STATUS_LOGGING_OUT;
				statusIcon = ResourceHelper.getId(mContext, "status_anim_updating");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_logged_out");
				postServiceNotification(notifyMsg + " " + ssidLog, statusIcon, 1);
				setCurrentNetwork(null, null);
				mHotspotQoE.resetQos();
				break;

			case LOGIN_SUCCESSFUL: // login successful
				if (isEvalModeEnabled())
					EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL",ssid, mContext);
				/*
				 * If still connected, mark the network as a portal
				 */
				if (CoreUtils.isWifiConnected(mContext, null)) {
					if (ssid != null)
						mScanList.setPortal(ssid, bssid);
				}
				
				/* fallthrough */
			case LOGIN_NONE_REQUIRED: // logged in, no login required
				setLoggedInToWifi(true);
				if (isEvalModeEnabled() && state == LOGIN_NONE_REQUIRED)
					EvalModeManager.processHotspotAction("LOGIN_NONE_REQUIRED",ssid, mContext);
				try {
					HotspotAutoCredentialHandler hotspotAutoCredentialHandler = HotspotAutoCredentialHandler.getInstance();
					hotspotAutoCredentialHandler.handleNetworkUp();
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				}
				mLoginRunning = false;

				mAliveCheckHeaders = null;
				HotspotHttp.clearAliveCheckHeaders();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					reportPortalConnected(true);
				}	

				// Login may succeed after wifi has already dropped. In that case periodic work
				// stops and a stale current network is cleared.
				if (CoreUtils.isWifiConnected(mContext, null) == false) {
				    Hotspot.hotspotLog("HotspotService", "No longer connected - ignoring");
				    Hotspot.hotspotLog("HotspotService", "LOGIN: Canceling periodic login (wifi not connected)");
				    cancelPeriodicLogin();
				    passiveQosTest();
				    mDoingPeriodicAliveCheck = false;
				    if (mCurrentSsid != null || mCurrentBssid != null) {
					Hotspot.hotspotLog("HotspotService", "Missed a disconnect: current SSID/BSSID still set to: " + 
						   CoreUtils.unhexString(mCurrentSsid) + "/" + mCurrentBssid);
					setCurrentNetwork(null,null);
				    }

				    // As with the login-failed path, a status of 7 or 6 is kept and no broadcast
				    // is sent. The finally block still runs.
				    if (mCurrentStatus == HOTSPOT_STATUS_CELLULAR || mCurrentStatus == HOTSPOT_STATUS_NO_CONNECTIVITY)
					return;
				    statusCode = HOTSPOT_STATUS_NO_CONNECTIVITY;
				    break;
				}

				mHotspot.hotspotSaveState();

				setCurrentNetwork(ssidStr, bssid);

				ScanEntry scanEnt = mScanList.entry(ssid, bssid);
				
				if (ssid != null) {
				    mScanList.setLastConnect(ssid, bssid);
				    Hotspot.hotspotLog("HotspotService", "getting network entry - Login required ssid not null - from scanlist");
				    if (scanEnt == null) {
				    Hotspot.hotspotLog("HotspotService", "Connected to a network that is not in scan list?");
				    	mHotspotStatistics.addLoginNetwork(ssid, false);
				    } else {
				    	mHotspotStatistics.addLoginNetwork(ssid, scanEnt.isManaged());
				    }
				}

				// Statistics are reset and periodic login is scheduled only for a fresh login.
				// Bypass, periodic checks and passive mode all skip this.
				if (bypassBlacklist() == false &&
						mDoingPeriodicAliveCheck == false &&
						passiveMode() == false) {
					mHotspotQoE.resetQosReportTime();
					mHotspotQoE.resetWiFiStats();
					if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
						// Increase the connection count if using xRadio
						SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// The connection count goes up by one per counted login, for example 4
						// becomes 5. commit writes it before the method continues.
						int connections = prefs.getInt("wifi-connection-count", 0);
						editor.putInt("wifi-connection-count", ++connections);
						editor.commit();
					}
					Hotspot.hotspotLog("HotspotService", "LOGIN: Scheduling periodic login");
					schedulePeriodicLogin();
				} else {
					Hotspot.hotspotLog("HotspotService", "LOGIN: Not scheduling periodic login");
				}

				// Once any login succeeds, the remembered T&C network is removed from the
				// blacklist and the T&C record is cleared.
				if (mTCSsid != null && mTCBssid != null) {
				    Hotspot.hotspotLog("HotspotService", "Removing " + mTCSsid + "/" + mTCBssid + " from blacklist");
				    deleteFromBlacklist(mTCSsid, mTCBssid);
				}
				setTCNetwork(null, null, null, 0);

				if (mDoingPeriodicAliveCheck == false) {
					// The GPS task runs only for logins that did not come from a periodic alive
					// check.
					HotspotLoginGPSTask hlgt = new HotspotLoginGPSTask(bssid, this); 
					hlgt.executeWithThread();
				}

				hotspotNotificationManager.hideTCNotification();

				statusCode = HOTSPOT_STATUS_ONLINE;

				if (!cvnDisabled()) {
					handleConnectionHistoryConnectionStateChange(null);
				}

				if (passiveMode() == false) {
					String wifiLoggedIn;
					int loginIcon;
					String ssidTemp;

					wifiLoggedIn = ResourceHelper.getString(mContext, "wifi_logged_in");
					
					if (scanEnt != null && scanEnt.isManaged()) {
						// CVN
						ssidTemp = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
						loginIcon = ResourceHelper.getId(mContext, "status_full_moon");
					} else {
						// Non-CVN
						if (ssidLog == null || ssidLog.isEmpty()) {
							ssidLog = ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
						}
						ssidTemp = ssidLog;
						loginIcon = ResourceHelper.getId(mContext, "status_online");
					}
					postServiceNotification(String.format(wifiLoggedIn, ssidTemp), loginIcon, 2);
				}
				if (ssid != null) {
					deleteFromBlacklist(ssid, bssid);

					/*
					 * Refresh the venue message after login
					 */
					VenueMessage.refreshPostLoginMessage(ssid, bssid, true);

					// send analytics wifi connected ssid message

					HashMap<String,String> map = new HashMap<String,String>();
					map.put("ssid", ssidStr);

					try {
						mAnalytics.sendEvent("wifi connected", map);
					}
					catch (NullPointerException npe) {
					    Hotspot.hotspotLogStackTrace("HotspotService", npe);
					}
				}
				// An exception from analytics is logged so the rest of the login handling still
				// runs.
				try {
					mAnalytics.eventsSent();
					mAliveCheckHeaders = null;
					HotspotHttp.clearAliveCheckHeaders();
				} catch (NullPointerException npe) {
				    Hotspot.hotspotLogStackTrace("HotspotService", npe);
				}
				// For a registered VPN, allowed networks connect and any other network disconnects
				// the VPN.
				if (isVpnPolicyEnabled() && mVpnControllerPwf != null) {
					if (getVpnRegistered() == true) {
						// Only connect to VPN for allowed networks
						if (isVpnNetworkAllowed(new SSID(ssidStr), bssid) == true) {
							Hotspot.hotspotLog("HotspotService", "Vpn: calling vpnInitialiseAndConnect() for network " + 
									CoreUtils.unhexString(ssidStr));
							mVpnControllerPwf.vpnInitialiseAndConnect();
						} else {
							mVpnControllerPwf.vpnDisconnect();
						}
					} else {
						Hotspot.hotspotLog("HotspotService", "Vpn: WARNING: Attemting to connect to VPN without being registered");
					}
				}
				// An existing database gets a profile update. Otherwise the database is created.
				if (HotspotDB.databaseFileExists(this) == true) {
					setProfileUpdate();
				} else {
					HotspotDB.setupDatabase(this);					
				}
				break;

			case LOGOUT_FAILED: // logout failed
				statusCode = HOTSPOT_STATUS_FAILED;
				statusIcon = ResourceHelper.getId(mContext, "status_online");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_logout_failed");
				postServiceNotification(notifyMsg + " " + ssidLog, statusIcon, 2);
				break;

			case TEST_FAILED: // alive test failed
				setLoggedInToWifi(false);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					reportPortalConnected(true);
				}

				mAliveCheckThread = null;

				// The alive-check timer holds its own count in mOutstandingThreads. It is
				// cancelled, decremented and nulled together, so states 8 and 9 never decrement
				// twice for the same timer.
				if (mAliveCheckTimer != null) {
					mAliveCheckTimer.cancel();
					mOutstandingThreads.decrementAndGet();
					mAliveCheckTimer= null;
				}
				if (mDisconnectOccurred == false &&
						CoreUtils.isWifiConnected(mContext, null) &&
						bypassBlacklist() == false) {
					addToBlacklist(ssidStr, bssid);
					Hotspot.hotspotLog("HotspotService",
							"Adding to blacklist as disconnect occured (TEST_FAILED)");
				}

				if( mDoingPassiveModeReport == false )
					statusCode = HOTSPOT_STATUS_FAILED;
				else
					statusCode = HOTSPOT_STATUS_FAILED;
				break;

			case TEST_SUCCESSFUL: // alive test succeeded

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					reportPortalConnected(true);
				}

				mAliveCheckThread = null;
				mAliveCheckHeaders = null;
				HotspotHttp.clearAliveCheckHeaders();

				if (mAliveCheckTimer != null) {
					mAliveCheckTimer.cancel();
					mOutstandingThreads.decrementAndGet();
					mAliveCheckTimer = null;
				}

				WifiInfo connInfo = mWm.getConnectionInfo();
				if (CoreUtils.isWifiConnected(mContext, connInfo)) {
				   statusCode = HOTSPOT_STATUS_ONLINE;
				   // Latency runs from the start of the alive check. For example, a start at 1000
				   // ms and now at 1250 ms gives 250. It is only set here, so "alivelatency" is
				   // broadcast only after a successful alive test while wifi is connected.
				   qosTime = System.currentTimeMillis() - mAliveCheckStart;
				   mHotspotQoE.recordQosTest(HotspotQoE.WIFI, qosTime, connInfo.getLinkSpeed());
				} else {
				   statusCode = HOTSPOT_STATUS_CELLULAR;
				}

				// A network that passes the alive test is taken off the blacklist, keyed by the
				// SSID from the live connection info.
				if (isCurrentConnectionBlacklisted() == true) {
					Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
					deleteFromBlacklist(new SSID(connInfo), null);
				}

				if (ssidStr != null &&
						statusCode == HOTSPOT_STATUS_ONLINE &&
						getGlobalTCAccepted() &&
						passiveMode() == false &&
						mHotspot.hotspotEasywifiNetworkIsEnabled() ) {

					if (autoConnectEnabled()) {
						// Assigned again for the same reason: the declaration belongs to an
						// earlier case, so its value is not definitely assigned here.
						managed = false;

						if (ssid != null) {
							try {
								scanEnt = mScanList.entry(ssid, bssid);
								if (scanEnt != null) {
									managed = scanEnt.isManaged();
								} else {
									managed = isInProfileDb(ssidStr, bssid);
								}
							} catch (SecurityUnknownException e) {
								Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssidLog);
							} 
						}

						String wifiLoggedIn = ResourceHelper.getString(mContext, "wifi_logged_in");
						String ssidTemp;
						int loginIcon;

						if (managed == true) {
							// CVN
							ssidTemp = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
							loginIcon = ResourceHelper.getId(mContext, "status_full_moon");
						} else {
							// Non-CVN
							if (ssidLog == null || ssidLog.isEmpty()) {
								ssidLog = ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
							}
							ssidTemp = ssidLog;
							loginIcon = ResourceHelper.getId(mContext, "status_online");
						}
						postServiceNotification(String.format(wifiLoggedIn, ssidTemp), loginIcon, 2);
					}
				}
				try {
						mAnalytics.eventsSent();
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService" ,6 ,"Reflection failed for analytics ");
				}
				break;

			case LOGIN_NO_ACCOUNT: // no account
				setLoggedInToWifi(false);

				if (isEvalModeEnabled())
					EvalModeManager.processHotspotAction("LOGIN_NO_ACCOUNT",ssid, mContext);

				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					reportPortalConnected(true);
				}

				// Check whether logs must be uploaded to the server
				needsSixtyPlusCentralLogs = false;
				sixtyPlusCentralLogPolicy = mHotspotPolicy.getValueInteger("upload-logs-server-mode",
						0);
				if (sixtyPlusCentralLogPolicy == 1 ||
						sixtyPlusCentralLogPolicy == 2) {
					needsSixtyPlusCentralLogs = true;
				}

				Hotspot.setRequireUploadLogToServer(mContext, needsSixtyPlusCentralLogs);

				if (ssid != null) {
					mHotspotStatistics.addFailedNetwork(ssid, bssid, HotspotStatistics.FAIL_NETWORK_LOGIN_NO_ACCOUNT);
				}
				mLoginRunning = false;

				mDoQoSCheckAtLoginComplete = false;

				statusCode = HOTSPOT_STATUS_NO_ACCOUNT;

				// These switch-scoped locals were declared in the login-failed case. Java requires
				// them to be assigned again when control jumps straight to this case.
				scanEnt = null;
				managed = false;

				if (ssid != null) {
					try {
						scanEnt = mScanList.entry(ssid, bssid);
						if (scanEnt != null) {
							managed = scanEnt.isManaged();
						} else {
							managed = isInProfileDb(ssidStr, bssid);
						}
					} catch (SecurityUnknownException e) {
						Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssidLog);
					} 
				}

				if (mDisconnectOccurred == false) {
					if (managed == true &&
							passiveMode() == false) {
						// Cancel periodic login as we only want one outstanding
						// at a time for a CVN
						Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Canceling periodic login");
						cancelPeriodicLogin();
					} else {
						Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Scheduling periodic login");
						schedulePeriodicLogin();
					}
				}

				statusIcon = ResourceHelper.getId(mContext, "status_broken_target");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_no_account");
				postServiceNotification(String.format(notifyMsg, ssidLog), statusIcon, 1);

				// A no-account result blacklists the network unless bypass is set. Bypass is then
				// cleared for the next attempt.
				if (bypassBlacklist() == false) {
					Hotspot.hotspotLog("HotspotService", "Black listing because login no account");
					addToBlacklist(ssidStr, bssid);
				}

				setBypassBlacklist(false);
				setCurrentNetwork(null, null);
				mHotspotQoE.resetQos();
				if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
					mHotspot.hotspotDisconnect(false);
					mSessionReporter.sessionEnded();
				}
				break;
			case TEST_STARTED:
				statusCode = HOTSPOT_STATUS_TEST_STARTED;
				break;
			default:
				setLoggedInToWifi(false);
				statusCode = HOTSPOT_STATUS_ERROR;
				break;
			}

			Intent broadcast = new Intent(HOTSPOT_STATUS);
			broadcast.setPackage(getPackageName());
			// The flag is read after the switch, so changes made in the switch are included.
			broadcast.putExtra("periodic", mDoingPeriodicAliveCheck);

			if (statusCode == HOTSPOT_STATUS_ONLINE) {
				mOftSeenStore.setLastConnected(ssidStr, bssid);
				if (mHotspotRadioControl.isRadioControlScreenLockingEnabled()) {
					if (mHotspotRadioControl.remainingScreenUnlockScans() != -1) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling screen unlock timeout scan sequence");
						mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
					}
				}
				// This is read before the counter is reset to -1, so the "external" extra reflects
				// whether an external trigger sequence was running.
				boolean externallyTriggered = mHotspotRadioControl.remainingExternalTriggerScans() != -1;
				if (externallyTriggered) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling external trigger timeout scan sequence");
					mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
					if (HotspotRadioControl.getExternalTriggerNeedsConnectingResponse()) {
						HotspotRadioControl.setExternalTriggerNeedsScanningResponse(
								false);
						HotspotRadioControl.
							setExternalTriggerNeedsConnectingResponse(false);
					}
				}
				if (mDoingPeriodicAliveCheck == false) {
					broadcast.putExtra("doWiFiCallingSequence", true);
					broadcast.putExtra("external", externallyTriggered);
				}

				// Only cancel a power timeout if using timeouts when power plugged/unplugged
				if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
					if (mHotspotRadioControl.remainingPowerDisconnectScans() != -1) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling power disconnected timeout scan sequence");
						mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
					}
				}
				if (mHotspotRadioControl.remainingRadioControlScans() != -1) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling timeout scan sequence");
					mHotspotRadioControl.cancelRadioControlScans();
				}
			}

			/* The alive test has completed */
			if (state == TEST_FAILED || 
					state == TEST_SUCCESSFUL) {
				mDoingPassiveModeReport = false;
			}

			// The status is stored before the broadcast, so receivers and getters agree.
			setCurrentStatus(statusCode);

			// This is recomputed from the current network, which the switch may have just set or
			// cleared. It is not taken from the per-case lookups.
			boolean managed = false;

			if (mCurrentSsid != null && mCurrentBssid != null) {
				try {
					ScanEntry scanEnt = mScanList.entry(new SSID(mCurrentSsid, mCurrentBssid));
					if (scanEnt != null) {
						managed = scanEnt.isManaged();
					} else {
						managed = isInProfileDb(mCurrentSsid, mCurrentBssid);
					}
				} catch (SecurityUnknownException e) {}
			}


			// Active QoS starts only for a login to a managed network that was not reached through
			// a periodic alive check.
			if (!mDoingPeriodicAliveCheck) {
				if ( managed == true && 
						(state == LOGIN_NONE_REQUIRED || state == LOGIN_SUCCESSFUL) ){
					Hotspot.hotspotLog("HotspotService", "scheduling periodic (active) QoS");
					activeQosTest();
				}
			}


			broadcast.putExtra("status", statusCode);
			broadcast.putExtra("manualconnect", manualConnect());
			broadcast.putExtra("passive", passiveMode());
			if (mCurrentSsid != null) {
				broadcast.putExtra("ssid", mCurrentSsid);
			}
			if (mCurrentBssid != null) {
				broadcast.putExtra("bssid", mCurrentBssid);
			}

			// The "cvn" extra is sent only for the two logged-in states.
			if (mCurrentSsid != null && mCurrentBssid != null && (
					state == LOGIN_NONE_REQUIRED || state == LOGIN_SUCCESSFUL)) {
				broadcast.putExtra("cvn", managed);
			}

			if (qosTime > -1) {
				broadcast.putExtra("alivelatency", qosTime);
			}

			if (statusCode == HOTSPOT_STATUS_ONLINE) {
				mOftSeenStore.setLastConnected(ssidStr, bssid);
			}

			// A sticky broadcast keeps the latest status available to receivers that register
			// later.
			mContext.sendStickyBroadcast(broadcast);
			Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + broadcast);
			
			// The periodic flag is cleared only after the broadcast, so the "periodic" extra
			// describes the check that produced this state.
			if(  state == LOGIN_SUCCESSFUL ||
					state == LOGIN_NONE_REQUIRED     ||
					state == LOGIN_NEED_TC_ACCEPT || state == LOGIN_FAILED) {
				mDoingPeriodicAliveCheck = false;
			}

			verifyProfileDb();
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in handleHotspotState: " + e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
			// If a non-start state fails partway, a status still at 0 is reset to -1, so it does
			// not look like a login is running.
			if (state != LOGIN_STARTED && mCurrentStatus == HOTSPOT_STATUS_LOGGING_IN)
					setCurrentStatus(HOTSPOT_STATUS_ERROR);
		} finally {
			try
			{
				// Every state except 0, 6 and 10 gives back one count on mOutstandingThreads. This
				// also happens after the early returns and after an exception, so whoever delivers
				// those states must have added one count first.
				if (state != LOGIN_STARTED && state != LOGOUT_STARTED && state != TEST_STARTED) {
					mOutstandingThreads.decrementAndGet();
					checkServiceThread();
					signalWaitObject();
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace("HotspotService", e);
			}
		}
	}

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
                    && mCurrentStatus != HOTSPOT_STATUS_CELLULAR) {
                /*
                 * Mobile connection came up; broadcast the new status.
                 */
                Intent i = new Intent(HOTSPOT_STATUS);
                i.putExtra("status", HOTSPOT_STATUS_CELLULAR);
                setCurrentStatus(HOTSPOT_STATUS_CELLULAR);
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
                if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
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
        if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
            mHotspot.hotspotDisconnect(false);
            mSessionReporter.sessionEnded();
        }
        setDisconnectOccurred();
        // This is a sticky broadcast, so later receivers get status 6 together with the
        // manual-connect flag.
        Intent i = new Intent(HOTSPOT_STATUS);
        i.putExtra("status", HOTSPOT_STATUS_NO_CONNECTIVITY);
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
        setCurrentStatus(HOTSPOT_STATUS_NO_CONNECTIVITY);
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
            if (regState == Hotspot.REGISTRATION_PENDING) {
                SharedPreferences p = getSharedPreferences("hotspot", MODE_PRIVATE);
                SharedPreferences.Editor ed = p.edit();
                ed.remove("registration-status");
                // commit() writes the preference synchronously, before the signup flag changes.
                ed.commit();
                setSignupComplete(false);
            }

            /* leave state as before; lost coverage */
            Intent i = new Intent(HOTSPOT_STATUS);
            i.putExtra("status", HOTSPOT_STATUS_NO_CONNECTIVITY);
            boolean manualConnect = manualConnect();
            i.putExtra("manualconnect", manualConnect);
            Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manualConnect);
            mContext.sendStickyBroadcast(i);
            Hotspot.hotspotLog("HotspotService", "No connectivity");
            HotspotNotificationManager mgr = HotspotNotificationManager.getInstance();
            int statusId = ResourceHelper.getId(mContext, "status_offline");
            postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"), statusId, 0);
            mgr.hideNotification(HotspotNotificationManager.ID_STATUS);
            mgr.hidePostLoginNotification();
            trimPreferredList(-1, true);
            setCurrentNetwork(null, null);
            mHotspotQoE.resetQos();
            // This runs before the status is set to 6 below, so it sees the previous status.
            if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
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
            setCurrentStatus(HOTSPOT_STATUS_NO_CONNECTIVITY);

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
                boolean noConnectivity = !HotspotConnectivityManager.getInstance().isConnected();
                Hotspot.hotspotLog("HotspotService",
                        "handleNetworkStateChange: mNoConnectivity=" + noConnectivity + " mNetworkInfo="
                                + HotspotConnectivityManager.getInstance().getInfoAsString());
                // Only this pre-Lollipop branch checks autoConnectEnabled(). The branch above
                // handles events even when auto-connect is off.
                if (!autoConnectEnabled()) {
                    Hotspot.hotspotLog("HotspotService",
                            "handleNetworkStateChange: curator is disabled, returning");
                } else if (noConnectivity) {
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

    private static final String PREFS_NAME = "hotspotservice";
    

    /**
     * Check if this is the same user number as we last saw.
     *
     * @return true if user's number has changed
     */
    private boolean hasNumberChanged() {
        // In airplane mode no change is reported and the saved hash is left as it is.
        if (HotspotRadioControl.isAirplaneMode(mContext)) {
            return false;
        }

        handleNumberUpgrade();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        boolean changed = false;
        String savedHash = prefs.getString("pnhash", null);
        String currentHash = CoreUtils.md5(getPhoneNumber());

        // When the current hash is null, a saved hash is kept, and the result depends only on
        // signup state when nothing was ever saved. A new or different hash is stored and reported
        // as a change. An equal hash gives false.
        if ((savedHash == null) && (currentHash == null)) {
            // no phone number known: changed only while signup is incomplete
            changed = !isSignupComplete(mContext);
        } else if ((savedHash != null) && (currentHash == null)) {
            // keep the saved hash
        } else if ((savedHash == null) && (currentHash != null)) {
            Editor editor = prefs.edit();
            editor.putString("pnhash", currentHash);
            editor.commit();
            changed = true;
        } else if (!savedHash.equals(currentHash)) {
            Editor editor = prefs.edit();
            editor.putString("pnhash", currentHash);
            editor.commit();
            changed = true;
        }

        return changed;
    }
    /**
     * This is synchronized so that two callers cannot both see mReportThread as null and start two
     * reports.
     */
    private synchronized void hotspotAggregateReport() {
        
        Hotspot.hotspotLog(TAG, Log.DEBUG, "starting hotspot aggregate report");
        // No report is sent until the global terms have been accepted.
        if (!getGlobalTCAccepted()) {
            Hotspot.hotspotLog(TAG, Log.DEBUG, "Not sending aggregate (EULA not accepted)");
        } else if (mReportThread == null) {
            mReportThread = new Thread() {
                @Override
                public void run() {
                    try {
                        sendAggregateReport();
                    } catch (Throwable e) {
                        Hotspot.hotspotLogStackTrace(TAG, e);
                    } finally {
                        // Clearing mReportThread in finally lets a later call start a new report
                        // even when the send threw.
                        mOutstandingThreads.decrementAndGet();
                        mReportThread = null;
                        signalWaitObject();
                    }
                }
            };
            
            // Every increment of mOutstandingThreads is paired with a decrement followed by
            // signalWaitObject.
            mOutstandingThreads.incrementAndGet();
            mReportThread.start();
        } else {
            Hotspot.hotspotLog(TAG, Log.DEBUG, "Reporting thread already running");
        }
    }

    private void hotspotLogExt(String tag, String msg) {
        FileDescriptorCounter count = FileDescriptorCounter.countFiles();
        // The count is -1 when file descriptors could not be counted.
        Hotspot.hotspotLogExt(tag, msg, count == null ? -1 : count.getCount());
    }

    private void hotspotTestNetwork() {
        try {
            // Only one alive check runs at a time. The check ends when the timer fires.
            if (mAliveCheckThread == null) {
                if (handleAggregateReport()) {
                    hotspotAggregateReport();
                }
                
                mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
                mAliveCheckTimer = new java.util.Timer();
                // After 30000 ms (30 s) the check thread is interrupted. This task makes the only
                // decrement matching the increment below.
                mAliveCheckTimer.schedule(new java.util.TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (mAliveCheckThread != null) {
                                    Hotspot.hotspotLog(TAG, "Interrupting alive check thread");
                                    mAliveCheckThread.interrupt();
                                }
                            } catch (Exception e) {
                            } finally {
                                if (mAliveCheckTimer != null) mAliveCheckTimer.cancel();
                                mOutstandingThreads.decrementAndGet();
                                signalWaitObject();
                                // Clearing the thread lets the next call start a fresh check.
                                mAliveCheckThread = null;
                            }
                        }
                    }, 30000);
                
                mOutstandingThreads.incrementAndGet();
            }
            
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    @SuppressLint("CommitPrefEdits")
    private int incReportFailures() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        Editor editor = prefs.edit();
        // This returns the new total, so the first failure returns 1.
        int fails = prefs.getInt("report-failures", 0);
        fails++;
        editor.putInt("report-failures", fails);
        editor.commit();
        return fails;
    }

    private void initVPNController() {
        // safetynet check: 1) make sure the feature is enabled
        if (mVpnControllerPwf == null && isVpnPolicyEnabled()) {
            mVpnControllerPwf = new VpnControllerPwf(mContext);
            mVpnControllerPwf.vpnCreate();
        }
    }

    /* Values for the core are configured here. */
    private Hotspot.CoreConfiguration initializeCoreConfig() {
        Hotspot.CoreConfiguration config = new Hotspot.CoreConfiguration();
        config.simLockCarrierCodes = mHotspotPolicy.getValueString("sim-lock-carrier-codes");
        // The log upload mode defaults to 0 when the policy has no value.
        config.logUploadMode = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
        config.maxGreyShade = mHotspotPolicy.getValueInteger("max-grey-shade");
        /* Specifies whether to perform logging or not. */
        config.loggingEnabled = ResourceHelper.getBoolean(this, "LOGGING");
        /* Base (web) API URL */
        config.webApi = ResourceHelper.getString(this, "WEBAPI");
        /* Local storage of WiFi credentials at the core level */
        config.storePersonalCredsLocally = ResourceHelper.getBoolean(this, "store_personal_creds_locally");

        return config;
    }

    /* Collects the device identifiers that are available to the core. */
    private Hotspot.DeviceIdentifiers initializeDeviceIDs() {
        Hotspot.DeviceIdentifiers ids = new Hotspot.DeviceIdentifiers();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        ids.deviceId = prefs.getString("device-id", null);

        if (havePhoneStatePermission()) {
            TelephonyManager tm = null;
            try {
                tm = new TelephonyManager(this);
                ids.operatorName = tm.getNetworkOperatorName();
                ids.iccid = tm.getICCID();
                // An empty ICCID is normalized to null.
                if (ids.iccid != null && ids.iccid.length() == 0) ids.iccid = null;
                // The saved "device-id" takes priority over the identifier reported by telephony.
                if (ids.deviceId == null) ids.deviceId = tm.getDeviceId();
                // Which field gets the identifier depends on the network type. If the network type
                // is unknown, the phone type is used instead, and if that is also unknown, neither
                // field is set.
                if (tm.isNetworkTypeGSM()) ids.imei = ids.deviceId;
                else ids.meid = ids.deviceId;
            } catch (ClassNotFoundException e) {
            } catch (TelephonyManager.NetworkTypeUnknownException e) {
                try {
                    if(tm.isPhoneTypeGSM()) ids.imei = ids.deviceId;
                    else ids.meid = ids.deviceId;
                } catch (TelephonyManager.PhoneTypeUnknownException e1) { /* Can't determine phone type. */ }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception getting device info");
            }

            // A value of "0" or an empty string counts as absent.
            if (ids.imei != null && (ids.imei.equals("0") || ids.imei.length() == 0)) ids.imei = null;
            if (ids.meid != null && (ids.meid.equals("0") || ids.meid.length() == 0)) ids.meid = null;

            // A leading hex letter or more than 16 characters makes the value an MEID. For
            // example, a 15-digit value starting with a digit stays an IMEI.
            if (ids.imei != null) {
                Pattern p = Pattern.compile("[A-Fa-f]");
                Matcher m = p.matcher(ids.imei.substring(0, 1));
                if (m.find()) {
                    /* A leading hex letter means this is really an MEID. */
                    ids.meid = ids.imei;
                    ids.imei = null;
                } else if (ids.imei.length() > 16) {
                    /* Too long for an IMEI, so it is taken as an MEID. */
                    ids.meid = ids.imei;
                    ids.imei = null;
                }
            }

            // This runs after the IMEI check, so a value just moved to the MEID there has a hex
            // letter or more than 16 characters and is not moved back.
            if (ids.meid != null) {
                /* An MEID without a leading hex letter and of IMEI length is taken as an IMEI. */
                Pattern p = Pattern.compile("[A-Fa-f]");
                Matcher m = p.matcher(ids.meid.substring(0, 1));
                if (!m.find() && ids.meid.length() <= 16) {
                    ids.imei = ids.meid;
                    ids.meid = null;
                }
            }
        } else {
            Hotspot.hotspotLog(TAG, "No permission to read device identifiers");
            /* Retrieve the operator name if possible */
            try {
                TelephonyManager tm = new TelephonyManager(this);
                ids.operatorName = tm.getNetworkOperatorName();
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception reading operator name: " + e.toString());
            }
        }

        /* Getting the WiFi info can occur even without the permission. */
        WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo != null) {
            String wifiMac = wifiInfo.getMacAddress();
            if (wifiMac != null) {
                // Colons are removed and letters lowercased, so "AA:BB:CC:DD:EE:FF" becomes
                // "aabbccddeeff".
                wifiMac = wifiMac.replaceAll(":", "");
                ids.wifiMac = wifiMac.toLowerCase();
            }
        }

        return ids;
    }

    private boolean isConfigDisabled(String ssid, boolean canonicalSsid) {
        boolean disabled = false;
        // A null SSID, or one with no saved configuration, counts as not disabled.
        if (ssid != null) {
            WifiConfiguration config =
                    getConfiguredNetwork(new SSID(ssid), canonicalSsid);
            if (config != null) {
                disabled = (config.status == WifiConfiguration.Status.DISABLED);
            }
        }

        return disabled;
    }

    private boolean isInProfileDb(SSID ssid, boolean canonicalSsid) {
        boolean rc = false;
        if (ssid.isValid()) {
            // While a profile update runs, the database is treated as unavailable and false is
            // returned.
            if (mProfileUpdateRunning.get()) {
                Hotspot.hotspotLog(TAG, "profile database is unavailable");
            } else {
                /* First look for the ssid in the internal profile db */
                HotspotDB hsDb = openHotspotDB();
                if (hsDb != null) {
                    try {
                        HotspotProfile profile = getProfile(hsDb, ssid,
                                canonicalSsid);
                        rc = (profile != null);
                        if (rc) {
                            if (mHotspot.hotspotEasywifiNetworkIsEnabled()) {
                                /* With the EasyWi-Fi network enabled every profile counts */
                                rc = true;
                            } else if (profile.cpid == EWFN_CPID) {
                                /* Otherwise the EasyWi-Fi network is treated as not in db */
                                rc = false;
                            } else if (profile.cpid != 0) {
                                rc = true;
                            } else {
                                /* Unresolved profiles only count with an external db */
                                rc = hsDb.usingExternal();
                            }
                        }
                    } catch (Exception e) {
                        rc = false;
                        Hotspot.hotspotLog(TAG, "isInProfileDb(" +
                                ssid.toString() + ", " + canonicalSsid +
                                "): " + e);
                    } finally {
                        // The database is closed on every path, including when the lookup throws.
                        hsDb.dbClose();
                    }

                }
            }

        }

        return rc;
    }

    private boolean isInProfileDb(String ssidString) {
        return isInProfileDb(ssidString, false);
    }

    private boolean isSecureConfigInRange() {

        // Find all ssids from this provider in range
        List<ScanEntry> hsNets = getFilteredScanResults();
        // No scan results means no secure network is in range.
        if (hsNets == null) return false;

        for (ScanEntry entry : hsNets) {

            // This returns true for the first secure network in range that also has a saved
            // configuration, matched by canonical SSID.
            if (CoreUtils.hasSecureCapabilities(entry.capabilities)) {
                WifiConfiguration config = getConfiguredNetwork(entry.ssid, true);
                if (config != null) return true;
            }
        }

        return false;
    }

    private static boolean isSecureConfiguration(WifiConfiguration config) {
        boolean result = true;
        BitSet keyManagement = config.allowedKeyManagement;

        // A configuration is insecure only when it allows key management NONE and has neither a
        // pre-shared key nor any WEP key. Every other key management scheme counts as secure.
        if (keyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            result = false;
            if (config.preSharedKey != null) result = true;

            for (String wepKey : config.wepKeys) {
                if (wepKey != null) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private boolean isSecureFromSystemService() throws SecurityUnknownException {
        return isSecureFromSystemService(null);
    }

    private boolean isSecureFromSystemService(String ourSsid) throws SecurityUnknownException {
        boolean  			result = false;
        WifiManager 		wm;

        Hotspot.hotspotLog(TAG, "Trying to get current network from System Service WiFi manager");
        try {

            Object service = getSystemService(WIFI_SERVICE);
            if (service != null) {
                if (service instanceof WifiManager) {
                    wm = (WifiManager)service;
                    String ssid, searchSsid;
                    if (ourSsid != null) ssid = ourSsid;
                    else ssid = wm.getConnectionInfo().getSSID();
                    searchSsid = ssid;

                    Hotspot.hotspotLog(TAG, "Searching for ssid " + searchSsid);
                    // Saved configurations are checked before scan results, so a saved network is
                    // judged by its stored security, not by what it advertises.
                    List<WifiConfiguration> conf = wm.getConfiguredNetworks();
                    if (conf != null) {
                        for (WifiConfiguration config : conf) {
                            if (config.SSID.compareTo(searchSsid) == 0) {
                                int security;
                                String[]	secString = { "NONE", "WEP", "EAP", "PSK" };

                                security = getSecurity(config);
                                Hotspot.hotspotLog(TAG, "The ssid " + searchSsid + " is in network list " +
                                        " -  security =" + ((security > 0 && security < 4) ? secString[security] : secString[0]));
                                return (security > 0);
                            }
                        }
                    }

                    List<ScanResult> scanResults = wm.getScanResults();

                    if (scanResults != null) {
                        for (ScanResult scan : scanResults) {
                            Hotspot.hotspotLog(TAG, "scan list ssid '" + scan.SSID + "'");
                            if (scan.SSID.compareTo(searchSsid) == 0) {
                                try {
                                    Hotspot.hotspotLog(TAG, scan.capabilities);
                                    // When several capabilities are advertised, PSK is checked
                                    // first, then EAP, then WEP.
                                    if (scan.capabilities.contains("PSK")) {
                                        hotspotLogExt(TAG, scan.SSID + " is secure - WPA[2]/PSK");
                                        result = true;
                                    } else if (scan.capabilities.contains("EAP")) {
                                        hotspotLogExt(TAG, scan.SSID + " is secure - EAP");
                                        result = true;
                                    } else if (scan.capabilities.contains("WEP")) {
                                        hotspotLogExt(TAG, scan.SSID + " is secure - WEP");
                                        result = true;
                                    } else {
                                        hotspotLogExt(TAG, "Insecure");
                                        result = false;
                                    }
                                } finally {
                                    // The scan list is refreshed whether or not reading the
                                    // capabilities threw.
                                    getScanList().update(scanResults);
                                }

                                return result;
                            }
                        }
                    }

                    Hotspot.hotspotLog(TAG, "The ssid '" + searchSsid + "' not in list");
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        // Reached when the SSID is in neither the configured list nor the scan list, or when any
        // step threw. Callers get an exception rather than a false "insecure".
        throw new SecurityUnknownException();
    }

    public static boolean isSignupComplete(Context context) {
        boolean signupComplete = false;

        // This reads the "hotspot" preferences file, not PREFS_NAME. A missing value means signup
        // is incomplete.
        SharedPreferences prefs = context.getSharedPreferences("hotspot", MODE_PRIVATE);
        signupComplete = prefs.getBoolean("signup-complete", false);

        return signupComplete;
    }

    private boolean isVpnNetworkAllowed(SSID ssid, String bssid) throws SecurityUnknownException {

        boolean isAllowed;
        String networkTypeStr = getVpnPolicyNetworkType();
        Hotspot.hotspotLog(TAG, "networkTypeStr = " + networkTypeStr);

        // An unrecognized network type allows nothing. Because of short-circuiting, "all" skips
        // the database and security lookups. A SecurityUnknownException from isSecure propagates
        // to the caller.
        isAllowed =
                (networkTypeStr.equals("all")
                        || (networkTypeStr.equals("cvn") && isInProfileDbAlt(ssid, bssid))
                        || (networkTypeStr.equals("open") && !isSecure(ssid, bssid))
                        || (networkTypeStr.equals("open-or-cvn") && (!isSecure(ssid, bssid) || isInProfileDbAlt(
                        ssid, bssid))));

        return isAllowed;
    }

    private boolean isVpnPolicyEnabled() {
        return mHotspotPolicy.getValueBoolean("safetynet-enabled");
    }

    private void onEulaChange(Intent intent) {
        int tcState = getGlobalTCState();

        // A value of 1 means accepted and -1 means declined. Any other value is the initial state.
        if (tcState == 1) {
            Hotspot.hotspotLog(TAG, "User has accepted the EULA -- RPT_TOS_EVENT");
            mAnalyticsReporter.setValue("tos", System.currentTimeMillis());
            HotspotNotificationManager.getInstance().hideGlobalTCNotification();
        } else if (tcState == -1) {
            Hotspot.hotspotLog(TAG, "User has DECLINED the EULA ");
            HotspotNotificationManager.getInstance().hideGlobalTCNotification();
        } else {
            Hotspot.hotspotLog(TAG, "EULA state is initial (neither accepted nor declined) ");

            boolean shown = intent.getBooleanExtra("displayed", false);
            setEulaScreenDisplayedState(shown);
            cancelEULANoticeAlarm();

            if (shown) {
                /* The EULA screen has been shown, so clear any pending notification. */
                HotspotNotificationManager.getInstance().hideGlobalTCNotification();
            } else {
                HotspotNotificationManager.getInstance().showGlobalEULA();
            }

            // Only the initial state resets stats, enables the EasyWi-Fi network locally and
            // checks for automatic signup.
            mSessionReporter.resetStats();
            mHotspot.hotspotEasywifiNetworkEnableLocally();

            checkAutoSignup();

            // A periodic radio check is scheduled only when Wi-Fi is off or unknown and the policy
            // enables it.
            if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                mHotspotRadioControl.schedulePeriodicRadioControlCheck();
            }
        }
    }

    private HotspotDB openHotspotDB() {
        return openHotspotDB(false);
    }

    /**
     * The caller owns the returned database and must call dbClose. The developer database is
     * opened in private mode.
     */
    private synchronized HotspotDB openHotspotDB(boolean devDb) {
        HotspotDB db = new HotspotDB(mContext, devDb);
        if (devDb) {
            db.dbOpen(Context.MODE_PRIVATE);
        } else {
            db.dbOpen();
        }

        return db;
    }

    private String packageVersion() {
        String version = "unavailable";
        try {
            Context context = getApplicationContext();
            String pkg = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_META_DATA);
            // This produces versionName followed by versionCode in parentheses, for example "2.1
            // (45)". It stays "unavailable" if the lookup fails.
            version = String.format("%s (%d)", info.versionName,
                    info.versionCode);
        } catch (Exception e) {
        }

        return version;
    }

    private String permissionState(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                ? "granted"
                : "not-granted";
    }

    private final Intent processCompleteRegistrationState() {
        mSessionReporter.setRegistration(true);

        SharedPreferences preferences = mContext.getSharedPreferences("hotspot", MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("device-id", getTelephonyDeviceId());
        editor.commit();

        mHotspot.hotspotDisconnect(false);
        setSignupComplete(true);

		/* Update the local profile db after signup, a retry will happen in 2 mins if it fails */
        Thread t = new Thread() {
            private void update(int tries) throws InterruptedException {

                // There are at most 3 attempts, with a 120000 ms (2 min) sleep after each failure.
                // Three failures take about 6 min before this message is logged.
                if (tries <= 0) {
                    Hotspot.hotspotLog(TAG, "Exceeded [" + 3 + "] attempts to download the plist");
                } else {

                    Hotspot.CoreConfiguration config =
                            initializeCoreConfig();

                    if (!mHotspot.doConfigUpdate(config)) {
                        Thread.sleep(TWO_MINUTES);

                        Hotspot.hotspotLog(TAG, "Attempting to re-down load plist");
                        update(tries - 1);
                    }
                }
            }

            @Override
            public void run() {
                try {

                    update(3);
                } catch (InterruptedException e) {
                    // An interrupt during a sleep ends all further retries.
                    Hotspot.hotspotLogStackTrace(TAG, e);
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    HotspotService.signalWaitObject();
                }
            }
        };

        // The counter goes up before the thread starts, so a waiter cannot see zero while the
        // update is still pending.
        mOutstandingThreads.incrementAndGet();
        t.start();

        // Registration is marked as no longer pending and the scheduler runs without waiting for
        // the profile download.
        mRegistrationResultPending = false;
        runSchedulerNow(true);

        /* Tell observers that the device has been registered. */
        return new Intent("com.ixvirio.hotspot.deviceRegistered");
    }

    private void processFix() {
        // A fix older than 60000 ms (1 min) is discarded. For example, a fix 45000 ms old is used.
        if (mLastFix == null) {
			/* There is no last fix, so we'll do nothing */
        } else {
            long age = System.currentTimeMillis() - mLastFix.getTime();
            if (age > MAX_FIX_AGE) {
                Hotspot.hotspotLog(TAG, "discarding old fix " + age + "ms");
            } else {
                Hotspot.hotspotLog(TAG, "have recent fix " + age + "ms");
					/* Use potentially current hotspot list to search for near-by APs */
                buildLocationReport(getFilteredScanResults());
            }
        }
    }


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
            if ((mCurrentStatus != HOTSPOT_STATUS_ONLINE) &&
                    (mCurrentStatus != HOTSPOT_STATUS_CELLULAR)) {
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
        Hotspot.hotspotLog("HotspotService", "Removed network netId = " + wc.networkId + " ssid = " + wc.SSID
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
            setCurrentStatus(HOTSPOT_STATUS_ERROR);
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
        mCurrentStatus = sharedPrefs.getInt("current-status", HOTSPOT_STATUS_ERROR);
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
        if (getRegState() != Hotspot.REGISTRATION_PENDING)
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
                        handleHotspotState(LOGIN_FAILED, intent);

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
                } else if (msg.what == ON_START_MSG) {
                    onHandleIntent((Intent) msg.obj, msg.arg1);
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == ON_RECEIVE_MSG) {
                    mBroadcastReceiver.handleIntent(mContext, (Intent) msg.obj);
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == STOP_LOOPER_MSG) {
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
        m.what = STOP_LOOPER_MSG; // stop self
        m.arg1 = startId;
        mMq.enqueue(m);
    }

  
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
              Hotspot.hotspotLog("HotspotService", Log.INFO, "Not blacklisting " + ssid);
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
                if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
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
                               && ((mCurrentStatus == HOTSPOT_STATUS_CELLULAR) || !CoreUtils.isWifiConnected(mContext, null))) {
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


    public  int  getEWFNCPID ( ) {
        return ( EWFN_CPID);
    }

    String getLastVersion( ) {
        return (getShared("LAST_VERSION", ""));
    }

    /**
     * @return get log file name based on application name
     */
    public String getLogFileName() {
        // An app_name of "My App" gives "my_app.txt". toLowerCase uses the default locale.
        String fileName = ResourceHelper.getString(mContext, "app_name").toLowerCase().replace(" ", "_") + ".txt";
        return fileName;
    }

    /**
     * @return context of self
     */
    public final Context getContext() {
        return mContext;
    }


    public IntelligentNetworkManager getIntelligentNetworkManager() {
        return mIntelligentNetworkManager;
    }

    public HysteresisHelper getWifiConnectivityOverride() {
        return mWifiConnectivityOverride;
    }

    public HotspotQoE.WifiQoEOverride getWifiQoEOverride() {
        return mWifiQoEOverride;
    }

    public HotspotQoE getHotspotQoE() {
        return mHotspotQoE;
    }

    public String getCurrentSsid() {
        return mCurrentSsid;
    }

    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    public LocationListener getLocationListener() {
        return mLocListener;
    }

    public String getLocationBssid() {
        return mLocationBssid;
    }

    public boolean getInitialQosTest() {
        return mInitialQoSTest;
    }

    public LocationManager getLocationManager() {
        return mLm;
    }

    public AtomicInteger getOutstandingThreads() {
        return mOutstandingThreads;
    }

    public HotspotStatistics getHotspotStatistics() {
        return mHotspotStatistics;
    }

    public int getCurrentStatus() {
        return mCurrentStatus;
    }

    public Hotspot getHotspot() {
        return mHotspot;
    }

    public HotspotAnalytics getHotspotAnalytics() {
        // Created lazily on first use without synchronisation, so it is meant for one thread, such
        // as the main looper.
        if (mAnalytics == null) {
            mAnalytics = HotspotUtil.selectHotspotAnalytics(getInstance());
        }
        return mAnalytics;
    }

    public HotspotConnectionHistory getHotspotConnectionHistory() {
        return mHotspotConnectionHistory;
    }

    public HotspotPolicy getHotspotPolicy() {
        return mHotspotPolicy;
    }

    public HotspotRadioControl getHotspotRadioControl() {
        return mHotspotRadioControl;
    }

    public HotspotScheduler getHotspotScheduler() {
        return mHotspotScheduler;
    }

    public HotspotSessionReporter getHotspotSessionReporter() {
        return mSessionReporter;
    }

    public VpnControllerPwf getVpnPwfController() {
        return mVpnControllerPwf;
    }

    public long getHotspotServiceAccumulatedWaitTime() {
        // 0 when nothing has been stored. It reads the same "hotspotservice" file as the getShared
        // helpers.
        return (mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE)
                .getLong("hotspot-service-accumulated-wait-time", 0L));
    }

    public long getHotspotServiceCreationTime() {
        return (mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE)
                .getLong("hotspot-service-creation-time", 0L));
    }

    /**
     * @return the T&C network, or null if no T&C network is known
     */
    public SSID getTCSsid() {
        // Both SSID and BSSID are needed; if either is missing the result is null.
        if ((mTCSsid != null) && (mTCBssid != null)) {
            return (new SSID(mTCSsid, mTCBssid));
        }
        return (null);
    }

    public Looper getServiceLooper() {
        return (getMainLooper());
    }

    public ScanList getScanList() {
        return (new ScanList(this));
    }

    public WiFiManager getWiFiManager() {
        // Selected lazily on first use.
        if (mWm == null) {
            selectWiFiManager();
        }
        return mWm;
    }

    /**
     * From API 23 the WiFi network is found by going through all networks,
     * before that by a network callback.
     */
    Network getWiFiNetwork(ConnectivityManager manager) {
        // The second branch covers API levels below 23.
        if (Build.VERSION.SDK_INT >= 23) {
            return (getWifiNetworkByParsingAllNetworks(manager, 1));
        }
        return (getWiFiNetworkUsingNetworkCallback(manager));
    }

    /**
     * @return true if the device is roaming, false if unknown
     */
    public boolean getRoaming() {
        // Any exception counts as not roaming, so false means either not roaming or unknown.
        boolean roaming = false;
        try {
            roaming = new TelephonyManager(this).isNetworkRoaming();
        } catch (Exception e) {
        }
        return (roaming);
    }

    /**
     * @param ssid   the network SSID
     * @param secure true to look for a secure configuration
     * @return the matching configured network, or null if none
     */
    public WifiConfiguration getConfiguredNetwork(SSID ssid, boolean secure) {
        if (ssid == null) {
            return (null);
        }
        // mWm is read directly rather than through getWiFiManager(), so it must already be
        // selected. A null ssid or a null list gives null. The first configuration whose hex SSID
        // and security both match is returned.
        List<WifiConfiguration> configuredNetworks = mWm.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return (null);
        }
        String ssidString = ssid.getString();
        for (WifiConfiguration configuration : configuredNetworks) {
            if ((configuration != null) && (configuration.SSID != null)
                    && ssidString.equals(HotspotUtil.hexSSID(configuration.SSID))
                    && (isSecureConfiguration(configuration) == secure)) {
                return (configuration);
            }
        }
        return (null);
    }

    /**
     * @param secure true to count secure configurations, false for the others
     * @return number of configured networks with the given security
     */
    int getNumNetworks(boolean secure) {
        int count = 0;
        List<WifiConfiguration> configuredNetworks = mWm.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuration : configuredNetworks) {
                if (isSecureConfiguration(configuration) == secure) {
                    count++;
                }
            }
        }
        return (count);
    }

    /**
     * @return true if global T&C are not required or have been accepted
     */
    public boolean getGlobalTCAccepted() {
        // Only a stored 1 counts as accepted. 0 (no response, also the default) and -1 (declined)
        // both give false.
        return (!ResourceHelper.getBoolean(mContext, "global_tc_required")
                || (getSharedPreferences("hotspotservice", MODE_PRIVATE)
                        .getInt("global-tc-accepted", 0) == 1));
    }

    /**
     * @return -1 declined, 0 no response, 1 accepted (or not required)
     */
    protected int getGlobalTCState() {
        if (!ResourceHelper.getBoolean(mContext, "global_tc_required").booleanValue()) {
            return (1);
        }
        // The stored value is returned as is. Values other than -1, 0 and 1 are reported as
        // "undefined" by getGlobalTCStateString().
        return (getSharedPreferences("hotspotservice", MODE_PRIVATE).getInt("global-tc-accepted", 0));
    }

    protected String getGlobalTCStateString() {
        switch (getGlobalTCState()) {
            case -1:
                return ("declined");
            case 0:
                return ("no-response");
            case 1:
                return ("accepted");
            default:
                return ("undefined");
        }
    }

    public void handleWifiDisabled() {
        // WiFi is off, so QoS state, scan results, the current network and scheduled scans are
        // dropped before the disable is classified.
        mHotspotQoE.resetQosScore();
        mHotspotQoE.resetQos();
        mHotspotQoE.resetWiFiStats();
        mHotspotQoE.resetMobileStats();
        cancelQosTest();
        setCurrentNetwork(null, null);
        getScanList().clear();
        mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);
        Hotspot.hotspotLog("HotspotService", "X-Radio clear wifi enable connection period");
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();
        HND.getInstance().cancelHNDNotificationAndDialog();
        if (isVpnPolicyEnabled()) {
            mVpnControllerPwf.vpnDisconnect();
        }
        Hotspot.hotspotLog("HotspotService", "WiFi disabled");
        setDisconnectOccurred();
        Hotspot.hotspotLog("HotspotService", "canceling scan tasks (wifi disabled)");
        cancelScanTask();

        WiFiManager wifiManager = mWm;
        // A tethering access point or airplane mode also turns station WiFi off, so in those
        // states nothing here runs: no disable is counted, no back-off is set and no location
        // trigger is scheduled.
        if (((wifiManager == null) || !wifiManager.isWifiApEnabled())
                && !HotspotRadioControl.isAirplaneMode(mContext)) {

            // Every counted disable goes to exactly one counter, chosen by the app-disabled flag.
            if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
                mHotspotRadioControl.setWifiDisabledByAppCount(
                        mHotspotRadioControl.getWifiDisabledByAppCount() + 1);
            } else {
                mHotspotRadioControl.setWifiDisabledByUserCount(
                        mHotspotRadioControl.getWifiDisabledByUserCount() + 1);
            }

            if (mHotspotRadioControl.isRadioControlOn()) {
                if (!HotspotRadioControl.isWifiAppDisabled(mContext)) {
                    mHotspotRadioControl.userDisabledWifi(mContext);
                    Hotspot.hotspotLog("HotspotService", "X-Radio Wifi disabled by user");
                    HotspotRadioControl.setWifiUserDisabled(mContext, true);
                    if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                        // The app timeout is cleared first so that only the user timeout governs
                        // when WiFi may be re-enabled.
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mHotspotRadioControl.setWifiDisabledTimeoutPeriod();
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio User manually disabled wifi, will not enable until "
                                        + new Date(mHotspotRadioControl.getWifiDisabledTimeoutPeriod()));
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    } else {
                        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
                    }
                } else {
                    mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
                    // mIntentDisabledWifi is one-shot and is cleared once consumed. Neither an
                    // intent nor a power event applies the app back-off; any other app disable
                    // does.
                    if (mIntentDisabledWifi) {
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mIntentDisabledWifi = false;
                    } else if (mHotspotRadioControl.wifiDisabledAtPowerEvent()) {
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio Application disabled wifi based on power event, no back off applied");
                    } else {
                        mHotspotRadioControl.setWifiAppDisabledTimeoutPeriod();
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio Application disabled wifi, will not enable until "
                                        + new Date(mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod()));
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    }
                }
            }

            HotspotRadioControl.setWifiAppEnabled(mContext, false);
            if (!HotspotRadioControl.isAirplaneMode(mContext)
                    && ((mWm == null) || !mWm.isWifiApEnabled())) {
                resetScanCounters();
            }

            /* earliest time at which wifi may be enabled again, 0 if none */
            long disabledTimeout;
            // Earliest time WiFi may come back on. This is the app back-off when the app turned
            // WiFi off, otherwise the user back-off when user disabling is enabled, otherwise 0
            // for no limit.
            if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
                disabledTimeout = mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
            } else if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                disabledTimeout = mHotspotRadioControl.getWifiDisabledTimeoutPeriod();
            } else {
                disabledTimeout = 0L;
            }

            if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()
                    && !HotspotRadioControl.isAirplaneMode(mContext)
                    && !HotspotRadioControl.isAPMode(mContext)
                    && autoConnectEnabled() && !passiveMode()
                    && !mHotspotRadioControl.belowNecessaryBatteryLevel()
                    && (mHotspotConnectionHistory != null)
                    && !mHotspotConnectionHistory.isDisabled()
                    && !mHotspotConnectionHistory.isEmpty()) {

                HotspotConnectionHistory.WifiEnablerTask task =
                        new HotspotConnectionHistory.WifiEnablerTask(true, this);
                long nextScheduleTime = task.getNextScheduleTime();
                if (nextScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                    HotspotScheduler.HotspotSchedulerItem schedulerItem = task.getSchedulerItem();
                    // A pending back-off wins over the task's own next time. The enabler task then
                    // fires at the end of the back-off rather than earlier.
                    if (disabledTimeout > 0L) {
                        mHotspotScheduler.rescheduleItem(schedulerItem.getType(), disabledTimeout);
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio Location Trigger: scheduling task for " + new Date(disabledTimeout));
                    } else {
                        mHotspotScheduler.rescheduleItem(schedulerItem, nextScheduleTime);
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio Location Trigger: scheduling task for " + new Date(nextScheduleTime));
                    }
                    // Attempt and back-off periods restart only when a valid schedule time was
                    // found.
                    mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                    mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
                } else {
                    Hotspot.hotspotLog("HotspotService", "invalidate schedule time for WifiEnablerTask");
                }
            }
        }
    }

    public void handleWifiEnabled() {
        setCurrentNetwork(null, null);
        mLoginRunning = false;
        mHotspotQoE.resetWiFiStats();
        mHotspotQoE.resetMobileStats();
        mHotspotQoE.resetQosScore();
        mIntentDisabledWifi = false;
        mHotspotRadioControl.setWifiDisabledAtPowerEvent(false);
        getScanList().clear();
        trimPreferredList(-1, true);

        // mClearBlacklist is reset after it is handled, whether or not the blacklist was actually
        // cleared, so a request is honoured at most once.
        if (mClearBlacklist) {
            // With none of the disabling filters active, the blacklist is always cleared. With any
            // of them active, it is cleared only when WiFi was not turned on by the app.
            if (!mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")
                    && !mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low")
                    && !mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (2)");
                clearBlacklist();
            } else if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (1)");
                clearBlacklist();
            } else {
                Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (1)");
            }
            setClearBlacklist(false);
        } else {
            Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (2)");
        }

        // A user enable also resets the last trigger and connection type to 0.
        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
            mHotspotRadioControl.setWifiEnabledByAppCount(
                    mHotspotRadioControl.getWifiEnabledByAppCount() + 1);
        } else {
            mHotspotRadioControl.setWifiEnabledByUserCount(
                    mHotspotRadioControl.getWifiEnabledByUserCount() + 1);
            mHotspotRadioControl.setLastTriggerType(0);
            mHotspotRadioControl.setLastConnectionType(0);
        }
        // WiFi is on, so the periodic radio check and any pending enabler task are no longer
        // needed.
        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);

        // Scanning is scheduled only when not already connected to WiFi.
        if (!CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService", "handleWifiEnabled scheduling scanning");
            scheduleScanTask(true);
        }
        activeQosTest();

        if (mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")
                || mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low")
                || mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
            if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by user");
                Hotspot.hotspotLog("HotspotService", "X-Radio clear wifi enable connection period");
                mHotspotRadioControl.clearWifiEnableConnectionPeriod();
            } else {
                Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by app");
            }
            // Both disabled flags and both timeouts are cleared whoever enabled WiFi.
            HotspotRadioControl.setWifiAppDisabled(mContext, false);
            HotspotRadioControl.setWifiUserDisabled(mContext, false);
            mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
            mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
        }

        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()
                && (mHotspotConnectionHistory != null)
                && !mHotspotConnectionHistory.isDisabled()) {
            mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
            mHotspotConnectionHistory.clearUnAcceptableLocationBackoffPeriod();
            mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
            mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
        }
    }

    public boolean haveLocationPermission() {
        // Up to API 22 permissions are granted at install time, so these checks pass there. The
        // short circuit keeps checkSelfPermission, which exists from API 23, from being called on
        // older levels. 0 is PERMISSION_GRANTED.
        return ((Build.VERSION.SDK_INT <= 22)
                || (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0));
    }

    public boolean havePhoneStatePermission() {
        // ContextCompat performs the check on every API level.
        return (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == 0);
    }

    public boolean haveScanPermission() {
        // Scanning accepts either fine or coarse location, while haveLocationPermission() needs
        // fine.
        return ((Build.VERSION.SDK_INT <= 22)
                || (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0)
                || (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0));
    }

    /**
     * On a version change keep the old log files under a time stamped name.
     */
    void initLog() {
        // A first run, seen as an empty stored version, also moves the logs. For example, at
        // 1700000000 seconds "my_app.txt" becomes "my_app_1700000000.txt". The version is stored
        // only after the moves, so an interruption before that repeats them on the next start.
        String lastVersion = getLastVersion();
        if (lastVersion.isEmpty() || !lastVersion.equals(Hotspot.hotspotVersion())) {
            Long seconds = System.currentTimeMillis() / 1000L;
            moveLogInSDRoot(getLogFileName(),
                    getLogFileName().replace(".txt", "_" + seconds.toString() + ".txt"));
            moveLogInSDRoot("ds_eval_mode.txt",
                    "ds_eval_mode.txt".replace(".txt", "_" + seconds.toString() + ".txt"));
            setLastVersion(Hotspot.hotspotVersion());
        }
        convertLogFileName();
    }

    public void initUsageSummary() {
        Hotspot.hotspotLog("HotspotService", "Initializing usage summary alarms");
        scheduleDailyAlarm();
        scheduleWeeklyAlarm();
        scheduleMonthlyAlarm();
    }

    public void initWifiScan() {
        // The static selector is used, so this works even before mWm has been selected. A null
        // manager skips the scan.
        WiFiManager manager = HotspotRadioControl.selectWiFiManager(mContext);
        if (manager != null) {
            Hotspot.hotspotLog("HotspotService", "initWifiScan: doing one-off scan to get latest results ");
            manager.startScan();
        }
    }

    /**
     * @param ssid the network SSID
     * @return true if the specified SSID is a carrier preferred network
     */
    public boolean isCarrierPreferred(SSID ssid) {

        // The policy value is a comma separated list whose entries are trimmed before comparison,
        // so "NetA, NetB" matches NetB. A null or blank value gives false. ssid must be non-null
        // whenever the list has entries.
        String partnerNetworks = mHotspotPolicy
            .getValueString("preferred-partners-networks");
        if ( (partnerNetworks != null)
         &&  (partnerNetworks.trim().length() != 0) ) {

            String[] preferredArray = partnerNetworks.trim().split(",");
            for (int i = 0; i < preferredArray.length; i++) {
                if (ssid.equals(preferredArray[i].trim())) {
                    return (true);
                }
            }
        }
        return (false);
    }

    public boolean getVpnRegistered() {
        // False until registration is stored.
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        return (prefs.getBoolean(
                "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED",
                false));
    }

    /**
     * All getShared overloads read the "hotspotservice" preferences, so keys are shared with the
     * other getters here.
     */
    public boolean getShared(String stat, boolean defaultValue) {
        return (getSharedPreferences("hotspotservice", MODE_PRIVATE).getBoolean(stat, defaultValue));
    }

    public String getShared(String stat, String defaultValue) {
        return (getSharedPreferences("hotspotservice", MODE_PRIVATE).getString(stat, defaultValue));
    }

    public long getShared(String stat, long defaultValue) {
        return (getSharedPreferences("hotspotservice", MODE_PRIVATE).getLong(stat, defaultValue));
    }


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
                Hotspot.hotspotLog("HotspotService", Log.INFO, "Carrier Preferred - assumed open");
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
                            if ((wc != null) && (wc.SSID != null) &&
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
                (mMobile.getSubtype() == android.telephony.TelephonyManager.NETWORK_TYPE_LTE);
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
                if ((wc != null) && (wc.SSID != null) && (wc.status != WifiConfiguration.Status.DISABLED) &&
                        ssid.equals(HotspotUtil.hexSSID(wc.SSID))) {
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
                    if ((wc != null) && (wc.SSID != null)
                            && ssid.equals(HotspotUtil.hexSSID(wc.SSID))) {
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
                    if ((wc != null) && (wc.SSID != null)
                            && ssid.equals(HotspotUtil.hexSSID(wc.SSID))) {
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
                Hotspot.hotspotLog("HotspotService", Log.INFO, "Network " + ssid + "Carrier Preferred - assumed open");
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
                return (getRegState() == Hotspot.REGISTRATION_COMPLETE);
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
		mWifiConnectivityOverride = new HysteresisHelper();
		mHotspotPolicy.addOverride(mWifiConnectivityOverride);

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
			android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony != null) {
				// This registration is undone in onDestroy with LISTEN_NONE. Any failure is logged
				// and does not stop startup.
				telephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				LteStrengthMonitor.start(this);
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

	@Override
	public void onDestroy() {
		Hotspot.hotspotLog("HotspotService", "onDestroy");

		Blackhole.getInstance().destroy();

		/* symmetric unregister telephony listener - see onCreate */
		try {
			android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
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


    /**
     * Handles one service intent, choosing the work by its action string. A null action is handled
     * as Login. Any action that doesn't match is ignored but still reaches the final startId and
     * wake-up steps. Every exception is logged and swallowed, which also skips those final steps.
     */
    protected void onHandleIntent(Intent intent, int startId) {
        try {
            // Always reload the EULA notice state
            SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
            mEulaNoticeDisplayed = sp.getBoolean("eula-notice-displayed", false);

            int field;

            String action = intent.getAction();

            // Check to see if global EULA has been accepted, if not, alert the user
            if (!getGlobalTCAccepted() && !mEulaNoticeDisplayed) {
                HotspotNotificationManager nm = HotspotNotificationManager.getInstance();
                nm.showGlobalEULA();
            }

            if (action == null) {
                Hotspot.hotspotLog("HotspotService", "null action");
                // A start intent with no action therefore behaves like an explicit Login.
                action = "com.ixvirio.hotspot.HotspotService.Login";
            }

            // Send any pending aggregate report
            if (handleAggregateReport()) {
                hotspotAggregateReport();
            }

            Hotspot.hotspotLog("HotspotService", "onStart: " + action);

            if (action.equals("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired")) {
                runSchedulerNow(false);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {
                boolean upgrade = intent.getBooleanExtra("upgrade", false);

                if (upgrade) {
                    // On upgrade the current session is dropped before the new login request is
                    // set.
                    mHotspot.hotspotDisconnect(true);
                }
                boolean manualLogin = intent.getBooleanExtra("manual_login", false);
                // Set before setHotspotLogin so that login uses the bypass value from this intent.
                setBypassBlacklist(manualLogin);
                Hotspot.hotspotLog("HotspotService", "external login set bypassBlacklist to " + manualLogin);
                setHotspotLogin("Service Login");
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AlarmTask")) {
                String task_string = intent.getStringExtra("task");
                Hotspot.hotspotLog("HotspotService", Log.INFO, "SERVICE ALARM TASK : " + task_string);
                doAlarmTask(intent);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
                setHotspotLogout();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
                setDisconnectOccurred();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
                setProfileUpdate();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
                setLocationAvail();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
                mNetworkStateChange.set(true);
                mMobileStateChange.set(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.WifiNetworkState")) {
                NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                // The info is stored before the flag is raised, so the new info is already in
                // place once the flag reads true.
                mNetworkStateChangeInfo = ni;
                Hotspot.hotspotLog("HotspotService", "Setting mNetworkStateChange to true");
                mNetworkStateChange.set(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
                // Falls back to 4 when the sender left the extra out.
                field = intent.getIntExtra("wifi_state", 4);
                HotspotConnectivityManager hcm = HotspotConnectivityManager.getInstance();
                hcm.setWiFiState(field);

                // run the scheduler to see if we need to start
                // scanning
                // or connecting state changes.
                runSchedulerNow(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
                clearBlacklist();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {
                boolean permanent = intent.getBooleanExtra("permanent", false);
                blacklistCurrentConnection(permanent);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");
                boolean permanent = intent.getBooleanExtra("permanent", false);

                Hotspot.hotspotLog("HotspotService", "Processing intent SERVICE_ADD_BLACKLIST");

                // One identifier is enough to act on a named network. Only when both are null does
                // it fall back to the current connection. With permanent set, the network is
                // disabled instead of being blacklisted.
                if (ssid != null || bssid != null) {
                    if (permanent) {
                        doDisableNetwork(ssid, bssid);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "Black listing because requested to do so by an intent");
                        addToBlacklist(ssid, bssid);
                    }
                } else
                    blacklistCurrentConnection(permanent);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");
                boolean blacklist = intent.getBooleanExtra("blacklist", false);

                doConnectTo(ssid, bssid, blacklist);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
                // disconnect any existing network and disable it.

                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");

                doDisableNetwork(ssid, bssid);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");

                deleteFromBlacklist(ssid, bssid);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
                // Acts only when all three T&C fields are set. Otherwise the intent does nothing.
                // The network is blacklisted before the notification is shown.
                if (mTCSsid != null && mTCBssid != null && mTCBundle != null) {
                    Hotspot.hotspotLog("HotspotService", "Black listing because displaying T&C");

                    addToBlacklist(mTCSsid, mTCBssid);
                    HotspotNotificationManager nm = HotspotNotificationManager.getInstance();

                    int status_type = ResourceHelper.getId(mContext, "status_alert");
                    nm.displayTCNotification(selectMessage("old_hotspot_tc_notification",
                            "hotspot_tc_notification"), CoreUtils.unhexString(mTCSsid), status_type, mTCBundle);
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
                // Enable the easywifi network locally when asked to wake the service
                if (intent.getBooleanExtra("wake_service", false)) {
                    mHotspot.hotspotEasywifiNetworkEnableLocally();
                }
                // Check if service phone number update has happened.
                if (hasNumberChanged()) {
                    doHotspotRegister(Hotspot.REGISTRATION_START);
                    setSignupComplete(false);
                }

                // Handle wifi enabled triggers
                this.checkRCWifiTiggers();

                // Initiate radio monitor if wifi is not enabled.
                if ((mWm == null || !mWm.isWifiEnabled())
                        && this.mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                }

                WifiInfo wifiInfo = mWm.getConnectionInfo();
                if (wifiInfo != null) {
                    // Reconnects only when the supplicant is in DISCONNECTED. Any other state is
                    // left alone.
                    if (wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED)
                        this.reconnect();
                }

                // run the scheduler to see if we need to start
                // scanning or connecting state changes.
                runSchedulerNow(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
                onEulaChange(intent);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
                Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
                mDoingPassiveModeReport = true;
                setTestNetwork();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {
                this.mSessionReporter.onShutDown();
                this.mHotspotRadioControl.onShutDown();
                resetState();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
                resetState();
                setFirstScanProcessed(false);
                // Boot begins as though one report had already failed.
                setReportFailures(1); // initial state is seen as one failed
                                      // report.
                getScanList().clear();
                trimPreferredList(-1, true);
                // Clear the registration status if registration is not complete.
                if (getGlobalTCAccepted() && getRegState() != Hotspot.REGISTRATION_COMPLETE) {
                    SharedPreferences sp1 = mContext.getSharedPreferences("hotspot", 0);
                    SharedPreferences.Editor editor = sp1.edit();
                    saveString(editor, "registration-status", null);
                    editor.commit();
                }

                // Cancel notification if OFT SEEN is pending
                if (getGlobalTCAccepted() && mOftSeenStore.isNotificationPending()) {
                    HND hnd = HND.getInstance();
                    hnd.cancelHNDNotificationAndDialog();
                }

                // Adaptive auto connect: turn auto-connect back on at boot
                if (ResourceHelper.getBoolean(mContext, "use_adaptive_auto_connect_setting")) {
                    // commit writes synchronously, so auto-connect is stored before the next step
                    // runs.
                    getSharedPreferences("hotspotservice", 0).edit().putBoolean("auto-connect", true).commit();
                }

                // Clear the blacklist at every boot
                Hotspot.hotspotLog("HotspotService", "Boot complete: clearing blacklist");
                clearBlacklist();

                if (getGlobalTCAccepted()) {
                    mHotspotRadioControl.rebootRadioMonitorAlarm();
                }
                // Clear any wifi enable period related state information.
                mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                if (mHotspotConnectionHistory != null) {
                    mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                }

                // Because && binds tighter than ||, the T&C check guards only the manual-disabling
                // filter. The battery-low policy or user-disabling alone can satisfy the first
                // part. Wifi must also be off, or mWm null, and the periodic check must be
                // enabled.
                if (((getGlobalTCAccepted()
                        && mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")
                        || mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low"))
                        || mHotspotRadioControl.isRadioControlUserDisablingEnabled())
                        && (mWm == null || !mWm.isWifiEnabled())
                        && this.mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                    // The periodic check is scheduled only when the enable attempt returns false.
                    if (!(this.mHotspotRadioControl.triggerEnableWifi(2, false))) {
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    }
                }

                // Check to enable wifi on reboot
                if (getGlobalTCAccepted() && mHotspotPolicy.getValueBoolean("wifi-control-enable-at-reboot")
                        && mHotspotRadioControl.isRadioControlOn()) {
                    mHotspotRadioControl.triggerEnableWifi(8, false);
                }

                // Check if T&c is accepted and wifi is not
                // enabled, then start periodic monitor
                if (getGlobalTCAccepted() && (mWm == null || !mWm.isWifiEnabled())
                        && this.mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                }

                setEulaScreenDisplayedState(false);
                mEulaNoticeDisplayed = false;
                SharedPreferences sp3 = getSharedPreferences("hotspotservice", 0);
                SharedPreferences.Editor edit3 = sp3.edit();
                edit3.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
                edit3.commit();

                rebootEULANoticeAlarm();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")) {
                Hotspot.hotspotLog("HotspotService", "SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED: resetting notification ");
                mOftSeenStore.setNotificationPending(null, null, false);
                mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
                        mOftSeenStore.getPendingNotificationBSSID(), System.currentTimeMillis());
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")) {
                scheduleEULANoticeAlarm();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
                // Runs only while wifi is off, or mWm is null, and radio control is on.
                if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()) {
                    /*
                     * Power connected while wifi is off: trigger the wifi
                     * enable process.
                     */
                    Hotspot.hotspotLog("HotspotService", "X-Radio: Power connected, attempting to enable WiFi");
                    if (mHotspotRadioControl.triggerEnableWifi(2, false)) {
                        if (mHotspotPolicy
                                .getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                            mHotspotRadioControl.initializeRadioControlPowerDisconnectedScans();
                        }
                        // Recorded only after a successful enable. PowerDisconnected checks this
                        // flag before it turns wifi off.
                        mHotspotRadioControl.setWifiEnabledAtPowerEvent(true);

                        if (mHotspotRadioControl.isRadioControlUSBChargerEnabled()) {
                            mHotspotRadioControl.initializeRadioControlScans();
                        }
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected")) {
                /*
                 * Power disconnected: trigger the disable wifi process if wifi
                 * was enabled by the app and a power event and we are not
                 * connected.
                 */
                if ((mWm == null || mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()) {
                    // Wifi is disabled only when all three hold: the app enabled it, that happened
                    // at a power event, and no wifi connection is up.
                    if (HotspotRadioControl.isWifiAppEnabled(mContext) && mHotspotRadioControl.wifiEnabledAtPowerEvent()
                            && !CoreUtils.isWifiConnected(mContext, null)) {
                        /*
                         * If the policy asks for it, only disable wifi when the
                         * battery level is at or below the threshold.
                         */
                        Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was enabled by app and power event");
                        if (mHotspotPolicy
                                .getValueBoolean("wifi-control-check-battery-level-on-power-disconnect")) {
                            /*
                             * Get the battery level based on the last sticky
                             * broadcast for Intent ACTION_BATTERY_CHANGED
                             */
                            Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(
                                    Intent.ACTION_BATTERY_CHANGED));

                            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            // scale is a double, so level / scale below is a floating-point
                            // division and not truncated. For example, level 15 and scale 100 give
                            // 0.15, which becomes 15.0 percent.
                            double scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                            // When either extra is missing (-1) or scale is 0, nothing is done.
                            // Wifi stays on and the power-event flags are left as they were.
                            if (level >= 0 && scale > 0) {
                                double batteryPct = level / scale;
                                double batteryLevelPct = batteryPct * 100.0;
                                int batteryThreshold = mHotspotPolicy
                                        .getValueInteger("radio-control-battery-level-threshold");
                                // The threshold is inclusive. A level exactly at the threshold
                                // disables wifi.
                                if (batteryLevelPct <= batteryThreshold) {
                                    Hotspot.hotspotLog("HotspotService",
                                            "X-Radio: Power disconnected, disabling WiFi, battery level below threshold");
                                    mHotspotRadioControl.setWifiDisabledAtPowerEvent(true); // flag
                                                                                            // as
                                                                                            // disabled
                                                                                            // by
                                                                                            // power
                                                                                            // event
                                    mHotspotRadioControl.triggerDisableWifi(2);
                                    mHotspotRadioControl.setWifiEnabledAtPowerEvent(false); // reset
                                                                                            // the
                                                                                            // power
                                                                                            // event
                                                                                            // enable
                                                                                            // flag
                                    if (mHotspotPolicy
                                            .getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                                        mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
                                    }
                                    mHotspotRadioControl.cancelRadioControlScans();
                                } else {
                                    Hotspot.hotspotLog("HotspotService",
                                            "X-Radio: Power disconnected, not disabling WiFi, battery level above threshold");
                                }
                            }
                        } else {
                            // With the battery check off, wifi is left on. The power-event flag is
                            // still cleared, so a later PowerDisconnected won't disable wifi until
                            // another PowerConnected enables it.
                            Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected");
                            Hotspot.hotspotLog("HotspotService", String.format("X-Radio: %s is false, not disabling wifi",
                                    "wifi-control-check-battery-level-on-power-disconnect"));
                            mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
                            if (mHotspotPolicy
                                    .getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                                mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
                            }
                            mHotspotRadioControl.cancelRadioControlScans();
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "X-Radio: Power disconnected: Wifi was connected or was not enabled by app or was not enabled at power connected");
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    // A missing type is passed on as -1.
                    int type = intent.getIntExtra("type", -1);
                    boolean external = intent.getBooleanExtra("external", false);
                    if (mHotspotRadioControl.triggerEnableWifi(type, external)) {
                        // Only init scans if the signal based feature or the no
                        // service feature was enabled
                        if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled()
                                || mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
                            mHotspotRadioControl.initializeRadioControlScans();
                        }
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    // The flag is set before the disable is triggered.
                    mIntentDisabledWifi = true;
                    mHotspotRadioControl.triggerDisableWifi(11);
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")) {
                // track the number of scans for external trigger
                int externalTriggerScans = mHotspotPolicy
                        .getValueInteger("scan-list-hysteresis-valid-limit")
                        + mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;
                mHotspotRadioControl.setRemainingExternalTriggerScans(externalTriggerScans);
                mHotspotRadioControl.setInitialExternalTriggerScans(externalTriggerScans);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    /*
                     * Do not get Signal Strength while on WiMAX.
                     */
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // This early return still signals the service thread, but it skips the startId
                    // update at the end.
                    if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIMAX) {
                        checkServiceThread();
                        signalWaitObject();
                        return;
                    }

                    TelephonyManager tm = null;
                    boolean networkTypeGSM = false;
                    boolean isGSM = true;
                    boolean isLTE = false;

                    // Check if device can support telephony signal strength
                    // callbacks
                    try {
                        // This is the app's own TelephonyManager. The platform class is named in
                        // full further down. isGSM keeps its default of true until the network
                        // type is read.
                        tm = new TelephonyManager(mContext);
                        networkTypeGSM = tm.isNetworkTypeGSM();
                        isLTE = tm.isNetworkTypeLTE();
                        isGSM = networkTypeGSM;
                    } catch (ClassNotFoundException e) {
                        // no telephony support, bail out
                        checkServiceThread();
                        signalWaitObject();
                        return;
                    } catch (TelephonyManager.NetworkTypeUnknownException e1) {
                        // unknown network type, fall back on the phone type;
                        // bail out if the phone type is unknown too
                        try {
                            isGSM = tm.isPhoneTypeGSM();
                        } catch (TelephonyManager.PhoneTypeUnknownException e) {
                            checkServiceThread();
                            signalWaitObject();
                            return;
                        }
                    } catch (Throwable t) {
                        // fall back on the network type of the platform
                        // TelephonyManager
                        Object objref = null;
                        objref = getSystemService(Context.TELEPHONY_SERVICE);
                        if (objref != null) {
                            android.telephony.TelephonyManager mainTM = (android.telephony.TelephonyManager) objref;

                            int networkType = mainTM.getNetworkType();
                            // Maps the platform network type onto the two flags. LTE sets isLTE.
                            // The GPRS to HSPAP family sets isGSM. Everything else, including
                            // unknown and the CDMA/EVDO family, clears both, so the CdmaDbm extra
                            // is read below.
                            switch (networkType) {
                            case android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                isGSM = false;
                                isLTE = false;
                                break;
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
                                isGSM = false;
                                isLTE = false;
                                break;
                            case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
                                isGSM = false;
                                isLTE = true;
                                break;
                            case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
                            case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
                                isGSM = true;
                                isLTE = false;
                                break;
                            case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
                            default:
                                isGSM = false;
                                isLTE = false;
                                break;
                            }
                        } else {
                            // With no platform service, isGSM falls back to whatever was read
                            // before the failure. That is false if the first call itself threw.
                            isGSM = networkTypeGSM;
                        }
                    }

                    // A missing extra leaves -1, which is then compared against the threshold as
                    // if it were a reading.
                    int defaultSignal = -1;
                    if (isLTE) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for LTE device");
                        defaultSignal = -1;
                        defaultSignal = intent.getIntExtra("LteRsrp", defaultSignal);
                    } else if (isGSM) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
                        defaultSignal = -1;
                        defaultSignal = intent.getIntExtra("GsmSignalStrength", defaultSignal);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
                        defaultSignal = -1;
                        defaultSignal = intent.getIntExtra("CdmaDbm", defaultSignal);
                    }
                    /*
                     * Before checking the signal, check that the cell service
                     * feature is not enabled, or if enabled, we have cell
                     * service.
                     */
                    if (!mHotspotRadioControl.isCellService(mContext, mHotspotPolicy)) {
                        // No cell service, enable wifi.
                        if (mHotspotRadioControl.triggerEnableWifi(3, false)) {
                            // Only init scans if the signal based feature or the
                            // no service feature was enabled
                            if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled()
                                    || mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
                                mHotspotRadioControl.initializeRadioControlScans();
                            }
                        }
                    } else if (isLTE) {
                        /*
                         * check against the RSRP threshold defined in policy
                         */
                        if (defaultSignal < mHotspotPolicy.getValueInteger("radio-control-lte-rsrp-signal-threshold")) {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
                            mHotspotRadioControl.doPeriodicCheck();
                        }
                    } else {
                        if (defaultSignal < mHotspotPolicy.getValueInteger("radio-control-signal-strength-threshold")) {
                            Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
                            mHotspotRadioControl.doPeriodicCheck();
                        }
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    int type = intent.getIntExtra("type", -1);

                    // Type 3 goes straight to the no-cell-service path. For types 4 and 5, a true
                    // result from checkTelephonySignal enables wifi with the alarm's own type, and
                    // false falls through to the no-cell-service path.
                    if (type == 3) {
                        mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
                    } else if (type == 4 || type == 5) {
                        if (mHotspotRadioControl.checkTelephonySignal()) {
                            if (mHotspotRadioControl.triggerEnableWifi(type, false)) {
                                // Only init scans if the signal based feature or
                                // the no service feature was enabled
                                if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled()
                                        || mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
                                    mHotspotRadioControl.initializeRadioControlScans();
                                }
                            }
                        } else {
                            /*
                             * no cell service, trigger wifi if needed.
                             */
                            mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Poor Signal Alarm Fired, unknown type");
                    }

                    /*
                     * In all cases, reset the poor signal alarm state.
                     */
                    mHotspotRadioControl.signalLowAlarmTriggered();
                }

            } else if (action.equals("com.ixvirio.hotspot.HotspotService.APState")) {
                /*
                 * Only every second AP state event is handled.
                 */
                if (numAPStateChangeReceived != 0) {
                    numAPStateChangeReceived = 0;
                    return;
                } else {
                    numAPStateChangeReceived = 1;
                }

                boolean ap_state = intent.getBooleanExtra("enabled", false);
                // When AP is disabled while airplane mode is on, nothing changes.
                if (ap_state) {
                    // AP enabled: turn off radio control
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(false);
                    }
                } else if (!HotspotRadioControl.isAirplaneMode(mContext)) {
                    // Device is not in airplane mode and AP is disabled. Set
                    // the radio control.
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(true);
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AirplaneModeChange")) {
                boolean airplane_mode = intent.getBooleanExtra("state", false);
                // Both branches act only while radio control is already on.
                if (airplane_mode) {
                    // set radio control state to off
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(false);
                    }
                } else {
                    // turn on the monitor
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(true);
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired")) {
                // With no analytics manager the alarm is ignored.
                if (mAwsAnalytics != null) {
                    AnalyticsEvent dailyEvent = mAwsAnalytics.getEventClient().createEvent("DailyStatus")
                            .withAttribute("uuid", mHotspot.hotspotUuid())
                            .withAttribute("eula", getGlobalTCStateString())
                            .withAttribute("android_version", Build.VERSION.RELEASE)
                            .withAttribute("lib_version", Hotspot.hotspotVersion())
                            .withAttribute("pkg_name", getPackageName())
                            .withAttribute("pkg_version", packageVersion())
                            .withAttribute("installer", appInstaller());
                    // Permission info is added only on API 23 and later, where permissions are
                    // granted at runtime.
                    if (Build.VERSION.SDK_INT > 22) {
                        addPermissionsInfo(dailyEvent);
                    }
                    Hotspot.hotspotLog("HotspotService", "Analytics Event: " + dailyEvent.toString());
                    EventClient eventClient = mAwsAnalytics.getEventClient();
                    // recordEvent queues the event, and submitEvents sends the queue.
                    eventClient.recordEvent(dailyEvent);
                    eventClient.submitEvents();
                }
            }

            // Recorded only after the action has run. The service thread is checked before waiters
            // are signalled.
            mStartId.set(startId);
            checkServiceThread();
            signalWaitObject();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }


 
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

            msg.what = ON_START_MSG;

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
                    if (cf == null || cf.SSID == null)
                        continue;

                    String nSsid = HotspotUtil.hexSSID(cf.SSID);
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

    
    /**
     * Set EULA notice displayed.
     */
    
    public final void setEulaNoticeDisplayed(boolean b) {
        mEulaNoticeDisplayed = b;
    }
    
    /**
     * Set first scan processed.
     */
    
    @SuppressLint("CommitPrefEdits")
    public void setFirstScanProcessed(boolean processed) {
        SharedPreferences settings = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("first-scan-processed", processed);
        // commit() writes synchronously, so the value is on disk before this returns. The lint
        // warning is suppressed for that reason.
        editor.commit();
    }
    
    /**
     * Set location.
     */
    public void setFix(Location location) {
        Hotspot.hotspotLog("HotspotService", "set fix " + location);

        // A new fix is taken only when none is stored yet or it is at least 10 metres from the
        // stored one. Smaller moves skip the geocoder lookup but still wake waiters.
        if (mLastFix == null || location.distanceTo(mLastFix) >= 10.0f) {
            mLastFix = location;         

            // resolve the fix to a policy name in the background
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        List<Address> addr =
                            mGeocoder.getFromLocation(mLastFix.getLatitude(), mLastFix.getLongitude(), 1);
                        // One result is requested, so any other count, an empty list included,
                        // falls back to the "default" policy name.
                        if (addr.size() != 1) {
                            mHotspotPolicy.setPolicyName("default");
                            Hotspot.hotspotLog("HotspotService",  "setting policy name: default");
                        } else {
                            Address a = addr.get(0);
                            // The policy name is the locality and admin area joined by ", ".
                            mHotspotPolicy.setPolicyName(a.getLocality() + ", " + a.getAdminArea());
                            Hotspot.hotspotLog("HotspotService", "setting policy name: " + a.getLocality() + ", " +
                                a.getAdminArea());
                        }
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService", "geocoder exception: " + e);
                    } finally {
                        // Location availability is signalled even when geocoding failed, as long
                        // as a fix is stored.
                        if (mLastFix != null) {
                            setLocationAvail();
                        }
                        mOutstandingThreads.decrementAndGet();
                        signalWaitObject();
                    }
                }
            };
                                   
            // The counter is raised before start() so a waiter never sees zero while a lookup is
            // pending. The finally block always lowers it, even when the geocoder throws.
            mOutstandingThreads.incrementAndGet();
            thread.start();
            
        } else {
            // Callers waiting on a fix are released even when this fix was too close to be used.
            signalWaitObject();
        }
    }
    
    public void setHotspotLogin(String forSsid) {

        Hotspot.hotspotLog("HotspotService", String.format("setHotspotLogin @ %s : %s", new Date().toString(), forSsid));

        // Login is requested only when CVN is enabled, auto-connect is on, and the service is not
        // passive with policy "passive" set to 2. Otherwise any shown notification is hidden
        // instead.
        if (cvnDisabled() || 
                (!autoConnectEnabled() ||
                    (passiveMode() && mHotspotPolicy.getValueInteger("passive") == 2))) {
            HotspotNotificationManager.getInstance().hideNotification(true);
        } else {
            mDoHotspotLogin = true;
        }
    }
    
    /**
     * Set hotspot service accumulated wait time.
     */
    public void setHotspotServiceAccumulatedWaitTime(long accumulatedTime) {
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("hotspot-service-accumulated-wait-time", accumulatedTime);
        editor.commit();
    }
    
    /**
     * Set hotspot service creation time.
     */
    
    public void setHotspotServiceCreationTime(long creationTime) {
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("hotspot-service-creation-time", creationTime);
        editor.commit();
    }
    
    public void setInitialQosTest(boolean scheduled) {
        mInitialQoSTest = scheduled;
    }
    
    /**
     * Set last update time
     */
    
    @SuppressLint("CommitPrefEdits")
    public void setLastUpdateTime(long lastUpdateTime) {
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("last-update-time", lastUpdateTime);
        editor.commit();
    }

    void setLastVersion(String version) {
        putShared("LAST_VERSION", version);
    }
    
    @SuppressLint("CommitPrefEdits")
    public void setLocationBssid(String bssid) {
        // The field and the stored "location-bssid" are updated together, so both hold the same
        // value.
        mLocationBssid = bssid;
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        saveString(editor, "location-bssid", mLocationBssid);
        editor.commit();
    }
    
    /**
     * Set log file name.
     */
    public void setLogFileName(String logFileName) {
        Hotspot.hotspotSetLogFileName(this, logFileName);
        appLogFileName = logFileName;
        Hotspot.hotspotLog("HotspotService", "setLogFileName: " + appLogFileName);
    }
    
    /**
     * Passive Mode 
     */
    
    @SuppressLint("CommitPrefEdits")
    public void setPassiveMode(boolean status) {
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("passive", status);
        editor.commit();
        mHotspot.hotspotSetPassiveMode(status);
    }

    /**
     * Set scan results available.
     */
    public void setScanResultsAvail() {
        mScanResultsAvail = true;
    }

    /**
     * Set scan results unavailable.
     */
    public void setScanResultsUnavail() {
        mScanResultsAvail = false;
    }

    /**
     * Set scheduler alarm.
     */
    public void setSchedulerAlarm() {
        Hotspot.hotspotLog("HotspotService",  "setSchedulerAlarm() called");

        // The policy period is in seconds. The default of 60 gives 60000 ms.
        long millis = mHotspotPolicy.getValueInteger("scheduler-alarm-period", 60) * 1000;

        Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() period = " + millis);

        if (millis == -1) {
            Hotspot.hotspotLog("HotspotService", "failed to obtain scheduler alarm period");
            return;
        }

        long next = System.currentTimeMillis() + millis;
        PendingIntent pi = getAlarmPendingIntent();

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC alarms use wall-clock time and do not wake a sleeping device. The alarm fires once,
        // so it must be set again for each period.
        am.set(AlarmManager.RTC, next, pi);
        Hotspot.hotspotLog("HotspotService", String.format("setSchedulerAlarm() scheduled for @ %s", new Date(next)));
    }

    /**
     * Store the TC network state and save it to the preferences.
     */
    
    @SuppressLint("CommitPrefEdits")
    final void setTCNetwork(String ssid, String bssid, Bundle bundle, int strikes) {
        mTCSsid = ssid;
        mTCBssid = bssid;
        mTCBundle = bundle;
        mTCScanStrikes = strikes;
        SharedPreferences settings = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        saveString(editor, "tc-ssid", mTCSsid);
        saveString(editor, "tc-bssid", mTCBssid);
        // Strikes are always written, even when both strings are null.
        editor.putInt("tc-scan-strikes", mTCScanStrikes);
        // With no bundle the stored message and URL are removed, so earlier terms-and-conditions
        // text cannot outlive the network it belonged to.
        if (bundle != null) {
            saveString(editor, "tc-msg", bundle.getString("msg"));
            saveString(editor, "tc-url", bundle.getString("url"));
        } else {
            editor.remove("tc-msg");
            editor.remove("tc-url");
        }
        editor.commit();
    }

    // immediate one off single qos test
    public void singleQosTest() {
        // only run once
        if (singleQosTestRun()) {
            Hotspot.hotspotLog("HotspotService", "Ignoring single QoS: already run");
            // A repeated request cancels the QoS test rather than running it again.
            cancelQosTest();
        } else {
            Hotspot.hotspotLog("HotspotService", "Scheduling single QoS test");
            
            mHotspotQoE.setPassive();
            
            // reset the QoS failure count
            mHotspotQoE.resetQosFailures();

            // schedule the periodic QoS task unless it is already scheduled
            if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
                schedulePeriodicQosTest();
            }
            
            // set flag to ignore subsequent requests
            setSingleQosRun(true);
        }
    }

    public boolean singleQosTestRun() {
        // Mode 0 is MODE_PRIVATE, the same file the setters write.
        SharedPreferences currentIndexValue = getSharedPreferences("hotspotservice", 0);
        return currentIndexValue.getBoolean("single-qos", false);
    }
    
    /**
     * Trim the list of configured networks when it holds more than maxCount entries (or always when
     * maxCount is -1). Only open networks that are in the profile database and are not carrier
     * preferred are removed; the current network only when attempt is set and the service is in
     * passive mode or CVN is disabled.
     */

    @SuppressWarnings("deprecation")
    public void trimPreferredList(int maxCount, boolean attempt) {
        List<WifiConfiguration> wifiConfigList = mWm.getConfiguredNetworks();

        // && binds tighter than ||, so this returns on a null list, or on a list within maxCount
        // unless maxCount is -1. With maxCount 20 and 20 entries nothing is trimmed; with 21 the
        // scan runs.
        if (wifiConfigList == null || maxCount != -1 && wifiConfigList.size() <= maxCount) {
            return;
        }

        Hotspot.hotspotLog("HotspotService", "trimPreferredList: " + wifiConfigList.size() + " entries");

        for (WifiConfiguration wifiConfig : wifiConfigList) {
            if (wifiConfig == null || wifiConfig.SSID == null) {
                continue;
            }

            if (isSecureConfiguration(wifiConfig)) {
                continue;
            }

            if (!isInProfileDb(HotspotUtil.hexSSID(wifiConfig.SSID))) {
                continue;
            }

            if (isCarrierPreferred(HotspotUtil.hexSSID(wifiConfig.SSID))) {
                continue;
            }

            // The network in use survives the trim unless this is a connection attempt and the
            // service is passive or CVN is disabled.
            if (WifiConfiguration.Status.CURRENT == wifiConfig.status) {
                if (attempt && (passiveMode() || cvnDisabled())) {
                    removeNetwork(wifiConfig);
                }
                continue;
            }

            removeNetwork(wifiConfig);
        }
    }
    
    public void verifyProfileDb() {
        Hotspot.hotspotLog("HotspotService", "verifyProfileDb()");
        HotspotDB hotspotDB = new HotspotDB(this);
        // Repair runs only when the database is configured on external storage and that storage
        // cannot be reached.
        if (hotspotDB.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext)) {
            repairDb(hotspotDB);
        }
    }

    /*
     * Network callback that records the available network and lets a caller wait briefly for it.
     */

    @SuppressLint("NewApi")
    private class HotspotNetworkCallback extends ConnectivityManager.NetworkCallback {
        Network mNetwork;
        private Object mSync = new Object();

        public Network network() {
            return this.mNetwork;
        }

        @Override
        public void onAvailable(Network network) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onAvailable()");
            // The network is recorded before notify so a woken waiter can read it through
            // network().
            mNetwork = network;
            synchronized (mSync) {
                // notify() wakes at most one thread blocked in block().
                mSync.notify();
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onCapabilitiesChanged()");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onLinkPropertiesChanged(): " + linkProperties.toString());
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onLosing()");
        }

        @Override
        public void onLost(Network network) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onLost()");
        }

        /**
         * Waits at most one second for onAvailable. A timeout and a notify look alike here, so
         * callers must check network() afterwards.
         */
        public void block() throws InterruptedException {
            synchronized (mSync) {
                mSync.wait(1000);
            }
        }
    }

	    /*
	     * BroadcastReceiver class to receive Intents
	     */
	    private class HotspotBroadcastReceiver extends BroadcastReceiver {
	    	/**
	    	 * Catches every exception so one failing intent is logged and does not propagate to
	    	 * the caller.
	    	 */
	    	private void handleIntent(Context context, Intent intent) {
	    		try {
	    			Hotspot.hotspotLog("HotspotService", "recieved intent:" + intent.getAction());
	    			processIntent(context, intent);
	    		} catch (Exception e) {
	    			Hotspot.hotspotLog("HotspotService", "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
	    			Hotspot.hotspotLogStackTrace("HotspotService", e);
	    		}
	    	}

			private void handlePolicyUpdates(Context context, Intent intent) {
				// These three calls sit outside the try, so an exception here skips everything
				// below and is caught only by handleIntent.
				mHotspotPolicy.reloadPolicy();
				Hotspot.CoreConfiguration coreconfig = initializeCoreConfig();
				mHotspot.reloadHotspotPolicy(coreconfig);

				try {

					Hotspot.hotspotLog("HotspotService", "NEW CONFIG: " + mHotspotPolicy.toString());
					// This snapshot is the baseline for every comparison below; each block from
					// here on acts only when its key differs between this snapshot and the
					// reloaded mHotspotPolicy.
					HotspotPolicy oldPolicy = new HotspotPolicy(mContext, true);
					Hotspot.hotspotLog("HotspotService", "OLD CONFIG: " + oldPolicy.toString());

					TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));
					TrafficStats.setAllStatsPolicies(mHotspotPolicy.getDictOfDicts("traffic-stats"));

					int newcpid = mHotspotPolicy.getValueInteger("ewfn-cpid");
					if (newcpid != EWFN_CPID) {
						// EWFN_CPID is updated before cpidChanged() and handleCpidChange() run, so
						// both see the new value.
						EWFN_CPID = newcpid;
						if (cpidChanged()) {
							handleCpidChange();
						}
					}

					if (mHotspotConnectionHistory != null) {
						int capacity = mHotspotPolicy.getValueInteger("connection-history-capacity");
						// A capacity of 0 or less leaves the current capacity unchanged.
						if (capacity > 0) {
							if (mHotspotConnectionHistory.getCapacity() != capacity) {
								mHotspotConnectionHistory.setCapacity(capacity);
							}
						}
					}
					// These updates and the throughput test scheduling run on every reload,
					// whether or not their keys changed.
					mWifiQoEOverride.updatePolicy();
					mIntelligentNetworkManager.updatePolicy();
					HotspotNotificationManager notificationManager = HotspotNotificationManager.getInstance();
					boolean notificationEnabled = notificationManager.notificationsEnabled();
					// Notifications are hidden when disabled, but they are never re-shown here
					// when enabled.
					if (!notificationEnabled) {
						notificationManager.hideNotification(true);
					}

					if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
						mHotspotStatistics.scheduleThroughputTest();
					} else {
						mHotspotStatistics.cancelThroughputTest();
					}

					if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() && haveLocationPermission()) {
						if (mHotspotConnectionHistory == null) {
							Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
							mHotspotConnectionHistory = new HotspotConnectionHistory(mServiceContext,
									mHotspotPolicy.getValueInteger("connection-history-capacity"),
									mHotspotPolicy.getValueInteger("connection-history-capacity"),
									false,
									false,
									Hotspot.deviceId());
							if (cvnDisabled()) {
								handleConnectionHistoryConnectionStateChange(null);
							}
						} else {
							if (mHotspotConnectionHistory.isDisabled()) {
								mHotspotConnectionHistory.reopen(false);
								mHotspotConnectionHistory.setDisabled(false);
							}
						}
					} else {
						// With location history enabled but no location permission, the history is
						// left as it is. It is disabled and its database removed only when
						// location history itself is off.
						if (!mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
							if (mHotspotConnectionHistory != null) {
								mHotspotConnectionHistory.setDisabled(true);
								mHotspotConnectionHistory.removeDatabase();
							} else {
								HotspotConnectionHistory.removeDatabase(mServiceContext);
							}
						}
					}
					// A changed grey shade also clears T&C state and the scan list blacklist.
					if (oldPolicy.getValueInteger("max-grey-shade") != mHotspotPolicy.getValueInteger("max-grey-shade")) {
						mHotspot.hotspotSetMaxGreyShade(mHotspotPolicy.getValueInteger("max-grey-shade"));
						Hotspot.hotspotLog("HotspotService", "Grey shade from server changed - clear permanent blacklist");
						clearTCState();
						getScanList().clearBlacklist();
					}
					if (oldPolicy.getValueInteger("passive") != mHotspotPolicy.getValueInteger("passive")) {
						/*
						 * passive mode changed by policy; a negative value keeps the resource default
						 */
						int policyPassive = mHotspotPolicy.getValueInteger("passive");
						boolean passiveMode = ResourceHelper.getBoolean(context, "passive_mode_default", false);
						// A negative policy value keeps the resource default, 0 forces passive off
						// and any positive value forces it on. For example, -1 uses the default
						// and 2 turns it on.
						if (policyPassive >= 0) {
							passiveMode = (policyPassive > 0);
						}
						setPassiveMode(passiveMode);
						Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed to: " + passiveMode);
						if (passiveMode) {
							mOftSeenStore.reset();
							trimPreferredList(-1, true);
							cancelQosTest();
							HotspotNotificationManager.getInstance().hideNotification(true);
							HotspotNotificationManager.getInstance().hideTCNotification();
							HotspotNotificationManager.getInstance().hidePostLoginNotification();
							updateUI(oldPolicy);
						} else {
							HotspotNotificationManager.getInstance().showNotification();
							updateUI(oldPolicy);
							activeQosTest();
						}
						// Radio control follows passive mode here, but the
						// radio-control-enable-disable block below runs later and can switch it
						// again in the same reload.
						mHotspotRadioControl.turnRadioControl(!passiveMode);
					}
					if (oldPolicy.getValueBoolean("cvn-disabled") != mHotspotPolicy.getValueBoolean("cvn-disabled")) {
						// Passive mode above 0 also counts as CVN disabled, but this block is
						// entered only when the cvn-disabled flag itself changed.
						boolean cvnDisabled = (mHotspotPolicy.getValueBoolean("cvn-disabled")
								|| mHotspotPolicy.getValueInteger("passive") > 0);
						if (cvnDisabled) {
							trimPreferredList(-1, true);
							Hotspot.hotspotLog("HotspotService", "CVN now disabled by policy");
							updateUI(oldPolicy);
							SharedPreferences prefs = getSharedPreferences("hotspotservice",0);
							// Falls back to the current EWFN_CPID when no cpid was saved.
							int cpid = prefs.getInt("cpid", EWFN_CPID);
							mHotspot.hotspotCredentialDelete(cpid);
						} else {
							Hotspot.hotspotLog("HotspotService", "CVN now enabled by policy");
							updateUI(oldPolicy);
							updateSliderPolicy();
							if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
								Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
								// This return leaves handlePolicyUpdates entirely, skipping the
								// remaining policy steps, the carrier check and doDbUpdateCheck.
								// An exception, by contrast, falls through to the carrier check.
								return;
							}
						}
					}
					if ((oldPolicy.getValueInteger("rssi-limit-min") != mHotspotPolicy.getValueInteger("rssi-limit-min"))
							|| (oldPolicy.getValueInteger("rssi-limit-max") != mHotspotPolicy.getValueInteger("rssi-limit-max"))) {
						mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"),
								mHotspotPolicy.getValueInteger("rssi-limit-max"));
						Hotspot.hotspotLog("HotspotService", "mRssiMin/mRssiMax changed: min is "
								+ mHotspotRadioControl.getRssiMin() + " max is "
								+ mHotspotRadioControl.getRssiMax());
					}
					if (oldPolicy.getValueInteger("radio-control-policy-poll-period")
							!= mHotspotPolicy.getValueInteger("radio-control-policy-poll-period")) {
						// Rescheduling happens only while Wi-Fi is off and periodic checks are
						// enabled.
						if (!mWm.isWifiEnabled() && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
							mHotspotRadioControl.schedulePeriodicRadioControlCheck();
						}
					}
					if (oldPolicy.getValueInteger("radio-control-enable-disable")
							!= mHotspotPolicy.getValueInteger("radio-control-enable-disable")) {
						// 0 turns radio control off and any other value turns it on. The toggle is
						// called only when the current state differs.
						if (mHotspotPolicy.getValueInteger("radio-control-enable-disable") == 0) {
							if (mHotspotRadioControl.isRadioControlOn()) {
								mHotspotRadioControl.turnRadioControl(false);
							}
						} else {
							if (!mHotspotRadioControl.isRadioControlOn()) {
								mHotspotRadioControl.turnRadioControl(true);
							}
						}
					}
					String oldNetworks = oldPolicy.getValueString("preferred-partners-networks");
					String newNetworks = mHotspotPolicy.getValueString("preferred-partners-networks");
					if (oldNetworks != null && newNetworks != null) {
						if (!oldNetworks.equals(newNetworks)) {
							// Entries are compared exactly after splitting, so spaces around
							// commas count. For old "a,b" and new "b,c", only "a" is removed.
							String[] oPref = oldNetworks.trim().split(",");
							String[] nPref = newNetworks.trim().split(",");
							boolean removeNet = false;
							for (String op : oPref) {
								removeNet = false;
								// removeNet ends true only when no new entry matches. The trimmed
								// split always yields at least one element, so this loop always
								// runs.
								for (String np : nPref) {
									if (np.equals(op)) {
										removeNet = false;
										break;
									}
									removeNet = true;
								}
								if (removeNet) {
									Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + op);
									removeNetwork(new SSID(op), false);
								}
							}
						}
					} else {
						// When the new list is null, every old partner network is removed. When
						// the old list is null, nothing is removed.
						if (oldNetworks != null) {
							String[] oPref = oldNetworks.trim().split(",");
							for (String op : oPref) {
								Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + op);
								removeNetwork(new SSID(op), false);
							}
						}
					}
					// updateUI may already have run in the blocks above, so it can run several
					// times per reload.
					updateUI(oldPolicy);

					/*
					 * initialize vpn if the required setting gets turned on by new policy
					 */
					boolean oldEnabled = oldPolicy.getValueBoolean("safetynet-enabled");
					boolean newEnabled = mHotspotPolicy.getValueBoolean("safetynet-enabled");
					if (newEnabled != oldEnabled) {
						// Only an off-to-on change acts, and only if VPN is not yet registered.
						// Switching SafetyNet off does nothing here.
						if (newEnabled && !getVpnRegistered()) {
							initVPNController();
							Hotspot.hotspotLog("HotspotService","VPN: SafetyNet switched on by new policy - registering for VPN  ");
							registerForVpn();
						}
					}
					HotspotAutoCredentialHandler ach = HotspotAutoCredentialHandler.getInstance();
					ach.handlePolicyChange(oldPolicy);
					Blackhole.getInstance().updatePolicy();
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "update config error: " + e.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				}

				if (!HotspotRadioControl.isCarrierAllowed(mContext)) {
					/*
					 * if there is an invalid carrier, hide notifications
					 */
					HotspotNotificationManager.getInstance().hideNotification(true);
					HotspotNotificationManager.getInstance().hideTCNotification();
					HotspotNotificationManager.getInstance().hidePostLoginNotification();

					/*
					 * inform app there is an invalid carrier
					 * application must be prepared to handle it
					 */
					Intent in = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
					// Restricts delivery of the invalid-carrier broadcast to this app's package.
					in.setPackage(mContext.getPackageName());
					mContext.sendBroadcast(in);
				} else {
					try {
						// Runs only for an allowed carrier. Its failures are logged without
						// affecting the steps above.
						doDbUpdateCheck();
					} catch (Exception e) {
						Hotspot.hotspotLogStackTrace("HotspotService",e);
					}
				}
			}

			/**
			 * Suppresses the lint warning for the editor obtained and committed in the
			 * SERVER_REGISTER_NOTIFY branch.
			 */
			@SuppressLint("CommitPrefEdits")
			private void processIntent(Context context, Intent intent) {

	        	HotspotService hss = null;

	        	/*
	    		 * Check that the Intent comes from this app
	    		 */
	        	String packageName = intent.getPackage();
			 	// ACTION_SCREEN_ON is accepted from any package. Every other intent must name this
			 	// app's package explicitly, and a null package is rejected.
			 	if( !(intent.getAction().equals(Intent.ACTION_SCREEN_ON) || ((packageName != null) && packageName.equals(context.getPackageName()))) ) {
	    			Hotspot.hotspotLog("HotspotService", String.format("HotspotBroadcastReceiver: foreign intent (%s), returning",
					intent.getAction()));
					return;
				}

				String action = intent.getAction();

	    		hss = HotspotService.getInstance();
	    		if (hss != null) {
	    			Hotspot.hotspotLog("HotspotService", "process Intent T&C State=" + hss.getGlobalTCState());
	    			if (!hss.getGlobalTCAccepted()) {
	    				// While T&C is not accepted, the EULA is shown on every processed intent
	    				// until mEulaNoticeDisplayed is set.
	    				if (!hss.mEulaNoticeDisplayed) {
	    					HotspotNotificationManager.getInstance().showGlobalEULA();
	    				}
		    		}
				}

				/*
	    		 * output aggregate reports
	    		 */
	    		if (handleAggregateReport()) {
	    			hotspotAggregateReport();
	    		}

	        	Hotspot.hotspotLog("HotspotService", "Received: " + action);

	        	if (action.equals(Intent.ACTION_SCREEN_ON)) {
	        		Hotspot.hotspotLog("HotspotService", "Received Screen ON");
	        		runSchedulerNow( true );
	        	} else if ( action.equals( "com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE" ) ) {
					Hotspot.hotspotLog("HotspotService","Received : ACTION_HYSTERESIS_UPDATE");
					HysteresisHelper.handleHysteresisState(intent);
				} else if (action.equals( "com.ixvirio.hotspot.LOGIN_STARTED")) {
					handleHotspotState(LOGIN_STARTED, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_FAILED")) {
	        		handleHotspotState(LOGIN_FAILED, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
	        		handleHotspotState(LOGIN_NO_ACCOUNT, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
	        		handleHotspotState(LOGIN_NONE_REQUIRED, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
	        		handleHotspotState(LOGIN_NEED_TC_ACCEPT, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
	        		handleHotspotState(LOGIN_SUCCESSFUL, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGOUT_FAILED")) {
	        		handleHotspotState(LOGOUT_FAILED, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGOUT_STARTED")) {
	        		handleHotspotState(LOGOUT_STARTED, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
	        		handleHotspotState(LOGOUT_SUCCESSFUL, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.ALIVE")) {
	        		handleHotspotState(TEST_SUCCESSFUL, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.NOT_ALIVE")) {
	        		handleHotspotState(TEST_FAILED, intent);
				} else if (action.equals( "com.ixvirio.hotspot.ALIVE_STARTED")) {
					handleHotspotState(TEST_STARTED, intent);
				} else if (action.equals("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY")) {
	    			setSignupComplete(false);
					SharedPreferences prefs = mContext.getSharedPreferences("hotspot", 0);
					SharedPreferences.Editor ed = prefs.edit();
	    			// The cleared device-id is committed synchronously, before
	    			// registrationStateChanged runs.
	    			saveString(ed, "device-id", null);
					ed.commit();
	    			registrationStateChanged("unknown");
	    		} else if (action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE")) {
	    			String s =  intent.getStringExtra("registered");
	    			Hotspot.hotspotLog("HotspotService", "Registration state: " + s);
	    			registrationStateChanged(s);
					// The alive-check start time restarts on every registration change.
					mAliveCheckStart = System.currentTimeMillis();
	    		} else if (action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE")) {
					int subtextId = ResourceHelper.getId(mContext, "status_alert");

					HotspotNotificationManager.getInstance().displayUpdateNotification(subtextId, intent);

	    		} else if (action.equals("com.ixvirio.hotspot.CONFIG_UPDATE")) {
					handlePolicyUpdates(context,intent);
				}
	        }

			@Override
			public void onReceive(Context context, Intent intent) {
				/* Put the intent into the worker message queue
				 */

				try {
					// Incremented before the message is queued.
					mOutstandingThreads.incrementAndGet();

					HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
					msg.obj = intent;
					msg.what = ON_RECEIVE_MSG;

					mMq.enqueue(msg);
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
				}
			}

	        public void register() {
	        	IntentFilter intentFilter = new IntentFilter();
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
	    		intentFilter.addAction("com.ixvirio.hotspot.ALIVE");
	    		intentFilter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
	    		intentFilter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
	    		intentFilter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
	    		intentFilter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
	    		intentFilter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
	    		intentFilter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
	    		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
				intentFilter.addAction("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE");

				// Registered with LocalBroadcastManager, so only broadcasts sent through it in
				// this process arrive, ACTION_SCREEN_ON included.
				LocalBroadcastManager.getInstance(mContext).registerReceiver(this, intentFilter);
			}

	        public void unregister() {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver( this );
	        }
	    }
}
