// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry here serves.
// It keeps the called members only and writes to the Android log instead of a crash report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
