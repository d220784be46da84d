package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one pending report per direction as a JSON string. A new record replaces any
 * unread one, and reading a report clears it.
 */
public class SwitchReporter {
    private static final String TAG = "SwitchReporter";
    /**
     * Key for wifi link speed score
     */
    public final static String WIFI_LINK_SPEED_SCORE = "wlnk";
    /**
     * Key for mobile score
     */
    public final static String MOBILE_SCORE = "mscr";
    /**
     * Key for wifi score
     */
    public final static String WIFI_SCORE = "wscr";
    /**
     * Historical score.
     */
    public final static String HISTORIC_SCORE = "whsrc";
    /**
     * Estimated wifi score.
     */
    public final static String ESTIMATED_WIFI_SCORE = "wescr";
    /**
     * Phone signal strength
     */
    public final static String RSSI_SCORE = "rssi";
    /**
     * LTE Signal quality
     */
    public final static String MOBILE_RSRQ_SCORE = "mrsrq";
    /**
     * HTTP header key for the switch to mobile report.
     */
    static final String HDR_KEY_SWITCH_TO_MOBILE = "X-DS-SWITCHM";
    /**
     * HTTP header key for the switch to wifi report.
     */
    static final String HDR_KEY_SWITCH_TO_WIFI = "X-DS-SWITCHW";
    /**
     * JSON key for the reason the switch occurred. The numeric values
     * correspond with Java enum ordinal
     * @see Reason
     */
    private static final String SWITCH_REASON = "swrsn";
    /**
     * JSON key for the direction the switch occurred. The numeric
     * values correspond with Java enum ordinal
     * @see Switch
     */
    private static final String SWITCH_DIRECTION = "swdir";
    /**
     * String used to separate connection type values.
     */
    private static final String SEPARATOR = ",";
    /**
     * JSON key for connection preference.
     */
    private static final String CONNECTION_PREFERENCE = "cpref";
    /**
     * Enum describing the reason a switch was made.
     */
    enum Reason {
        /**
         * The ordinal is what gets reported under SWITCH_REASON, so reordering or inserting
         * constants changes the reported numbers. Add new reasons only at the end.
         */
        ANS,
        REMEMBERED_NETWORK,
        LOGIN_FAILURE,
        BLACKHOLE_AVOIDANCE,
        OS_DISCONNECT,
        CVN_NON_SELECTION,
        RECONNECT
    }
    /**
     * Enum describing the direction of a switch. Used to describe switch events.
     */
    enum Switch {
        /**
         * The ordinal is the reported direction value, so the order of these constants must stay
         * fixed.
         */
        TO_MOBILE,
        TO_WIFI
    }
    /**
     * Mobile network.
     */
    private static final String TYPE_MOBILE = "type_mobile";
    /**
     * Wifi network
     */
    private static final String TYPE_WIFI = "type_wifi";
    private long mSliderValue = 0;
    /**
     * Queue containing string representations of switch reports.
     */
    private Queue<String> mReportQueue = new ConcurrentLinkedQueue<String>();
    /**
     * Flag indicating that the next switch to mobile is due to CVN non-selection.
     */
    private boolean mFlagForCVNNonSelection;
    /**
     * String, in JSON form, containing details when switching to LTE
     */
    private String mLastSwitchToLteReport;
    /**
     * String, in JSON form, containing details when switching to Wi-Fi
     */
    private String mLastSwitchToWifiReport;

    SwitchReporter() {}

    /**
     * Fetches connectivity preference. Used in construction of switch report.
     * @return the user's setting for connectivity preference
     */
    private double connectivityPreference() {
        return HotspotService.getInstance().getIntelligentNetworkManager().connectivityPreference();
    }

    /**
     * Prefixes the keys of a map with a given string
     * @param prefix a string to use as a prefix
     * @param map a map whose keys should be prefixed with prefix
     * @return a map whose keys are prefixed with a given string
     */
    private HashMap<String, Object> prefixMapKeys(String prefix, HashMap<String, Object> map) {
        // Returns null for a null map, so callers must check before merging.
        HashMap<String, Object> outputMap = null;
        if (map != null) {
            outputMap = new HashMap<String, Object>();
            for (String key : map.keySet()) {
                Object value = map.get(key);
                // For example, prefix "m" and key "rssi" give "mrssi". The value itself is not
                // changed.
                outputMap.put(prefix + key, value);
            }
        }
        return outputMap;
    }

    /**
     * Serializes a Map to JSON
     * @param input the map whose keys and values should be serialized to JSON
     * @return a JSONObject holding every entry whose key and value can be serialized.
     */
    private JSONObject serialize2json(Map<String, ?> input) {
        JSONObject result = new JSONObject();

        // A null input throws NullPointerException here; an entry that raises JSONException is
        // left out of the result.
        for (Map.Entry<String, ?> entry : input.entrySet()) {
            try {
                result.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Hotspot.hotspotLog(TAG, "serialize2json() - skipping key: " + entry.getKey());
            }
        }
        return result;
    }

    /**
     * Flag switch to mobile reason as due to CVN non-selection.
     */
    public void flagForCVNNonSelection() {
        mFlagForCVNNonSelection = true;
    }

    /**
     * Returns the most recent LTE switch report. The value is
     * cleared each time it is called.
     * @return a copy of the last LTE switch, or null if
     * no such record exists.
     */
    public String getLastReportLte() {
        // Reading consumes the report, so a second call returns null until the next record in this
        // direction.
        String ret = null;
        if (mLastSwitchToLteReport != null)
            ret = new String(mLastSwitchToLteReport);
        mLastSwitchToLteReport = null;
        return ret;
    }

    /**
     * Returns the most recent Wi-Fi switch report. The value is
     * cleared each time it is called.
     * @return a copy of the last Wi-Fi switch, or null if
     * no such record exists.
     */
    public String getLastReportWiFi() {
        String ret = null;
        if (mLastSwitchToWifiReport != null)
            ret = new String(mLastSwitchToWifiReport);
        mLastSwitchToWifiReport = null;
        return ret;
    }

    /**
     * Records switch details from an ANS decision.
     * @param direction direction of the switch
     * @param ansValues values transmitted from ANS decision
     * @param mobileMap map containing mobile values
     * @param wifiMap map containing wifi values
     */
    public void recordANSEvent(Switch direction, Map<String, Object> ansValues,
            HashMap<String, Object> mobileMap, HashMap<String, Object> wifiMap) {
        Hotspot.hotspotLog(TAG, "recordANSEvent() - switchDir: " + direction);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - ansValues: " + ansValues);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - mobileMap: " + mobileMap);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - wifiMap: " + wifiMap);
        Map<String, Object> data = new HashMap<String, Object>();
        // The CVN flag only changes the reason for switches to mobile. A Wi-Fi switch still clears
        // it below.
        if (direction == Switch.TO_MOBILE && mFlagForCVNNonSelection)
            data.put(SWITCH_REASON, Reason.CVN_NON_SELECTION.ordinal());
        else
            data.put(SWITCH_REASON, Reason.ANS.ordinal());
        data.put(CONNECTION_PREFERENCE, this.connectivityPreference());
        // Merged after the reason and preference, so ansValues entries with the keys "swrsn" or
        // "cpref" overwrite them. A null ansValues throws NullPointerException.
        data.putAll(ansValues);
        // Name disambiguation
        HashMap<String, Object> mobileMap2 = prefixMapKeys("m", mobileMap);
        // With "m" and "w" prefixes, mobile "rssi" becomes "mrssi" and Wi-Fi "rssi" becomes
        // "wrssi". A prefixed key can still overwrite an ansValues key of the same name, because
        // these maps are merged later.
        HashMap<String, Object> wifiMap2 = prefixMapKeys("w", wifiMap);

        if (mobileMap2 != null)
            data.putAll(mobileMap2);
        if (wifiMap2 != null)
            data.putAll(wifiMap2);
        JSONObject jMsg = serialize2json(data);
        String val = jMsg.toString();
        Hotspot.hotspotLog(TAG, "Attempting to report " + val);
        // Overwrites any report in this direction that has not been read yet.
        if (direction == Switch.TO_MOBILE) 
            mLastSwitchToLteReport = val; 
        else 
            mLastSwitchToWifiReport = val;
        // The flag applies only to the single next recorded event, whatever its direction.
        mFlagForCVNNonSelection = false;
    }

    /**
     * Records switch due to a generic reason.
     * @param direction direction of the switch
     * @param reason the reason for the switch
     */
    public void recordEvent(Switch direction, Reason reason) {
        // A generic event carries only the reason, with no scores and no connectivity preference.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(SWITCH_REASON, reason.ordinal());
        JSONObject jMsg = serialize2json(data);
        String val = jMsg.toString();
        Hotspot.hotspotLog(TAG, "Attempting to report " + val);
        if (direction == Switch.TO_MOBILE) 
            mLastSwitchToLteReport = val; 
        else 
            mLastSwitchToWifiReport = val;
        // A generic event also consumes a pending CVN flag.
        mFlagForCVNNonSelection = false;
    }

    /**
     * Records switch to mobile due to ANS decision
     * @param ansValues data transmitted after ANS decides to switch to mobile
     * @param mobileMap map containing mobile values
     * @param wifiMap map containing wifi values
     */
    public void recordSwitchToMobile(Map<String, Object> ansValues,
            HashMap<String, Object> mobileMap, HashMap<String, Object> wifiMap) {
        recordANSEvent(Switch.TO_MOBILE, ansValues, mobileMap, wifiMap);
    }

    /**
     * Records switch to Wi-Fi due to ANS decision
     * @param ansValues data transmitted after ANS decides to switch to Wi-Fi
     * @param mobileMap map containing mobile values
     */
    public void recordSwitchToWifi(Map<String, Object> ansValues, HashMap<String, Object> mobileMap) {
        // No Wi-Fi map is passed, so a Wi-Fi switch report carries only "m"-prefixed mobile
        // values.
        recordANSEvent(Switch.TO_WIFI, ansValues, mobileMap, null);
    }

    /**
     * Accessor for LTE had switch made since the last time the report
     * was taken
     * @return flag indicating that a switch was made.
     */
    public boolean switchToLtePresent() {
        // Stays true until getLastReportLte() consumes the report.
        return mLastSwitchToLteReport != null;
    }
    /**
     * Accessor for wifi indicating switch had made since the last
     * time report was taken.
     * @return flag signifying that a switch was made
     */
    public boolean switchToWifiPresent() {
        return mLastSwitchToWifiReport != null;
    }
}
