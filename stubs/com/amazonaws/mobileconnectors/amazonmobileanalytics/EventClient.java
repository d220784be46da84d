/*
 * Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which no registry
 * serves. Only the members the app calls. Events are kept in memory and submitted to a local
 * file (files/mobile-analytics-events.log, one JSON object a line) and to the log.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Creates events, keeps the recorded ones and submits them to the local file. */
public class EventClient {
    private static final String TAG = "MobileAnalytics";
    private final File mSubmitFile;
    private final String mAppId;
    private final List<AnalyticsEvent> mRecorded = new ArrayList<AnalyticsEvent>();

    EventClient(File submitFile, String appId) {
        mSubmitFile = submitFile;
        mAppId = appId;
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        if (event != null) {
            mRecorded.add(event);
        }
    }

    /** Appends every recorded event to the submit file; events that could not be written stay queued. */
    public synchronized void submitEvents() {
        if (mRecorded.isEmpty()) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (AnalyticsEvent event : mRecorded) {
            lines.append(event.toJSONObject().toString()).append('\n');
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mSubmitFile, true);
            out.write(lines.toString().getBytes("UTF-8"));
            Log.i(TAG, "submitted " + mRecorded.size() + " event(s) for " + mAppId + ":\n" + lines);
            mRecorded.clear();
        } catch (IOException e) {
            Log.w(TAG, "submit failed, " + mRecorded.size() + " event(s) kept", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
