/*
 * Creates and opens the service's connectivity-state SQLite database, making sure its state table
 * exists (keyed by network type), and closes it again. dbOpen returns false and leaves no handle
 * when opening or creating the table fails; dbClose is a no-op when nothing is open.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * The service's connectivity-state database ("connstate.db", one row per network type), opened
 * with the service and closed with it.
 */
public class HotspotConnectivityStateStore {
    private static final String TAG = "HotspotConnectivityStateStore";
    private static final String DB_NAME = "connstate.db";

    private final Context mContext;
    private SQLiteDatabase mDb;

    public HotspotConnectivityStateStore(Context context) {
        mContext = context;
    }

    public synchronized boolean dbOpen() {
        try {
            mDb = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            // IF NOT EXISTS lets every open run this statement, whether the file is new or kept
            // from an earlier run.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS state (type INTEGER PRIMARY KEY, state TEXT, time INTEGER)");
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "dbOpen: " + e.toString());
            // Cleared so dbClose() and later calls see no half-opened handle.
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
}
