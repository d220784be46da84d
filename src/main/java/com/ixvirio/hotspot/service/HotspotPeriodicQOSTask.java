/*
 * Schedulable task that runs the hotspot core's network test on the current Wi-Fi connection, with
 * each run wrapped in executeTimed under the ACCUMULATED_TIME key. The interval comes from the
 * policy's qos-test-interval, except that no time is given in passive mode when periodic-qos-mode
 * is 0. The first constructor makes a fresh scheduler item from that time; the second one takes
 * over a given item.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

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
        return getAccumulatedTime(ACCUMULATED_TIME);
    }

    public static void setAccumulatedTime(long tm) {
        setAccumulatedTime(ACCUMULATED_TIME, tm);
    }

    @Override
    public void execute() {
        executeTimed(ACCUMULATED_TIME, new Runnable() {
            public void run() {
                // Skips the test when Wi-Fi is not connected; the run still ends normally.
                if (!CoreUtils.isWifiConnected(mContext, null)) {
                    Hotspot.hotspotLog(TAG, "not on Wi-Fi, no QoS test");
                    return;
                }
                // The hotspot core may be absent, in which case the run does nothing.
                if (mHotspotService.getHotspot() != null) {
                    mHotspotService.getHotspot().hotspotTestNetwork(mContext);
                }
            }
        });
    }

    @Override
    public long getNextScheduleTime() {
        long time = intervalScheduleTime("qos-test-interval");
        // The passive-mode check only applies to a valid interval. Both conditions must hold: with
        // a nonzero periodic-qos-mode, or outside passive mode, the interval is kept.
        if (time != INVALID_SCHEDULE_TIME && mHotspotService.getHotspotPolicy().getValueInteger("periodic-qos-mode") == 0
                && mHotspotService.passiveMode()) {
            return INVALID_SCHEDULE_TIME;
        }
        return time;
    }

    @Override
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
        return nextSchedulerItemOrNull();
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
