/*
 * Scheduled task that counts the process's open file descriptors and logs the count, dumping the
 * descriptor names grouped by count when it reaches a policy threshold. execute() registers itself
 * as running with the HotspotScheduler and, in a finally block, adds its elapsed time to a running
 * total kept in the "hotspotservice" shared preferences before unregistering.
 * getNextScheduleTime() places the next run a policy interval after the base schedule time, or
 * returns INVALID_SCHEDULE_TIME when context, policy or interval is unusable.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

public class ServiceHealthCheckTask extends HotspotScheduler.HotspotSchedulableTask {

    public static final String TYPE = ServiceHealthCheckTask.class.getName();
    public static final String ACCUMULATED_TIME = "service-healthcheck-task-acc-time";
    private static final String TAG = "ServiceHealthCheckTask";
    
    public ServiceHealthCheckTask(HotspotScheduler.HotspotSchedulerItem schedulerItem, HotspotService hotspotService) {
        super(schedulerItem, hotspotService);
    }
    
    public ServiceHealthCheckTask(HotspotService hotspotService) {
        super(hotspotService);
        // The super constructor must already have set mHotspotService, since getNextScheduleTime()
        // reads its context and policy.
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(this.getType(), this.getNextScheduleTime());
    }
    
    /**
     * Returns 0 when there is no service instance or nothing has been stored yet.
     */
    public static long getAccumulatedTime() {
        long result = 0;
        
        HotspotService hs =  HotspotService.getInstance();
        if (hs != null) {
            result = hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
            .getLong(ACCUMULATED_TIME, 0);
        }
        
        return result;
    }
    
    public static void setAccumulatedTime(long value) {
        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            SharedPreferences sPrefs = hs.getContext().getSharedPreferences("hotspotservice",  Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sPrefs.edit();
            editor.putLong(ACCUMULATED_TIME, value);
            // commit() writes synchronously, so the new total is stored before this method
            // returns.
            editor.commit();
        }
    }
    
    @Override
    public int priority() {
        return NORMAL_PRIORITY;
    }
    
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute() {
        // we will want to end timing the execution with this value
        Date dtExecuteEnd;
        Date dtExecuteStart = new Date();
        
        Hotspot.hotspotLog(ServiceHealthCheckTask.TAG, "called execute for "
                + ServiceHealthCheckTask.TYPE);
        
        // Paired with removeRunningTask in the finally block, which also runs on the early returns
        // below.
        mHotspotService.getHotspotScheduler().addRunningTask(ServiceHealthCheckTask.TYPE);
        
        try {
            Context context = mHotspotService.getContext();
            HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        
            if (context == null) {
                Hotspot.hotspotLog(ServiceHealthCheckTask.TAG, "null context");
                return;
            }
            if(hotspotPolicy == null) {
                Hotspot.hotspotLog(ServiceHealthCheckTask.TAG, "null policy");
                return;
            }
            
            // get our specific policy settings into working variables
            ServiceHealthCheck.FileDescriptorCounter fdc;
            // This is -1 when the policy has no such key, and then the counter's default of 700
            // applies.
            Integer tmpHighThreshold = hotspotPolicy.getValueInteger("service-healthcheck-fdcounter-high-threshold");
            
            // this will use the default set in FileDescriptorCounter
            if (tmpHighThreshold <= 0) {
                fdc = ServiceHealthCheck.FileDescriptorCounter.countFiles();
            } else {
                // For example a policy value of 500 makes isCountHigh() true at 500 or more
                // descriptors, where 0 falls back to the default of 700.
                fdc = ServiceHealthCheck.FileDescriptorCounter.countFiles(tmpHighThreshold.intValue());
            }
            
            // Null only when listing the directory threw; a listing that yields null gives a
            // counter whose count is -1, which is never high for a positive threshold.
            if (fdc == null) {
                // the fd count could not be generated
                Hotspot.hotspotLog(ServiceHealthCheckTask.TAG, "Unable to generate fd count!");
            } else {
                Hotspot.hotspotLog(ServiceHealthCheckTask.TAG, "FD count - " + fdc.getCount());
                
                if (fdc.isCountHigh()) {
                    // dump the descriptors grouped by count to help track down the cause of the leak
                    StringBuilder log = new StringBuilder(50*1024);
                    log.append("FD count high!  Dumping FDs:\n");
                    
                    // Appends one line per descriptor name, highest counts first.
                    fdc.printWeightedCount(log);
                    
                    Hotspot.hotspotLog(ServiceHealthCheckTask.TAG, log.toString());
                }
            }
        } catch (Throwable ex) {
            Hotspot.hotspotLog(ServiceHealthCheckTask.TAG, "Throwable in scan list thread: "
                    + ex.toString());
            Hotspot.hotspotLogStackTrace(ServiceHealthCheckTask.TAG, ex);
        } finally {
            // Elapsed time is added to the stored total; for example a run from 1000 to 1250 ms
            // adds 250 ms.
            dtExecuteEnd = new Date();
            // update our total running time for this task
            long accTime = getAccumulatedTime() + (dtExecuteEnd.getTime() - dtExecuteStart.getTime());
            setAccumulatedTime(accTime);
            mHotspotService.getHotspotScheduler().removeRunningTask(ServiceHealthCheckTask.TYPE);
        }
    }

    @Override
    public long getNextScheduleTime() {
        long result;
        Context context;
        HotspotPolicy hotspotPolicy;
        int offset;

        context = mHotspotService.getContext();
        hotspotPolicy = mHotspotService.getHotspotPolicy();

        // if we don't have policy or context, don't execute, otherwise, use the calculated value
        if (context == null) {
            Hotspot.hotspotLog(TAG, "null context");
            result = INVALID_SCHEDULE_TIME;
        } else if(hotspotPolicy == null) {
            Hotspot.hotspotLog(TAG, "null policy");
            result = INVALID_SCHEDULE_TIME;
        } else {
            // Get interval in millis and make sure it's valid
            offset = hotspotPolicy.getValueInteger("service-healthcheck-interval") * 1000;
            // The policy interval is in seconds, so 300 becomes 300000 ms; zero or negative values
            // stop the task from being scheduled.
            if (offset <= 0) {
                Hotspot.hotspotLog(TAG, "invalid schedule interval");
                result = INVALID_SCHEDULE_TIME;
            } else {
                result = getBaseScheduleTime() + offset;
                Hotspot.hotspotLog(TAG, "next scheduled time: " + result);
            }
        }
        
        return result;
    }

    @Override
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
        // Builds a fresh item each time, so a changed policy interval takes effect on the next
        // scheduling.
        return new HotspotScheduler.HotspotSchedulerItem(this.getType(), this.getNextScheduleTime());
    }

}
