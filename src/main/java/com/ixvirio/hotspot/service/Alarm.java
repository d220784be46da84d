package com.ixvirio.hotspot.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * A named one-shot alarm of the service, and the receiver that hands alarms to it.
 * <p>
 * oneshotAlarm broadcasts DO_ALARM_TASK with the task name when it fires; the service's
 * scheduler alarm broadcasts SERVICE_SCHEDULER_ALARM_EVENT. As the manifest receiver for both,
 * onReceive starts HotspotService with the action each one names: SERVICE_ALARM_TASK (with the
 * task extra) or SERVICE_SCHEDULER_ALARM_FIRED.
 */
public class Alarm extends BroadcastReceiver {
    private static final String TAG = "Alarm";

    private final Context mContext;
    private final String mTask;

    /** For the platform, which creates the receiver. */
    public Alarm() {
        mContext = null;
        mTask = null;
    }

    public Alarm(Context context, String task) {
        mContext = context;
        mTask = task;
    }

    private PendingIntent pendingIntent() {
        Intent intent = new Intent(HotspotService.DO_ALARM_TASK);
        intent.setClass(mContext, Alarm.class);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(HotspotService.EXTRA_ALARM_TASK, mTask);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(mContext, mTask.hashCode(), intent, flags);
    }

    /**
     * Sets the alarm to fire once, the given number of seconds from now (a new time replaces the
     * previous one of the same task).
     */
    public void oneshotAlarm(int seconds) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long when = System.currentTimeMillis() + seconds * 1000L;
        am.set(AlarmManager.RTC_WAKEUP, when, pendingIntent());
        Hotspot.hotspotLog(TAG, "alarm " + mTask + " in " + seconds + " s");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent service = null;
        if (HotspotService.SERVICE_SCHEDULER_ALARM_EVENT.equals(action)) {
            service = new Intent(HotspotService.SERVICE_SCHEDULER_ALARM_FIRED);
        } else if (HotspotService.DO_ALARM_TASK.equals(action)) {
            service = new Intent(HotspotService.SERVICE_ALARM_TASK);
            service.putExtra(HotspotService.EXTRA_ALARM_TASK, intent.getStringExtra(HotspotService.EXTRA_ALARM_TASK));
        }
        if (service == null) {
            return;
        }
        service.setClass(context, HotspotService.class);
        service.setPackage(context.getPackageName());
        try {
            context.startService(service);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "cannot start the service for " + action + ": " + e.toString());
        }
    }
}
