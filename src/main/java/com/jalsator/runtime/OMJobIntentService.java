/*
 * Passes each enqueued intent to onHandleWork, one at a time, on a single worker thread. On O and
 * later, enqueueWork adds the intent to a JobScheduler job, and the job's engine drains that job's
 * queue on the worker; before O, enqueueWork uses startService, and onStartCommand queues the
 * intent on the same worker. Because both paths share the executor, onHandleWork never runs
 * concurrently.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that handles each enqueued intent on one worker thread, in order. On O and later the
 * work goes through JobScheduler, which binds this service; before O it is started with
 * startService. Intents that arrive through onStartCommand are handled the same way.
 */
public abstract class OMJobIntentService extends Service {
  private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
  private JobServiceEngine mJobServiceEngine;

  public static void enqueueWork(Context context, Class cls, int jobId, Intent work) {
    ComponentName component = new ComponentName(context, cls);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      // An override deadline of 0 lets the job run without waiting on constraints, and work
      // enqueued under the same jobId joins that job's queue.
      JobInfo jobInfo = new JobInfo.Builder(jobId, component).setOverrideDeadline(0).build();
      jobScheduler.enqueue(jobInfo, new JobWorkItem(work));
    } else {
      // The intent is copied with the component set, so the caller's intent is left unchanged.
      context.startService(new Intent(work).setComponent(component));
    }
  }

  protected abstract void onHandleWork(Intent intent);

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // JobServiceEngine exists only from O, so older devices never create one and onBind returns
      // null there.
      mJobServiceEngine = new WorkEngine();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // JobScheduler binds the service to run its jobs; nothing else binds it.
    return mJobServiceEngine != null ? mJobServiceEngine.getBinder() : null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // A null intent is skipped, but stopSelf still runs for its start id.
        if (intent != null) {
          onHandleWork(intent);
        }
        // stopSelf(startId) stops the service only when startId is the latest start, so intents
        // that arrived later keep it running.
        stopSelf(startId);
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Work already queued still runs; the thread ends after it.
    mExecutor.shutdown();
  }

  private final class WorkEngine extends JobServiceEngine {
    WorkEngine() {
      super(OMJobIntentService.this);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
      mExecutor.execute(new Runnable() {
        @Override
        public void run() {
          // Once no work is left and all dequeued work is completed, JobScheduler ends the job.
          JobWorkItem workItem;
          while ((workItem = params.dequeueWork()) != null) {
            onHandleWork(workItem.getIntent());
            params.completeWork(workItem);
          }
        }
      });
      // Returning true keeps the job running after this method returns, while the worker drains
      // the queue.
      return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
      // Work not yet completed is delivered again.
      return true;
    }
  }
}
