/*
 * Keeps a SQLite table of access points keyed by lower-cased BSSID and SSID, each with a
 * connection count, last connect time and an optional recorded location, and uses it for
 * location-based Wi-Fi switching. Entries are added with addHistoryEntry and bumped or touched on
 * later connects; LocationTask writes the current location onto a BSSID, and WifiEnablerTask and
 * disableWifiIfOutsideBox compare the current location with boxes around recorded locations. All
 * access to mDb holds the instance lock and returns early while mDb is null, so after close()
 * calls do nothing until reopen(). Thresholds come from HotspotPolicy, with defaults when a value
 * is missing or not positive.
 */
package com.ixvirio.hotspot.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

/**
 * The access points the device has connected to, with where it was when it did
 * ("connhistory.db"). Radio control's location trigger (7) uses it: Wi-Fi is turned on near a
 * known access point (WifiEnablerTask) and off away from all of them (disableWifiIfOutsideBox).
 * Policy: connection-history-{capacity, location-lifetime, location-accuracy-minimum,
 * maximum-lifetime-since-last-connect, additional-error-radius, wifi-enable-task-schedule-interval}.
 */
public class HotspotConnectionHistory {
    private static final String TAG = "HotspotConnectionHistory";
    static final String DB_NAME = "connhistory.db";

    private final HotspotService mHotspotService;
    private final Context mContext;
    /**
     * Null after close() until reopen(); every database method checks it first.
     */
    private SQLiteDatabase mDb;
    /**
     * Row limit applied by purgeExceededLifetime.
     */
    private int mCapacity;
    /**
     * Checked only by the two tasks; the database methods ignore it.
     */
    private boolean mDisabled = false;
    private String mCurrentBssid;
    /**
     * Volatile because LocationTask sets it on the scheduler's thread while other threads read it.
     */
    private volatile boolean mLocationUpdateInProgress = false;
    /**
     * -1 stands for no period set; the clear methods reset these three to it.
     */
    private long mWifiEnableAttemptPeriod = -1;
    private long mWifiEnableBackoffPeriod = -1;
    private long mUnacceptableLocationBackoffPeriod = -1;

    /**
     * A history entry: the access point, its security and the location recorded for it
     * (mLocationTime 0 when there is none).
     */
    public static class HotspotLocation {
        public String mBssid;
        public String mSsid;
        public String mSecurity;
        public int mConnections;
        public long mLastConnect;
        public double mLatitude;
        public double mLongitude;
        public float mAccuracy;
        public long mLocationTime;
        public String mProvider;

        public boolean isEmpty() {
            // A null and an empty BSSID both count as empty.
            return mBssid == null || mBssid.length() == 0;
        }

        /** The recorded location, or null when none was recorded. */
        public Location getLocation() {
            // Location time 0 is the "no location" mark that touchHistoryEntry with clearLocation
            // writes back.
            if (mLocationTime == 0) {
                return null;
            }
            Location l = new Location(mProvider == null ? "history" : mProvider);
            l.setLatitude(mLatitude);
            l.setLongitude(mLongitude);
            l.setAccuracy(mAccuracy);
            l.setTime(mLocationTime);
            return l;
        }
    }

    public HotspotConnectionHistory(HotspotService service, int capacity, int maxCapacity, boolean readOnly,
            boolean clear, String deviceId) {
        mHotspotService = service;
        // Falls back to the service itself as the context when it reports none.
        mContext = service.getContext() != null ? service.getContext() : service;
        // A capacity of zero or less becomes 100; setCapacity does not apply this default.
        mCapacity = capacity > 0 ? capacity : 100;
        reopen(clear);
    }

    // ---------------------------------------------------------------- database

    /** Opens the database again (emptied first with clear set). */
    public synchronized void reopen(boolean clear) {
        // Closing first keeps a second reopen from leaving the earlier handle open.
        close();
        if (clear) {
            // Deleting the file before opening gives a fresh, empty table.
            removeDatabase(mContext);
        }
        mDb = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        // The (bssid, ssid) key makes one access point with two SSIDs two rows, and lets
        // addHistoryEntry ignore a re-add.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS history (bssid TEXT NOT NULL, ssid TEXT NOT NULL, security TEXT,"
                + " connections INTEGER, last_connect INTEGER, latitude REAL, longitude REAL, accuracy REAL,"
                + " location_time INTEGER DEFAULT 0, provider TEXT, PRIMARY KEY (bssid, ssid))");
    }

    public synchronized void close() {
        if (mDb != null) {
            mDb.close();
            // Clearing the field turns every later database call into a no-op.
            mDb = null;
        }
    }

    public synchronized void removeDatabase() {
        // The handle is closed before the file is deleted.
        close();
        removeDatabase(mContext);
    }

    public static void removeDatabase(Context context) {
        context.deleteDatabase(DB_NAME);
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    public int getCapacity() {
        return mCapacity;
    }

    public synchronized void setCapacity(int capacity) {
        mCapacity = capacity;
        // Purges at once; lowering the capacity from 100 to 20 keeps only the 20 most recently
        // connected rows.
        purgeExceededLifetime();
    }

    private long count(String sql) {
        // A closed database counts as 0, so isEmpty() is true after close().
        if (mDb == null) {
            return 0;
        }
        Cursor c = mDb.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public synchronized boolean isEmpty() {
        return count("SELECT COUNT(*) FROM history") == 0;
    }

    public synchronized int currentCapacity() {
        return (int) count("SELECT COUNT(*) FROM history");
    }

    public synchronized int currentCapacityWithSecurity() {
        return (int) count("SELECT COUNT(*) FROM history WHERE security IS NOT NULL AND security != ''");
    }

    // ---------------------------------------------------------------- entries

    private static String lowerBssid(String bssid) {
        // Lower-casing with a fixed locale keeps keys stable whatever the device language; null
        // becomes "".
        return bssid == null ? "" : bssid.toLowerCase(java.util.Locale.US);
    }

    public synchronized HotspotLocation fetchHistoryEntry(String bssid, String ssid) {
        if (mDb == null) {
            return null;
        }
        // The BSSID is matched case-insensitively through lowering ("AA:BB" finds "aa:bb"); the
        // SSID must match exactly.
        Cursor c = mDb.rawQuery("SELECT * FROM history WHERE bssid = ? AND ssid = ?", new String[] { lowerBssid(bssid), ssid });
        try {
            return c.moveToFirst() ? toLocation(c) : null;
        } finally {
            c.close();
        }
    }

    private static HotspotLocation toLocation(Cursor c) {
        HotspotLocation l = new HotspotLocation();
        // Columns are looked up by name, so the SELECT * column order does not matter.
        l.mBssid = c.getString(c.getColumnIndex("bssid"));
        l.mSsid = c.getString(c.getColumnIndex("ssid"));
        l.mSecurity = c.getString(c.getColumnIndex("security"));
        l.mConnections = c.getInt(c.getColumnIndex("connections"));
        l.mLastConnect = c.getLong(c.getColumnIndex("last_connect"));
        l.mLatitude = c.getDouble(c.getColumnIndex("latitude"));
        l.mLongitude = c.getDouble(c.getColumnIndex("longitude"));
        l.mAccuracy = c.getFloat(c.getColumnIndex("accuracy"));
        l.mLocationTime = c.getLong(c.getColumnIndex("location_time"));
        l.mProvider = c.getString(c.getColumnIndex("provider"));
        return l;
    }

    public synchronized HotspotLocation addHistoryEntry(String bssid, String ssid, String security, long time) {
        if (mDb == null) {
            return null;
        }
        ContentValues cv = new ContentValues();
        cv.put("bssid", lowerBssid(bssid));
        cv.put("ssid", ssid);
        cv.put("security", security);
        // New rows start at 0 connections; only bumpHistoryEntryConnectionCount raises it.
        cv.put("connections", 0);
        cv.put("last_connect", time);
        // An existing row keeps its count and location. The purge runs before the fetch, so a time
        // older than the maximum lifetime, or the oldest row in a full table, is deleted at once
        // and null is returned.
        mDb.insertWithOnConflict("history", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        purgeExceededLifetime();
        return fetchHistoryEntry(bssid, ssid);
    }

    public synchronized HotspotLocation bumpHistoryEntryConnectionCount(String bssid, String ssid) {
        if (mDb == null) {
            return null;
        }
        // Adds one connection and stamps the current time; with no matching row nothing changes
        // and the fetch returns null.
        mDb.execSQL("UPDATE history SET connections = connections + 1, last_connect = ? WHERE bssid = ? AND ssid = ?",
                new Object[] { System.currentTimeMillis(), lowerBssid(bssid), ssid });
        return fetchHistoryEntry(bssid, ssid);
    }

    public synchronized void updateHistoryEntry(HotspotLocation l) {
        if (mDb == null || l == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("security", l.mSecurity);
        cv.put("connections", l.mConnections);
        cv.put("last_connect", l.mLastConnect);
        cv.put("latitude", l.mLatitude);
        cv.put("longitude", l.mLongitude);
        cv.put("accuracy", l.mAccuracy);
        cv.put("location_time", l.mLocationTime);
        cv.put("provider", l.mProvider);
        // Only updates; an entry not already stored is not created.
        mDb.update("history", cv, "bssid = ? AND ssid = ?", new String[] { lowerBssid(l.mBssid), l.mSsid });
    }

    /**
     * Marks the entry as just connected; with clearLocation set its stale location is dropped.
     */
    public synchronized void touchHistoryEntry(String bssid, String ssid, boolean clearLocation) {
        if (mDb == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("last_connect", System.currentTimeMillis());
        if (clearLocation) {
            // Only location_time is reset; the coordinates stay but getLocation and
            // nearKnownHotspot treat the entry as having none.
            cv.put("location_time", 0);
        }
        mDb.update("history", cv, "bssid = ? AND ssid = ?", new String[] { lowerBssid(bssid), ssid });
    }

    /** The capabilities the scan list holds for the access point ("" when unknown). */
    public String getSecurityCapability(String bssid, String ssid) {
        try {
            // The SSID is wrapped in double quotes to build the key for the scan list lookup. Any
            // failure, including a missing scan list, yields "".
            ScanEntry e = mHotspotService.getScanList().entry(new SSID("\"" + ssid + "\""), bssid);
            if (e != null && e.capabilities != null) {
                return e.capabilities;
            }
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "getSecurityCapability: " + t.toString());
        }
        return "";
    }

    public void setCurrentBssid(String bssid) {
        mCurrentBssid = bssid;
    }

    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    // ---------------------------------------------------------------- locations

    private int policyInt(String key, int def) {
        HotspotPolicy p = mHotspotService.getHotspotPolicy();
        // No policy or a value of zero or less gives the default; an accuracy minimum of 0
        // therefore means 200.
        int v = p == null ? -1 : p.getValueInteger(key);
        return v > 0 ? v : def;
    }

    public boolean locationIsAccurate(Location location) {
        // A fix without accuracy never passes; with the default 200, accuracy 150 passes and 250
        // fails.
        return location != null && location.hasAccuracy()
                && location.getAccuracy() <= policyInt(HotspotPolicy.KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_MINIMUM, 200);
    }

    public boolean locationIsStale(Location location) {
        // Default 604800 s (7 days); multiplying by 1000L makes the milliseconds a long. Null
        // counts as stale.
        long lifetime = policyInt(HotspotPolicy.KEY_CONNECTION_HISTORY_LOCATION_LIFETIME, 7 * 24 * 3600) * 1000L;
        return location == null || System.currentTimeMillis() - location.getTime() > lifetime;
    }

    public boolean locationUpdateInProgress() {
        return mLocationUpdateInProgress;
    }

    /**
     * Drops entries not connected to within the maximum lifetime, then the least recently
     * connected ones beyond the capacity.
     */
    public synchronized void purgeExceededLifetime() {
        if (mDb == null) {
            return;
        }
        // Default 90 days; rows last connected before now minus this lifetime go first.
        long max = policyInt(HotspotPolicy.KEY_CONNECTION_HISTORY_MAX_LIFETIME_SINCE_LAST_CONNECT, 90 * 24 * 3600) * 1000L;
        mDb.delete("history", "last_connect < ?", new String[] { Long.toString(System.currentTimeMillis() - max) });
        // Keeps the mCapacity most recently connected rows; with capacity 100 and 103 rows the 3
        // oldest go, and capacity 0 empties the table.
        mDb.execSQL("DELETE FROM history WHERE rowid NOT IN (SELECT rowid FROM history ORDER BY last_connect DESC LIMIT ?)",
                new Object[] { mCapacity });
    }

    /** True when the location lies in the box of an entry with a recorded location. */
    synchronized boolean nearKnownHotspot(Location here) {
        if (mDb == null || here == null) {
            return false;
        }
        // Extra radius handed to calculateBoundingBox, default 100.
        double radius = policyInt(HotspotPolicy.KEY_CONNECTION_HISTORY_ADDITIONAL_ERROR_RADIUS, 100);
        // Only rows with a recorded location can match.
        Cursor c = mDb.rawQuery("SELECT * FROM history WHERE location_time > 0", null);
        try {
            while (c.moveToNext()) {
                // The first box containing the location decides; no match, or an empty table,
                // gives false.
                if (HotspotLocator.calculateBoundingBox(toLocation(c), radius).contains(here)) {
                    return true;
                }
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Location trigger off: away from every known access point, Wi-Fi is turned off.
     */
    public void disableWifiIfOutsideBox() {
        Location here = new HotspotLocator(mContext).getLastKnownBestLocation();
        // Wi-Fi is left alone without a fresh, accurate fix; with no recorded locations at all,
        // any such fix counts as outside.
        if (here != null && locationIsAccurate(here) && !locationIsStale(here) && !nearKnownHotspot(here)) {
            Hotspot.hotspotLog(TAG, "outside every known hotspot box, disabling Wi-Fi");
            mHotspotService.getHotspotRadioControl().triggerDisableWifi(7);
        }
    }

    public void clearWifiEnableAttemptPeriod() {
        mWifiEnableAttemptPeriod = -1;
    }

    public void clearWifiEnableBackoffPeriod() {
        mWifiEnableBackoffPeriod = -1;
    }

    public void clearUnAcceptableLocationBackoffPeriod() {
        mUnacceptableLocationBackoffPeriod = -1;
    }

    /**
     * Records the device's location on the access point it just connected to.
     */
    public static class LocationTask extends HotspotScheduler.HotspotSchedulableTask {
        /**
         * The class name identifies this task in scheduler items.
         */
        public static final String TYPE = LocationTask.class.getName();
        public static final String ACCUMULATED_TIME = "connection-history-location-task-acc-time";
        private static final String BSSID = "bssid";

        public LocationTask(String bssid, HotspotService service) {
            super(service);
            // The BSSID is stored as an item parameter so a task rebuilt from the item by the
            // other constructor still has it.
            mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(TYPE, getNextScheduleTime());
            mSchedulerItem.addParameter(BSSID, bssid);
        }

        public LocationTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService service) {
            super(item, service);
        }

        public static void setAccumulatedTime(long tm) {
            setAccumulatedTime(ACCUMULATED_TIME, tm);
        }

        @Override
        public void execute() {
            long start = System.currentTimeMillis();
            HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
            if (history == null || history.isDisabled()) {
                return;
            }
            // The flag is set only while the task runs and reset in finally, even on an early
            // return.
            history.mLocationUpdateInProgress = true;
            try {
                String bssid = mSchedulerItem.getParameter(BSSID);
                Location here = new HotspotLocator(mContext).getLastKnownBestLocation();
                if (here == null || !history.locationIsAccurate(here) || history.locationIsStale(here)) {
                    Hotspot.hotspotLog(TAG, "LocationTask: no acceptable location for " + bssid);
                    return;
                }
                // Writes mDb directly, so it takes the same lock as the history methods and checks
                // again for a close since the check above.
                synchronized (history) {
                    if (history.mDb == null) {
                        return;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("latitude", here.getLatitude());
                    cv.put("longitude", here.getLongitude());
                    cv.put("accuracy", here.getAccuracy());
                    cv.put("location_time", here.getTime());
                    cv.put("provider", here.getProvider());
                    // Matched by BSSID only, so every SSID row of that access point gets the
                    // location; the fix's own time is stored, which locationIsStale later ages.
                    history.mDb.update("history", cv, "bssid = ?", new String[] { lowerBssid(bssid) });
                }
            } catch (SecurityException e) {
                Hotspot.hotspotLog(TAG, "LocationTask: no location permission");
            } finally {
                history.mLocationUpdateInProgress = false;
                // The return inside try is counted too; the disabled check before try is not.
                setAccumulatedTime(getAccumulatedTime(ACCUMULATED_TIME) + System.currentTimeMillis() - start);
            }
        }

        @Override
        public long getNextScheduleTime() {
            return getBaseScheduleTime();
        }

        @Override
        public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
            // Null makes the task one-shot.
            return null;
        }

        @Override
        public String getType() {
            return TYPE;
        }
    }

    /**
     * Location trigger on: near a known access point, Wi-Fi is turned on (trigger 7); otherwise
     * the task runs again after connection-history-wifi-enable-task-schedule-interval seconds.
     */
    public static class WifiEnablerTask extends HotspotScheduler.HotspotSchedulableTask {
        public static final String TYPE = WifiEnablerTask.class.getName();
        public static final String ACCUMULATED_TIME = "connection-history-wifienabler-task-acc-time";
        /**
         * Becomes true once enabling Wi-Fi succeeds, which stops rescheduling.
         */
        private boolean mEnabled = false;

        public WifiEnablerTask(boolean enable, HotspotService service) {
            super(service);
            mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(TYPE, getNextScheduleTime());
        }

        public WifiEnablerTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService service) {
            super(item, service);
        }

        public static void setAccumulatedTime(long tm) {
            setAccumulatedTime(ACCUMULATED_TIME, tm);
        }

        @Override
        public void execute() {
            long start = System.currentTimeMillis();
            try {
                HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
                if (history == null || history.isDisabled()) {
                    return;
                }
                Location here = new HotspotLocator(mContext).getLastKnownBestLocation();
                // A null location is never near, so without a fix the task only reschedules.
                if (history.nearKnownHotspot(here)) {
                    mEnabled = mHotspotService.getHotspotRadioControl().triggerEnableWifi(7, false);
                }
            } catch (SecurityException e) {
                Hotspot.hotspotLog(TAG, "WifiEnablerTask: no location permission");
            } finally {
                // Counted on every path, the early return included, since it sits inside try.
                setAccumulatedTime(getAccumulatedTime(ACCUMULATED_TIME) + System.currentTimeMillis() - start);
            }
        }

        @Override
        public long getNextScheduleTime() {
            HotspotPolicy p = mHotspotService.getHotspotPolicy();
            int s = p == null ? -1 : p.getValueInteger(HotspotPolicy.KEY_CONNECTION_HISTORY_WIFI_ENABLE_TASK_SCHEDULE_INTERVAL);
            // A missing or non-positive interval gives INVALID_SCHEDULE_TIME; 300 gives the base
            // time plus 300000 ms.
            return s <= 0 ? INVALID_SCHEDULE_TIME : getBaseScheduleTime() + s * 1000L;
        }

        @Override
        public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
            long t = getNextScheduleTime();
            // Rescheduled until Wi-Fi has been enabled or the interval is unset.
            return (mEnabled || t == INVALID_SCHEDULE_TIME) ? null : new HotspotScheduler.HotspotSchedulerItem(TYPE, t);
        }

        @Override
        public String getType() {
            return TYPE;
        }
    }
}
