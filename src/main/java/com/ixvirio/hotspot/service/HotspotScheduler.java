/*
 * Keeps a queue of task items, one per task type, and runs the due ones by rebuilding each task
 * through reflection from its item. evaluateTaskQueue gathers due items under the lock, sorts them
 * by time and removes each from the queue before running it outside the lock. After each run it
 * queues the task's next item unless an item of that type is already queued. Tasks that run
 * through executeTimed register in a running set, which defers exclusive tasks, and add their run
 * time to a counter in preferences. Every queue change is written to preferences as a JSON array,
 * and the constructor reads it back.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The service's task scheduler. It keeps at most one item per task type; the service's alarm
 * calls evaluateTaskQueue, which runs every due task once (rebuilt from its item through the
 * task class's (HotspotSchedulerItem, HotspotService) constructor) and queues the item the task
 * gives for its next run. The queue is saved in the "hotspotscheduler" preferences.
 */
public class HotspotScheduler {
    private static final String TAG = "HotspotScheduler";
    private static final String PREFS = "hotspotscheduler";
    private static final String KEY_QUEUE = "queue";

    private final HotspotService mHotspotService;
    /**
     * Keyed by type, so putting an item replaces any earlier item of that type. A replaced key
     * keeps its first insertion position in this LinkedHashMap, and that order is used for saving
     * and scanning.
     */
    private final Map<String, HotspotSchedulerItem> mItems = new LinkedHashMap<String, HotspotSchedulerItem>();
    /**
     * Types currently inside executeTimed. While this set is not empty, evaluateTaskQueue leaves
     * exclusive-priority items queued.
     */
    private final Set<String> mRunningTasks = new HashSet<String>();
    /**
     * True while an evaluateTaskQueue pass is under way. A second call made during that time
     * returns at once.
     */
    private boolean mRunning = false;
    private long mPreviousRunTime = 0;
    /**
     * Stays 0 until setNextSchedulerRunTime is called. getNextSchedulerRunTime treats 0 as "now".
     */
    private long mNextRunTime = 0;

    /**
     * A queued run of a task: its type (the task class name), time and string parameters.
     */
    public static class HotspotSchedulerItem {
        private final String mType;
        /**
         * Not final, so rescheduleItem can move an item in place, even while it is queued.
         */
        private long mTime;
        /**
         * All values are kept as strings. Booleans are stored with Boolean.toString and read back
         * with parseBoolean.
         */
        private final HashMap<String, String> mParameters = new HashMap<String, String>();

        public HotspotSchedulerItem(String type, long time) {
            mType = type;
            mTime = time;
        }

        public String getType() {
            return mType;
        }

        public long getScheduledTime() {
            return mTime;
        }

        void setScheduledTime(long time) {
            mTime = time;
        }

        public void addParameter(String name, String value) {
            mParameters.put(name, value);
        }

        public void addParameter(String name, boolean value) {
            mParameters.put(name, Boolean.toString(value));
        }

        public String getParameter(String name) {
            return mParameters.get(name);
        }

        public boolean getParameterAsBoolean(String name) {
            // A missing parameter gives null, and parseBoolean turns that into false. So does any
            // text other than "true", which is matched ignoring case.
            return Boolean.parseBoolean(mParameters.get(name));
        }

        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("type", mType);
            o.put("time", mTime);
            o.put("params", new JSONObject(mParameters));
            return o;
        }

        static HotspotSchedulerItem fromJson(JSONObject o) throws Exception {
            // getString and getLong throw when "type" or "time" is missing. restoreSchedule
            // catches this and stops reading at that entry.
            HotspotSchedulerItem item = new HotspotSchedulerItem(o.getString("type"), o.getLong("time"));
            JSONObject p = o.optJSONObject("params");
            if (p != null) {
                Iterator<String> keys = p.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    item.addParameter(k, p.getString(k));
                }
            }
            return item;
        }
    }

    /**
     * A task the scheduler runs. Subclasses give their type, run and next schedule.
     */
    public static abstract class HotspotSchedulableTask {
        /**
         * Sentinel for "do not run again". addScheduleItem drops items that carry it, and
         * nextSchedulerItemOrNull turns it into null.
         */
        public static final long INVALID_SCHEDULE_TIME = -1L;
        public static final int LOW_PRIORITY = 0;
        public static final int NORMAL_PRIORITY = 1;
        /** Runs only while no other task runs. */
        public static final int EXCLUSIVE_PRIORITY = 2;

        protected HotspotService mHotspotService;
        protected HotspotSchedulerItem mSchedulerItem;
        protected Context mContext;

        public HotspotSchedulableTask(HotspotService hotspotService) {
            mHotspotService = hotspotService;
            // Falls back to the service object itself when getContext returns null, the same rule
            // context() uses.
            mContext = hotspotService.getContext() != null ? hotspotService.getContext() : hotspotService;
        }

        public HotspotSchedulableTask(HotspotSchedulerItem item, HotspotService hotspotService) {
            this(hotspotService);
            mSchedulerItem = item;
        }

        public abstract void execute();

        public abstract long getNextScheduleTime();

        public abstract HotspotSchedulerItem getNextSchedulerItem();

        public abstract String getType();

        public int priority() {
            return NORMAL_PRIORITY;
        }

        public HotspotSchedulerItem getSchedulerItem() {
            if (mSchedulerItem == null) {
                // Built lazily from getNextScheduleTime. The time may be INVALID_SCHEDULE_TIME,
                // and addScheduleItem would ignore such an item.
                mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
            }
            return mSchedulerItem;
        }

        /**
         * The time next runs are counted from.
         */
        public long getBaseScheduleTime() {
            return System.currentTimeMillis();
        }

        /**
         * A task's accumulated run time, kept in the service's preferences under key (0 without
         * a service).
         */
        protected static long getAccumulatedTime(String key) {
            HotspotService hs = HotspotService.getInstance();
            return hs == null ? 0 : hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                    .getLong(key, 0);
        }

        protected static void setAccumulatedTime(String key, long tm) {
            HotspotService hs = HotspotService.getInstance();
            if (hs != null) {
                SharedPreferences sp = hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                sp.edit().putLong(key, tm).commit();
            }
        }

        /**
         * Runs body as this task: marked running in the scheduler while it runs, its time added
         * under accumulatedKey, and a Throwable logged.
         */
        protected void executeTimed(String accumulatedKey, Runnable body) {
            String tag = getClass().getSimpleName();
            long start = System.currentTimeMillis();
            Hotspot.hotspotLog(tag, "called execute for " + getType());
            HotspotScheduler scheduler = mHotspotService.getHotspotScheduler();
            if (scheduler != null) {
                // Registered before the body runs, so a pass on another thread defers exclusive
                // tasks while this one is working.
                scheduler.addRunningTask(getType());
            }
            try {
                body.run();
            } catch (Throwable t) {
                Hotspot.hotspotLog(tag, "Throwable in " + tag + ": " + t.toString());
                Hotspot.hotspotLogStackTrace(tag, t);
            } finally {
                // Runs in finally, so the time counts even when the body throws. For example, a
                // stored 5000 ms and a 1200 ms run leave 6200.
                setAccumulatedTime(accumulatedKey, getAccumulatedTime(accumulatedKey) + System.currentTimeMillis() - start);
                if (scheduler != null) {
                    scheduler.removeRunningTask(getType());
                }
            }
        }

        /**
         * The base time plus the policy's value of intervalKey in seconds, or
         * INVALID_SCHEDULE_TIME when the value is missing or 0.
         */
        protected long intervalScheduleTime(String intervalKey) {
            HotspotPolicy policy = mHotspotService.getHotspotPolicy();
            // A missing policy gives -1, which is treated the same as a missing or zero value.
            int seconds = policy == null ? -1 : policy.getValueInteger(intervalKey);
            if (seconds <= 0) {
                return INVALID_SCHEDULE_TIME;
            }
            // The 1000L keeps the product in long arithmetic. For example, 300 seconds from a base
            // of 1,000,000 gives 1,300,000.
            return getBaseScheduleTime() + seconds * 1000L;
        }

        /**
         * The item for the next run, or null when the task is not to run again.
         */
        protected HotspotSchedulerItem nextSchedulerItemOrNull() {
            long time = getNextScheduleTime();
            return time == INVALID_SCHEDULE_TIME ? null : new HotspotSchedulerItem(getType(), time);
        }

        /**
         * Runs execute on a thread of its own and returns that thread.
         */
        public Thread executeWithThread() {
            // The thread is named after the task type. Any Throwable is logged under the
            // scheduler's tag and does not escape the thread.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        execute();
                    } catch (Throwable th) {
                        Hotspot.hotspotLogStackTrace(TAG, th);
                    }
                }
            }, getType());
            t.start();
            return t;
        }
    }

    public HotspotScheduler(HotspotService hotspotService) {
        mHotspotService = hotspotService;
        // Loads the saved queue, so items queued before the service restarted are kept.
        restoreSchedule();
    }

    private Context context() {
        return mHotspotService.getContext() != null ? mHotspotService.getContext() : mHotspotService;
    }

    // ---------------------------------------------------------------- queue

    public synchronized void addScheduleItem(HotspotSchedulerItem item) {
        // Items with no type or with the invalid time are dropped without notice.
        if (item == null || item.getType() == null
                || item.getScheduledTime() == HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
            return;
        }
        mItems.put(item.getType(), item);
        // Every accepted change is written to preferences at once.
        saveSchedule(false);
    }

    public void rescheduleItem(HotspotSchedulerItem item) {
        addScheduleItem(item);
    }

    public synchronized void rescheduleItem(HotspotSchedulerItem item, long time) {
        if (item == null) {
            return;
        }
        // Changes the caller's object. If that object is already queued, the queue sees the new
        // time before the put.
        item.setScheduledTime(time);
        addScheduleItem(item);
    }

    /**
     * Moves the type's item to the time, creating the item when there is none.
     */
    public synchronized void rescheduleItem(String type, long time) {
        // An existing item keeps its parameters. A new one starts with none.
        HotspotSchedulerItem item = mItems.get(type);
        if (item == null) {
            item = new HotspotSchedulerItem(type, time);
        }
        rescheduleItem(item, time);
    }

    public synchronized void cancelScheduleItem(String type) {
        if (mItems.remove(type) != null) {
            saveSchedule(false);
        }
    }

    public synchronized void cancelAllScheduleItemExcluding(String[] keep) {
        List<String> k = new ArrayList<String>();
        if (keep != null) {
            Collections.addAll(k, keep);
        }
        // retainAll on the key view removes the matching map entries. A null keep array empties
        // the queue.
        mItems.keySet().retainAll(k);
        saveSchedule(false);
    }

    public synchronized boolean scheduleItemExists(String type) {
        return mItems.containsKey(type);
    }

    HotspotSchedulerItem getScheduleItem(String type) {
        synchronized (this) {
            return mItems.get(type);
        }
    }

    // ---------------------------------------------------------------- running

    public synchronized void addRunningTask(String type) {
        mRunningTasks.add(type);
    }

    public synchronized void removeRunningTask(String type) {
        mRunningTasks.remove(type);
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    public synchronized void setPreviousSchedulerRunTime() {
        mPreviousRunTime = System.currentTimeMillis();
    }

    /**
     * The next pass is one scheduler-alarm-period (seconds, default 60) from now.
     */
    public synchronized void setNextSchedulerRunTime() {
        int period = 60;
        HotspotPolicy p = mHotspotService.getHotspotPolicy();
        if (p != null) {
            period = p.getValueInteger(HotspotPolicy.KEY_SCHEDULER_ALARM_PERIOD, 60);
        }
        // A period of 0 or less falls back to 60 seconds. For example, a period of 30 gives now
        // plus 30000 ms.
        mNextRunTime = System.currentTimeMillis() + (period > 0 ? period : 60) * 1000L;
    }

    public synchronized long getNextSchedulerRunTime() {
        // Before any period is set, this reports the current time, so a pass counts as due at
        // once.
        return mNextRunTime > 0 ? mNextRunTime : System.currentTimeMillis();
    }

    /**
     * Runs every due task once, earliest first, and queues each task's next item. A task of
     * exclusive priority waits for a pass in which no other task runs.
     */
    public void evaluateTaskQueue() {
        List<HotspotSchedulerItem> due = new ArrayList<HotspotSchedulerItem>();
        // Only collecting the due items happens under the lock. Tasks run later without it, so
        // other threads can add or cancel items during a pass.
        synchronized (this) {
            if (mRunning) {
                return;
            }
            mRunning = true;
            long now = System.currentTimeMillis();
            for (HotspotSchedulerItem item : mItems.values()) {
                if (item.getScheduledTime() <= now) {
                    due.add(item);
                }
            }
        }
        try {
            // Sorts earliest first. Collections.sort is stable, so items with equal times keep
            // their map order.
            Collections.sort(due, new Comparator<HotspotSchedulerItem>() {
                public int compare(HotspotSchedulerItem a, HotspotSchedulerItem b) {
                    return a.getScheduledTime() < b.getScheduledTime() ? -1
                            : (a.getScheduledTime() == b.getScheduledTime() ? 0 : 1);
                }
            });
            for (HotspotSchedulerItem item : due) {
                // Built outside the lock because it calls a task constructor through reflection.
                HotspotSchedulableTask task = createTask(item);
                synchronized (this) {
                    // The item may have been moved into the future since it was collected, by
                    // another thread or by an earlier task in this pass. It then stays queued.
                    if (item.getScheduledTime() > System.currentTimeMillis()) {
                        continue;
                    }
                    // A deferred exclusive item is not removed, so the next pass looks at it
                    // again.
                    if (task != null && task.priority() == HotspotSchedulableTask.EXCLUSIVE_PRIORITY
                            && !mRunningTasks.isEmpty()) {
                        Hotspot.hotspotLog(TAG, "deferring exclusive task " + item.getType());
                        continue;
                    }
                    // The identity check removes only this exact object. If the type was requeued
                    // with a new item in the meantime, that new item survives.
                    if (mItems.get(item.getType()) == item) {
                        mItems.remove(item.getType());
                    }
                }
                // The item was already removed above, so a type whose task cannot be built drops
                // out of the queue.
                if (task == null) {
                    continue;
                }
                Hotspot.hotspotLog(TAG, "running " + item.getType());
                try {
                    // Runs on the thread that called evaluateTaskQueue. A Throwable here still
                    // lets the task give its next item.
                    task.execute();
                } catch (Throwable t) {
                    Hotspot.hotspotLogStackTrace(TAG, t);
                }
                HotspotSchedulerItem next = null;
                try {
                    next = task.getNextSchedulerItem();
                } catch (Throwable t) {
                    Hotspot.hotspotLogStackTrace(TAG, t);
                }
                synchronized (this) {
                    // a new item the task queued itself wins over its default next item
                    if (next != null && !mItems.containsKey(next.getType())) {
                        addScheduleItem(next);
                    }
                }
            }
        } finally {
            synchronized (this) {
                mRunning = false;
                // Clears the flag and saves the queue even when a step of the pass throws.
                saveSchedule(false);
            }
        }
    }

    private HotspotSchedulableTask createTask(HotspotSchedulerItem item) {
        try {
            // The type must be a class name that Class.forName can load and that has a
            // (HotspotSchedulerItem, HotspotService) constructor. setAccessible lets that
            // constructor be non-public, and any failure yields null.
            Class<?> c = Class.forName(item.getType());
            Constructor<?> ctor = c.getDeclaredConstructor(HotspotSchedulerItem.class, HotspotService.class);
            ctor.setAccessible(true);
            return (HotspotSchedulableTask) ctor.newInstance(item, mHotspotService);
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "cannot create task " + item.getType() + ": " + t.toString());
            return null;
        }
    }

    // ---------------------------------------------------------------- persistence

    /**
     * Writes the queue to the preferences; with clear set the in-memory queue is emptied after
     * (the service is going down).
     */
    public synchronized void saveSchedule(boolean clear) {
        try {
            JSONArray a = new JSONArray();
            for (HotspotSchedulerItem item : mItems.values()) {
                // If an item fails to convert, nothing is written, but a requested clear still
                // happens.
                a.put(item.toJson());
            }
            SharedPreferences sp = context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The whole queue is stored as one JSON string under "queue", replacing the previous
            // copy.
            sp.edit().putString(KEY_QUEUE, a.toString()).commit();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        if (clear) {
            // Cleared after the write, so the saved copy still holds the items.
            mItems.clear();
        }
    }

    private synchronized void restoreSchedule() {
        try {
            SharedPreferences sp = context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String s = sp.getString(KEY_QUEUE, null);
            // No saved queue yet, as on the first start, leaves the queue empty.
            if (s == null) {
                return;
            }
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                HotspotSchedulerItem item = HotspotSchedulerItem.fromJson(a.getJSONObject(i));
                // If two saved entries share a type, the later one wins.
                mItems.put(item.getType(), item);
            }
        } catch (Exception e) {
            // A malformed entry ends the loop. Entries read before it stay queued.
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }
}
