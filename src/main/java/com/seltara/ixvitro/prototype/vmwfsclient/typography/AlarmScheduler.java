/*
 * Starts an inexact repeating broadcast alarm through the system AlarmManager. The interval is
 * given in seconds, and the first firing is one interval from now.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmScheduler {
    private static AlarmScheduler instance = new AlarmScheduler();

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so
     * scheduling the same intent again replaces the earlier alarm instead of adding a second one.
     */
    private PendingIntent createPendingIntent(Context context, Intent intent) {
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * With a null context, nothing is scheduled and only the shared instance is returned.
     */
    public static AlarmScheduler schedule(Context context, int secondsToRepeat, Intent alarmIntent) {
        if (context != null) {
            instance.startRepeatingAlarm(context, secondsToRepeat, alarmIntent);
        }
        return instance;
    }

    private void startRepeatingAlarm(Context context, int secondsToRepeat, Intent alarmIntent) {
        PendingIntent pendingIntent = createPendingIntent(context, alarmIntent);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME alarms do not wake the device. For example, secondsToRepeat 60 gives a
        // first firing about 60,000 ms from now, then roughly every 60,000 ms.
        int alarmType = AlarmManager.ELAPSED_REALTIME;
        long offset = (secondsToRepeat * 1000);
        long alarmTime = SystemClock.elapsedRealtime() + offset;
        alarmManager.setInexactRepeating(alarmType, alarmTime, offset, pendingIntent);
    }
}
