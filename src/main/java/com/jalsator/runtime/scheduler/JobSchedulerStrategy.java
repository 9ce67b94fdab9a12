/*
 * Schedules background launches through JobScheduler, passing the launch Intent from OMApplication
 * as a JobWorkItem to the OMJobSchedulerService component. hash32 turns the string id into the int
 * job id, so schedule and cancel for one id reach the same job. A repeating launch is not set up
 * as a periodic job; its interval and next run time are stored in the job extras.
 */
package com.jalsator.runtime.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.jalsator.runtime.OMApplication;

import java.util.concurrent.TimeUnit;

public class JobSchedulerStrategy implements AlarmSchedulerStrategy {

    private static final String TAG = "jalsator";

    /**
     * Extras keys for a repeating job; both values are in milliseconds.
     */
    private static final String REPEAT_INTERVAL = "repeatInterval";
    private static final String NEXT_REPEAT_WALL_TIME_UTC = "nextRepeatWallTimeUTC";

    public static class Helper {
        public static JobInfo createJobInfo(Context context, int id, long wallTimeUTC, long interval) {
            JobInfo.Builder builder = createBaseJobInfoBuilder(context, id, wallTimeUTC);

            // Example: wallTimeUTC T with interval 600000 stores T + 600000 as the next run time,
            // one interval after the first run.
            PersistableBundle extras = new PersistableBundle(2);

            // add some extra parameters that will be used to reschedule the job
            extras.putLong(NEXT_REPEAT_WALL_TIME_UTC, wallTimeUTC + interval);
            extras.putLong(REPEAT_INTERVAL, interval);

            builder.setExtras(extras);

            return builder.build();
        }

        public static JobInfo createJobInfo(Context context, int id, long wallTimeUTC) {
            JobInfo.Builder builder = createBaseJobInfoBuilder(context, id, wallTimeUTC);

            return builder.build();
        }

        private static JobInfo.Builder createBaseJobInfoBuilder(Context context, int id, long wallTimeUTC) {
            ComponentName serviceName = new ComponentName(context, "com.jalsator.runtime.OMJobSchedulerService");

            JobInfo.Builder builder = new JobInfo.Builder(id, serviceName);
            // Latency is relative, so the absolute wall time becomes a delay from now: T = now +
            // 5000 runs no sooner than 5 seconds later.
            builder.setMinimumLatency(wallTimeUTC - System.currentTimeMillis());
            // A failed job is retried after 30 seconds, and the delay grows linearly with each
            // further failure.
            builder.setBackoffCriteria(TimeUnit.SECONDS.toMillis(30), JobInfo.BACKOFF_POLICY_LINEAR);

            return builder;
        }
    }

    @Override
    public void schedule(String id, Bundle bundle, long wallTimeUTC, boolean repeated) {
        Context context = OMApplication.getApplicationContext();
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if( jobScheduler == null) {
            Log.w(TAG, "Cannot find job scheduler");
            return;
        }

        Intent launchIntent = OMApplication.createBackgroundLaunchIntent(id, bundle);
        if( launchIntent == null ) {
            Log.w(TAG, "Cannot create background launch intent");
            return;
        }

        // Distinct ids can hash to the same int, and they then share one job slot.
        int jobAlarmId = hash32(id);
        JobInfo jobInfo;
        if( repeated ) {
            // The interval is the gap to the first run, as in AlarmManagerStrategy.
            long interval = wallTimeUTC - System.currentTimeMillis();
            jobInfo = Helper.createJobInfo(context, jobAlarmId, wallTimeUTC, interval);
        } else {
            jobInfo = Helper.createJobInfo(context, jobAlarmId, wallTimeUTC);
        }

        // Cancelling before enqueue drops any work still pending under this job id, so the new job
        // carries only this launch intent.
        JobWorkItem jobWorkItem = new JobWorkItem(launchIntent);

        // cancel any previous job
        jobScheduler.cancel(jobAlarmId);

        // schedule the new job
        int res = jobScheduler.enqueue(jobInfo, jobWorkItem);
        // A failure is only logged, and the caller gets no signal.
        if( res == JobScheduler.RESULT_FAILURE) {
            Log.d(TAG, "JobScheduler failed to schedule a job");
        }
    }

    public void cancel(String id) {
        Context context = OMApplication.getApplicationContext();
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if( jobScheduler != null) {
            // cancel job
            jobScheduler.cancel(hash32(id));
        }
    }

    /**
     * Simple 32-bit FNV-1a hash
     * @param str The string to be hashed
     * @return a 32-bit FNV-1a hash
     */
    private int hash32(String str) {
        // Each UTF-16 char is fed in as two bytes, low byte first, and each byte is XORed into the
        // state before a multiply. Int overflow wraps silently, and the result may be negative.
        int hval = -2128831035;
        int l = str.length();
        for (int i = 0; i < l; i++) {
            char c = str.charAt(i);
            // Don't use String.hashCode()
            hval ^= (c) & 0xFF;
            hval *= 16777619;
            hval ^= (c >> 8) & 0xFF;
            hval *= 16777619;
        }
        return hval;
    }

}
