/*
 * Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which no registry
 * serves. Only the members the app calls. Events are kept in memory and submitted to a local
 * file (files/mobile-analytics-events.log, one JSON object a line) and to the log.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/** Thrown when the analytics manager cannot be set up. */
public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
