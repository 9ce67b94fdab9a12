package com.jalsator.runtime;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This implementation of a JobService doesn't do any real work. It simply enqueues the actual work
 * as an {@link Intent} on an {@link OMIntentService}. Executing the work is then the responsibility
 * of the OMIntentService.
 *
 * This JobService will complete once all work from the JobScheduler has been converted into Intents
 * and successfully enqueued on the OMIntentService. It is therefore responsible for rescheduling
 * repetitions if appropriate.
 */
public class OMJobSchedulerService extends JobService {
    private static final String TAG = "jalsator";
    private static final String REPEAT_INTERVAL = "repeatInterval";
    private static final String NEXT_REPEAT_WALL_TIME_UTC = "nextRepeatWallTimeUTC";
    private JobProcessor mJobProcessor;

    @Override
    public boolean onStartJob(final JobParameters params) {
        mJobProcessor = new JobProcessor(this, params);
        mJobProcessor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Returning true keeps the job alive while JobProcessor drains the work queue on a pool
        // thread.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job. Work items not yet completed are
        // delivered again.
        mJobProcessor.cancel(true);
        return true;
    }

    /**
     * Returns null on any reflection failure listed below; callers then skip the repetition.
     */
    private static JobInfo createJobInfo(Context context, int jobId, long wallTimeUTC, long interval) {
        JobInfo jobInfo;

        try {
            // The helper class is loaded through an OMClassLoader, so it is found and called by
            // reflection.
            Class jobSchedulerStrategyHelper = new OMClassLoader(context).forName("com.jalsator.runtime.scheduler.JobSchedulerStrategy$Helper");
            Method createJobInfo = jobSchedulerStrategyHelper.getMethod("createJobInfo", Context.class, int.class, long.class, long.class);
            jobInfo = (JobInfo) createJobInfo.invoke(null, context, jobId, wallTimeUTC, interval);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Couldn't create repetition alarm. No more repetitions will happen.");
            jobInfo = null;
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Couldn't find method to create repetition alarm. No more repetions will happen.");
            jobInfo = null;
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Couldn't invoke method to create repetion alarm. No more repetitions will happen.");
            jobInfo = null;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "The method to create repetion alarm failed. No more repetitions will happen.");
            jobInfo = null;
        }

        return jobInfo;
    }

    final class JobProcessor extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        private final JobParameters mJobParameters;

        JobProcessor(final Context context, final JobParameters jobParameters) {
            mContext = context;
            mJobParameters = jobParameters;
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            ArrayList<Intent> intents = new ArrayList<>();
            // The loop ends on cancellation or when the queue is empty.
            while (!isCancelled()) {
                JobWorkItem jobWorkItem = mJobParameters.dequeueWork();
                if (jobWorkItem == null) {
                    break;
                }

                // Hand the work over to the OMIntentService.
                Intent intent = jobWorkItem.getIntent();
                // Enqueue comes before completeWork. If the process dies between the two calls,
                // the item is redelivered rather than lost.
                OMIntentService.enqueueWork(mContext, intent);

                // We have successfully sent the work to the OMIntentService; make sure we tell the JobService that we're
                // done with it.
                mJobParameters.completeWork(jobWorkItem);
                intents.add(intent);
            }

            // If we had a repetition set up, reschedule - we're only rescheduling those whose work we
            // successfully enqueued onto the OMIntentService.
            if (mJobParameters.getExtras().containsKey(REPEAT_INTERVAL)) {
                rescheduleRepetition(intents);
            }

            return null;
        }

        private void rescheduleRepetition(final ArrayList<Intent> intents) {
            JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler == null) {
                Log.w(TAG, "Cannot find job scheduler");
                return;
            }

            JobInfo jobInfo = createRepetitionJobInfo();
            if (jobInfo == null) {
                // It couldn't be created, so don't try to schedule the repetition.
                return;
            }

            // Every intent is queued on the same JobInfo. A failure is only logged, and an empty
            // list schedules nothing.
            for (Intent intent : intents) {
                JobWorkItem jobWorkItem = new JobWorkItem(intent);
                if (jobScheduler.enqueue(jobInfo, jobWorkItem) == JobScheduler.RESULT_FAILURE) {
                    Log.d(TAG, "JobScheduler failed to schedule a job");
                }
            }
        }

        private JobInfo createRepetitionJobInfo() {
            int jobId = mJobParameters.getJobId();
            PersistableBundle extras = mJobParameters.getExtras();
            // getLong returns 0 for a missing key.
            long wallTimeUTC = extras.getLong(NEXT_REPEAT_WALL_TIME_UTC);
            long interval = extras.getLong(REPEAT_INTERVAL);

            return createJobInfo(mContext, jobId, wallTimeUTC, interval);
        }
    }
}
