package com.ixvirio.hotspot.service;

/**
 * The periodic login (alive check) on the connected network: one pass of
 * SchedulerForPeriodicLogin.execute, driven by the service's scheduler.
 * Runs again every keepalive-period seconds of the policy (not scheduled when the value is missing or 0).
 */
public class HotspotPeriodicLoginTask extends HotspotScheduler.HotspotSchedulableTask {
    public static final String TYPE = HotspotPeriodicLoginTask.class.getName();
    public static final String ACCUMULATED_TIME = "hotspot-periodiclogin-task-acc-time";

    public HotspotPeriodicLoginTask(HotspotService hotspotService) {
        super(hotspotService);
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    public HotspotPeriodicLoginTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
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
                mHotspotService.mPeriodicLoginScheduler.execute();
            }
        });
    }

    @Override
    public long getNextScheduleTime() {
        return intervalScheduleTime("keepalive-period");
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
