/*
 * Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which no registry
 * serves. Only the members the app calls. Events are kept in memory and submitted to a local
 * file (files/mobile-analytics-events.log, one JSON object a line) and to the log.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/** Session start/stop; pausing records a session event with the active time. */
public class SessionClient {
    private final EventClient mEventClient;
    private long mResumedAt;
    private long mActiveMillis;

    SessionClient(EventClient eventClient) {
        mEventClient = eventClient;
        mResumedAt = System.currentTimeMillis();
    }

    public synchronized void pauseSession() {
        if (mResumedAt != 0) {
            mActiveMillis += System.currentTimeMillis() - mResumedAt;
            mResumedAt = 0;
            mEventClient.recordEvent(mEventClient.createEvent("_session.pause")
                    .withAttribute("active_ms", Long.toString(mActiveMillis)));
        }
    }

    public synchronized void resumeSession() {
        if (mResumedAt == 0) {
            mResumedAt = System.currentTimeMillis();
            mEventClient.recordEvent(mEventClient.createEvent("_session.resume"));
        }
    }
}
