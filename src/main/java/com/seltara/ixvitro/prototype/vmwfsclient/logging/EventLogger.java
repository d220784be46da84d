/*
 * Thin static wrappers over the Android log and Crashlytics. The plain log methods use the
 * caller's tag. The setup, diagnostic, screen and customer methods all write under the fixed tag
 * "Wfs" with a fixed prefix, so their lines can be found together in the crash log.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.logging;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.List;

/**
 * Static logging for the app. Debug, warning and error lines go to the Android log; events go to
 * the crash log (which also writes them to the Android log).
 */
public class EventLogger {

    private static final String TAG = "Wfs";

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        // Besides the log line, the throwable is also recorded in Crashlytics as a non-fatal
        // report.
        Crashlytics.logException(throwable);
    }

    public static void logCrashlyticsEvent(Context context, String tag, String message) {
        Crashlytics.log(Log.INFO, tag, message);
    }

    public static void logDiagnosticCall(Context context, String result) {
        Crashlytics.log(Log.INFO, TAG, "Diagnostic call: " + result);
    }

    public static void logSetupComplete(Context context) {
        Crashlytics.log(Log.INFO, TAG, "Setup complete");
    }

    public static void logSetupFailure(Context context, String reason) {
        Crashlytics.log(Log.WARN, TAG, "Setup failed: " + reason);
    }

    public static void logScreenView(Context context, String screenName) {
        Crashlytics.log(Log.INFO, TAG, "Screen view: " + screenName);
    }

    public static void logCustomerInfo(Context context, String userType, List<String> ssids,
                                       boolean lockScreenSecure) {
        // ssids is printed through List.toString, so the list ["home", "cafe"] becomes "ssids
        // [home, cafe]".
        Crashlytics.log(Log.INFO, TAG, "Customer: " + userType + ", ssids " + ssids
                + ", secure lock screen " + lockScreenSecure);
    }
}
