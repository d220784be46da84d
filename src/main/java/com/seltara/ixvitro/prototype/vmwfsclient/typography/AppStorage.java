/*
 * Keeps app settings, flags, JSON cipher text and encryption keys in one private SharedPreferences
 * file named WFBprefs, and has two helpers that read and write whole files. Most accessors are
 * static and take a Context, and they all go through getPrefs and the shared put and get helpers,
 * so they use the same file and the same defaults. A missing string reads as "-1", and each
 * boolean has its own default. A few instance methods do the same work against the Context given
 * to the constructor. clearAll wipes the file, which puts every flag back to its default;
 * passwords go through SecureStore instead.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.services.SecureStore;
import com.virginmedia.simplewifi.R;

import data.usage.UsageTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores stuff in {@link SharedPreferences}.
 */
public class AppStorage {
    /**
     * Used only by the instance methods; the static methods use the Context passed to each call.
     */
    private final Context context;

    public static String cachedInstallationId = null;

    public AppStorage(Context context) {
        this.context = context;
    }

    /**
     * Every key below lives in this one file, so clearAll removes them all together.
     */
    private static final String PREFS_NAME = "WFBprefs";
    private static final String USERNAME_KEY = "username";
    private static final String CONFIG_IXVIRIO = "ixvirio_cvn_enabled";
    private static final String CONFIG_TANDC_IXVIRIO = "ixvirio_tandc_accepted";
    private static final String FIRST_RUN = "first_run";
    private final static String SETUP_STATUS_KEY = "setup_status";
    private static final String PUSH_NOTIFICATIONS_STATE = "push notifications";
    private static final String LAST_USAGE_REPORT_SENT_DATE = "last_usage_report_sent_date";
    private static final String HELPSHIFT_ENABLED = "helpshift_enabled";

    /**
     * Loads a config stored as JSON from SharedPreferences.
     */
    public static CryptoModels.CipherText loadCipherText(Context context, String key) {
        // A key that was never saved comes back as the "-1" default, and Gson then parses that in
        // place of a stored object.
        String rawConfig = getString(context, key);
        Gson gson = new Gson();
        return gson.fromJson(rawConfig, CryptoModels.CipherText.class);
    }

    /**
     * Reads the whole file into one array sized from its length and decodes it with the platform
     * default charset; the finally block closes the file even when the read throws.
     */
    public static String readFileText(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            byte data[] = new byte[(int) raf.length()];
            raf.readFully(data);
            return new String(data);
        } finally {
            raf.close();
        }
    }

    /**
     * Clears all stored preferences of the app
     *
     * @param context Context
     */
    public static void clearAll(Context context) {
        // After clearing, isFirstRun reads true again and isSetupComplete reads false, because
        // those keys fall back to their defaults.
        EventLogger.logDebug("Storage", "Clearing stored data for app");
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // apply clears the in-memory copy at once and writes to disk in the background, so later
        // reads in this process already see no values.
        editor.apply();
    }

    /**
     * Saves a config as JSON to {@link SharedPreferences}, identified by
     * key.
     */
    public static void saveCipherText(Context context, String key, CryptoModels.CipherText
            config) {
        // Stored as one JSON string so that loadCipherText can rebuild the object with Gson under
        // the same key.
        Gson gson = new Gson();
        String rawConfig = gson.toJson(config);
        putString(context, key, rawConfig);
    }

    /**
     * Saves the cipher and MAC keys to {@link SharedPreferences}, identified by key.
     */
    public static void saveKeys(Context context, String key, CryptoModels.SecretKeys
            keys) {
        // The two halves go under key + "_0" and key + "_1" (key "net" gives "net_0" and "net_1").
        // loadKeys reads the same suffixes, so change both together.
        String cipherKey = Base64.encodeToString(keys.getCipherKey().getEncoded(), Base64.DEFAULT);
        putString(context, key + "_0", cipherKey);
        String macKey = Base64.encodeToString(
                keys.getMacKey().getEncoded(),
                Base64.DEFAULT);
        putString(context, key + "_1", macKey);
    }

    private static void putString(Context context, String key, String contents) {
        SharedPreferences settings = getPrefs(context);
        // apply returns before the disk write finishes, but later reads through getPrefs already
        // see the new value.
        settings.edit().putString(key, contents).apply();
        // Only the key is logged, not the stored contents.
        EventLogger.logDebug("Storage", "saved string to shared preferences : " + key);
    }

    private static void putBoolean(Context context, String key, boolean b) {
        SharedPreferences settings = getPrefs(context);
        settings.edit().putBoolean(key, b).apply();
        EventLogger.logDebug("Storage", "saved string to shared preferences : " + key + ": " + b);
    }

    public static void setFirstRun(Context context, boolean b) {
        putBoolean(context, FIRST_RUN, b);
    }

    /**
     * Expects saveKeys to have run for this key; otherwise each half is decoded from the "-1"
     * default.
     */
    public static CryptoModels.SecretKeys loadKeys(Context context, String key) {
        String rawKey0 = getString(context, key + "_0");
        String rawKey1 = getString(context, key + "_1");
        SecretKey cipherKey = decodeKey(rawKey0);
        SecretKey macKey = decodeKey(rawKey1);
        return new CryptoModels.SecretKeys(cipherKey, macKey);
    }

    /**
     * The literal "complete" must match the one isSetupComplete compares against.
     */
    public static void markSetupComplete(Context context) {
        putString(context, SETUP_STATUS_KEY, "complete");
        EventLogger.logSetupComplete(context);
    }

    public static void setCvnEnabled(Context context, boolean enable) {
        putBoolean(context, CONFIG_IXVIRIO, enable);
    }

    /**
     * Replaces any existing contents of the file with the text of a new random UUID, so
     * readFileText on the same file returns that 36-character string.
     */
    public static void writeRandomUuid(File holder) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(holder);
        try {
            outputStream.write(UUID.randomUUID().toString().getBytes());
        } finally {
            outputStream.close();
        }
    }

    /**
     * The date is stored exactly as given; getLastUsageReportSentDate returns "-1" until this has
     * been called.
     */
    public static void setLastUsageReportSentDate(Context context, String date) {
        putString(context, LAST_USAGE_REPORT_SENT_DATE, date);
    }

    public static void setTandcAccepted(Context context, boolean enable) {
        putBoolean(context, CONFIG_TANDC_IXVIRIO, enable);
    }

    public static boolean isSetupComplete(Context context) {
        // A missing key reads as "-1", so a fresh install or a cleared store reports false.
        return getString(context, SETUP_STATUS_KEY).contentEquals("complete");
    }

    /**
     * Reads the plain USERNAME_KEY entry written by the instance setUsername, not the hashed entry
     * that the static setUsername writes, and returns "No account" when it was never set.
     */
    public static String getUsername(Context context) {
        SharedPreferences settings = getPrefs(context);

        String data = settings.getString(USERNAME_KEY, "No account");
        EventLogger.logDebug("Storage", data + " string was returned from shared preferences");
        return data;
    }

    /**
     * Decodes an AES key.
     *
     * @param rawKey - base64 string representing an AES key
     */
    private static SecretKey decodeKey(String rawKey) {
        // Base64.DEFAULT matches the flag saveKeys used to encode. Every decoded byte goes into
        // the key spec, whatever the length, under the "AES" algorithm name.
        byte[] decodedKey0 = Base64.decode(rawKey, Base64.DEFAULT);
        return new SecretKeySpec(decodedKey0, 0, decodedKey0.length, "AES");
    }

    public static void setUsername(Context context, String username) {
        // Stores a hash rather than the username: Sha1Hasher.sha1OrNull of a fixed prefix joined
        // to the name, under a key taken from a string resource. getUsernamePref reads it back,
        // and setEncodedUsername writes the same value.
        putString(context, context.getString(R.string.username_pref_name), Sha1Hasher.sha1OrNull("HGFthmZPeu"  + username));
    }

    public static void setHelpshiftEnabled(Context context, boolean b) {
        putBoolean(context, HELPSHIFT_ENABLED, b);
    }

    /**
     * The password is held by SecureStore, not in this preferences file.
     */
    public static String getStoredPassword(Context context) {
        return SecureStore.load(context);
    }

    public static void setUserType(Context mContext, String userType) {
        // The key comes from a string resource, the same one getUserType reads.
        putString(mContext, mContext.getString(R.string.usertype_pref_name), userType);
    }

    public static void setPushNotificationsEnabled(Context context, boolean b) {
        putBoolean(context, PUSH_NOTIFICATIONS_STATE, b);
    }

    public static String getLastUsageReportSentDate(Context context) {
        return getString(context, LAST_USAGE_REPORT_SENT_DATE);
    }

    /**
     * Every string read shares the "-1" default, so callers compare against real values, as
     * isSetupComplete does with "complete", and never get null for a missing key.
     */
    private static String getString(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        String value = prefs.getString(key, "-1");
        EventLogger.logDebug("Storage", "string was returned from shared preferences for " + key);
        return value;
    }

    public static String getUsernamePref(Context context) {
        // Returns the hashed value written by the static setUsername or setEncodedUsername, or
        // "-1" if neither has run.
        return getString(context, context.getString(R.string.username_pref_name));
    }

    /**
     * For flags whose absence means on: first run and push notifications.
     */
    private static boolean getBoolDefaultTrue(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        boolean value = prefs.getBoolean(key, true);
        EventLogger.logDebug("Storage", value + " bool was returned from shared preferences");
        return value;
    }

    public static String getUserType(Context mContext) {
        return getString(mContext, mContext.getString(R.string.usertype_pref_name));
    }

    /**
     * For flags whose absence means off: CVN, terms acceptance and Helpshift.
     */
    private static boolean getBoolDefaultFalse(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        boolean value = prefs.getBoolean(key, false);
        EventLogger.logDebug("Storage", value + " bool was returned from shared preferences, which had pref default false");
        return value;
    }

    /**
     * True until setFirstRun(context, false) is stored, and true again after clearAll.
     */
    public static boolean isFirstRun(Context context) {
        return getBoolDefaultTrue(context, FIRST_RUN);
    }

    public static boolean isCvnEnabled(Context context) {
        return getBoolDefaultFalse(context, CONFIG_IXVIRIO);
    }

    public static boolean isTandcAccepted(Context context) {
        return getBoolDefaultFalse(context, CONFIG_TANDC_IXVIRIO);
    }

    public static boolean isHelpshiftEnabled(Context context) {
        return getBoolDefaultFalse(context, HELPSHIFT_ENABLED);
    }

    public static boolean isPushNotificationsEnabled(Context context) {
        return getBoolDefaultTrue(context, PUSH_NOTIFICATIONS_STATE);
    }

    /**
     * MODE_PRIVATE keeps the file to this app, and every method here opens it through this one
     * name.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    }

    /**
     * Same lookup as the static getUsername, but against the constructor's Context.
     */
    public String getUsername() {
        SharedPreferences settings = getPrefs(context);
        String data = settings.getString(USERNAME_KEY, "No account");
        EventLogger.logDebug("Storage", data + " string was returned from shared preferences");
        return data;
    }

    /**
     * Writes the value unhashed under USERNAME_KEY, where both getUsername methods read it.
     */
    public void setUsername(String email) {
        putString(AppStorage.this.context, USERNAME_KEY, email);
    }

    public String getStoredPassword() {
        return SecureStore.load(context);
    }

    public void setStoredPassword(String password) {
        // Paired with SecureStore.load, so this value is what both getStoredPassword methods
        // return.
        SecureStore.save(context, password);
    }

    public void setEncodedUsername(String username) {
        putString(AppStorage.this.context, context.getString(R.string.username_pref_name), Sha1Hasher.sha1OrNull("HGFthmZPeu"  + username));
    }

    /**
     * Here, being registered means usage tracking is on; a new UsageTracker is built on each call.
     */
    public boolean isRegistered() {
        UsageTracker usageTracker = new UsageTracker(context);
        return usageTracker.isTrackingEnabled(context);
    }


}
