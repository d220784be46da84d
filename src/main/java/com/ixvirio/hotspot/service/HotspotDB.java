/*
 * Manages the SQLite file that holds Wi-Fi profiles (one row per ssid and cpid pair) and a meta
 * table whose last-update-id marks the profile updates applied. The static helpers choose between
 * the internal and external file, build a replacement file with "new" appended to the live path,
 * and swap it in through rename, which keeps the old file with "bak" appended. An instance opens
 * the chosen file with dbOpen and must be open before its transaction, meta and profile methods
 * are called; failures there are logged and recorded in mErrors rather than thrown.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.os.StatFs;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The profile database: the networks the service may connect to (ssid, cpid, priority, wildcard,
 * keys) and the id of the last profile update applied.
 * <p>
 * It lives in the app's database folder ("hotspot_profiles.db"), or, when the external_db_enabled
 * resource is true and the external copy has been set up, in the app's external files folder.
 * Set-up and update build a new file beside the live one ("...new"), which the rename calls put
 * in place (keeping the previous one as "...bak").
 */
public class HotspotDB {
    private static final String TAG = "HotspotDB";
    static final String DB_NAME = "hotspot_profiles.db";
    /**
     * Written by createSchema; handleInternalDbUpdate treats an internal file with a lower version
     * as needing an update.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * True only while handleExternalDbSetup copies or creates the external file; read through
     * isDownloadingProfileDB().
     */
    private static volatile boolean sDownloading = false;

    private final Context mContext;
    private final boolean mReadOnly;
    private SQLiteDatabase mDb;
    /**
     * Set by a failed open or profile write and kept until clearErrors(), so a caller can check
     * once after a batch of operations.
     */
    private boolean mErrors = false;
    /**
     * Set only when the internal file exists but could not be opened.
     */
    private boolean mInitialDbCorrupt = false;

    public HotspotDB(Context context) {
        this(context, false);
    }

    /**
     * @param readonly open the database for reading only
     */
    public HotspotDB(Context context, boolean readonly) {
        mContext = context;
        mReadOnly = readonly;
    }

    // ---------------------------------------------------------------- files

    private static File internalFile(Context context) {
        return context.getDatabasePath(DB_NAME);
    }

    private static File externalFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : new File(dir, DB_NAME);
    }

    /**
     * Appends the suffix directly to the path, so "new" gives "hotspot_profiles.dbnew" and
     * "-journal" gives SQLite's rollback journal name.
     */
    private static File sibling(File f, String suffix) {
        return new File(f.getPath() + suffix);
    }

    static boolean externalEnabled(Context context) {
        try {
            Boolean b = ResourceHelper.getBoolean(context, "external_db_enabled");
            return b != null && b.booleanValue();
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean externalDbEnabled() {
        return externalEnabled(mContext);
    }

    public boolean usingExternal() {
        File ext = externalFile(mContext);
        // All four must hold; with external enabled but the external file not yet renamed into
        // place, the internal file is still used.
        return externalDbEnabled() && isExternalDbAvailable(mContext) && ext != null && ext.exists();
    }

    private File file() {
        // Evaluated on every call, so the file used can switch once the external copy appears or
        // storage is unmounted.
        return usingExternal() ? externalFile(mContext) : internalFile(mContext);
    }

    public static boolean isExternalDbAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && externalFile(context) != null;
    }

    public static boolean isExternalSpaceAvailable(Context context, int bytes) {
        File dir = context.getExternalFilesDir(null);
        // Strictly greater: asking for 4096 bytes with exactly 4096 free gives false.
        return dir != null && new StatFs(dir.getPath()).getAvailableBytes() > bytes;
    }

    public static boolean isInternalSpaceAvailable(Context context, int bytes) {
        File dir = internalFile(context).getParentFile();
        // Created first so StatFs is given a folder that exists even before the first database is
        // made.
        dir.mkdirs();
        return new StatFs(dir.getPath()).getAvailableBytes() > bytes;
    }

    public static boolean databaseFileExists(Context context) {
        // The external file only counts while the external database is enabled.
        return internalFile(context).exists() || (externalEnabled(context) && externalFile(context) != null
                && externalFile(context).exists());
    }

    private static void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS profiles (ssid TEXT NOT NULL, cpid INTEGER NOT NULL,"
                + " priority INTEGER, wildcard INTEGER, psk TEXT, wepkey TEXT, PRIMARY KEY (ssid, cpid))");
        db.execSQL("CREATE TABLE IF NOT EXISTS meta (name TEXT PRIMARY KEY, value TEXT)");
        // Sets the version even when the tables already exist, so an updated file ends at
        // SCHEMA_VERSION.
        db.setVersion(SCHEMA_VERSION);
    }

    private static boolean createFile(File f) {
        // SQLite does not create missing folders, so the parent is made before opening.
        f.getParentFile().mkdirs();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(f, null);
            createSchema(db);
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "create " + f + ": " + e.toString());
            return false;
        } finally {
            // Closed in every case; the file is only prepared here, not kept open.
            if (db != null) {
                db.close();
            }
        }
    }

    /** Creates the internal database when there is none. */
    public static void setupDatabase(Context context) {
        File f = internalFile(context);
        if (!f.exists()) {
            createFile(f);
        }
    }

    /**
     * Builds the external copy (from the internal one) when the external database is enabled,
     * available and not yet set up; true when a new copy is ready for renameExternalDb.
     */
    public static boolean handleExternalDbSetup(Hotspot hotspot, Context context) {
        File ext = externalFile(context);
        // Returns early when set-up is not wanted or is already done, because the live external
        // file exists.
        if (!externalEnabled(context) || !isExternalDbAvailable(context) || ext.exists()) {
            return false;
        }
        sDownloading = true;
        try {
            File tmp = sibling(ext, "new");
            File in = internalFile(context);
            // An existing internal database is copied with its profiles; without one, an empty
            // file with the schema is made instead.
            if (in.exists()) {
                return copy(in, tmp);
            }
            return createFile(tmp);
        } finally {
            // Cleared in finally so an exception cannot leave the downloading flag set.
            sDownloading = false;
        }
    }

    /**
     * Brings an internal database of an older schema (or none) up to date in a new file; true
     * when one is ready for renameInternalDb.
     */
    public static boolean handleInternalDbUpdate(Context context) {
        File in = internalFile(context);
        if (in.exists()) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(in.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                // A file already at SCHEMA_VERSION needs nothing; a lower version, for example 0,
                // goes on to be copied and given the current schema.
                if (db.getVersion() >= SCHEMA_VERSION) {
                    return false;
                }
            } catch (Exception e) {
                // An unreadable file is not fatal here: the code goes on and tries to copy it into
                // the new file.
                Hotspot.hotspotLog(TAG, "internal db unreadable: " + e.toString());
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        File tmp = sibling(in, "new");
        // With no internal file nothing is copied, and the new file is created empty below.
        if (in.exists() && !copy(in, tmp)) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
            // Run on the copy, so the live file is untouched until renameInternalDb swaps it in;
            // example: a version 0 file is copied, gains any missing tables, is set to version 1,
            // and true is returned.
            createSchema(db);
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "internal db update: " + e.toString());
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private static void rename(File live) {
        File tmp = sibling(live, "new");
        // Nothing to swap when no new file was prepared, which makes a repeated call harmless.
        if (!tmp.exists()) {
            return;
        }
        File bak = sibling(live, "bak");
        // The old backup is dropped first so the live file can take its name.
        bak.delete();
        if (live.exists()) {
            live.renameTo(bak);
        }
        // The new file becomes live; the previous one is now the "bak" file that restoreBackup can
        // bring back.
        tmp.renameTo(live);
    }

    public static void renameExternalDb(Context context) {
        if (externalFile(context) != null) {
            rename(externalFile(context));
        }
    }

    public static void renameInternalDb(Context context) {
        rename(internalFile(context));
    }

    /** Puts the external database's backup back in place; false when there is none. */
    public static boolean restoreBackup(Context context) {
        File ext = externalFile(context);
        File bak = ext == null ? null : sibling(ext, "bak");
        if (bak == null || !bak.exists()) {
            return false;
        }
        // The current external file is removed first so the backup can take its name.
        ext.delete();
        return bak.renameTo(ext);
    }

    public static void deleteExternalDb(Context context) {
        deleteExternalDb(context, false);
    }

    /** Deletes the external database; with backups set its backup and new copy too. */
    public static void deleteExternalDb(Context context, boolean backups) {
        File ext = externalFile(context);
        if (ext == null) {
            return;
        }
        ext.delete();
        // The rollback journal goes too, so a stale journal is not applied to a later file of the
        // same name.
        sibling(ext, "-journal").delete();
        if (backups) {
            sibling(ext, "bak").delete();
            sibling(ext, "new").delete();
        }
    }

    public static boolean isDownloadingProfileDB() {
        return sDownloading;
    }

    private static boolean copy(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            to.getParentFile().mkdirs();
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int n;
            // read() returns -1 at end of file, which ends the loop; each pass writes only the n
            // bytes just read.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "copy " + from + ": " + e.toString());
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignore) {
            }
        }
    }

    // ---------------------------------------------------------------- open, close, transactions

    public void dbOpen() {
        dbOpen(Context.MODE_PRIVATE);
    }

    /**
     * Opens (creating when writable and missing) the live database; false on failure, which is
     * also recorded as an error.
     */
    public synchronized boolean dbOpen(int mode) {
        // Opening again while open is a no-op that reports success.
        if (mDb != null && mDb.isOpen()) {
            return true;
        }
        File f = file();
        try {
            // Read-only opening does not create the file, so it fails when the file is missing.
            if (mReadOnly) {
                mDb = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            } else {
                f.getParentFile().mkdirs();
                // The writable path creates a missing file and makes sure both tables exist before
                // any query.
                mDb = SQLiteDatabase.openOrCreateDatabase(f, null);
                createSchema(mDb);
            }
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "dbOpen " + f + ": " + e.toString());
            mErrors = true;
            // A failed open of an internal file that already exists means the file itself is
            // unreadable, which initialDbCorrupt() reports.
            if (!usingExternal() && f.exists()) {
                mInitialDbCorrupt = true;
            }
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

    public synchronized boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    /**
     * The transaction methods need an open database; transEnd commits only if transSuccessful was
     * called after transStart.
     */
    public void transStart() {
        mDb.beginTransaction();
    }

    public void transSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void transEnd() {
        mDb.endTransaction();
    }

    public boolean inTransaction() {
        return mDb != null && mDb.inTransaction();
    }

    public boolean errors() {
        return mErrors;
    }

    public void clearErrors() {
        mErrors = false;
        mInitialDbCorrupt = false;
    }

    public boolean initialDbCorrupt() {
        return mInitialDbCorrupt;
    }

    // ---------------------------------------------------------------- update cursor

    private String meta(String name) {
        // Null when the name has no row, which the callers below map to "0" or to an initial
        // database.
        Cursor c = mDb.rawQuery("SELECT value FROM meta WHERE name = ?", new String[] { name });
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The id of the last update applied ("0" before the first one). */
    public String getLastUpdateId() {
        String id = meta("last-update-id");
        return id == null ? "0" : id;
    }

    public void setLastUpdateId(String id) {
        // INSERT OR REPLACE keeps a single row per name, since name is the meta table's primary
        // key.
        mDb.execSQL("INSERT OR REPLACE INTO meta (name, value) VALUES ('last-update-id', ?)", new Object[] { id });
    }

    /** True until a first update has been applied. */
    public boolean getIsInitialDb() {
        return meta("last-update-id") == null;
    }

    // ---------------------------------------------------------------- profiles

    public SQLiteStatement createAddProfileSqlStatement() {
        // The binding order is ssid, priority, wildcard, psk, wepkey, cpid, as addProfile binds
        // it.
        return mDb.compileStatement(
                "INSERT INTO profiles (ssid, priority, wildcard, psk, wepkey, cpid) VALUES (?, ?, ?, ?, ?, ?)");
    }

    public SQLiteStatement createUpdateProfileSqlStatement() {
        // Key columns come last here (ssid fifth, cpid sixth), matching updateProfile.
        return mDb.compileStatement(
                "UPDATE profiles SET priority = ?, wildcard = ?, psk = ?, wepkey = ? WHERE ssid = ? AND cpid = ?");
    }

    public SQLiteStatement createDeleteProfileSqlStatement() {
        return mDb.compileStatement("DELETE FROM profiles WHERE ssid = ? AND cpid = ?");
    }

    private static void bind(SQLiteStatement s, int i, String v) {
        // A null ssid, psk or wepkey is stored as SQL NULL; for psk and wepkey, NULL is what
        // getProfile reads as an open network.
        if (v == null) {
            s.bindNull(i);
        } else {
            s.bindString(i, v);
        }
    }

    public boolean profileExists(String ssid, int cpid) {
        Cursor c = mDb.rawQuery("SELECT 1 FROM profiles WHERE ssid = ? AND cpid = ?",
                new String[] { ssid, Integer.toString(cpid) });
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public boolean addProfile(SQLiteStatement s, String ssid, int priority, boolean wildcard, String psk,
            String wepkey, int cpid) {
        try {
            // Bindings are cleared each time so one compiled statement can be reused for a batch
            // of rows.
            s.clearBindings();
            bind(s, 1, ssid);
            s.bindLong(2, priority);
            s.bindLong(3, wildcard ? 1 : 0);
            bind(s, 4, psk);
            bind(s, 5, wepkey);
            s.bindLong(6, cpid);
            // A row whose (ssid, cpid) pair already exists breaks the primary key; whether that
            // shows as -1 or as an exception, the result is false, and an exception also records
            // an error.
            return s.executeInsert() != -1;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "addProfile: " + e.toString());
            mErrors = true;
            return false;
        }
    }

    public boolean updateProfile(SQLiteStatement s, String ssid, int priority, boolean wildcard, String psk,
            String wepkey, int cpid) {
        try {
            s.clearBindings();
            s.bindLong(1, priority);
            s.bindLong(2, wildcard ? 1 : 0);
            bind(s, 3, psk);
            bind(s, 4, wepkey);
            bind(s, 5, ssid);
            s.bindLong(6, cpid);
            // A count of 0 is still a success: updating a profile that does not exist gives true,
            // and only an exception gives false.
            return s.executeUpdateDelete() >= 0;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "updateProfile: " + e.toString());
            mErrors = true;
            return false;
        }
    }

    /** Deletes every profile of the cpid (the first argument is not used). */
    public boolean deleteProfile(SQLiteStatement unused, int cpid) {
        try {
            // Deletes by cpid alone; every ssid under that cpid goes.
            mDb.delete("profiles", "cpid = ?", new String[] { Integer.toString(cpid) });
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "deleteProfile: " + e.toString());
            mErrors = true;
            return false;
        }
    }

    public boolean deleteProfile(SQLiteStatement s, String ssid, int cpid) {
        try {
            s.clearBindings();
            bind(s, 1, ssid);
            s.bindLong(2, cpid);
            // The number of rows deleted is not checked, so deleting a missing profile still gives
            // true.
            s.executeUpdateDelete();
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "deleteProfile: " + e.toString());
            mErrors = true;
            return false;
        }
    }

    private static HotspotProfile toProfile(Cursor c) {
        HotspotProfile p = new HotspotProfile();
        p.ssid = c.getString(c.getColumnIndex("ssid"));
        p.cpid = c.getInt(c.getColumnIndex("cpid"));
        p.priority = c.getInt(c.getColumnIndex("priority"));
        // Stored as 0 or 1 by addProfile and updateProfile.
        p.wildcard = c.getInt(c.getColumnIndex("wildcard")) != 0;
        p.psk = c.getString(c.getColumnIndex("psk"));
        p.wepkey = c.getString(c.getColumnIndex("wepkey"));
        return p;
    }

    /**
     * The profile for the network: an exact name before a wildcard ("prefix%") match, a profile
     * whose security (a key or none) matches secure first, then the highest priority. Null when
     * none matches.
     */
    public HotspotProfile getProfile(SSID ssid, boolean secure) {
        // The same name is bound three times: for the exact match, as the LIKE subject and for the
        // exact-first ordering.
        String name = ssid.toString();
        // With wildcard set, the stored ssid is the LIKE pattern; SQLite's LIKE ignores ASCII
        // case. Example: for network "CafeNet" with secure true, rows "CafeNet" (open) and "Cafe%"
        // (with psk) both match; the exact name sorts first, so the open "CafeNet" row wins over
        // the keyed wildcard one.
        Cursor c = mDb.rawQuery("SELECT * FROM profiles WHERE ssid = ? OR (wildcard = 1 AND ? LIKE ssid)"
                + " ORDER BY (ssid = ?) DESC, ((psk IS NOT NULL OR wepkey IS NOT NULL) = CAST(? AS INTEGER)) DESC, priority DESC",
                new String[] { name, name, name, secure ? "1" : "0" });
        try {
            // Only the first, best-ranked row is returned.
            return c.moveToFirst() ? toProfile(c) : null;
        } finally {
            c.close();
        }
    }

    public ArrayList<HotspotProfile> getProfilesForCpid(int cpid) {
        ArrayList<HotspotProfile> list = new ArrayList<HotspotProfile>();
        Cursor c = mDb.rawQuery("SELECT * FROM profiles WHERE cpid = ?", new String[] { Integer.toString(cpid) });
        try {
            while (c.moveToNext()) {
                list.add(toProfile(c));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
