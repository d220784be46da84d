package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * The home-network-detect pass: HND.processHndNotifications over the current scan list.
 * Runs again every net-detect-evaluation-interval seconds of the policy (not scheduled when the value is missing or 0).
 */
public class HotspotHNDTask extends HotspotScheduler.HotspotSchedulableTask {
    private static final String TAG = "HotspotHNDTask";
    public static final String TYPE = HotspotHNDTask.class.getName();
    public static final String ACCUMULATED_TIME = "hotspot-hnd-task-acc-time";

    public HotspotHNDTask(HotspotService hotspotService) {
        super(hotspotService);
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    public HotspotHNDTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
        super(item, hotspotService);
    }

    public static long getAccumulatedTime() {
        HotspotService hs = HotspotService.getInstance();
        return hs == null ? 0 : hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                .getLong(ACCUMULATED_TIME, 0);
    }

    public static void setAccumulatedTime(long tm) {
        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            SharedPreferences sp = hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            sp.edit().putLong(ACCUMULATED_TIME, tm).commit();
        }
    }

    @Override
    public void execute() {
        long start = System.currentTimeMillis();
        Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
        HotspotScheduler scheduler = mHotspotService.getHotspotScheduler();
        if (scheduler != null) {
            scheduler.addRunningTask(TYPE);
        }
        try {
            HND.getInstance().processHndNotifications(mHotspotService.getScanList());
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in " + TAG + ": " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);
        } finally {
            setAccumulatedTime(getAccumulatedTime() + System.currentTimeMillis() - start);
            if (scheduler != null) {
                scheduler.removeRunningTask(TYPE);
            }
        }
    }

    @Override
    public long getNextScheduleTime() {
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        int seconds = policy == null ? -1 : policy.getValueInteger("net-detect-evaluation-interval");
        if (seconds <= 0) {
            return INVALID_SCHEDULE_TIME;
        }
        return getBaseScheduleTime() + seconds * 1000L;
    }

    @Override
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
        long time = getNextScheduleTime();
        return time == INVALID_SCHEDULE_TIME ? null : new HotspotScheduler.HotspotSchedulerItem(getType(), time);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
