/*
 * Keeps the latest Wi-Fi scan and the blacklist in one SQLite database, which every instance
 * reaches through a single static helper. A scan arrives through update(), which marks every
 * stored row inactive and then updates or inserts one row per result. Readers such as getActive(),
 * entry() and isInScanList() build ScanEntry objects or counts from those rows, and getActive()
 * leaves out rows under a live blacklisting. Blacklist writes go through put(), which replaces the
 * row for an (ssid, bssid) pair, and setBlacklisted() lengthens the time on each repeat. The
 * network the service inserted itself is kept apart, in shared preferences.
 */
package com.ixvirio.hotspot.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.ScanResult;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The scan list: the networks of the latest scan plus the blacklist, kept in the "scanlist"
 * database so that every ScanList made on the service sees the same state.
 * <p>
 * SSIDs are stored in their hex form (SSID.getString()), BSSIDs without colons in lower case. A
 * blacklisting with no BSSID covers every access point of the network. A temporary blacklisting
 * expires after retry-wifi-initial seconds, each repeat before it is cleared multiplying the
 * time by retry-wifi-multiplier up to retry-wifi-maximum; a permanent one stays until cleared.
 */
public class ScanList {
    private static final String TAG = "ScanList";
    private static final String DB_NAME = "scanlist.db";
    private static final String PREF_INSERTED_SSID = "scanlist-inserted-ssid";
    private static final String PREF_INSERTED_SECURE = "scanlist-inserted-secure";

    /**
     * Defaults in seconds, used when the policy is missing or gives a value that is not above
     * zero.
     */
    private static final long DEFAULT_RETRY_INITIAL = 300;
    private static final long DEFAULT_RETRY_MAXIMUM = 3600;
    private static final int DEFAULT_RETRY_MULTIPLIER = 2;

    /**
     * One helper is shared by all instances, so they all see one database; db() rebuilds it only
     * when a different application context is passed.
     */
    private static Helper sHelper;
    private static Context sHelperContext;

    private final HotspotService mHotspotService;
    private final Context mContext;

    /**
     * Both tables are keyed by (ssid, bssid), so a network has one row per access point and one
     * blacklist row per access point, plus one with an empty bssid for the whole network.
     */
    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE scan (ssid TEXT NOT NULL, bssid TEXT NOT NULL, capabilities TEXT,"
                    + " rssi INTEGER, frequency INTEGER, seen INTEGER, active INTEGER, managed INTEGER DEFAULT 0,"
                    + " portal INTEGER DEFAULT 0, last_connect INTEGER DEFAULT 0, PRIMARY KEY (ssid, bssid))");
            db.execSQL("CREATE TABLE blacklist (ssid TEXT NOT NULL, bssid TEXT NOT NULL, expiry INTEGER,"
                    + " permanent INTEGER, count INTEGER, PRIMARY KEY (ssid, bssid))");
        }

        /**
         * Any version change drops both tables, so scans and blacklistings are lost on upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS scan");
            db.execSQL("DROP TABLE IF EXISTS blacklist");
            onCreate(db);
        }
    }

    public ScanList(HotspotService service) {
        mHotspotService = service;
        // Falls back to the service itself as the context when it has none of its own.
        mContext = service.getContext() != null ? service.getContext() : service;
    }

    /**
     * Synchronized on the class so that concurrent callers never build two helpers; the context is
     * compared by reference.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sHelper == null || sHelperContext != app) {
            sHelper = new Helper(app);
            sHelperContext = app;
        }
        return sHelper.getWritableDatabase();
    }

    private SQLiteDatabase db() {
        return db(mContext);
    }

    /**
     * Upper-cases the SSID's string form so that stored keys and lookups match whatever the case
     * of the hex digits; a null SSID or string gives the empty key.
     */
    static String key(SSID ssid) {
        String s = ssid == null ? null : ssid.getString();
        return s == null ? "" : s.toUpperCase(Locale.US);
    }

    /**
     * For example, "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff"; null gives "", the same value that
     * marks a whole-network blacklisting.
     */
    static String bssidKey(String bssid) {
        return bssid == null ? "" : bssid.replace(":", "").toLowerCase(Locale.US);
    }

    // ---------------------------------------------------------------- scan results

    /**
     * Takes in a scan: every network it holds becomes active with its signal and security, the
     * networks it does not hold become inactive.
     */
    public synchronized void update(List<ScanResult> results) {
        SQLiteDatabase db = db();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // Every row is first marked inactive, so a network that is missing from this scan ends
            // inactive; its row and its last values are kept.
            ContentValues off = new ContentValues();
            off.put("active", 0);
            db.update("scan", off, null, null);
            for (ScanResult r : results) {
                // Results with no name are skipped and are never stored.
                if (r == null || r.SSID == null || r.SSID.length() == 0) {
                    continue;
                }
                String ssid = key(new SSID("\"" + r.SSID + "\""));
                String bssid = bssidKey(r.BSSID);
                ContentValues cv = new ContentValues();
                cv.put("capabilities", r.capabilities);
                cv.put("rssi", r.level);
                cv.put("frequency", r.frequency);
                cv.put("seen", now);
                cv.put("active", 1);
                // Update first and insert only when no row matched, so the managed, portal and
                // last_connect columns of a known access point survive a new scan.
                if (db.update("scan", cv, "ssid = ? AND bssid = ?", new String[] { ssid, bssid }) == 0) {
                    cv.put("ssid", ssid);
                    cv.put("bssid", bssid);
                    db.insert("scan", null, cv);
                }
            }
            // Without this call endTransaction rolls everything back, so a failure part-way
            // through leaves the previous scan's state whole.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Hotspot.hotspotLog(TAG, "update: " + results.size() + " scan results");
    }

    /**
     * Forgets the scanned networks (the blacklist stays).
     */
    public synchronized void clear() {
        db().delete("scan", null, null);
    }

    /**
     * The networks of the latest scan that are not blacklisted, strongest first.
     */
    public synchronized List<ScanEntry> getActive() {
        List<ScanEntry> list = new ArrayList<ScanEntry>();
        long now = System.currentTimeMillis();
        // A blacklist row hides a network when its bssid is empty (the whole network) or equal to
        // the row's, and it is permanent or not yet expired; expired rows stop hiding a network
        // even before clearExpiredBlacklisting removes them.
        Cursor c = db().rawQuery("SELECT * FROM scan s WHERE active = 1 AND NOT EXISTS"
                + " (SELECT 1 FROM blacklist b WHERE b.ssid = s.ssid AND (b.bssid = '' OR b.bssid = s.bssid)"
                + " AND (b.permanent = 1 OR b.expiry > ?)) ORDER BY rssi DESC",
                new String[] { Long.toString(now) });
        try {
            while (c.moveToNext()) {
                list.add(toEntry(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static ScanEntry toEntry(Cursor c) {
        ScanEntry e = new ScanEntry();
        // The stored key is given back to SSID with a "0x" prefix, together with the access point.
        e.ssid = new SSID("0x" + c.getString(c.getColumnIndex("ssid")), c.getString(c.getColumnIndex("bssid")));
        e.bssid = c.getString(c.getColumnIndex("bssid"));
        e.capabilities = c.getString(c.getColumnIndex("capabilities"));
        e.rssi = c.getInt(c.getColumnIndex("rssi"));
        e.frequency = c.getInt(c.getColumnIndex("frequency"));
        e.lastSeen = c.getLong(c.getColumnIndex("seen"));
        e.managed = c.getInt(c.getColumnIndex("managed")) != 0;
        e.portal = c.getInt(c.getColumnIndex("portal")) != 0;
        e.lastConnect = c.getLong(c.getColumnIndex("last_connect"));
        // isSecure throws when capabilities are null, and in that case the SSID's security is left
        // unset.
        try {
            e.ssid.setSecurity(e.isSecure());
        } catch (SecurityUnknownException ignore) {
        }
        return e;
    }

    public ScanEntry entry(SSID ssid) {
        return entry(ssid, null);
    }

    /**
     * The scan list's entry for the network (on the given access point when a BSSID is given;
     * otherwise its strongest), or null.
     */
    public synchronized ScanEntry entry(SSID ssid, String bssid) {
        String b = bssidKey(bssid);
        // With no BSSID, active rows sort before inactive ones and then by signal, so a network
        // absent from the latest scan can still be returned from an older one.
        Cursor c = b.length() == 0
                ? db().rawQuery("SELECT * FROM scan WHERE ssid = ? ORDER BY active DESC, rssi DESC",
                        new String[] { key(ssid) })
                : db().rawQuery("SELECT * FROM scan WHERE ssid = ? AND bssid = ?", new String[] { key(ssid), b });
        try {
            return c.moveToFirst() ? toEntry(c) : null;
        } finally {
            c.close();
        }
    }

    public synchronized boolean isInScanList(SSID ssid) {
        return count("SELECT COUNT(*) FROM scan WHERE active = 1 AND ssid = ?", key(ssid)) > 0;
    }

    /**
     * True when the latest scan holds a network with this hex SSID or an access point with this
     * BSSID (callers pass either).
     */
    public synchronized boolean isInScanList(String ssidOrBssid) {
        if (ssidOrBssid == null) {
            return false;
        }
        // The one argument is tried both ways: upper-cased against the SSID column and passed
        // through bssidKey against the BSSID column.
        return count("SELECT COUNT(*) FROM scan WHERE active = 1 AND (ssid = ? OR bssid = ?)",
                ssidOrBssid.toUpperCase(Locale.US), bssidKey(ssidOrBssid)) > 0;
    }

    private long count(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        try {
            // An empty result counts as 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Marks every scanned network that is in the profile database as managed.
     */
    public synchronized void updateManagedFlags() {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery("SELECT ssid, bssid, capabilities FROM scan", null);
        try {
            while (c.moveToNext()) {
                String ssid = c.getString(0);
                String caps = c.getString(2);
                boolean secure = caps != null && com.ixvirio.hotspot.core.CoreUtils.hasSecureCapabilities(caps);
                boolean managed = false;
                // A failed profile lookup is logged and the network is marked unmanaged; the loop
                // goes on with the other rows.
                try {
                    managed = mHotspotService.isInProfileDb("0x" + ssid, secure);
                } catch (Throwable t) {
                    Hotspot.hotspotLog(TAG, "updateManagedFlags: " + t.toString());
                }
                ContentValues cv = new ContentValues();
                cv.put("managed", managed ? 1 : 0);
                // The row's own stored bssid selects it, so each access point gets its own flag.
                db.update("scan", cv, "ssid = ? AND bssid = ?", new String[] { ssid, c.getString(1) });
            }
        } finally {
            c.close();
        }
    }

    public synchronized void setPortal(SSID ssid, String bssid) {
        mark(ssid, bssid, "portal", 1);
    }

    public synchronized void setLastConnect(SSID ssid, String bssid) {
        mark(ssid, bssid, "last_connect", System.currentTimeMillis());
    }

    private void mark(SSID ssid, String bssid, String column, long value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        String b = bssidKey(bssid);
        // An empty BSSID sets the column on every access point row of the network.
        if (b.length() == 0) {
            db().update("scan", cv, "ssid = ?", new String[] { key(ssid) });
        } else {
            db().update("scan", cv, "ssid = ? AND bssid = ?", new String[] { key(ssid), b });
        }
    }

    // ---------------------------------------------------------------- inserted network

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
    }

    /**
     * Remembers the network the service added to the platform's list itself.
     */
    public void markInserted(SSID ssid) {
        // The string is stored without upper-casing; insertedSsid() adds the "0x" prefix back when
        // it reads it.
        SharedPreferences.Editor e = prefs().edit().putString(PREF_INSERTED_SSID, ssid.getString());
        // When security is unknown the key is removed, so insertedSsid() leaves security unset
        // rather than reading it as false.
        if (ssid.secure() != null) {
            e.putBoolean(PREF_INSERTED_SECURE, ssid.secure().booleanValue());
        } else {
            e.remove(PREF_INSERTED_SECURE);
        }
        // commit() writes before returning, so a read made right after sees the new value.
        e.commit();
    }

    public SSID insertedSsid() {
        String s = prefs().getString(PREF_INSERTED_SSID, null);
        if (s == null) {
            return null;
        }
        SSID ssid = new SSID("0x" + s);
        if (prefs().contains(PREF_INSERTED_SECURE)) {
            ssid.setSecurity(prefs().getBoolean(PREF_INSERTED_SECURE, false));
        }
        return ssid;
    }

    public void clearInserted() {
        prefs().edit().remove(PREF_INSERTED_SSID).remove(PREF_INSERTED_SECURE).commit();
    }

    // ---------------------------------------------------------------- blacklist

    private long policyValue(String key, long def) {
        HotspotPolicy p = mHotspotService.getHotspotPolicy();
        // A null policy, or any value that is not above zero, gives the default.
        int v = p == null ? -1 : p.getValueInteger(key);
        return v > 0 ? v : def;
    }

    /**
     * Blacklists the network (or one access point of it) for a while.
     */
    public synchronized void setBlacklisted(SSID ssid, String bssid) {
        String[] args = new String[] { key(ssid), bssidKey(bssid) };
        int count = 0;
        boolean permanent = false;
        Cursor c = db().rawQuery("SELECT count, permanent FROM blacklist WHERE ssid = ? AND bssid = ?", args);
        try {
            if (c.moveToFirst()) {
                count = c.getInt(0);
                permanent = c.getInt(1) != 0;
            }
        } finally {
            c.close();
        }
        long seconds = policyValue(HotspotPolicy.KEY_RETRY_WIFI_INITIAL, DEFAULT_RETRY_INITIAL);
        long max = policyValue(HotspotPolicy.KEY_RETRY_WIFI_MAXIMUM, DEFAULT_RETRY_MAXIMUM);
        long mult = policyValue(HotspotPolicy.KEY_RETRY_WIFI_MULTIPLIER, DEFAULT_RETRY_MULTIPLIER);
        // With the defaults the time is 300 s on the first blacklisting, then 600, 1200 and 2400;
        // on the fifth, 4800 is clamped to 3600. The loop stops once the time reaches the maximum,
        // so the product never grows past one step beyond it.
        for (int i = 0; i < count && seconds < max; i++) {
            seconds *= mult;
        }
        seconds = Math.min(seconds, max);
        // An existing permanent flag is carried over, so a temporary call on a permanent row keeps
        // it permanent; the repeat count rises by one.
        put(args, System.currentTimeMillis() + seconds * 1000L, permanent, count + 1);
        Hotspot.hotspotLog(TAG, "setBlacklisted " + ssid + " " + bssid + " for " + seconds + " s");
    }

    /**
     * Blacklists the network (or one access point of it) until the blacklisting is cleared.
     */
    public synchronized void setBlacklistedPermanently(SSID ssid, String bssid) {
        // Expiry 0 is never read for permanent rows, and the repeat count starts again at 1.
        put(new String[] { key(ssid), bssidKey(bssid) }, 0, true, 1);
        Hotspot.hotspotLog(TAG, "setBlacklistedPermanently " + ssid + " " + bssid);
    }

    private void put(String[] args, long expiry, boolean permanent, int count) {
        ContentValues cv = new ContentValues();
        cv.put("ssid", args[0]);
        cv.put("bssid", args[1]);
        cv.put("expiry", expiry);
        cv.put("permanent", permanent ? 1 : 0);
        cv.put("count", count);
        // CONFLICT_REPLACE overwrites the row that has the same (ssid, bssid) key.
        db().insertWithOnConflict("blacklist", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * True while a temporary or permanent blacklisting covers the network on that access point.
     */
    public synchronized boolean isBlacklisted(SSID ssid, String bssid) {
        // With no BSSID the argument is "", so only whole-network rows match.
        return count("SELECT COUNT(*) FROM blacklist WHERE ssid = ? AND (bssid = '' OR bssid = ?)"
                + " AND (permanent = 1 OR expiry > ?)", key(ssid), bssidKey(bssid),
                Long.toString(System.currentTimeMillis())) > 0;
    }

    public synchronized boolean isPermanentlyBlacklisted(SSID ssid, String bssid) {
        return count("SELECT COUNT(*) FROM blacklist WHERE ssid = ? AND (bssid = '' OR bssid = ?) AND permanent = 1",
                key(ssid), bssidKey(bssid)) > 0;
    }

    /**
     * Clears the network's blacklisting (every access point when no BSSID is given).
     */
    public synchronized void clearBlacklist(SSID ssid, String bssid) {
        String b = bssidKey(bssid);
        if (b.length() == 0) {
            db().delete("blacklist", "ssid = ?", new String[] { key(ssid) });
        } else {
            // Removes that access point's row and also the whole-network row; rows for the
            // network's other access points stay.
            db().delete("blacklist", "ssid = ? AND (bssid = ? OR bssid = '')", new String[] { key(ssid), b });
        }
    }

    /**
     * Returns false after logging when the delete fails.
     */
    public synchronized boolean clearBlacklist() {
        try {
            db().delete("blacklist", null, null);
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
            return false;
        }
    }

    /**
     * Drops temporary blacklistings whose time is over.
     */
    public synchronized void clearExpiredBlacklisting() {
        // Permanent rows stay. The boundary expiry <= now is the exact opposite of the expiry >
        // now test used by the readers.
        db().delete("blacklist", "permanent = 0 AND expiry <= ?",
                new String[] { Long.toString(System.currentTimeMillis()) });
    }
}
