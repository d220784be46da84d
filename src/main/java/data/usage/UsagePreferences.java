/*
 * Keeps the usage settings in the private shared-preferences file odul_prefs: whether tracking is
 * on, the wifi and mobile figures saved at a reset, and the reset time. Writes use apply, which
 * updates the in-memory values at once and saves to disk in the background, so a read right after
 * a write already sees the new value. Each key string is written out in both its save method and
 * its read method, so the two must stay identical.
 */
package data.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

class UsagePreferences {
    /**
     * Returns -1 when the key was never saved.
     */
    private static Long readLong(final Context context, final String key) {
        final SharedPreferences settings = context.getSharedPreferences("odul_prefs", Context.MODE_PRIVATE);
        final Long result = settings.getLong(key, -1);
        Log.d("Data Usage Preferences", result + " long was returned from shared preferences");
        return result;
    }

    /**
     * Stored as a float under wifi_usage_at_reset, the key that getWifiUsageAtReset reads.
     */
    static void saveWifiUsageAtReset(Context context, float wifiKib) {
        final SharedPreferences settings = context.getSharedPreferences("odul_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("wifi_usage_at_reset", wifiKib).apply();
        Log.d("Data Usage Preferences", "saved wifi usage at reset to shared preferences : " +
                "wifi_usage_at_reset" +
                ": " + wifiKib);
    }

    /**
     * saveLong unboxes the value, so a null timeMillis throws.
     */
    static void saveLastResetDate(final Context context, final Long timeMillis) {
        final String key = "last_reset_date";
        saveLong(context, key, timeMillis);
        Log.d("Data Usage Preferences", "updated last resetDate" + timeMillis);
    }

    /**
     * Shared by the long writes; each call opens the same odul_prefs file.
     */
    private static void saveLong(Context context, String key, Long value) {
        final SharedPreferences settings = context.getSharedPreferences("odul_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value).apply();
        Log.d("Data Usage Preferences", "saved string to shared preferences : " +
                key +
                ": " + value);
    }

    private static void saveBoolean(Context context, String key, boolean value) {
        final SharedPreferences settings = context.getSharedPreferences("odul_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value).apply();
        Log.d("Data Usage Preferences", "saved string to shared preferences : " +
                key +
                ": " + value);
    }

    static void saveUsageTracking(final Context context, final boolean isTrackingEnabled) {
        saveBoolean(context, "usage_tracking", isTrackingEnabled);
    }

    /**
     * Reads true until a value is saved, so tracking starts on.
     */
    static boolean isUsageTracking(final Context context) {
        final String key = "usage_tracking";
        return readBoolean(context, key);
    }

    /**
     * -1 means no reset has been saved yet.
     */
    static float getWifiUsageAtReset(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("odul_prefs", Context.MODE_PRIVATE);
        final float result = settings.getFloat("wifi_usage_at_reset", -1);
        Log.d("Data Usage Preferences", result + " float was returned for Wifi usage at reset from shared preferences");
        return result;
    }

    /**
     * Mirrors saveWifiUsageAtReset under mobile_usage_at_reset.
     */
    static void saveMobileUsageAtReset(Context context, float mobileKib) {
        final SharedPreferences settings = context.getSharedPreferences("odul_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("mobile_usage_at_reset", mobileKib).apply();
        Log.d("Data Usage Preferences", "saved mobile usage at reset to shared preferences : " +
                "mobile_usage_at_reset" +
                ": " + mobileKib);
    }

    /**
     * Every key read here defaults to true when never saved.
     */
    private static boolean readBoolean(Context context, String key) {
        final SharedPreferences settings = context.getSharedPreferences("odul_prefs", Context.MODE_PRIVATE);
        boolean result = settings.getBoolean(key, true);
        Log.d("Data Usage Preferences", result + " bool was returned from shared preferences");
        return result;
    }

    /**
     * Same default as getWifiUsageAtReset: -1 before any reset is saved.
     */
    static float getMobileUsageAtReset(Context context) {
        final SharedPreferences settings = context.getSharedPreferences("odul_prefs", Context.MODE_PRIVATE);
        final float result = settings.getFloat("mobile_usage_at_reset", -1);
        Log.d("Data Usage Preferences", result + " float was returned from shared preferences");
        return result;
    }

    /**
     * -1 before any reset date is saved; otherwise whatever saveLastResetDate stored.
     */
    static Long getLastResetDate(Context context) {
        final String key = "last_reset_date";
        Long result = readLong(context, key);
        Log.d("Data Usage Preferences", "we got " + result + " for the last reset date");
        return result;
    }
}
