/*
 * Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which no registry
 * serves. Only the members the app calls. Events are kept in memory and submitted to a local
 * file (files/mobile-analytics-events.log, one JSON object a line) and to the log.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named event with string attributes. */
public class AnalyticsEvent {
    private final String mEventType;
    private final long mTimestamp;
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

    AnalyticsEvent(String eventType) {
        mEventType = eventType;
        mTimestamp = System.currentTimeMillis();
    }

    public String getEventType() {
        return mEventType;
    }

    public void addAttribute(String name, String value) {
        if (name != null && value != null) {
            mAttributes.put(name, value);
        }
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        addAttribute(name, value);
        return this;
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("event_type", mEventType);
            json.put("timestamp", mTimestamp);
            json.put("attributes", new JSONObject(mAttributes));
        } catch (JSONException e) {
            // names and values are plain strings; nothing to do
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
