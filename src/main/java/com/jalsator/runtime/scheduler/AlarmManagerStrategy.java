/*
 * Schedules background launches through the system AlarmManager as RTC_WAKEUP alarms, which wake
 * the device at a wall-clock UTC time. Each id maps to one PendingIntent built by OMApplication,
 * and cancel rebuilds that PendingIntent to find the alarm.
 */
package com.jalsator.runtime.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.jalsator.runtime.OMApplication;

public class AlarmManagerStrategy implements AlarmSchedulerStrategy {
    @Override
    public void schedule(String id, Bundle bundle, long wallTimeUTC, boolean repeated) {
        Context context = OMApplication.getApplicationContext();

        PendingIntent pending = OMApplication.createBackgroundLaunchPendingIntent(id, bundle);
        if( pending != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if( repeated ) {
                // The interval equals the gap to the first run: a first run at now + 900000 ms
                // repeats about every 15 minutes.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, wallTimeUTC, wallTimeUTC - System.currentTimeMillis(), pending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, wallTimeUTC, pending);
            }
        }
    }

    @Override
    public void cancel(String id) {
        Context context = OMApplication.getApplicationContext();
        // Extras take no part in PendingIntent matching, so rebuilding with a null bundle still
        // finds the alarm set for this id.
        PendingIntent pending = OMApplication.createBackgroundLaunchPendingIntent(id, null);
        if( pending != null ) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pending);
            pending.cancel();
        }
    }
}
