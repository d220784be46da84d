/*
 * Stores usage as rows in a SQLite table whose wifi_down and mobile_down columns add up to the
 * tracked KiB. recordIfEnabled reads the last row through getOrCreateRecord, which inserts a seed
 * row if none can be read, and saveRecord then inserts one row holding what this sync adds;
 * getWifiSum and getMobileSum return the column sums. Reboots are detected by comparing
 * SystemClock.uptimeMillis with the version stored on the last row. Once more than ten rows exist,
 * the table is folded into one row with the same totals.
 */
package data.usage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

class UsageDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Column order here fixes the indexes readLastRecord reads: 0 created_at, 1 title, 2
     * wifi_down, 3 version, 4 mobile_down, 5 last-session wifi, 6 last-session mobile; reordering
     * means changing those getters too.
     */
    private static final String[] usageColumns = new String[]{
            TableElements.COLUMN_CREATED_AT,
            TableElements.COLUMN_TITLE,
            TableElements.COLUMN_WIFI_DOWN,
            TableElements.COLUMN_VERSION,
            TableElements.COLUMN_MOBILE_DOWN,
            TableElements.COLUMN_LAST_SESSION_WIFI_TOTAL,
            TableElements.COLUMN_LAST_SESSION_MOBILE_TOTAL};

    UsageDatabaseHelper(final Context context) {
        super(context, DatabaseConstants.DATABASE_NAME, null, DatabaseConstants.DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // created_at is filled by SQLite at insert time, so no code path puts it; readLastRecord
        // reads it back as the record's date.
        final String CREATE_LOCAL_USER_DATA_TABLE = "CREATE TABLE " +
                TableElements.TABLE_LOCAL_USER_DATA + " ( " +
                TableElements.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                TableElements.COLUMN_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                TableElements.COLUMN_TITLE + " TEXT, " +
                TableElements.COLUMN_WIFI_DOWN + " TEXT, " +
                TableElements.COLUMN_VERSION + " TEXT, " +
                TableElements.COLUMN_MOBILE_DOWN + " TEXT, " +
                TableElements.COLUMN_LAST_SESSION_WIFI_TOTAL + " TEXT, " +
                TableElements.COLUMN_LAST_SESSION_MOBILE_TOTAL + " TEXT)";
        database.execSQL(CREATE_LOCAL_USER_DATA_TABLE);
    }

    /**
     * The default downgrade throws; here a lower version is handled like an upgrade, dropping the
     * table and all stored usage.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion,
                            final int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database,
                          final int oldVersion,
                          final int newVersion) {
        // No migration: every stored row is discarded and the table is recreated empty.
        database.execSQL("DROP TABLE IF EXISTS " + TableElements.TABLE_LOCAL_USER_DATA);
        onCreate(database);
    }

    /**
     * Logs the row count, then each row as name: value pairs from the first row on; an empty
     * cursor logs only the count. The cursor is left past its last row, so callers must reposition
     * it before reading.
     */
    private void logCursor(final Cursor c) {
        int j;
        j = c.getCount();
        Log.d("UsageDatabaseHelper", "Current number of database rows = " + j);
        StringBuilder logString;
        c.moveToFirst();
        for (int i = 0; i < j; i++) {
            logString = new StringBuilder();
            for (int k = 0; k < c.getColumnNames().length; k++) {
                String columnName = c.getColumnName(k);
                String data = c.getString(k);
                logString.append(columnName).append(": ").append(data).append("|");
            }
            Log.d("UsageDatabaseHelper", logString + " \n");
            c.moveToNext();
        }
    }

    /**
     * Works out what this sync adds, inserts it as one new row and then closes the database. The
     * record is the last stored row from getOrCreateRecord. Its title is copied so the new row
     * stays inside the title = usage_data filter that the count, empty and read queries use. If
     * the counters cannot be read, the row gets the title alone.
     */
    private void saveRecord(UsageRecord record) {

        TrafficSnapshot snapshot = null;
        try {
            TrafficStatsReader reader = new TrafficStatsReader();
            snapshot = reader.readSnapshot();
        } catch (UsageStatsException e) {
            Log.e("UsageDatabaseHelper", "Traffic data not supported.");
        }

        float wifiUsedInSession = 0;
        float mobileUsedInSession = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TableElements.COLUMN_TITLE, record.getTitle());

        if (snapshot != null) {
            // This session's use is the counter minus what earlier sessions already stored.
            // Counter 500, stored sum 800 and last-session total 400 give 500 - 400 = 100. Both
            // the wifi and mobile figures are clamped at 0.
            wifiUsedInSession = snapshot.getWifiKib() - (sumWifiDown(db) - record.getLastSessionWifiTotal());
            wifiUsedInSession = Math.max(wifiUsedInSession, 0);
            mobileUsedInSession = snapshot.getMobileKib() - (sumMobileDown(db) - record.getLastSessionMobileTotal());
            mobileUsedInSession = Math.max(mobileUsedInSession, 0);
            // Uptime restarts from zero at boot, so a current value below the stored version means
            // the device rebooted since the last row was written.
            long previousSessionTime = record.getVersion();
            long currentSessionTime = SystemClock.uptimeMillis();
            // Checked before the session test, so a full table is folded whatever the session.
            if (isDatabaseFull(db)) {
                Log.d("UsageDatabaseHelper", "Maximum database size has been exceeded");
                // Sums are taken before the delete so the single replacement row keeps the table
                // totals: rows summing 900 wifi become one row with wifi_down 900, and getWifiSum
                // still returns 900.
                long sumWifi = sumWifiDown(db);
                long sumMobile = sumMobileDown(db);

                // Delete all the data in the table and write what the current usage is
                db.delete(TableElements.TABLE_LOCAL_USER_DATA, null, null);
                Log.d("UsageDatabaseHelper", "wifi " + wifiUsedInSession + "(current usage : " + snapshot.getWifiKib() +
                        " - (sum of all wifi usage: " + sumWifiDown(db) + " - last sessions total wifi usage, "
                        + record.getLastSessionWifiTotal() + " which gives us this sessions total usage)");
                Log.d("UsageDatabaseHelper", "mobile " + mobileUsedInSession + "(current usage : " + snapshot.getMobileKib() +
                        " - (sum of all mobile usage: " + sumMobileDown(db) + " - last sessions total wifi usage, "
                        + record.getLastSessionMobileTotal() + " which gives us this sessions total usage)");
                values.put(TableElements.COLUMN_WIFI_DOWN, sumWifi);
                values.put(TableElements.COLUMN_MOBILE_DOWN, sumMobile);
                // Every branch stamps the new row with the current uptime, which the next sync
                // compares against.
                values.put(TableElements.COLUMN_VERSION, currentSessionTime);
                values.put(TableElements.COLUMN_LAST_SESSION_WIFI_TOTAL, record.getLastSessionWifiTotal());
                values.put(TableElements.COLUMN_LAST_SESSION_MOBILE_TOTAL, record.getLastSessionMobileTotal());

            } else if (previousSessionTime <= currentSessionTime && !isTableEmpty(db)) {
                // If the phone has not been switched off, and the previous sessions
                // Information is in the database, the wifi data used in this session is
                // The data that is currently used, minus the total used in the last session.

                // Current session time is not below the last session time (equal within one millisecond).
                Log.d("UsageDatabaseHelper", "Phone in same session. Current session length: " + currentSessionTime + ", last session length: " + previousSessionTime);
                Log.d("UsageDatabaseHelper", "wifi " + wifiUsedInSession + "(current usage : " + snapshot.getWifiKib() +
                        " - (sum of all wifi usage: " + sumWifiDown(db) + " - last sessions total wifi usage, "
                        + record.getLastSessionWifiTotal() + " which gives us this sessions total usage)");
                Log.d("UsageDatabaseHelper", "mobile " + mobileUsedInSession + "(current usage : " + snapshot.getMobileKib() +
                        " - (sum of all mobile usage: " + sumMobileDown(db) + " - last sessions total wifi usage, "
                        + record.getLastSessionMobileTotal() + " which gives us this sessions total usage)");
                values.put(TableElements.COLUMN_WIFI_DOWN, wifiUsedInSession);
                values.put(TableElements.COLUMN_MOBILE_DOWN, mobileUsedInSession);
                values.put(TableElements.COLUMN_VERSION, currentSessionTime);
                // The last-session totals are carried forward unchanged, so later syncs in this
                // boot subtract the same baseline.
                values.put(TableElements.COLUMN_LAST_SESSION_WIFI_TOTAL, record.getLastSessionWifiTotal());
                values.put(TableElements.COLUMN_LAST_SESSION_MOBILE_TOTAL, record.getLastSessionMobileTotal());
            } else {
                // If the phone has been switched off, or the database is empty,
                // this session is considered a new session.
                // The data used this session will be the total data currently used
                // and this data will also become the last session information to be
                // in the tables

                Log.d("UsageDatabaseHelper", "Phone in new session. Current session length: " + currentSessionTime + ", last session length: " + previousSessionTime);
                Log.d("UsageDatabaseHelper", "wifi " + sumWifiDown(db));
                Log.d("UsageDatabaseHelper", "mobile " + sumMobileDown(db));
                // The table sum before this row becomes the baseline for this boot, and the full
                // counter since boot is added: sum 800 and counter 50 give wifi_down 50 with
                // last-session 800, and a later sync at counter 120 adds 120 - (850 - 800) = 70.
                values.put(TableElements.COLUMN_LAST_SESSION_WIFI_TOTAL, sumWifiDown(db));
                values.put(TableElements.COLUMN_LAST_SESSION_MOBILE_TOTAL, sumMobileDown(db));
                values.put(TableElements.COLUMN_WIFI_DOWN, snapshot.getWifiKib());
                values.put(TableElements.COLUMN_MOBILE_DOWN, snapshot.getMobileKib());
                values.put(TableElements.COLUMN_VERSION, currentSessionTime);
            }
        }

        // Write the new record of data usage
        db.insert(TableElements.TABLE_LOCAL_USER_DATA, null, values);
        db.close();
    }

    /**
     * Counts usage_data rows: eleven or more is full, ten is not. A null cursor counts as full.
     */
    private boolean isDatabaseFull(SQLiteDatabase db) {

        boolean full = true;
        Cursor cursor = db.query(
                TableElements.TABLE_LOCAL_USER_DATA,
                usageColumns,
                TableElements.COLUMN_TITLE + " = ?",
                new String[]{"usage_data"}, null, null, null, null);

        if (cursor != null) {
            int recordCount = cursor.getCount();
            full = recordCount > 10;
            Log.d("UsageDatabaseHelper", "Database size is " + recordCount);
            cursor.close();
        }

        return full;
    }

    /**
     * Empty means no usage_data rows; a null cursor counts as not empty, the opposite default from
     * isDatabaseFull.
     */
    private boolean isTableEmpty(SQLiteDatabase db) {

        boolean empty = false;
        Cursor cursor = db.query(
                TableElements.TABLE_LOCAL_USER_DATA,
                usageColumns,
                TableElements.COLUMN_TITLE + " = ?",
                new String[]{"usage_data"}, null, null, null, null);

        if (cursor != null) {
            empty = cursor.getCount() <= 0;
            cursor.close();
        }

        return empty;
    }

    /**
     * Sums mobile_down over all rows, whatever their title, and returns the total as a long.
     */
    private long sumMobileDown(SQLiteDatabase db) {
        long mobileTotal = 0;
        Cursor cursor = db.rawQuery("SELECT SUM(mobile_down) FROM usage", null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            mobileTotal = cursor.getLong(0);
        }
        cursor.close();

        Log.d("UsageDatabaseHelper", "mobile sum total " + mobileTotal);
        return mobileTotal;
    }

    /**
     * Same as sumMobileDown, for wifi_down.
     */
    private long sumWifiDown(SQLiteDatabase db) {
        final Cursor wifiCursor = db.rawQuery("SELECT SUM(wifi_down) FROM usage", null);
        wifiCursor.moveToFirst();
        long wifiTotal = 0;
        if (wifiCursor.getCount() > 0) {
            wifiTotal = wifiCursor.getLong(0);
        }
        wifiCursor.close();

        Log.d("UsageDatabaseHelper", "wifi sum total " + wifiTotal);
        return wifiTotal;
    }

    /**
     * Fills a new UsageRecord from the last usage_data row the query returns. With no such row,
     * moveToLast fails and the first getter throws; getOrCreateRecord relies on this to seed the
     * table. The cursor is closed either way.
     */
    private UsageRecord readLastRecord() {
        final SQLiteDatabase db = this.getReadableDatabase();
        final UsageRecord usage = new UsageRecord();

        String[] selectArgs = new String[]{"usage_data"};
        final Cursor cursor = db.query(
                TableElements.TABLE_LOCAL_USER_DATA,
                usageColumns,
                TableElements.COLUMN_TITLE + " = ?",
                selectArgs, null, null, null, null);

        if (cursor != null) {
            try {
                logCursor(cursor);
                cursor.moveToLast();
                usage.setDate(cursor.getString(0));
                usage.setTitle(cursor.getString(1));
                usage.setWifiDown(cursor.getFloat(2));
                usage.setVersion(cursor.getLong(3));
                usage.setMobileDown(cursor.getFloat(4));
                usage.setLastSessionWifiTotal(cursor.getFloat(5));
                usage.setLastSessionMobileTotal(cursor.getFloat(6));
            } finally {
                cursor.close();
            }
        }

        return usage;
    }

    /**
     * Returns the last stored record, inserting a seed row first if reading fails. The seed holds
     * the current counters as wifi_down and mobile_down, so the sums start at the usage since
     * boot. It holds the current uptime as version, so the save that follows treats it as the same
     * session. If the second read fails too, its exception propagates.
     */
    private UsageRecord getOrCreateRecord() {
        TrafficSnapshot snapshot = null;
        try {
            // Get data statistics from the OS
            TrafficStatsReader reader = new TrafficStatsReader();
            snapshot = reader.readSnapshot();
        } catch (UsageStatsException e) {
            Log.e("UsageDatabaseHelper", "Traffic data not supported.");
        }

        UsageRecord result;

        try {
            result = readLastRecord();
        } catch (Exception e) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(TableElements.COLUMN_TITLE, "usage_data");
            if (snapshot != null) {
                values.put(TableElements.COLUMN_WIFI_DOWN, snapshot.getWifiKib());
                values.put(TableElements.COLUMN_MOBILE_DOWN, snapshot.getMobileKib());
            }
            values.put(TableElements.COLUMN_VERSION, SystemClock.uptimeMillis());
            db.insert(TableElements.TABLE_LOCAL_USER_DATA, null, values);
            db.close();
            result = readLastRecord();
        }

        return result;
    }

    /**
     * Deletes every row regardless of title, so the next sync seeds a fresh row through
     * getOrCreateRecord.
     */
    void clearUsage() {
        SQLiteDatabase db = getReadableDatabase();
        db.delete(TableElements.TABLE_LOCAL_USER_DATA, null, null);
        db.close();
    }

    /**
     * Does nothing while tracking is off; an unsaved preference reads as on.
     */
    void recordIfEnabled(Context context) {
        boolean isTrackingEnabled = UsagePreferences.isUsageTracking(context);
        if (isTrackingEnabled) {
            final UsageRecord usageRecord = getOrCreateRecord();
            saveRecord(usageRecord);
        }
    }

    /**
     * Both sums include the seed row and every row added since the last clearUsage; folding a full
     * table leaves them unchanged.
     */
    long getWifiSum() {
        return sumWifiDown(getWritableDatabase());
    }

    long getMobileSum() {
        return sumMobileDown(getWritableDatabase());
    }

    /**
     * Changing DATABASE_VERSION, up or down, wipes stored usage through onUpgrade.
     */
    public interface DatabaseConstants {

        String DATABASE_NAME = "usageDB";

        int DATABASE_VERSION = 2;


    }


    /**
     * The table name and the two down-column names are also spelled out in the raw SUM queries,
     * which must change with them.
     */
    public interface TableElements {

        String TABLE_LOCAL_USER_DATA = "usage";

        // LocalUserDataTable columns names
        String COLUMN_ID = "id";

        String COLUMN_CREATED_AT = "created_at";

        String COLUMN_TITLE = "title";

        String COLUMN_WIFI_DOWN = "wifi_down";

        String COLUMN_VERSION = "version";

        String COLUMN_MOBILE_DOWN = "mobile_down";

        String COLUMN_LAST_SESSION_MOBILE_TOTAL = "last_sessions_mobile_total";

        String COLUMN_LAST_SESSION_WIFI_TOTAL = "last_sessions_wifi_total";
    }

}
