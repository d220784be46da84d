/*
 * Resolves configuration values for the hotspot service from four layered sources: policy
 * overrides registered at run time, a per-user plist in the app's files directory, a config plist
 * that holds several named policies, and a bundled client-policy.plist asset. The active named
 * policy is picked by a name kept in SharedPreferences, which is read again whenever a lookup
 * reaches the file layers; "default" is used when that name has no entry. All typed getters go
 * through one lookup that walks the layers in an order set by the local-policy-override-enabled
 * flag. The setters write only keys on the user-configurable list and save the whole user layer
 * after each change. loadPolicy must run before any lookup, because the lookups read the loaded
 * dictionaries directly; the constructors call it and reloadPolicy repeats it.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.ixvirio.hotspot.core.Hotspot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HotspotPolicy {
    /**
     * Tag passed to the Hotspot logging helpers for every message from this class.
     */
    private static final String TAG = "HotspotPolicy"; //$NON-NLS-1$    

    /**
     * Name of the fallback policy. It is the key tried in the bundled and config layers when the
     * preferred name has no entry, the key the user layer is saved under, and the preference
     * default.
     */
    public static final String DEFAULT_POLICY = "default"; //$NON-NLS-1$

    /**
     * These constants name entries that may appear in any layer. Inside this class only
     * KEY_LOCAL_POLICY_OVERRIDE_ENABLED and KEY_USER_CONFIGURABLE_POLICY are read; callers look up
     * the rest through the getters.
     */
    public static final String KEY_CAPABILITY = "capability"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_LOCATION_LIFETIME = "connection-history-location-lifetime"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_GPS = "connection-history-location-accuracy-gps"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_NETWORK = "connection-history-location-accuracy-network"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_MINIMUM = "connection-history-location-accuracy-minimum"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_CAPACITY = "connection-history-capacity"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_UNACCEPTABLE_LOCATION_BACKOFF_PERIOD = "connection-history-unacceptable-location-backoff-period"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_WIFI_DISABLE_TASK_SCHEDULE_INTERVAL = "connection-history-wifi-disable-task-schedule-interval"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_WIFI_DISABLE_ATTEMPT_PERIOD = "connection-history-wifi-disable-attempt-period"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_WIFI_DISABLE_BACKOFF_PERIOD = "connection-history-wifi-disable-backoff-period"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_WIFI_ENABLE_TASK_SCHEDULE_INTERVAL = "connection-history-wifi-enable-task-schedule-interval"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_WIFI_ENABLE_ATTEMPT_PERIOD = "connection-history-wifi-enable-attempt-period"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_WIFI_ENABLE_BACKOFF_PERIOD = "connection-history-wifi-enable-backoff-period"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_LOCATION_REFRESH_RATE = "connection-history-location-refresh-rate"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_LOCATION_USE_GPS = "connection-history-location-use-gps"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_ADDITIONAL_ERROR_RADIUS = "connection-history-additional-error-radius"; //$NON-NLS-1$
    public static final String KEY_CONNECTION_HISTORY_MAX_LIFETIME_SINCE_LAST_CONNECT = "connection-history-maximum-lifetime-since-last-connect"; //$NON-NLS-1$
    public static final String KEY_CONNECTIVITY_PREFER_WIFI = "connectivity-prefer-wifi"; //$NON-NLS-1$
    public static final String KEY_CONNECTIVITY_PREFER_MOBILE = "connectivity-prefer-mobile"; //$NON-NLS-1$
    public static final String KEY_CONNECTIVITY_PREFER_BALANCED = "connectivity-prefer-balanced"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE = "intelligent-network-selection-mode"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE_CHOICE = "intelligent-network-selection-mode-choice"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT = "intelligent-network-selection-mode-default"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_CQI_INCLUDE = "lte-cqi-include"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRP_INCLUDE = "lte-rsrp-include"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRQ_INCLUDE = "lte-rsrq-include"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_QOE_WHEN_UNKNOWN = "intelligent-network-selection-lte-qoe-when-unknown"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_STRENGTH = "intelligent-network-selection-lte-strength"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_SIGNAL_FAILED_CHECKS_BEFORE_INVALID = "intelligent-network-selection-lte-signal-failed-checks-before-invalid"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_WIFI_STRENGTH = "intelligent-network-selection-wifi-strength"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LOG_CONTEXT = "intelligent-network-selection-log-context"; //$NON-NLS-1$
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_ENABLED = "intelligent-network-selection-enabled"; //$NON-NLS-1$
    public static final String KEY_BLACK_HOLE_AVOIDANCE = "blackhole-avoidance"; //$NON-NLS-1$
    public static final String KEY_VENUE_FEATURE_ENABLED = "venue-feature-enabled"; //$NON-NLS-1$
    public static final String KEY_VENUE_MESSAGE_QUIET = "venue-message-quiet"; //$NON-NLS-1$
    public static final String KEY_CPID = "cpid"; //$NON-NLS-1$
    public static final String KEY_CURRENT_CONN_PAD = "current-conn-pad"; //$NON-NLS-1$
    public static final String KEY_DEFAULT_PING_SCORE = "default-ping-score"; //$NON-NLS-1$
    public static final String KEY_DEFAULT_RSRQ_SCORE = "default-rsrq-score"; //$NON-NLS-1$
    public static final String KEY_KEEPALIVE_PERIOD = "keepalive-period"; //$NON-NLS-1$
    public static final String KEY_QOS_ALGORITHM_VERSION = "qos-algorithm-version"; //$NON-NLS-1$
    public static final String KEY_QOS_PING_BURST = "qos-ping-burst"; //$NON-NLS-1$
    public static final String KEY_QOS_LINK_MAX = "qos-link-max"; //$NON-NLS-1$
    public static final String KEY_QOS_LINK_WEIGHT = "qos-link-weight"; //$NON-NLS-1$
    public static final String KEY_QOS_MAX_FAILURES = "qos-max-failures"; //$NON-NLS-1$
    public static final String KEY_QOS_MAX_FAILURES_BEFORE_BLACKLIST = "qos-max-failures-before-blacklist"; //$NON-NLS-1$
    public static final String KEY_QOS_MAX_FAILURES_AFTER_BLACKLIST = "qos-max-failures-after-blacklist"; //$NON-NLS-1$
    public static final String KEY_QOS_TEST_INTERVAL = "qos-test-interval"; //$NON-NLS-1$
    public static final String KEY_QOS_PING_AVERAGING_CONSTANT = "qos-ping-averaging-constant"; //$NON-NLS-1$
    public static final String KEY_QOS_PING_WEIGHT = "qos-ping-weight"; //$NON-NLS-1$
    public static final String KEY_QOS_THRESHOLD = "qos-threshold"; //$NON-NLS-1$
    public static final String KEY_QOS_HIGH_DATA_TRAFFIC_THRESHOLD = "qos-high-data-traffic-threshold"; //$NON-NLS-1$
    public static final String KEY_QOS_LOW_DATA_TRAFFIC_THRESHOLD = "qos-low-data-traffic-threshold"; //$NON-NLS-1$
    public static final String KEY_QOS_ALGORITHM_PARAMETERS = "qos-algorithm-parameters"; //$NON-NLS-1$
    public static final String KEY_EWFN_CPID = "ewfn-cpid"; //$NON-NLS-1$
    public static final String KEY_HYSTERESIS_CHOICE = "hysteresis-choice"; //$NON-NLS-1$
    public static final String KEY_HYSTERESIS_DEFAULT = "hysteresis-default"; //$NON-NLS-1$
    public static final String KEY_MOBILE_QOS_ALLOWED = "mobile-qos-allowed"; //$NON-NLS-1$
    public static final String KEY_NOTIFICATIONS_ENABLED = "notifications-enabled"; //$NON-NLS-1$
    public static final String KEY_USAGE_SUMMARY_ENABLED = "summary-notifications-enabled"; //$NON-NLS-1$
    public static final String KEY_UPLOAD_LOGS_SERVER_MODE = "upload-logs-server-mode"; //$NON-NLS-1$
    public static final String KEY_LOGGING_ENABLED = "logging-enabled"; //$NON-NLS-1$
    public static final String KEY_INM_NOTIFICATIONS_ENABLED = "inm-notifications-enabled"; //$NON-NLS-1$
    public static final String KEY_EVAL_LEARNING_MODE = "eval-learning-mode"; //$NON-NLS-1$
    public static final String KEY_EVAL_MODE_ON = "eval-mode-on"; //$NON-NLS-1$
    public static final String KEY_MIN_MOBILE_SCORE = "min-mobile-score"; //$NON-NLS-1$
    public static final String KEY_MIN_WIFI_SCORE = "min-wifi-score"; //$NON-NLS-1$
    public static final String KEY_PASSIVE = "passive"; //$NON-NLS-1$
    public static final String KEY_FROM_ANDROID_VERSION = "from-android-version"; //$NON-NLS-1$
    public static final String KEY_TO_ANDROID_VERSION = "to-android-version"; //$NON-NLS-1$
    public static final String KEY_REGIONAL_PROFILE_SELECTOR = "regional-profile-selector"; //$NON-NLS-1$
    public static final String KEY_RETRY_OFFLOAD_INITIAL = "retry-offload-initial"; //$NON-NLS-1$
    public static final String KEY_RETRY_OFFLOAD_MAXIMUM = "retry-offload-maximum"; //$NON-NLS-1$
    public static final String KEY_RETRY_OFFLOAD_MULTIPLIER = "retry-offload-multiplier"; //$NON-NLS-1$
    public static final String KEY_RETRY_WIFI_INITIAL = "retry-wifi-initial"; //$NON-NLS-1$
    public static final String KEY_RETRY_WIFI_MAXIMUM = "retry-wifi-maximum"; //$NON-NLS-1$
    public static final String KEY_RETRY_WIFI_MULTIPLIER = "retry-wifi-multiplier"; //$NON-NLS-1$
    public static final String KEY_MANAGED_MAX_AGE = "managed-max-age"; //$NON-NLS-1$
    public static final String KEY_SCAN_ENTRY_MAX_AGE = "scan-entry-max-age"; //$NON-NLS-1$
    public static final String KEY_SCAN_INTERVAL_MAX = "scan-interval-max"; //$NON-NLS-1$
    public static final String KEY_SCORE_MAX_AGE = "score-max-age"; //$NON-NLS-1$
    public static final String KEY_SHADE_MAX_AGE = "shade-max-age"; //$NON-NLS-1$
    public static final String KEY_MAX_GREY_SHADE = "max-grey-shade"; //$NON-NLS-1$
    public static final String KEY_MIN_SCAN_ENTRY_AGE = "min-scan-entry-age"; //$NON-NLS-1$
    public static final String KEY_RATING_MIN_HOTSPOT_CONNECTIONS = "rating-min-hotspot-connections"; //$NON-NLS-1$
    public static final String KEY_RATING_MIN_OFFLOAD = "rating-hotspot-min-offload"; //$NON-NLS-1$
    public static final String KEY_REPORTING_RETRIES = "reporting-retries"; //$NON-NLS-1$
    public static final String KEY_REPORTING_FAILURE_DELAY = "reporting-failure-delay"; //$NON-NLS-1$
    public static final String KEY_REPORTING_INTERVAL = "reporting-interval"; //$NON-NLS-1$
    public static final String KEY_PRIORITIZE_SECURE_WIFI_NETWORKS = "prioritize-secure-wifi-networks"; //$NON-NLS-1$
    public static final String KEY_WIFI_HYSTERESIS = "wifi-hysteresis"; //$NON-NLS-1$
    public static final String KEY_MOBILE_INTERFACES = "mobile-interfaces"; //$NON-NLS-1$
    public static final String KEY_RSSI_LIMIT_MIN = "rssi-limit-min"; //$NON-NLS-1$
    public static final String KEY_RSSI_LIMIT_MAX = "rssi-limit-max"; //$NON-NLS-1$
    public static final String KEY_RSSI_LIMIT_PERCENT = "rssi-limit-percent"; //$NON-NLS-1$
    public static final String KEY_RSSI_FLOOR = "rssi-floor"; //$NON-NLS-1$
    public static final String KEY_STATS_UPDATE_INTERVAL = "stats-update-interval"; //$NON-NLS-1$
    public static final String KEY_SCAN_LIST_HYSTERESIS_VALID_LIMIT = "scan-list-hysteresis-valid-limit"; //$NON-NLS-1$
    public static final String KEY_SCAN_LIST_HYSTERESIS_MISSED_LIMIT = "scan-list-hysteresis-missed-limit"; //$NON-NLS-1$
    public static final String KEY_SCAN_LIST_SCHEDULE_INTERVAL = "scan-list-schedule-interval"; //$NON-NLS-1$
    public static final String KEY_SERVICE_HEALTHCHECK_SCHEDULE_INTERVAL = "service-healthcheck-interval"; //$NON-NLS-1$
    public static final String KEY_SERVICE_HEALTHCHECK_FDCOUNTER_HIGH_THRESHOLD = "service-healthcheck-fdcounter-high-threshold"; //$NON-NLS-1$
    public static final String KEY_GPS_MIN_ACCURACY = "gps-min-accuracy"; //$NON-NLS-1$
    public static final String KEY_GPS_TIMEOUT = "gps-timeout"; //$NON-NLS-1$
    public static final String KEY_SHOW_EULA_ON_FIRST_SCAN = "show-eula-on-first-scan"; //$NON-NLS-1$
    public static final String KEY_ADAPTIVE_AUTO_CONNECT_SETTING_MAX_DISABLING = "adaptive-auto-connect-setting-max-disabling"; //$NON-NLS-1$

    public static final String KEY_NET_DETECT_ENABLED = "net-detect-enabled"; //$NON-CLDC-COMPILER
    public static final String KEY_NET_DETECT_DIRECT_POPUP = "net-detect-direct-popup"; //$NON-CLDC-COMPILER
    public static final String KEY_NET_DETECT_EVALUATION_INTERVAL = "net-detect-evaluation-interval"; //$NON-CLDC-COMPILER
    public static final String KEY_NET_DETECT_MIN_UNIQUE_DAYS = "net-detect-min-unique-days"; //$NON-CLDC-COMPILER
    public static final String KEY_NET_DETECT_IGNORE_NOT_SEEN_DAYS = "net-detect-ignore-not-seen-days"; //$NON-CLDC-COMPILER
    public static final String KEY_NET_DETECT_NO_CONNECT_DAYS = "net-detect-no-connect-days"; //$NON-CLDC-COMPILER
    public static final String KEY_NET_DETECT_DAYS_LIMIT = "net-detect-days-limit"; //$NON-CLDC-COMPILER
    public static final String KEY_NET_DETECT_DO_WHEN_SECURE_SAVED = "net-detect-do-when-secure-saved"; //$NON-CLDC-COMPILER
    public static final String KEY_NET_DETECT_MAX_NOTICE_FREQUENCY = "net-detect-max-notice-frequency"; //$NON-CLDC-COMPILER
    public static final String KEY_NET_DETECT_MAX_NOTICE_NUMBER = "net-detect-max-notice-number"; //$NON-CLDC-COMPILER

    public static final String KEY_CVN_DISABLED = "cvn-disabled"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_CONNECTIVITY_OVERRIDE = "wifi-connectivity-override"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_CONNECTIVITY_OVERRIDE_DEFAULT = "wifi-connectivity-override-default"; //$NON-CLDC-COMPILER
    public static final String KEY_CONNECTIVITY_ROAMING = "connectivity-roaming"; //$NON-CLDC-COMPILER
    public static final String KEY_CONNECTIVITY_ROAMING_OVERRIDE = "connectivity-roaming-override"; //$NON-CLDC-COMPILER
    public static final String KEY_VIEW_PAGER = "view-pager-pages"; //$NON-CLDC-COMPILER
    public static final String KEY_VIEW_PAGER_NORMAL_PAGES = "normal-pages"; //$NON-CLDC-COMPILER
    public static final String KEY_VIEW_PAGER_PASSIVE_PAGES = "passive-pages"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_ENABLE_AT_ALLOWED_CARRIER = "wifi-enable-at-allowed-carrier"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_MANUAL_LOGIN_URL = "wifi-manual-login-url"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_MANUAL_LOGIN_FOR_NO_ACCOUNT = "wifi-manual-login-for-no-account"; //$NON-CLDC-COMPILER
    public static final String KEY_PERIODIC_QOS_MODE = "periodic-qos-mode"; //$NON-CLDC-COMPILER
    public static final String KEY_PREFERRED_PARTNERS_NETWORKS = "preferred-partners-networks"; //$NON-CLDC-COMPILER
    public static final String KEY_PREFS_TRY_NEW_NETWORKS_DEFAULT_VALUE = "prefs-try-new-networks-default-value"; //$NON-CLDC-COMPILER
    public static final String KEY_TRAFFIC_STATS_NEW = "proc-net-xt-qtaguid"; //$NON-CLDC-COMPILER
    public static final String KEY_TRAFFIC_STATS_OLD = "proc-net-dev"; //$NON-CLDC-COMPILER
    public static final String KEY_TRAFFIC_STATS = "traffic-stats"; //$NON-CLDC-COMPILER
    public static final String KEY_TRAFFIC_STATS_POLLING_PERIOD = "traffic-stats-polling-period"; //$NON-CLDC-COMPILER
    public static final String KEY_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes"; //$NON-CLDC-COMPILER
    public static final String KEY_ENTERPRISE_SECURITY_STRING = "enterprise-security-string"; //$NON-CLDC-COMPILER

    public static final String KEY_SAFETYNET_ENABLED = "safetynet-enabled"; //$NON-CLDC-COMPILER
    public static final String KEY_SAFETYNET_NETWORK_TYPE = "safetynet-network-type"; //$NON-CLDC-COMPILER
    public static final String KEY_SAFETYNET_SSIDS = "safetynet-ssids"; //$NON-CLDC-COMPILER
    public static final String KEY_SAFETYNET_ACTIVE_LIST = "active-list"; //$NON-CLDC-COMPILER
    public static final String KEY_SAFETYNET_DENY_LIST = "deny-list"; //$NON-CLDC-COMPILER

    public static final String KEY_WIFI_CONTROL_ENABLE_MONITOR_MODE = "wifi-control-enable-monitor-mode"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_CONTROL_TRIGGER_DISABLE_BATTERY_LOW = "wifi-control-trigger-disable-battery-low"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_CONTROL_TRIGGER_LOW_SIGNAL = "wifi-control-trigger-low-signal"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_CONTROL_TRIGGER_NO_SERVICE = "wifi-control-trigger-no-service"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_CONTROL_ENABLE_AT_REBOOT = "wifi-control-enable-at-reboot"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_CONTROL_CHECK_BATTERY_LEVEL_ON_POWER_DISCONNECT = "wifi-control-check-battery-level-on-power-disconnect"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_CONTROL_MANUAL_DISABLING_FILTERS_ALL = "wifi-control-manual-disabling-filters-all"; //$NON-CLDC-COMPILER
    public static final String KEY_WIFI_CONTROL_USE_CONNECTION_TIMEOUT_AT_POWER_CONNECT_DISCONNECT = "wifi-control-use-connection-timeout-at-power-connect-disconnect"; //$NON-CLDC-COMPILER

    public static final String KEY_STATICALLY_BLACKLISTED_SSIDS = "statically_blacklisted_ssids";
    public static final String KEY_AUTO_ADD_CREDENTIALS = "auto-add-credentials"; //$NON-CLDC-COMPILER

    public static final String KEY_NETWORK_THROUGHPUT_TEST_ENABLED = "network-throughput-test-enabled"; //$NON-CLDC-COMPILER
    public static final String KEY_NETWORK_THROUGHPUT_TEST_URL = "network-throughput-test-url"; //$NON-CLDC-COMPILER
    public static final String KEY_NETWORK_THROUGHPUT_TEST_CELLULAR = "network-throughput-test-cellular"; //$NON-CLDC-COMPILER
    public static final String KEY_NETWORK_THROUGHPUT_TEST_PERIOD = "network-throughput-test-period"; //$NON-CLDC-COMPILER
    public static final String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_CELLULAR = "network-throughput-test-max-download-cellular"; //$NON-CLDC-COMPILER
    public static final String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_LTE = "network-throughput-test-max-download-lte"; //$NON-CLDC-COMPILER
    public static final String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_WIFI = "network-throughput-test-max-download-wifi"; //$NON-CLDC-COMPILER

    public static final String KEY_RADIO_CONTROL_ENABLE_DISABLE = "radio-control-enable-disable"; //$NON-CLDC-COMPILER

    public static final String KEY_RADIO_CONTROL_LTE_RSRP_SIGNAL_THRESHOLD = "radio-control-lte-rsrp-signal-threshold"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_GSM_SIGNAL_THRESHOLD = "radio-control-gsm-signal-threshold"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_CDMA_RSSI_THRESHOLD = "radio-control-cdma-rssi-threshold"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_EVDO_RSSI_THRESHOLD = "radio-control-evdo-rssi-threshold"; //$NON-CLDC-COMPILER 
    public static final String KEY_RADIO_CONTROL_CDMA_ECIO_THRESHOLD = "radio-control-cdma-ecio-threshold"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_EVDO_ECIO_THRESHOLD = "radio-control-evdo-ecio-threshold"; //$NON-CLDC-COMPILER

    public static final String KEY_RADIO_CONTROL_SIGNAL_STRENGTH_THRESHOLD = "radio-control-signal-strength-threshold"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_SIGNAL_STRENGTH_DURATION = "radio-control-signal-strength-duration"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_DISABLE_CONNECTION_WIFI_TIMEOUT = "radio-control-app-disable-wifi-connection-timeout"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_ENABLE_CONNECTION_WIFI_TIMEOUT = "radio-control-app-enable-wifi-connection-timeout"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_BATTERY_LEVEL_THRESHOLD = "radio-control-battery-level-threshold"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_POLICY_POLL_PERIOD = "radio-control-policy-poll-period"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_POLICY_WAIT_TIME = "radio-control-policy-wait-time"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_USER_DISABLED_BACKOFF = "radio-control-user-disabled-backoff"; //$NON-CLDC-COMPILER
    public static final String KEY_RADIO_CONTROL_APP_DISABLED_BACKOFF = "radio-control-app-disabled-backoff"; //$NON-CLDC-COMPILER
    
    public static final String KEY_INITIAL_DB_DOWNLOAD_ON_CELLULAR = "initial-db-download-on-cellular"; //$NON-CLDC-COMPILER

    public static final String KEY_SCHEDULER_ALARM_PERIOD = "scheduler-alarm-period";//$NON-CLDC-COMPILER
    public static final String KEY_SCHEDULER_USE_EXTERNAL_DB = "scheduler-use-external-db";//$NON-CLDC-COMPILER

    /**
     * Holds the user-configurable key list, either as a comma-separated string or as an array of
     * strings. Only keys named here can be written by the setters or read from the user layer.
     */
    public static final String KEY_USER_CONFIGURABLE_POLICY = "user-configurable-policy";
    /**
     * Boolean flag. When it is true, the bundled defaults outrank the config policies in
     * getValueObject, and isUserSettable searches the bundled layer first.
     */
    public static final String KEY_LOCAL_POLICY_OVERRIDE_ENABLED = "local-policy-override-enabled";

    
    /**
     * Interface to implement to override policy variables.
     */
    public static interface PolicyOverride {

        /**
         * Reload each of the individual object from the policy
         */
        public void reloadPolicy();

        /**
         * Get the value of a property
         * @param key  key to search for.
         * @return  NSObject that contains the value.  No default values are returned.
         */
        public NSObject objectForKey(String key);

    }

    /*
     * "policy-name" the value this key is which policy string to use.
     */
    private static final String USER_POLICY_FILE = "user-policy.plist";
    /**
     * Asset name of the bundled defaults, read through the AssetManager on each loadPolicy.
     */
    private static final String DEFAULT_POLICY_FILE = "client-policy.plist";
    /**
     * SharedPreferences file that stores the selected policy name.
     */
    private static final String SETTINGS_BUNDLE = "policy-settings";
    /**
     * Preference key whose string value selects the named policy.
     */
    private static final String SETTINGS_POLICY_NAME = "policy-name";
    
    /**
     * Supplies assets, preferences and the files directory; every file and preference helper
     * dereferences it.
     */
    private Context mContext = null; 
    /**
     * Root of the config file: a dictionary keyed by policy name whose values are policy
     * dictionaries. It is left empty when the config file does not exist.
     */
    private NSDictionary mAllPolicy = null;
    /**
     * Policy dictionary taken from mAllPolicy by name, or an empty dictionary when neither the
     * preferred name nor DEFAULT_POLICY has an entry.
     */
    private NSDictionary mCurrentPolicy = null;
    /**
     * Name actually used for mCurrentPolicy. When it is null or DEFAULT_POLICY, the lookups skip
     * the separate DEFAULT_POLICY entry of the root, since that entry was already tried or is
     * absent.
     */
    private String mCurrentPolicyName = null;
    /**
     * Bundled layer: the asset entry for the preferred name at load time, else its DEFAULT_POLICY
     * entry, else an empty dictionary. It is never null after loadClientDefaultPolicy returns
     * normally.
     */
    private NSDictionary mClientDefaultPolicy = null;
    /**
     * User layer: the DEFAULT_POLICY entry of the user file. The setters change it, and
     * saveUserPolicy writes it back as a whole.
     */
    private NSDictionary mUserPolicy = null;
    /**
     * Overrides in registration order; the first one that returns a non-null object for a key
     * wins.
     */
    private ArrayList<PolicyOverride> mPolicyOverride; 
    /**
     * When true, getConfigFileName returns config.old instead of config.
     */
    private boolean mOldPolicy = false;
    
    /**
     * Creates policy object based on the policy plist file.
     */
    public HotspotPolicy(Context context) {
        // Any failure while loading is logged and swallowed, so a bad or missing file does not
        // stop construction; fields that loading did not reach keep their initial values.
        try {
            mContext = context;
            mPolicyOverride = new ArrayList<PolicyOverride>();
            // mContext must already be set here, because loadPolicy reads assets, preferences and
            // files through it.
            loadPolicy();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

    }
    
    /**
     * Works like the first constructor but can point the config lookup at config.old. The body
     * catches every Exception, so a missing file does not reach the caller through the declared
     * FileNotFoundException.
     */
    public HotspotPolicy(Context context, boolean old) throws FileNotFoundException {
        try {
            mContext = context;
            // Set before loadPolicy, because getConfigFileName reads it while loading.
            mOldPolicy = old;
            mPolicyOverride = new ArrayList<PolicyOverride>();
            loadPolicy();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

    }
    
    /**
     * Accepts an untyped context and casts it; a failed cast is caught and logged like a load
     * failure.
     */
    public HotspotPolicy(Object context) {
        try {
            mContext = (Context) context;
            mPolicyOverride = new ArrayList<PolicyOverride>();
            loadPolicy();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Renders an array as debug text, recursing into nested dictionaries and arrays. A null array
     * renders as "*empty*", and each element is followed by a newline.
     */
    private String dumpPolicyArray(NSArray a) {

        String s = "*empty*"; //$NON-NLS-1$
        if (a != null) {
            s = "Array:\n[\n"; //$NON-NLS-1$
            NSObject[] array = a.getArray();
            for (int i = 0; i < array.length; i++) {
                NSObject o = array[i];
                if (o instanceof NSDictionary) { 
                    s += dumpPolicyDictionary((NSDictionary) o);
                    s += "\n"; //$NON-NLS-1$
                } else if (o instanceof NSArray) {
                    s += dumpPolicyArray((NSArray) o);
                    s += "\n"; //$NON-NLS-1$
                } else {
                    // Leaf values use the plist object's own toString.
                    s += o.toString();
                    s += "\n"; //$NON-NLS-1$
                }
            }
            s += "\n]\n"; //$NON-NLS-1$
        }
        return s;
    }

    /**
     * Renders every key of the dictionary as debug text, recursing into nested dictionaries and
     * arrays. d must not be null, because allKeys is called on it directly.
     */
    private String dumpPolicyDictionary(NSDictionary d) {
        String schemes = ""; //$NON-NLS-1$

        String[] keys = d.allKeys();

        schemes = "Dictionary:\n[\n"; //$NON-NLS-1$

        for (String key : keys) {
            NSObject o = d.objectForKey(key);
            if (o instanceof NSDictionary) {
                schemes += "\n" + "  key = " + key + " value = " + dumpPolicyDictionary((NSDictionary) o); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                if (o instanceof NSArray) {
                    schemes += "\n" + "  key = " + key + " value = " + dumpPolicyArray((NSArray) o); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    schemes += "\n" + "  key = " + key + " value = " + o.toString(); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        schemes += "\n]\n"; //$NON-NLS-1$
        return (schemes);
    }
    
    /**
     * Reads the user-configurable key list from one dictionary and returns null only when the key
     * is absent. A string such as " a, b ,c " yields ["a","b","c"], an array yields its trimmed
     * string elements, and any other value type yields an empty array. An exception is logged, and
     * the elements gathered before it are returned.
     */
    private String[] getUserConfigPolicy(NSDictionary policyDict, String key) {
    	ArrayList<String> userConfig = new ArrayList<String>();
    	try {
    		NSObject obj = policyDict.objectForKey(key);
    		if (obj == null) {
    			return null;
    		}
    		if (obj instanceof NSString) {
    			// The whole string is trimmed before splitting, and each part is trimmed after, so
    			// spaces around commas never reach the key comparison.
    			String[] l = ((NSString)obj).toString().trim().split(",");
    			for (int i = 0; i < l.length; i++) {
    				userConfig.add(l[i].trim());
    			}
    		} else if (obj instanceof NSArray) {
    			NSObject[] array = ((NSArray)obj).getArray();
    			if (array != null) {
    				for (int x = 0; x < array.length; x++) {
    					// Each element is cast to NSString; the first element of another type
    					// throws and ends the loop through the catch below.
    					userConfig.add(((NSString)array[x]).toString().trim());
    				}
    			}
    		}
    	} catch (Exception e) {
    		Hotspot.hotspotLogStackTrace(TAG, e);
    	}
    	return userConfig.toArray(new String[] {});
    }
    
    /**
     * Get the object for a particular key.
     * 
     * @param key 
     *            key to get.
     * @return NSObject may be null, if key isn't found.
     */

    private NSObject getValueObject(String key) {
        // Resolves a key by layer priority. Overrides come first, then the user layer if the key
        // is user-settable. When the local override flag is true, the order continues with
        // bundled, current policy, then config DEFAULT_POLICY; otherwise it is current policy,
        // config DEFAULT_POLICY, then bundled. Example: if policy "carrierA" gives qos-threshold 7
        // and the bundled layer gives 5, the result is 7 with the flag false and 5 with it true.
        NSObject obj = null;
        try {
            
            // check the overrides first
            for (int x = 0; x < mPolicyOverride.size(); x++) {
                // Overrides are consulted before the policy name is refreshed, so an override
                // answer does not depend on the files or the preferences.
                obj = mPolicyOverride.get(x).objectForKey(key);
                if (obj != null) {
                    break;
                }
            }
            
            if (obj != null) {
                return obj;
            }
            
            // Reads the policy name from preferences again, so a name changed elsewhere takes
            // effect on this lookup.
            refreshCurrentPolicy();

            boolean allowOverride;
            // The flag is resolved from the current policy first, then from the config
            // DEFAULT_POLICY entry when a different named policy is active, then from the bundled
            // layer. It is never taken from the user layer or the overrides.
            obj = mCurrentPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
            if (obj == null) {
                if (mCurrentPolicyName != null && !mCurrentPolicyName.equals(HotspotPolicy.DEFAULT_POLICY)) {
                    NSDictionary d = (NSDictionary) mAllPolicy.objectForKey(HotspotPolicy.DEFAULT_POLICY);
                    if (d != null) {
                        obj = d.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
                    }
                }
                if (obj == null) {
                    obj = mClientDefaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
                }
            }

            if (obj != null) {
                // A flag stored as something other than a number makes this cast throw; the catch
                // at the end then turns the whole lookup into null, so the typed getters return
                // their defaults.
                NSNumber n = (NSNumber) obj;
                allowOverride = (n != null ? n.boolValue() : false);
            } else {
                allowOverride = false;
            }
            
            // check user
            if (isUserSettable(key)) {
                // The user layer is read only for keys on the user-configurable list, so a value
                // left in the user file for a key no longer on that list is ignored.
                obj = mUserPolicy.objectForKey(key);
                if (obj != null) {
                    return obj;
                }
            }

            // With local override allowed, the bundled defaults outrank the config file's
            // policies.
            if (allowOverride) {
                obj = mClientDefaultPolicy.objectForKey(key);                
                if (obj == null) {
                    obj = mCurrentPolicy.objectForKey(key);
                    if (obj == null) {
                        // The separate DEFAULT_POLICY entry is checked only when a different named
                        // policy is active; when the current policy already is DEFAULT_POLICY, or
                        // the name is null, checking it again would add nothing.
                        if (mCurrentPolicyName != null
                                && !mCurrentPolicyName.equals(HotspotPolicy.DEFAULT_POLICY)) {
                            NSDictionary d = (NSDictionary) mAllPolicy.objectForKey(HotspotPolicy.DEFAULT_POLICY);
                            if (d != null) {
                                obj = d.objectForKey(key);
                            }
                        }
                    }

                }

            } else {
                obj = mCurrentPolicy.objectForKey(key);
                if (obj == null) {
                    if (mCurrentPolicyName != null && !mCurrentPolicyName.equals(HotspotPolicy.DEFAULT_POLICY)) {
                        NSDictionary d = (NSDictionary) mAllPolicy.objectForKey(HotspotPolicy.DEFAULT_POLICY);
                        if (d != null) {
                            obj = d.objectForKey(key);
                        }
                    }
                }
            }
            
           
            
            // Last resort for both branches: the bundled layer.
            if (obj == null) {
                obj = mClientDefaultPolicy.objectForKey(key);
            }
            return obj;
        } catch (Exception e) {
            // Any exception is logged, and the key is reported as missing.
            Hotspot.hotspotLog(TAG, e.toString());
            return null;
        }
    }
    
    /**
     * Reads only the bundled layer, skipping the overrides, the user layer and the config layer.
     * Returns null for a missing key, or when an exception is thrown, for example because the
     * layer is not loaded.
     */
    private NSObject getValueObjectDefault(String key) {
        try {
            NSObject obj = null;
            obj = mClientDefaultPolicy.objectForKey(key);                
            return obj;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "getValueObjectDefault() exception: " + e); //$NON-CLDC-COMPILER
            return null;
        }
    }
    
    /**
     * Loads the bundled asset plist and picks the entry for the preferred policy name, falling
     * back to DEFAULT_POLICY and then to an empty dictionary. The name is read only here, so a
     * later setPolicyName does not change this layer until loadPolicy runs again.
     */
    private synchronized void loadClientDefaultPolicy() throws Exception {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(DEFAULT_POLICY_FILE);
            // The asset root must be a dictionary; any other root type fails the cast and takes
            // the catch path.
            NSDictionary d = (NSDictionary) PropertyListParser.parse(in);

            mClientDefaultPolicy = (NSDictionary) d.objectForKey(getPolicyName());
            if (mClientDefaultPolicy == null) {
                mClientDefaultPolicy = (NSDictionary) d.objectForKey(HotspotPolicy.DEFAULT_POLICY);
                
                if (mClientDefaultPolicy == null) {
                    mClientDefaultPolicy = new NSDictionary();
                }
            }

        } catch(Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in loadClientDefaultPolicy: " + e); 
            // A read or parse failure leaves an empty bundled layer rather than null, so later
            // lookups can still call objectForKey on it.
            mClientDefaultPolicy = new NSDictionary();
        } finally {
            if (in != null) {
                // Closing in finally releases the asset stream on both paths; a failure while
                // closing is the only exception this method passes to its caller.
                in.close();
            }
        }
    }
    
    /**
     * Loads the user layer from the user policy file, creating the file with an empty
     * DEFAULT_POLICY entry on first use. The field is reset to an empty dictionary first, so a
     * failure anywhere below still leaves an empty, usable layer.
     */
    private synchronized void loadUserPolicy() throws Exception {
        mUserPolicy = new NSDictionary();
        
        try {
            File f = new File(getUserPolicyFileName());
            
            if (!f.exists()) {
                // create an empty policy file
                NSDictionary d = new NSDictionary();
                d.put(HotspotPolicy.DEFAULT_POLICY, new NSDictionary()); 
                // Writing this skeleton file on first run gives the parse below a file to read.
                PropertyListParser.saveAsXML(d, f);
            }
            
            NSDictionary allUserPolicy = (NSDictionary) PropertyListParser.parse(f);
            // Only the DEFAULT_POLICY entry is used, whatever the preferred policy name is; this
            // matches the single entry that saveUserPolicy writes.
            mUserPolicy = (NSDictionary)allUserPolicy.objectForKey(HotspotPolicy.DEFAULT_POLICY);
            
            if (mUserPolicy == null) {
                mUserPolicy = new NSDictionary();
            }

        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        } 
    }
        
    /**
     * Picks the current policy from the config root by the preferred name, then by DEFAULT_POLICY,
     * then falls back to an empty dictionary with a null name. mAllPolicy must already be loaded,
     * since it is read without a null check.
     */
    private synchronized void refreshCurrentPolicy() {
        mCurrentPolicy = (NSDictionary) mAllPolicy.objectForKey(getPolicyName());
        // The preference is read a second time here; both reads use the same key.
        mCurrentPolicyName = getPolicyName();
        
        if (mCurrentPolicy == null) {
            mCurrentPolicy = (NSDictionary) mAllPolicy.objectForKey(HotspotPolicy.DEFAULT_POLICY);
            mCurrentPolicyName = HotspotPolicy.DEFAULT_POLICY;
            
            if (mCurrentPolicy == null) {
                mCurrentPolicyName = null;
                mCurrentPolicy = new NSDictionary();
            }
        }
    }
    
    
    /**
     * Rewrites the whole user file as a root holding mUserPolicy under DEFAULT_POLICY. Nothing is
     * written while the layer is null. Write failures propagate to the setters, which report them
     * as false.
     */
    private synchronized void saveUserPolicy() throws Exception {
        File f = new File(getUserPolicyFileName());
        if (mUserPolicy != null) {
            NSDictionary d = new NSDictionary();
            d.put(HotspotPolicy.DEFAULT_POLICY, mUserPolicy);
            PropertyListParser.saveAsXML(d, f);            
        }
    }

    /**
     * Remove all registered policy overrides.
     */
    public synchronized void clearOverride() {
        // With no overrides left, lookups go straight to the file layers.
        mPolicyOverride.clear();
    }

    /**
     * these override take precedence over everything.
     * 
     * @param override
     */
    public synchronized void addOverride(PolicyOverride override) {
        // Null is ignored; adding the same override twice stores it twice.
        if (override != null) {
            mPolicyOverride.add(override);
        }
    }
    
    /**
     * Stores a user value for a user-settable key and saves the user file. Returns false with
     * nothing changed when the key is not on the configurable list. Also returns false when saving
     * fails, but then the new value stays in memory and lookups return it.
     */
    public synchronized boolean setValueString(String key, String value) {
        if (!isUserSettable(key)) {
            return false;
        }

        // The value goes into the user layer before saving, which is why a failed save leaves
        // memory and file out of step.
        mUserPolicy.put(key, value);
        
        try {
            saveUserPolicy();
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        
        return false;
    }

    /**
     * Boolean form of setValueString, with the same settable check and return rules.
     */
    public synchronized boolean setValueBoolean(String key, boolean value) {
        if (!isUserSettable(key)) {
            return false;
        }
        // The plist library's put converts the boxed value into a plist object, which is the form
        // getValueBoolean reads back.
        mUserPolicy.put(key, new Boolean(value));
        try {
            saveUserPolicy();
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        
        return false;
    }

    /**
     * Integer form of setValueString, with the same rules.
     */
    public synchronized boolean setValueInteger(String key, int value) {
        if (!isUserSettable(key)) {
            return false;
        }

        mUserPolicy.put(key, new Integer(value));
        try {
            saveUserPolicy();
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return false;
    }

    /**
     * Long form of setValueString, with the same rules.
     */
    public synchronized boolean setValueLong(String key, long value) {
        if (!isUserSettable(key)) {
            return false;
        }

        mUserPolicy.put(key, new Long(value));
        try {
            saveUserPolicy();
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        
        return false;
        
    }

    /**
     * Double form of setValueString, with the same rules.
     */
    public synchronized boolean setValueDouble(String key, double value) {
        if (!isUserSettable(key)) {
            return false;
        }
        
        mUserPolicy.put(key, new Double(value));
        try {
            saveUserPolicy();
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        
        return false;
    }
    
    /**
     * Deletes a user value so the key falls back to the lower layers. Removing a key that is not
     * there still rewrites the file and returns true when saving succeeds.
     */
    public synchronized boolean removeValue(String key) {
        if (!isUserSettable(key)) {
            return false;
        }
        
        mUserPolicy.remove(key);

        try {
            saveUserPolicy();
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        
        return false;
    }

    public synchronized double getValueDouble(String key) {
        // A missing key reads as -1.0.
        return getValueDouble(key, -1.0);
    }

    /**
     * Resolves the key and converts the number to double; a missing key is logged and defaultValue
     * is returned. The stored value must be a plist number, because the lookup result is cast to
     * NSNumber without a type check.
     */
    public synchronized double getValueDouble(String key, double defaultValue) {
        NSNumber n = (NSNumber) getValueObject(key);
        if (n != null) {
            defaultValue = n.doubleValue();
        } else {
            Hotspot.hotspotLog(TAG, "getValueDouble() key not found: " + key); //$NON-CLDC-COMPILER
        }
        return defaultValue;

    }

    /**
     * A missing key reads as -1, so a caller that must tell -1 apart from a missing key should
     * pass its own default or use keyExists.
     */
    public int getValueInteger(String key) {
        return getValueInteger(key, -1);
    }

    /**
     * Same resolution as getValueDouble, narrowing the number with intValue.
     */
    public synchronized int getValueInteger(String key, int defaultValue) {
        NSNumber n = (NSNumber) getValueObject(key);
        if (n != null) {
            defaultValue = n.intValue();
        } else {
            Hotspot.hotspotLog(TAG, "getValueInteger() key not found: " + key); //$NON-CLDC-COMPILER
        }
        return defaultValue;

    }

    /**
     * Reads the bundled layer only, ignoring the overrides, user values and config file; returns
     * -1 when the key is absent there.
     */
    public synchronized int getValueIntegerDefault(String key) {
        NSNumber n = (NSNumber) getValueObjectDefault(key);
        return (n != null ? n.intValue() : -1);
    }
    
    /**
     * A missing key reads as -1.
     */
    public long getValueLong(String key) {
        return getValueLong(key, -1);
    }

    /**
     * Same resolution as getValueDouble, returning longValue.
     */
    public synchronized long getValueLong(String key, long defaultValue) {
        NSNumber n = (NSNumber) getValueObject(key);
        if (n != null) {
            defaultValue = n.longValue();
        } else {
            Hotspot.hotspotLog(TAG, "getValueLong() key not found: " + key); //$NON-CLDC-COMPILER
        }
        return defaultValue;
    }
    
    /**
     * A missing key reads as false.
     */
    public synchronized boolean getValueBoolean(String key) {
        return getValueBoolean(key, false);
    }

    /**
     * Same resolution as getValueDouble, using boolValue; plist booleans are NSNumber objects in
     * this library, so they pass the cast.
     */
    public synchronized boolean getValueBoolean(String key, boolean defaultValue) {
        NSNumber n = (NSNumber) getValueObject(key);
        if (n != null) {
            defaultValue = n.boolValue();
        } else {
            Hotspot.hotspotLog(TAG, "getValueBoolean() key not found: " + key); //$NON-CLDC-COMPILER
        }
        return defaultValue;

    }

    /**
     * A missing key reads as null.
     */
    public synchronized String getValueString(String key) {
        return getValueString(key, null);
    }

    /**
     * Resolves the key and returns its text; the stored value must be a plist string, because it
     * is cast to NSString.
     */
    public synchronized String getValueString(String key, String defaultValue) {
        NSString s = (NSString) getValueObject(key);
        if (s != null) {
            defaultValue = s.toString();
        } else {
            Hotspot.hotspotLog(TAG, "getValueString() key not found: " + key); //$NON-CLDC-COMPILER
        }
        return defaultValue;
    }

    /**
     * Returns the stored dictionary object itself, or null when the key is missing.
     */
    public synchronized NSDictionary getValueDictionary(String key) {
        return (NSDictionary) getValueObject(key);
    }
    
    /**
     * Returns an array of strings from a property that is itself an entry in
     * a dictionary. This method used for iterating over the data in multiple
     * string arrays within a single property.
     * 
     * @param rootEntry the property that contains the sub-dictionary
     * @param arrayEntryName the name of the sub-dictionary array element
     * @return a new strings array. This is a new object each call, so the
     *         caller may mutate as desired
     */
    public ArrayList<String> getArrayOfStringsFromDict(String rootEntry,
            String arrayEntryName) {
        // Collects the string elements of one array inside a dictionary-valued key. The entry name
        // is compared without regard to case, so "SSIDs" matches "ssids", and if several keys
        // match that way their arrays are appended in allKeys order. Non-string elements are
        // skipped, and a missing or non-dictionary root yields an empty list.
        ArrayList<String> result = new ArrayList<String>();

        NSObject dictFound = getValueObject(rootEntry);

        if (dictFound instanceof NSDictionary) {
            NSDictionary dict = (NSDictionary) dictFound;
            for (String key : dict.allKeys()) {
                if (arrayEntryName.equalsIgnoreCase(key)) {
                    NSObject arrayFound = dict.objectForKey(key);
                    if (arrayFound instanceof NSArray) {
                        NSArray array = (NSArray) arrayFound;
                        for (NSObject obj : array.getArray()) {
                            if (obj instanceof NSString) {
                                result.add(obj.toString());
                            }
                        }
                    }
                }
            }
        } else {
            Hotspot.hotspotLog(TAG, "Cant load " + rootEntry); //$NON-CLDC-COMPILER
        }

        return result;
    }

    /**
     * Reads a string-valued key and parses it with parseFlatXml, which sets the accepted shape.
     */
    public HashMap<String, HashMap<String, String>> getValueFlatXml(String key) {
        String flatXmlString = getValueString(key);
        return parseFlatXml(flatXmlString);
    }

    /**
     * Get this value if it's a sub-dictionary of dictionaries. for instance
     * 
     * 
     * key = "{ periodic-qos-mode = <dict> { a = <dict> { b = <float> 0
     * periodic-qos-mode = <float> 1 } c = <dict> { ... } } }"
     * 
     * will return key = "a" value = dictionary of dictionary "a" key =
     *  "c" value = dictionary of dictionary "c" key =
     *  "b" value = 0 key =
     *  "periodic-qos-mode" value = 1
     *   
     * 
     * @param key
     *            key to search sub-dictionaries for.
     * @return HashMap<String, HashMap<String, Object>> if the root key exists
     *         but is not a dict of dicts returns empty hash table.
     */

    public HashMap<String, HashMap<String, Object>> getDictOfDicts(String key) {
        // Turns a dictionary-valued key into nested maps, one entry per child that is itself a
        // dictionary. Strings become String, numbers become Double, Integer or Boolean by their
        // plist type, and other values are kept as plist objects. Children that are not
        // dictionaries are skipped.
        HashMap<String, HashMap<String, Object>> flatXml = new HashMap<String, HashMap<String, Object>>();
        NSObject parent = getValueObject(key);
        if (parent instanceof NSDictionary) {
            NSDictionary p = (NSDictionary) parent;
            
            for (String k : p.allKeys()) {
                
                // for each child
                NSObject obj = p.objectForKey(k);
                if (obj instanceof NSDictionary) {
                    NSDictionary child = (NSDictionary) obj;
                    HashMap<String, Object> hm = new HashMap<String, Object>();
                    String[] ks = child.allKeys();
                        
                    // for each value in child
                    for (String name : ks) {
                        NSObject valueObj = child.objectForKey(name);
                        
                        // strings and numbers are unwrapped, other values are stored as-is
                        if (valueObj instanceof NSString) {
                            hm.put(name, valueObj.toString());
                        } else if (valueObj instanceof NSNumber) { 
                            
                            NSNumber valueNum = (NSNumber) valueObj;
                            if (valueNum.isReal()) {
                                hm.put(name, valueNum.doubleValue());
                            } else if (valueNum.isInteger()) {
                                // Integer plist numbers are narrowed to int here.
                                hm.put(name, valueNum.intValue());
                            } else if (valueNum.isBoolean()) {
                                hm.put(name, valueNum.boolValue());
                            }
                            
                        } else {
                            hm.put(name, valueObj);
                        }
                    }
                    
                    if (k != null & hm != null) {
                        flatXml.put(k, hm);
                    }
                }
            }
            

        } else {
            Hotspot.hotspotLog(TAG, "Cant load " + key); //$NON-CLDC-COMPILER
        }

        return flatXml;
    }

    public synchronized NSObject[] getValueArray(String key) {
        NSArray a = (NSArray) getValueObject(key);
        return (a != null) ? a.getArray() : null;
    }

    /**
     * Builds one level of XML: an outer element named elementName with one self-closing child per
     * map entry, whose inner entries become attributes. For {"a":{"x":1}} and "root" the result is
     * <root><a x="1" /></root>. Attribute values come from toString and are written exactly as
     * they are.
     */
    public final String encodeFlatXml(HashMap<String, HashMap<String, Object>> hm, String elementName) {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(elementName).append(">"); //$NON-CLDC-COMPILER
        for (String tagName : hm.keySet()) {
            sb.append("<").append(tagName).append(" ");
            for (String param : hm.get(tagName).keySet()) {
                // Map iteration order decides the order of the children and of the attributes.
                sb.append(param).append("=\"").append(hm.get(tagName).get(param).toString()).append("\" ");
            }
            sb.append("/>");
        }
        sb.append("</").append(elementName).append(">"); //$NON-CLDC-COMPILER
        return sb.toString();
    }

    /**
     * Parses one level of XML into a map from element name to its attributes. An element with no
     * attributes, such as the wrapping root, is not recorded, which lets its children be read:
     * "<root><a x=\"1\"/><b y=\"2\"/></root>" gives {a:{x:1}, b:{y:2}}. A parse error is logged,
     * and whatever was collected before it is returned.
     */
    public final HashMap<String, HashMap<String, String>> parseFlatXml(String xmlString) {

        HashMap<String, HashMap<String, String>> newHm = new HashMap<String, HashMap<String, String>>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace handling off, prefixed names are kept exactly as written.
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlString));

            int eventType = xpp.getEventType();
            HashMap<String, String> hm = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    Hotspot.hotspotLog(TAG, "Start document"); //$NON-CLDC-COMPILER
                    break;
                case XmlPullParser.START_TAG:
                    // While a recorded element is still open, a nested start tag is logged and not
                    // recorded.
                    if (null != hm) {
                        Hotspot.hotspotLog(TAG, "Non flat xml not supported - ignoring" + xpp.getName()); //$NON-CLDC-COMPILER
                    } else {
                        Hotspot.hotspotLog(TAG, "Start tag " + xpp.getName()); //$NON-CLDC-COMPILER
                        hm = new HashMap<String, String>();
                        int countParams = xpp.getAttributeCount();
                        Hotspot.hotspotLog(TAG, "attr count =  " + countParams); //$NON-CLDC-COMPILER
                        // An element without attributes leaves hm null, so the next start tag is
                        // treated as a new top-level entry rather than a nested one.
                        if (0 == countParams) {
                            hm = null;
                        }
                        for (int i = 0; i < countParams; i++) {
                            String attr_name = xpp.getAttributeName(i);
                            String attr_value = xpp.getAttributeValue(i);
                            if (null != attr_name && null != attr_value)
                                hm.put(attr_name, attr_value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (null != hm) {
                        // The entry is stored at the end tag under that tag's name, so a later
                        // element with the same name replaces an earlier one.
                        newHm.put(xpp.getName(), hm);
                        hm = null;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    Hotspot.hotspotLog(TAG, "End document"); //$NON-CLDC-COMPILER
                    break;
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        } catch (IOException e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return newHm;
    }

    /**
     * Clear the user policy and save the empty result.
     */
    public synchronized void clearUserPolicy() {
    	// The user layer is replaced before saving, so all user values are gone from memory even
    	// if writing the file fails.
    	mUserPolicy = new NSDictionary();
        try {
            saveUserPolicy();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

    }

    /**
     * Path of the config plist in the app's private files area, under an "ixvirio" subdirectory,
     * with ".old" appended when the object was built with old set to true.
     */
    public String getConfigFileName() {
        if (mOldPolicy) {
            return (mContext.getFileStreamPath("ixvirio").toString() + "/config" + ".old");
        }
        return (mContext.getFileStreamPath("ixvirio").toString() + "/config");
    }
    
    /**
     * Path of the user policy plist. This method also creates the "ixvirio" directory when needed,
     * so loadUserPolicy and saveUserPolicy have a place to write; a failed mkdirs is only logged.
     */
    public String getUserPolicyFileName() {
        File ixvirio = new File(mContext.getFileStreamPath("ixvirio").toString());
        if (!ixvirio.exists()) {
            if (!ixvirio.mkdirs()) {
                Hotspot.hotspotLog(TAG, "failed to create directory: " + ixvirio.toString()); //$NON-CLDC-COMPILER
            }
        }
        return (mContext.getFileStreamPath("ixvirio").toString() + File.separator + USER_POLICY_FILE);
    }
    
    /**
     * The bundled defaults and the user policy are loaded first. Both read the policy name from
     * preferences. A config file that fails to parse throws to the caller. A missing config file,
     * or one that fails to parse, leaves an empty root, so every lookup falls through to the user
     * and bundled layers.
     */
    public synchronized void loadPolicy() throws Exception {
            
            // The bundled and user layers load before the config file, so they are ready even if
            // parsing the config throws below.
            loadClientDefaultPolicy();
            loadUserPolicy();
            
            File f = new File(getConfigFileName());
            // Both are reset before the existence check, so a missing config file leaves empty
            // dictionaries rather than values from an earlier load.
            mAllPolicy = new NSDictionary();
            mCurrentPolicy = new NSDictionary();

            if (f.exists()) {
                // A root that is not a dictionary fails this cast, and the exception propagates
                // like a parse error.
                mAllPolicy = (NSDictionary) PropertyListParser.parse(f);
                // Same name selection as refreshCurrentPolicy: the preferred name, then
                // DEFAULT_POLICY, then empty with a null name.
                mCurrentPolicy = (NSDictionary) mAllPolicy.objectForKey(getPolicyName());
                mCurrentPolicyName = getPolicyName();
                
                if (mCurrentPolicy == null) {
                    mCurrentPolicy = (NSDictionary) mAllPolicy.objectForKey(HotspotPolicy.DEFAULT_POLICY);
                    mCurrentPolicyName = HotspotPolicy.DEFAULT_POLICY;
                    
                    if (mCurrentPolicy == null) {
                        mCurrentPolicyName = null;
                        mCurrentPolicy = new NSDictionary();
                    }
                }
            }
            

    }

    /**
     * Drops all loaded layers, loads them again, picks the current policy again and then tells
     * each override to reload. Returns true only when the new current policy has at least one
     * entry, so a missing config file counts as a failure even though lookups keep working from
     * the user and bundled layers.
     */
    public synchronized boolean reloadPolicy() {

        boolean success = false;
        if (mAllPolicy != null) {
            mAllPolicy = null;
        }
        if (mClientDefaultPolicy != null) {
            mClientDefaultPolicy = null;
        }
        if (mUserPolicy != null) {
            mUserPolicy = null; 
        }
        // The name is cleared together with the policy, so the two stay consistent until
        // refreshCurrentPolicy sets both.
        if (mCurrentPolicy != null) {
            mCurrentPolicy = null;
            mCurrentPolicyName = null;
        }
        
        try {
            loadPolicy();

            // Runs after loadPolicy, so the current policy is chosen with the name stored in
            // preferences at this moment. This step and the override reloads are skipped when
            // loadPolicy throws.
            refreshCurrentPolicy();
            
            for (int x = 0; x < mPolicyOverride.size(); x++) {
                // Overrides are told to reload only after the file layers are back in place.
                mPolicyOverride.get(x).reloadPolicy();
            }

            // the reload only counts as successful when the current policy has entries
            success = (mCurrentPolicy != null && mCurrentPolicy.count() != 0);
        } catch (Exception ioe) {
            // Any exception, including a config parse error, is reported as false rather than
            // thrown.
            success = false;
        }

        if (!success) {
            Hotspot.hotspotLog(TAG, "failed to reloaded policy"); //$NON-CLDC-COMPILER
        } else { 
            Hotspot.hotspotLog(TAG, "reloaded policy"); //$NON-CLDC-COMPILER
        }

        return success;
    }

    /**
     * Debug text for the bundled layer only.
     */
    public synchronized String dumpDefaultClientPolicy() {
        return ("Default Client Policy:\n" + dumpPolicyDictionary(mClientDefaultPolicy));
    }

    /**
     * Debug text for the whole config root. The entries of every named policy are listed one after
     * another, with no policy name as a heading, and each top-level value is cast to a dictionary.
     */
    @Override
    public synchronized String toString() {
        String schemes = "Policy:\n"; //$NON-CLDC-COMPILER

        if (mAllPolicy != null) {
            String[] policyKeys = mAllPolicy.allKeys();
            schemes = "Policy:\n"; //$NON-CLDC-COMPILER

            for (String element : policyKeys) {
                NSDictionary d = (NSDictionary) mAllPolicy.objectForKey(element);

                String[] keys = d.allKeys();
                for (String key : keys) {
                    NSObject o = d.objectForKey(key);
                    if (o instanceof NSDictionary) {
                        schemes += "\n" + "  key = " + key + " value = " + dumpPolicyDictionary((NSDictionary) o); //$NON-CLDC-COMPILER //$NON-CLDC-COMPILER
                    } else {
                        if (o instanceof NSArray) {
                            schemes += "\n" + "  key = " + key + " value = " + dumpPolicyArray((NSArray) o); //$NON-CLDC-COMPILER //$NON-CLDC-COMPILER
                        } else {
                            schemes += "\n" + "  key = " + key + " value = " + o.toString(); //$NON-CLDC-COMPILER //$NON-CLDC-COMPILER
                        }
                    }
                }
            }

        }
        return schemes;
    }
    
    /**
     * This returns the current policy name which should correspond to a key in the mAllPolicy dictionary.
     * @return String - policy name to use when getting policy values.
     */
    public String getPolicyName() {
        // Mode 0 is the private mode; the name falls back to DEFAULT_POLICY when nothing has been
        // stored.
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        return (settings.getString(SETTINGS_POLICY_NAME, HotspotPolicy.DEFAULT_POLICY));
    }
    
    /**
     * Stores a new policy name and picks the current policy again at once; commit writes
     * synchronously, so the refresh reads the new value. The bundled layer keeps the entry chosen
     * at the last load until loadPolicy runs again.
     */
    public void setPolicyName(String name) {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_POLICY_NAME, name);
        editor.commit();
        refreshCurrentPolicy();
    }

    /**
     * Returns the root dictionary object itself, not a copy, so changes made through it are seen
     * by later lookups.
     */
    public NSDictionary getRootPolicy() {
        return mAllPolicy;
    }
    
    /**
     * Returns the bundled layer object itself, as getRootPolicy does for the root.
     */
    public NSDictionary getClientDefaultPolicy() {
        return mClientDefaultPolicy;
    }

    /**
     * Checks only the user layer and the current policy.
     */
    public boolean keyExists(String key) {
        return (keyExists(key, false));
    }
    
    /**
     * Reports whether a key is set in the user layer or the current policy, and, with
     * includeDefault, in the bundled layer. The overrides and the separate config DEFAULT_POLICY
     * entry are not checked, and the policy name is not refreshed first, so a key that
     * getValueObject serves can still report false here.
     */
    public boolean keyExists(String key, boolean includeDefault) {
    	boolean exists = true;
    	NSObject value;
    	
        // check user
    	value = mUserPolicy.objectForKey(key);
        if (value != null) {
            return (exists);
        }
    	value = mCurrentPolicy.objectForKey(key);
        if (value != null) {
            return (exists);
        }
        
        if (includeDefault) {
        	value = mClientDefaultPolicy.objectForKey(key);
        	if (value != null) {
        		return (exists);
        	}
        }
        
        return (false);
    }
    
    /**
     * Decides whether a key may be written by the setters and read from the user layer, by finding
     * the user-configurable list and matching the key exactly, case included. With the local
     * override flag true, the list is searched in the bundled layer first; otherwise the order is
     * current policy, config DEFAULT_POLICY, then bundled. If no list is found anywhere, no key is
     * settable.
     */
    public boolean isUserSettable(String key) {
    	
    	refreshCurrentPolicy();

        // The flag is resolved the same way as in getValueObject: current policy, then config
        // DEFAULT_POLICY, then bundled.
        NSObject obj = mCurrentPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
        if (obj == null) {
            if (mCurrentPolicyName != null && !mCurrentPolicyName.equals(HotspotPolicy.DEFAULT_POLICY)) {
                NSDictionary d = (NSDictionary) mAllPolicy.objectForKey(HotspotPolicy.DEFAULT_POLICY);
                if (d != null) {
                    obj = d.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
                }
            }
            if (obj == null) {
                obj = mClientDefaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
            }
        }

        boolean allowOverride;          
        if (obj != null) {
            NSNumber n = (NSNumber) obj;
            allowOverride = (n != null ? n.boolValue() : false);
        } else {
            allowOverride = false;
        }
        
        String[] userConfigPolicy = null;    

    	if (allowOverride) {
            userConfigPolicy = getUserConfigPolicy(mClientDefaultPolicy, KEY_USER_CONFIGURABLE_POLICY);
            // A list that is present but of another type comes back as an empty array, not null;
            // that ends this fallback chain and makes every key unsettable.
            if (userConfigPolicy == null) {
            	userConfigPolicy = getUserConfigPolicy(mCurrentPolicy, KEY_USER_CONFIGURABLE_POLICY);
            	if (userConfigPolicy == null) {
                    if (mCurrentPolicyName != null
                            && !mCurrentPolicyName.equals(HotspotPolicy.DEFAULT_POLICY)) {
                        NSDictionary d = (NSDictionary) mAllPolicy.objectForKey(HotspotPolicy.DEFAULT_POLICY);
                        if (d != null) {
                        	userConfigPolicy = getUserConfigPolicy(d, KEY_USER_CONFIGURABLE_POLICY);
                        }
                    }
            	}
            }
    	} else {
            userConfigPolicy = getUserConfigPolicy(mCurrentPolicy, KEY_USER_CONFIGURABLE_POLICY);
            if (userConfigPolicy == null) {
                if (mCurrentPolicyName != null
                        && !mCurrentPolicyName.equals(HotspotPolicy.DEFAULT_POLICY)) {
                    NSDictionary d = (NSDictionary) mAllPolicy.objectForKey(HotspotPolicy.DEFAULT_POLICY);
                    if (d != null) {
                    	userConfigPolicy = getUserConfigPolicy(d, KEY_USER_CONFIGURABLE_POLICY);
                    	if (userConfigPolicy == null) {
                        	userConfigPolicy = getUserConfigPolicy(mClientDefaultPolicy, KEY_USER_CONFIGURABLE_POLICY);
                    	}
                    }
                } else {
                	// The current policy is DEFAULT_POLICY or unnamed here, so the search goes
                	// straight to the bundled layer.
                	userConfigPolicy = getUserConfigPolicy(mClientDefaultPolicy, KEY_USER_CONFIGURABLE_POLICY);
                }
            }
    	}

    	if (userConfigPolicy == null) {
            return false;
    	}
    	
    	// Each entry was trimmed when the list was read, so only the key's own spacing and case
    	// matter.
    	for (int x = 0; x < userConfigPolicy.length; x++) {
            if (key.equals(userConfigPolicy[x])) {
                return true;
            }
        }
        return false;    	
    }

    /**
     * Test for a exceptions processing config
     * 
     * @param name
     *            config file name to test
     * @return boolean true if file read and processed w/o exception.
     */
    public static boolean testConfig(String name) {
        // Parses the named file as a plist and returns true when a non-null object results. Any
        // exception, such as a missing file or bad syntax, gives false. It does not check that the
        // root is a dictionary.
        boolean pass = false;
        try {
            if (PropertyListParser.parse(new File(name)) != null) {
                pass = true;
            }
        } catch (Exception e) {
        }
        return pass;
    }

}
