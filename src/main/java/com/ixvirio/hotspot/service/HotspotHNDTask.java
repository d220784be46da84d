/*
 * Schedules and runs home-network detection: each run passes the service's current scan list to
 * HND.processHndNotifications inside executeTimed. A task built from the service alone makes its
 * own scheduler item due at the next interval time; one built from an item (as saved earlier)
 * reuses it. The next item comes from the scheduler base class, based on the policy interval named
 * below.
 */
package com.ixvirio.hotspot.service;

/**
 * The home-network-detect pass: HND.processHndNotifications over the current scan list.
 * Runs again every net-detect-evaluation-interval seconds of the policy (not scheduled when the value is missing or 0).
 */
public class HotspotHNDTask extends HotspotScheduler.HotspotSchedulableTask {
    /**
     * The class name, which is also given to every scheduler item this task creates.
     */
    public static final String TYPE = HotspotHNDTask.class.getName();
    /**
     * Preference key under which this task's time is kept; execute() and the accessors below all
     * pass it to the base class.
     */
    public static final String ACCUMULATED_TIME = "hotspot-hnd-task-acc-time";

    public HotspotHNDTask(HotspotService hotspotService) {
        super(hotspotService);
        // A new task computes its first run time from the interval at construction.
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    public HotspotHNDTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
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
                // Reads the scan list at run time, not when the task was scheduled.
                HND.getInstance().processHndNotifications(mHotspotService.getScanList());
            }
        });
    }

    @Override
    public long getNextScheduleTime() {
        return intervalScheduleTime("net-detect-evaluation-interval");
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
