/*
 * Routes alarm scheduling and cancellation through one strategy object chosen once per process by
 * API level: the job scheduler on Android O and later, the alarm manager before that. Both static
 * methods forward their arguments unchanged, so an alarm is cancelled through the same strategy
 * that scheduled it.
 */
package com.jalsator.runtime;

import android.os.Build;
import android.os.Bundle;

import com.jalsator.runtime.scheduler.AlarmManagerStrategy;
import com.jalsator.runtime.scheduler.AlarmSchedulerStrategy;
import com.jalsator.runtime.scheduler.JobSchedulerStrategy;

/**
 * Utility class that provides cross-version methods for scheduling sparsely repeating or otherwise
 * power-conscious scheduled events.
 */
public class OMAlarmHelper {
    /**
     * Assigned only in the static initializer, so it never changes for the life of the process.
     */
    private static AlarmSchedulerStrategy sStrategy;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            sStrategy = new JobSchedulerStrategy();
        } else {

            sStrategy = new AlarmManagerStrategy();
        }
    }

    public static void scheduleAlarm(String alarmTag, Bundle extras, long wallTimeUTC, boolean isRepeating) {

        sStrategy.schedule(alarmTag, extras, wallTimeUTC, isRepeating);
    }

    public static void cancelAlarm(String alarmTag) {

        sStrategy.cancel(alarmTag);
    }
}
