/*
 * Keeps a SQLite record of secure networks seen in scans, for deciding which ones count as often
 * seen. submit adds or refreshes one hotspot row per (ssid, bssid) and at most one seen row per
 * calendar day. getQualifyingLearning counts those day rows to find learning networks that are
 * ready to leave learning. OftSeenHotspot objects built by query write their changes back through
 * update. The pending table holds a single notification row with id 1. dbOpen must succeed before
 * use: methods that test mDb return quietly while it is closed, but the others need it open.
 */
package com.ixvirio.hotspot.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.ArrayList;

/**
 * The store of often-seen secure networks for home-network detect (HND), "oftseen.db": each
 * network's state (0 learning, 1 reporting, 2 monitoring, 3 ignoring, 4 missed dialog), the days
 * it was seen on, when it was last seen, connected to and reported, and the one notification
 * that may be pending. SSIDs are kept in display form.
 */
public class HotspotOftSeenStore {
    private static final String TAG = "HotspotOftSeenStore";
    static final String DB_NAME = "oftseen.db";
    /**
     * Milliseconds per day; integer division of an epoch time by this value gives a UTC day
     * number, e.g. 172,800,005 ms gives day 2.
     */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    private final Context mContext;
    private SQLiteDatabase mDb;
    /**
     * Zero means unset, and now() then falls back to the system clock; any positive value is used
     * as the current time for every later call until it is changed.
     */
    private long mCurrentTime = 0;

    /** One often-seen network. */
    public class OftSeenHotspot {
        public String ssid;
        public String bssid;
        public int state;
        public long lastSeen;
        public long lastSentIntent;
        public long lastConnected;
        /**
         * Incremented only by setNotificationPending when a notice is set pending for this
         * network.
         */
        public int numSentIntent;

        /** Sets and stores the state. */
        public void setState(int newState) {
            state = newState;
            // update writes state, lastSentIntent, lastConnected and numSentIntent together, so
            // values of these columns changed in the database after this object was read are
            // replaced by this object's copies.
            update(this);
        }

        /** Clears and stores the notification counters. */
        public void resetReportingCounters() {
            numSentIntent = 0;
            lastSentIntent = 0;
            update(this);
        }
    }

    public HotspotOftSeenStore(Context context) {
        mContext = context;
    }

    public synchronized boolean dbOpen() {
        try {
            // Creates the file in the app's private database directory on first use; the CREATE IF
            // NOT EXISTS statements below leave existing tables and rows untouched.
            mDb = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            // The (ssid, bssid) primary key makes a second insert for the same network conflict,
            // which submit uses to tell a new network from a known one.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS hotspot (ssid TEXT NOT NULL, bssid TEXT NOT NULL, state INTEGER,"
                    + " last_seen INTEGER, last_sent INTEGER DEFAULT 0, last_connected INTEGER DEFAULT 0,"
                    + " num_sent INTEGER DEFAULT 0, PRIMARY KEY (ssid, bssid))");
            // Including day in the key allows one row per network per day, so counting a network's
            // rows gives the number of distinct days it was seen.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS seen (ssid TEXT NOT NULL, bssid TEXT NOT NULL, day INTEGER,"
                    + " PRIMARY KEY (ssid, bssid, day))");
            mDb.execSQL("CREATE TABLE IF NOT EXISTS pending (id INTEGER PRIMARY KEY, ssid TEXT, bssid TEXT, pending INTEGER)");
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "dbOpen: " + e.toString());
            mDb = null;
            return false;
        }
    }

    public synchronized void dbClose() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /** The time the next submit counts as "seen" (System time when never set). */
    public void setCurrentTime(long time) {
        mCurrentTime = time;
    }

    private long now() {
        return mCurrentTime > 0 ? mCurrentTime : System.currentTimeMillis();
    }

    /** Records a sighting of the network: new networks start learning. */
    public synchronized void submit(ScanEntry entry) {
        // The ssid is stored in its string form, and that same string is the key for both the
        // hotspot and seen rows.
        String ssid = entry.ssid.toString();
        long now = now();
        ContentValues cv = new ContentValues();
        cv.put("ssid", ssid);
        cv.put("bssid", entry.bssid);
        // State 0 (learning) only takes effect for a new row; on a conflict the insert is ignored
        // and the stored state is kept.
        cv.put("state", 0);
        cv.put("last_seen", now);
        // With CONFLICT_IGNORE the insert returns -1 when the row already exists; then only
        // last_seen is refreshed, leaving state and counters as they are.
        if (mDb.insertWithOnConflict("hotspot", null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
            mDb.execSQL("UPDATE hotspot SET last_seen = ? WHERE ssid = ? AND bssid = ?",
                    new Object[] { now, ssid, entry.bssid });
        }
        // A second sighting on the same day is dropped by OR IGNORE; e.g. sightings at 09:00 and
        // 17:00 of day 19000 leave one seen row for that day.
        mDb.execSQL("INSERT OR IGNORE INTO seen (ssid, bssid, day) VALUES (?, ?, ?)",
                new Object[] { ssid, entry.bssid, now / ONE_DAY });
    }

    /**
     * Maps each row by column name, so the SQL passed in must return every hotspot column; with no
     * matching rows it returns an empty array, not null.
     */
    private OftSeenHotspot[] query(String sql, String... args) {
        ArrayList<OftSeenHotspot> list = new ArrayList<OftSeenHotspot>();
        Cursor c = mDb.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                OftSeenHotspot h = new OftSeenHotspot();
                h.ssid = c.getString(c.getColumnIndex("ssid"));
                h.bssid = c.getString(c.getColumnIndex("bssid"));
                h.state = c.getInt(c.getColumnIndex("state"));
                h.lastSeen = c.getLong(c.getColumnIndex("last_seen"));
                h.lastSentIntent = c.getLong(c.getColumnIndex("last_sent"));
                h.lastConnected = c.getLong(c.getColumnIndex("last_connected"));
                h.numSentIntent = c.getInt(c.getColumnIndex("num_sent"));
                list.add(h);
            }
        } finally {
            c.close();
        }
        return list.toArray(new OftSeenHotspot[list.size()]);
    }

    public synchronized OftSeenHotspot[] getNonLearning() {
        return query("SELECT * FROM hotspot WHERE state != 0");
    }

    /**
     * Learning networks seen on at least minUniqueDays different days within the last
     * maxNoticeDays days.
     */
    public synchronized OftSeenHotspot[] getQualifyingLearning(int minUniqueDays, int maxNoticeDays) {
        // Only days strictly after firstDay count. With today as day 100 and maxNoticeDays 7,
        // firstDay is 93 and days 94 to 100 count, today included. A negative maxNoticeDays is
        // clamped to 0, so firstDay is today and no past day counts.
        long firstDay = now() / ONE_DAY - Math.max(0, maxNoticeDays);
        // The correlated subquery counts the seen rows of each learning network inside the window
        // and keeps the networks whose count reaches minUniqueDays.
        return query("SELECT h.* FROM hotspot h WHERE h.state = 0 AND (SELECT COUNT(*) FROM seen s"
                + " WHERE s.ssid = h.ssid AND s.bssid = h.bssid AND s.day > ?) >= ?",
                Long.toString(firstDay), Integer.toString(minUniqueDays));
    }

    private synchronized void update(OftSeenHotspot h) {
        // Returns without writing while the database is closed, so changes made through
        // OftSeenHotspot are then kept only in memory.
        if (mDb == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("state", h.state);
        cv.put("last_sent", h.lastSentIntent);
        cv.put("last_connected", h.lastConnected);
        cv.put("num_sent", h.numSentIntent);
        // lastSeen is not written here; only submit changes last_seen. When the row was removed,
        // no row matches and nothing is written.
        mDb.update("hotspot", cv, "ssid = ? AND bssid = ?", new String[] { h.ssid, h.bssid });
    }

    public synchronized void remove(OftSeenHotspot h) {
        mDb.delete("hotspot", "ssid = ? AND bssid = ?", new String[] { h.ssid, h.bssid });
        // The day history goes with the row, so if the network is seen again it starts learning
        // with no days counted.
        mDb.delete("seen", "ssid = ? AND bssid = ?", new String[] { h.ssid, h.bssid });
    }

    public synchronized void reset() {
        mDb.delete("hotspot", null, null);
        mDb.delete("seen", null, null);
        // The pending notification is cleared together with every network and every day row.
        mDb.delete("pending", null, null);
    }

    /** Marks the network (in display or hex form) as just connected to. */
    public synchronized void setLastConnected(String ssid, String bssid) {
        if (mDb == null || ssid == null) {
            return;
        }
        // Matches the name as given or in its SSID form, so either the display or the hex spelling
        // finds the row. A null bssid matches every bssid of that name. The time comes from the
        // system clock, not from now().
        mDb.execSQL("UPDATE hotspot SET last_connected = ? WHERE (ssid = ? OR ssid = ?) AND (? IS NULL OR bssid = ?)",
                new Object[] { System.currentTimeMillis(), ssid, new SSID(ssid).toString(), bssid, bssid });
    }

    public synchronized void setLastSentIntent(String ssid, String bssid, long time) {
        if (mDb == null || ssid == null) {
            return;
        }
        // Needs an exact ssid and bssid match and does no SSID conversion; a null bssid matches no
        // row.
        mDb.execSQL("UPDATE hotspot SET last_sent = ? WHERE ssid = ? AND bssid = ?", new Object[] { time, ssid, bssid });
    }

    /**
     * Sets or clears the pending notification. Setting it counts a notice sent for the network;
     * clearing it with no network keeps the last network's names for the caller.
     */
    public synchronized void setNotificationPending(String ssid, String bssid, boolean pending) {
        if (mDb == null) {
            return;
        }
        if (ssid == null) {
            // With no network given, row 1 is created if missing and only its flag changes, so the
            // stored ssid and bssid stay readable for getPendingNotificationSSID/BSSID.
            mDb.execSQL("INSERT OR IGNORE INTO pending (id, pending) VALUES (1, 0)");
            mDb.execSQL("UPDATE pending SET pending = ? WHERE id = 1", new Object[] { pending ? 1 : 0 });
            return;
        }
        // OR REPLACE rewrites row 1 as a whole, so the previous network's names are lost.
        mDb.execSQL("INSERT OR REPLACE INTO pending (id, ssid, bssid, pending) VALUES (1, ?, ?, ?)",
                new Object[] { ssid, bssid, pending ? 1 : 0 });
        if (pending) {
            // Only setting a notice pending counts it: num_sent goes up by one and last_sent takes
            // now(), which follows setCurrentTime.
            mDb.execSQL("UPDATE hotspot SET num_sent = num_sent + 1, last_sent = ? WHERE ssid = ? AND bssid = ?",
                    new Object[] { now(), ssid, bssid });
        }
    }

    private String pendingColumn(String column) {
        if (mDb == null) {
            return null;
        }
        // Returns null when the database is closed or row 1 does not exist yet.
        Cursor c = mDb.rawQuery("SELECT " + column + " FROM pending WHERE id = 1", null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public synchronized boolean isNotificationPending() {
        // The integer flag is read back as text, so a set flag reads as "1"; a missing row or a
        // null flag counts as not pending.
        return "1".equals(pendingColumn("pending"));
    }

    public synchronized String getPendingNotificationSSID() {
        return pendingColumn("ssid");
    }

    public synchronized String getPendingNotificationBSSID() {
        return pendingColumn("bssid");
    }
}
