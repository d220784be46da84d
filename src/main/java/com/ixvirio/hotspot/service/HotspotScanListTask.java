package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * The scan-list task: one pass of the scan-list cycle (SchedulerForScanList.execute: scan, expire
 * the blacklist, process the results, evaluate the network), driven by the service's scheduler.
 * Runs again every scan-list-schedule-interval seconds of the policy (not scheduled when the value is missing or 0).
 */
public class HotspotScanListTask extends HotspotScheduler.HotspotSchedulableTask {
    private static final String TAG = "HotspotScanListTask";
    public static final String TYPE = HotspotScanListTask.class.getName();
    public static final String ACCUMULATED_TIME = "hotspot-scanlist-task-acc-time";

    public HotspotScanListTask(HotspotService hotspotService) {
        super(hotspotService);
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    public HotspotScanListTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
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
            mHotspotService.mScanListScheduler.execute();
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
        int seconds = policy == null ? -1 : policy.getValueInteger("scan-list-schedule-interval");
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
