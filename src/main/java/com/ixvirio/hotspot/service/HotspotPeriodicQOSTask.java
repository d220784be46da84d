package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

import com.ixvirio.hotspot.core.CoreUtils;

/**
 * The periodic QoS test: while Wi-Fi is connected it runs the core's network test, which measures
 * the connection. No test runs in passive mode with periodic-qos-mode 0.
 * Runs again every qos-test-interval seconds of the policy (not scheduled when the value is missing or 0).
 */
public class HotspotPeriodicQOSTask extends HotspotScheduler.HotspotSchedulableTask {
    private static final String TAG = "HotspotPeriodicQOSTask";
    public static final String TYPE = HotspotPeriodicQOSTask.class.getName();
    public static final String ACCUMULATED_TIME = "hotspot-periodicqos-task-acc-time";

    public HotspotPeriodicQOSTask(HotspotService hotspotService) {
        super(hotspotService);
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    public HotspotPeriodicQOSTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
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
            if (!CoreUtils.isWifiConnected(mContext, null)) {
                Hotspot.hotspotLog(TAG, "not on Wi-Fi, no QoS test");
                return;
            }
            if (mHotspotService.getHotspot() != null) {
                mHotspotService.getHotspot().hotspotTestNetwork(mContext);
            }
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
        int seconds = policy == null ? -1 : policy.getValueInteger("qos-test-interval");
        if (seconds <= 0 || (policy.getValueInteger("periodic-qos-mode") == 0 && mHotspotService.passiveMode())) {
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
