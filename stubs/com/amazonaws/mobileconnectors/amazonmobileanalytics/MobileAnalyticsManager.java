/*
 * Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which no registry
 * serves. Only the members the app calls. Events are kept in memory and submitted to a local
 * file (files/mobile-analytics-events.log, one JSON object a line) and to the log.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** One manager per application id. */
public class MobileAnalyticsManager {
    public static final String SUBMIT_FILE = "mobile-analytics-events.log";
    private static final Map<String, MobileAnalyticsManager> sInstances = new HashMap<String, MobileAnalyticsManager>();

    private final EventClient mEventClient;
    private final SessionClient mSessionClient;

    private MobileAnalyticsManager(Context context, String appId) {
        mEventClient = new EventClient(new File(context.getFilesDir(), SUBMIT_FILE), appId);
        mSessionClient = new SessionClient(mEventClient);
    }

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            String identityPoolId) throws InitializationException {
        if (context == null || appId == null || appId.length() == 0
                || identityPoolId == null || identityPoolId.length() == 0) {
            throw new InitializationException("context, app id and identity pool id are required");
        }
        MobileAnalyticsManager manager = sInstances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context, appId);
            sInstances.put(appId, manager);
        }
        return manager;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }
}
