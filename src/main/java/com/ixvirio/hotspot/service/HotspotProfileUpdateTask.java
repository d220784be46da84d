/*
 * Runs a scheduled background task that downloads hotspot network profiles over HTTPS and applies
 * them to the local hotspot database. execute checks mode, Wi-Fi and signup, then calls
 * doProfileUpdate. doProfileUpdate takes the service's profile update lock, opens the database,
 * checks storage space, and picks an initial or an incremental path. Each path calls
 * getProfileUpdate, which builds the request URL, parses the XML reply with a SAX handler, and
 * applies add, update and delete operations in transactions of at most
 * MAX_PROFILES_PER_TRANSACTION profiles. The returned update id is stored with setLastUpdateId so
 * the next request starts from it, and total run time accumulates in SharedPreferences.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Scheduler task keyed by TYPE. The first constructor builds its own scheduler item, and the
 * second wraps an item the scheduler already holds.
 */
public class HotspotProfileUpdateTask extends HotspotScheduler.HotspotSchedulableTask {

    private static final String TAG = "HotspotProfileUpdateTask";
    /**
     * Added to the base schedule time in getNextScheduleTime after multiplying by 1000, so 60
     * becomes 60000 ms.
     */
    private static final int INTIAL_PERIOD = 60; // seconds
    /**
     * The fully qualified class name serves as the scheduler key for scheduleItemExists,
     * rescheduleItem, addRunningTask and removeRunningTask.
     */
    public static final String TYPE = HotspotProfileUpdateTask.class.getName();
    /**
     * Size of one page of non-personal profiles. The incremental path asks for this many in total,
     * so its paging loop runs exactly once.
     */
    public static final int PROFILE_PAGE_SIZE = 1000;
    /**
     * Number of profile operations per database transaction before it is committed and the
     * connection closed. For example, 25 profiles give transactions of 10, 10 and 5.
     */
    public static final int MAX_PROFILES_PER_TRANSACTION = 10;

    /**
     * SharedPreferences key under which the total execute time in milliseconds is kept.
     */
    public static final String ACCUMULATED_TIME = "hotspot-profileupdate-task-acc-time";

    private Context mContext;
    private Hotspot mHotspot;
    private HotspotPolicy mHotspotPolicy;

    /**
     * Result of one request as read by the XML handler. count is what the handler reports as its
     * profile count, total is its profile total, and id is the update id the next request should
     * start from.
     */
    private static class ProfileUpdate {
        int count;
        int total;
        String id;
    }

    /**
     * getNextScheduleTime reads the context and policy through the inherited mHotspotService
     * rather than the fields assigned below, so it can be called before they are set.
     */
    public HotspotProfileUpdateTask(HotspotService hotspotService) {
        super(hotspotService);
        mSchedulerItem =
            new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
        mContext = hotspotService.getContext();
        mHotspot = hotspotService.getHotspot();
        mHotspotPolicy = hotspotService.getHotspotPolicy();
    }

    /**
     * Used when the scheduler already holds an item for this task, so no new schedule time is
     * computed.
     */
    public HotspotProfileUpdateTask(HotspotScheduler.HotspotSchedulerItem schedItem,
        HotspotService hotspotService) {
        super(schedItem, hotspotService);
        mContext = hotspotService.getContext();
        mHotspot = hotspotService.getHotspot();
        mHotspotPolicy = hotspotService.getHotspotPolicy();
    }

    /**
     * Returns 0 when no service instance exists or nothing has been stored yet. Mode 0 opens the
     * "hotspotservice" preferences file privately.
     */
    public static long getAccumulatedTime() {
        long tm = 0;
        HotspotService hss = HotspotService.getInstance();
        if (hss != null) {
            Context ctx = hss.getContext();
            SharedPreferences sp = ctx.getSharedPreferences("hotspotservice", 0);
            tm = sp.getLong(ACCUMULATED_TIME, 0);
        }
        return tm;
    }

    /**
     * Does nothing when no service instance exists. commit writes synchronously, so the next
     * getAccumulatedTime sees the new value.
     */
    public static void setAccumulatedTime(long tm) {
        HotspotService hss = HotspotService.getInstance();
        if (hss != null) {
            Context ctx = hss.getContext();
            SharedPreferences sp = ctx.getSharedPreferences("hotspotservice", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(ACCUMULATED_TIME, tm);
            editor.commit();
        }
    }

    /**
     * Returns true for deliberate skips (passive mode, auto connect off, internal DB while
     * external is enabled, no free space). Returns false when the lock is unavailable, the DB
     * cannot be opened, a request yields null or lacks an id, or anything throws.
     */
    private boolean doProfileUpdate() {
        boolean success = false;
        boolean hasLock = false;
        HotspotDB db = null;

        // Repeats the guard in execute, and reports a skip as success.
        if (mHotspotService.passiveMode() || (mHotspotService.autoConnectEnabled() == false)) {
            Hotspot.hotspotLog(TAG, "Skip profile update for passive mode or curator disabled");
            return true;
        }
        try {
            // The DB update check runs before the lock is taken. If acquiring fails, hasLock stays
            // false and the finally block does not release a lock it does not hold.
            mHotspotService.doDbUpdateCheck();
            hasLock = mHotspotService.acquireProfileUpdateLock();
            if (!hasLock) {
                Hotspot.hotspotLog(TAG, "Failed to acquire profile update lock, aborting profile update");
                return success;
            }
            Hotspot.hotspotLog(TAG, "Acquired profile update lock");

            db = mHotspotService.openHotspotDB(false, true);
            if (db != null) {
                // When an external database is enabled, only the external copy gets updates; an
                // internal fallback is skipped with success.
                if (db.externalDbEnabled()) {

                    if (!db.usingExternal()) {

                        Hotspot.hotspotLog(TAG, "Skip profile update for internal DB");
                        return true;
                    } else if (!HotspotDB.isExternalSpaceAvailable(mContext, 0)) {
                        Hotspot.hotspotLog(TAG,
                                "Skip external profile update for lack of space");
                        return true;
                    }
                } else if (!HotspotDB.isInternalSpaceAvailable(mContext, 0)) {
                        Hotspot.hotspotLog(TAG,
                                "Skip internal profile update for lack of space");
                    return true;
                }

                // Saved id of the last applied update; it becomes the start parameter of the
                // requests below.
                String id = db.getLastUpdateId();
                // Initial database: one request for up to 100 personal profiles, then one for up
                // to 1000 dsnet profiles, both starting from the same saved id.
                if (db.getIsInitialDb()) {
                    ProfileUpdate pu;
                    ProfileUpdate dsnetPu;
                    pu = getProfileUpdate(db, id, 100, true, false);
                    if (pu == null) {
                        return false;
                    }

                    int nProfiles = pu.total;
                    // An empty personal reply that still carries an id moves the saved id forward.
                    if (pu.total == 0 && pu.id != null) {
                        db.setLastUpdateId(pu.id);
                    }

                    try {
                        // Starts from the original id, not the personal reply's id, so both
                        // requests cover the same range.
                        dsnetPu = getProfileUpdate(db, id, 1000, false, true);
                        if (dsnetPu == null) {
                            return false;
                        }

                        int dsnetProfiles = dsnetPu.total;
                        if (dsnetPu.total == 0 && dsnetPu.total == 0 && dsnetPu.id != null) {
                            db.setLastUpdateId(dsnetPu.id);
                        }
                        // The dsnet reply must carry an id. That id is the one finally saved,
                        // replacing any personal id stored above.
                        if (dsnetPu.id == null) {
                            Hotspot.hotspotLog(TAG, "Initial profile update failed");
                            return false;
                        }
                        db.setLastUpdateId(dsnetPu.id);
                        success = true;
                        Hotspot.hotspotLog(TAG, "Successful initial database update ("
                            + dsnetPu.id + ") personalProfiles="
                            + nProfiles + " dsnetProfiles=" + dsnetProfiles);
                        return success;
                    } catch (Exception e) {
                        Hotspot.hotspotLog(TAG, "Initial doProfileUpdate: exception: " + e);
                        return false;
                    }
                } else {
                    // maxTotalNetworks equals PROFILE_PAGE_SIZE, so the loop runs with n = 0 and
                    // len = 1000, then n becomes 1000 and the loop ends.
                    int maxTotalNetworks = PROFILE_PAGE_SIZE;
                    int maxPersonalNetworks = 100;
                    Hotspot.hotspotLog(TAG,
                        "Requesting profile update with max " + maxTotalNetworks
                        + " total networks and max " + maxPersonalNetworks + " personal networks");
                    try {
                        // The personal reply is only logged here; its id is not saved, and pu is
                        // reused for the paged requests.
                        ProfileUpdate pu = getProfileUpdate(db, id, 100, true, false);
                        Hotspot.hotspotLog(TAG, "Personal networks update id = " + pu.id);

                        /* Request maxTotalNetworks in pages at most of len PROFILE_PAGE_SIZE */
                        for (int n = 0; n < maxTotalNetworks; n += PROFILE_PAGE_SIZE) {
                            int len;
                            // Shortens the last page when fewer than a full page remain. With a
                            // limit of 2500, pages would be 1000, 1000 and 500.
                            if ((maxTotalNetworks - n) < PROFILE_PAGE_SIZE) {
                                len = maxTotalNetworks - n;
                            } else {
                                len = PROFILE_PAGE_SIZE;
                            }
                            pu = getProfileUpdate(db, id, len, false, false);
                            if (pu == null) {
                                return false;
                            } else if (pu.total == 0) {
                                if (pu.total == 0 && pu.id != null) {
                                    db.setLastUpdateId(pu.id);
                                }
                                if (pu.id == null) {
                                    Hotspot.hotspotLog(TAG, "Profile update failed");
                                        return false;
                                }
                            } else {
                                // A non-empty page without an id stops paging. success keeps its
                                // value from earlier pages, which is false on the first page.
                                if (pu.id == null) {
                                    Hotspot.hotspotLog(TAG, "Profile update failed");
                                    break;
                                }
                                // Advances the start id so a following page begins after this one,
                                // and persists it at once.
                                id = pu.id;
                                db.setLastUpdateId(pu.id);
                            }

                            // Set after every page that got this far, so one good page makes the
                            // update count as successful.
                            success = true;
                            Hotspot.hotspotLog(TAG, "Successful database update ("
                                + pu.id + ") nprofiles=" + pu.total);

                        }
                        return success;
                    } catch (Exception e) {
                        Hotspot.hotspotLog(TAG, "doProfileUpdate: exception " + e);
                        return false;
                    }
                }
            }
            /* the database could not be opened */
            return false;
        } catch (Throwable th) {
            /* unexpected errors are reported as failure */
            Hotspot.hotspotLog(TAG, "doProfileUpdate: throwable " + th);
            // Also logs the stack trace, so unexpected errors can be traced from the hotspot log.
            Hotspot.hotspotLogStackTrace(TAG, th);
            return false;
        } finally {
            // Runs on every return path, including the early skips, so a held lock is released
            // and the database closed.
            if (hasLock) {
                // Releases the lock only if it was acquired.
                Hotspot.hotspotLog(TAG, "Releasing profile update lock");
                mHotspotService.releaseProfileUpdateLock();
            }
            // The database is closed only if it was opened and is still open.
            if (db != null && db.isOpen()) {
                db.dbClose();
            }
        }
    }

    /**
     * Passing maxNetworks 0 asks the server for counts only. getProfileUpdate then skips every
     * database write and the cleanup guarded by maxNetworks > 0.
     */
    private ProfileUpdate getProfileCount(HotspotDB db, String lastId, boolean personal,
            boolean dsnetsOnly) {
        return getProfileUpdate(db, lastId, 0, personal, dsnetsOnly);
    }

    /**
     * Returns null on any exception, on any database error while applying profiles, or when the
     * connection yields no input stream. Otherwise it returns the handler's count, total and id,
     * and applies the profiles when maxNetworks is above 0.
     */
    private ProfileUpdate getProfileUpdate(HotspotDB db, String lastId, int maxNetworks,
            boolean pConly, boolean dsnetsOnly) {

        final String PROFILE_UPDATE_PATH = "/profile";
        final int PROFILE_UPDATE_VERSION = 2;

        HttpURLConnection conn = null;
        InputStream is = null;
        SQLiteStatement sqlAdd = null;
        SQLiteStatement sqlUpdate = null;
        SQLiteStatement sqlDelete = null;
        ProfileUpdate profileUpdate = null;
        HotspotDB newDb = null;
        int opsLeft;
        long startTime = System.currentTimeMillis();
        boolean errors = false;

        try {
            String devApi = ResourceHelper.getString(mContext, "DEVAPI");
            String urlStr = "https://" + "dapi." + devApi + PROFILE_UPDATE_PATH
                    + "?version=" + PROFILE_UPDATE_VERSION
                    + "&start=" + lastId + "&max=" + maxNetworks + "&ewfn=" + mHotspotService.getEWFNCPID();

            // Optional flags narrow the reply to personal or dsnet profiles. The two are
            // independent, and both callers set at most one of them.
            if (pConly) {
                urlStr += "&personal=1";
            }

            if (dsnetsOnly) {
                urlStr += "&dsnet=1";
            }

            // A zero maximum marks a count-only request in the log.
            if (maxNetworks == 0) {
                Hotspot.hotspotLog(TAG, "Profile update [getting count only] "
                    + urlStr);
            } else {
                Hotspot.hotspotLog(TAG, "Profile update " + urlStr);
            }

            URL url = new URL(urlStr);

            /* do an HTTP GET request to the server */
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are followed automatically, and no user interaction is allowed on the
            // connection.
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            // Connection attempts give up after 5000 ms (5 s), a stalled response after 15 s.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            // The request carries the hotspot signature, UUID, version and user agent as headers.
            conn.setRequestProperty("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
            conn.setRequestProperty("X-DS-UUID", mHotspot.hotspotUuid());
            conn.setRequestProperty("X-DS-VERSION", Hotspot.hotspotVersion());
            conn.setRequestProperty("User-Agent", mHotspot.hotspotGetUserAgent());
            conn.setDoInput(true);
            Hotspot.hotspotLog(TAG, Log.INFO, "Executing GET request for " + url);
            is = conn.getInputStream();
            // HttpURLConnection.getInputStream throws an IOException on error HTTP statuses, which
            // reaches the catch block and yields null.
            if (is != null) {
                // SAX parses the reply as a stream, and the handler collects profiles and the
                // update metadata.
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                SAXParser parser = parserFactory.newSAXParser();
                ProfileXMLHandler handler = new ProfileXMLHandler();

                XMLReader xmlReader = parser.getXMLReader();
                /* external entities are not resolved */
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // Resets any state the handler holds before it receives this reply's events.
                handler.clear();
                xmlReader.setContentHandler(handler);

                // Blocks until the whole reply is read, so the read timeout covers the transfer
                // too.
                xmlReader.parse(new InputSource(is));

                // Counts and id are captured before any database work, so count-only requests
                // still return them.
                profileUpdate = new ProfileUpdate();
                profileUpdate.count = handler.getProfileCount();
                profileUpdate.total = handler.getProfileTotal();
                profileUpdate.id = handler.getProfileUpdateId();

                /* don't add profiles to local the database if we are just getting a count */
                newDb = new HotspotDB(mContext, false);

                // Integer division truncates to whole seconds; for example, 2500 ms is logged as
                // 2.
                long downloadDuration = (System.currentTimeMillis() - startTime) / 1000;
                Hotspot.hotspotLog(TAG,
                        String.format("profile update network request duration: %d secs",
                        downloadDuration));
                // Restarts the clock so the log in the finally block measures only database
                // processing.
                startTime = System.currentTimeMillis();

                // Writes to the database only when profiles were requested and the reply contains
                // some.
                if (maxNetworks > 0 && profileUpdate.count > 0) {
                    ArrayList<HotspotProfile> data = handler.getData();
                    if (data != null) {
                        sqlAdd = null;
                        sqlUpdate = null;
                        sqlDelete = null;
                        // Starting at zero forces the first profile to open the database and begin
                        // a transaction.
                        opsLeft = 0;
                        Iterator<HotspotProfile> it = data.iterator();
                        while (it.hasNext()) {
                            HotspotProfile profile = it.next();
                            // Each batch opens a fresh connection. Statements left from an earlier
                            // batch are closed before the connection is.
                            if (opsLeft == 0) {
                                if (newDb != null) {
                                    if (newDb.isOpen()) {
                                        if (sqlAdd != null) {
                                            sqlAdd.close();
                                        }
                                        if (sqlUpdate != null) {
                                            sqlUpdate.close();
                                        }
                                        if (sqlDelete != null) {
                                            sqlDelete.close();
                                        }
                                        newDb.dbClose();
                                    }

                                    // Failing to open sets errors, so the method returns null, but
                                    // batches committed earlier stay in the database.
                                    if (newDb.dbOpen(0)) {
                                        /* in a transaction */
                                        sqlAdd = newDb.createAddProfileSqlStatement();
                                        sqlUpdate = newDb.createUpdateProfileSqlStatement();
                                        sqlDelete = newDb.createDeleteProfileSqlStatement();
                                        opsLeft = MAX_PROFILES_PER_TRANSACTION;
                                        newDb.transStart();
                                    } else {
                                        errors = true;
                                        break;
                                    }
                                } else {
                                    Hotspot.hotspotLog(TAG, String.format("null database"));
                                    errors = true;
                                    break;
                                }
                            }

                            // Operation 1 inserts the profile when no row matches its SSID and
                            // CPID, and updates the row otherwise.
                            if (profile.op == 1) {
                                /* check if this profile already exists */
                                if (!newDb.profileExists(profile.ssid, profile.cpid)) {
                                    /* This profile does not exist we can add it */
                                    if (!newDb.addProfile(sqlAdd, profile.ssid,
                                            profile.priority,
                                            profile.wildcard,
                                            profile.psk,
                                            profile.wepkey,
                                            profile.cpid)) {
                                        Hotspot.hotspotLog(TAG,
                                            String.format("add profile failed: %s", profile.ssid));
                                        errors = true;
                                        break;
                                    }
                                } else {
                                    /* This profile exists, update it. */
                                    if (!newDb.updateProfile(sqlUpdate, profile.ssid,
                                                                  profile.priority,
                                                                  profile.wildcard,
                                                                  profile.psk,
                                                                  profile.wepkey,
                                                                  profile.cpid)) {
                                        Hotspot.hotspotLog(TAG,
                                            String.format("update profile failed: %s",
                                            profile.ssid));
                                        errors = true;
                                        break;
                                    }
                                }
                            } else if ((profile.op == 2)) {
                                // Operation 2 with a nonzero CPID equal to the policy's
                                // "ewfn-cpid" value and no SSID deletes that whole CPID without a
                                // prepared statement.
                                if ((profile.cpid != 0)
                                    && (profile.cpid == mHotspotPolicy.getValueInteger("ewfn-cpid"))
                                    && (profile.ssid == null)) {
                                    /* Profile includes a CPID only and matches the EWFN CPID:
                                     * trim the preferred list, then delete the profiles of
                                     * that CPID.
                                     */
                                    mHotspotService.trimPreferredList(-1, true);
                                    if (!newDb.deleteProfile(null, profile.cpid)) {
                                        Hotspot.hotspotLog(TAG,
                                            String.format("delete profile failed: %d",
                                            profile.cpid));
                                        errors = true;
                                        break;
                                    }
                                } else {
                                    // Operation 2 with an SSID deletes that row, then removes the
                                    // network from the device. An SSID ending in "%" is passed
                                    // with the "%" removed (for example "Cafe%" becomes "Cafe")
                                    // and an extra true argument. The second argument is true when
                                    // the profile has a PSK or WEP key.
                                    if (profile.ssid != null) {
                                        if (!newDb.deleteProfile(sqlDelete, profile.ssid,
                                                profile.cpid)) {
                                            Hotspot.hotspotLog(TAG,
                                                String.format("delete profile failed: %s, %d",
                                                profile.ssid, profile.cpid));
                                            errors = true;
                                            break;
                                        }

                                        /* Remove wildcards too.
                                         */
                                        if (profile.ssid.endsWith("%")) {
                                            String ws = profile.ssid.substring(0,
                                                    profile.ssid.length() - 1);
                                            mHotspotService.removeNetwork(new SSID(ws),
                                                (profile.psk != null) || (profile.wepkey != null),
                                                true);
                                        } else {
                                            mHotspotService.removeNetwork(new SSID(profile.ssid),
                                                (profile.psk != null) || (profile.wepkey != null));
                                        }
                                    }
                                }
                            } else if (profile.op == 3) {
                                // Operation 3 only trims the preferred list and changes no profile
                                // rows.
                                mHotspotService.trimPreferredList(-1, true);
                            }

                            // Every profile uses up one slot, including operation 2 entries with
                            // neither an SSID nor a matching CPID, and unrecognised operations.
                            opsLeft--;
                            if (opsLeft == 0) {
                                /* We processed the max number of statements per transaction
                                 * so lets commit the transaction and start a new one.
                                 */
                                if (!newDb.errors()) {
                                    // The batch is marked successful only when the database
                                    // reports no errors, and is ended either way.
                                    newDb.transSuccessful();
                                }
                                newDb.transEnd();
                                if (sqlAdd != null) {
                                    sqlAdd.close();
                                    sqlAdd = null;
                                }

                                if (sqlUpdate != null) {
                                    sqlUpdate.close();
                                    sqlUpdate = null;
                                }

                                if (sqlDelete != null) {
                                    sqlDelete.close();
                                    sqlDelete = null;
                                }
                                // Closing here means the next profile reopens the database and
                                // starts a new transaction.
                                newDb.dbClose();
                            }
                        }

                        // Ends a trailing partial batch, for example the last 5 of 25 profiles.
                        // After a break, errors is true, so that batch is ended without being
                        // marked successful.
                        if (newDb.isOpen()) {
                            if (newDb.inTransaction()) {
                                if ((!errors) && (!newDb.errors())) {
                                    newDb.transSuccessful();
                                }
                                newDb.transEnd();
                            }
                        }
                    }
                }
            } else {
                Hotspot.hotspotLog(TAG, "Profile update web request failed");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getProfileUpdate " + e) ;
            Hotspot.hotspotLogStackTrace(TAG, e);
            profileUpdate = null;
        } finally {
            // A failure closing the stream is only logged, so it cannot replace the result or skip
            // the cleanup below.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Hotspot.hotspotLog(TAG, "Exception closing profile response " + e);
                }
            }
            // Releases the HTTP connection whether or not the request succeeded.
            if (conn != null) {
                conn.disconnect();
            }

            // Covers exits while a batch is still open, such as an exception mid-loop. If the loop
            // already ended the transaction, inTransaction is false and only the statements and
            // connection are closed.
            if (maxNetworks > 0) {
                if (newDb != null) {
                    if (newDb.isOpen()) {
                        if (newDb.inTransaction()) {
                            if ((!errors) && (!newDb.errors())) {
                                newDb.transSuccessful();
                            }
                            newDb.transEnd();
                        }
                        if (sqlAdd != null) {
                            sqlAdd.close();
                        }
                        if (sqlUpdate != null) {
                            sqlUpdate.close();
                        }
                        if (sqlDelete != null) {
                            sqlDelete.close();
                        }
                        newDb.dbClose();
                    }
                }
            }

            // Processing time is logged only when the reply carried profiles.
            if ((profileUpdate != null) && (profileUpdate.count > 0)) {
                long duration = (System.currentTimeMillis() - startTime) / 1000;
                Hotspot.hotspotLog(TAG,
                        String.format("profile update database processing duration: %d secs",
                        duration));
            }
        }

        // Any database error discards the parsed result, so callers treat the request as failed.
        if (errors) {
            profileUpdate = null;
        }

        return profileUpdate;
    }

    /**
     * Schedules this task only while Wi-Fi is connected and no item of TYPE exists yet. A
     * temporary task instance computes the time, and rescheduleItem registers it under TYPE.
     */
    public static void scheduleIfNecessary() {

        /* Skip scheduling profile update if not connected to a wifi network */
        if (!CoreUtils.isWifiConnected(HotspotService.getInstance().getContext(), null)) {
            Hotspot.hotspotLog(TAG,
                    "Skip scheduling profile update, not connected to wifi network");
            return;
        }

        if (!HotspotService.getInstance().getHotspotScheduler().scheduleItemExists(TYPE)) {
            HotspotProfileUpdateTask pu = new HotspotProfileUpdateTask(HotspotService.getInstance());
            long tm = pu.getNextScheduleTime();
            // INVALID_SCHEDULE_TIME comes back when the service context or policy is null, and
            // then nothing is scheduled.
            if (tm != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotService.getInstance().getHotspotScheduler().rescheduleItem(
                        HotspotProfileUpdateTask.TYPE, tm);
                Hotspot.hotspotLog(TAG, "scheduling HotspotProfileUpdateTask for " + new Date(tm));
            } else {
                Hotspot.hotspotLog(TAG, "invalidate schedule time for HotspotProfileUpdateTask");
            }
        }
    }

    @Override
    public void execute() {
        long startTime = System.currentTimeMillis();

        Hotspot.hotspotLog(TAG, "called execute for " + getType());

        mHotspotService.getHotspotScheduler().addRunningTask(getType());

        try {

            if (mHotspotService.passiveMode() || (mHotspotService.autoConnectEnabled() == false)) {
                Hotspot.hotspotLog(TAG, "Skip profile update for passive mode or curator disabled");
                return;
            }

            /* Skip profiles update if not connected to a wifi network */
            if (!CoreUtils.isWifiConnected(mContext, null)) {
                Hotspot.hotspotLog(TAG, "Skip profile update, not connected to wifi network");
                return;
            }

            // Updates run only for clients whose signup is complete. A successful update is
            // followed by refreshing the managed flags of the scan list.
            if (HotspotService.isSignupComplete(mHotspotService)) {
                if (!doProfileUpdate()) {
                    Hotspot.hotspotLog(TAG, "profile update failed");
                } else {
                    Hotspot.hotspotLog(TAG, "profile update succeeded");
                    new ScanList(mHotspotService).updateManagedFlags();
                }
            } else {
                Hotspot.hotspotLog(TAG, "client is not registered skipping profile update");
            }

        } catch (Throwable th) {
            Hotspot.hotspotLog(TAG, "Throwable in profile update thread: " + th.toString());
            Hotspot.hotspotLogStackTrace(TAG, th);
        } finally {
            // Adds this run's milliseconds to the stored total. For example, a 1200 ms run with
            // 3000 stored saves 4200.
            long totalDuration = (System.currentTimeMillis() - startTime)
                + getAccumulatedTime();
            setAccumulatedTime(totalDuration);
            mHotspotService.getHotspotScheduler().removeRunningTask(getType());
        }
    }

    @Override
    public long getNextScheduleTime() {
        Context context = mHotspotService.getContext();
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        long tm = INVALID_SCHEDULE_TIME;

        if (context == null) {
            Hotspot.hotspotLog(TAG, "null context");
            return tm;
        } else if (policy == null) {
            Hotspot.hotspotLog(TAG, "null policy");
            return tm;
        }

        tm = getBaseScheduleTime() + INTIAL_PERIOD * 1000;
        Hotspot.hotspotLog(TAG, "next scheduled time: " + tm);
        return tm;
    }

    @Override
    public int priority() {
        /* The profile update runs exclusively of other service tasks. */
        return EXCLUSIVE_PRIORITY;
    }

    @Override
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
