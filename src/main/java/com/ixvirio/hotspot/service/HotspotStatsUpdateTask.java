/*
 * Wraps the session reporter's aggregate traffic update as a task for HotspotScheduler. A new task
 * builds its scheduler item from its type and its next schedule time. A restored task takes the
 * item it is given. Each run goes through executeTimed under this task's own accumulated-time key.
 */
package com.ixvirio.hotspot.service;

/**
 * The statistics update: folds the traffic counters into the session reporter's aggregate.
 * Runs again every stats-update-interval seconds of the policy (not scheduled when the value is missing or 0).
 */
public class HotspotStatsUpdateTask extends HotspotScheduler.HotspotSchedulableTask {
    public static final String TYPE = HotspotStatsUpdateTask.class.getName();
    public static final String ACCUMULATED_TIME = "hotspot-statsupdate-task-acc-time";

    public HotspotStatsUpdateTask(HotspotService hotspotService) {
        super(hotspotService);
        // The overridable getType() and getNextScheduleTime() are called from inside the
        // constructor, so they see the object just after super() has returned.
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    public HotspotStatsUpdateTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
        super(item, hotspotService);
    }

    /**
     * The static accessors use the same ACCUMULATED_TIME key that execute() passes to
     * executeTimed, so they read and set the value kept for this task.
     */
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
                // Without a session reporter the run does nothing; cvnDisabled() is read again on
                // each run and passed into the update.
                if (mHotspotService.getHotspotSessionReporter() != null) {
                    mHotspotService.getHotspotSessionReporter().updateAggregateTrafficStats(mHotspotService.cvnDisabled());
                }
            }
        });
    }

    @Override
    public long getNextScheduleTime() {
        return intervalScheduleTime("stats-update-interval");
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
