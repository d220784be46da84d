package com.ixvirio.hotspot.service;

/**
 * The scan-list task: one pass of the scan-list cycle (SchedulerForScanList.execute: scan, expire
 * the blacklist, process the results, evaluate the network), driven by the service's scheduler.
 * Runs again every scan-list-schedule-interval seconds of the policy (not scheduled when the value is missing or 0).
 */
public class HotspotScanListTask extends HotspotScheduler.HotspotSchedulableTask {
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
        return getAccumulatedTime(ACCUMULATED_TIME);
    }

    public static void setAccumulatedTime(long tm) {
        setAccumulatedTime(ACCUMULATED_TIME, tm);
    }

    @Override
    public void execute() {
        executeTimed(ACCUMULATED_TIME, new Runnable() {
            public void run() {
                mHotspotService.mScanListScheduler.execute();
            }
        });
    }

    @Override
    public long getNextScheduleTime() {
        return intervalScheduleTime("scan-list-schedule-interval");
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
