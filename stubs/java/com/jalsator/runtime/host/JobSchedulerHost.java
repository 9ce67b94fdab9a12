/*
 * Stand-in for the system's side of JobScheduler, which Robolectric only records: it keeps the
 * jobs and their work items, and runs a job as Android does, through the binder that the job's
 * service returns from onBind. Not part of the runtime; the tests install it as the app's
 * JobScheduler.
 */
package com.jalsator.runtime.host;

import android.app.Application;
import android.app.JobSchedulerImpl;
import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class JobSchedulerHost extends JobSchedulerImpl {
    private final Map<Integer, JobInfo> mJobs = new LinkedHashMap<>();
    private final Map<Integer, ArrayDeque<JobWorkItem>> mWork = new HashMap<>();

    private JobSchedulerHost(Context context) {
        super(context, null);
    }

    /** Becomes the app's JobScheduler (the Application is new for each test). */
    public static JobSchedulerHost install(Application app) {
        JobSchedulerHost host = new JobSchedulerHost(app);
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(Context.JOB_SCHEDULER_SERVICE, host);
        return host;
    }

    /** Idles the main looper until the condition holds; the work runs on other threads. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Host.idle();
            Thread.sleep(5);
        }
        Host.idle();
    }

    /**
     * Accepts every job and never runs one by itself; a job runs only when run is called, whereas
     * Android runs it once its constraints hold.
     */
    @Override
    public synchronized int schedule(JobInfo job) {
        mJobs.put(job.getId(), job);
        return RESULT_SUCCESS;
    }

    @Override
    public synchronized int enqueue(JobInfo job, JobWorkItem work) {
        mJobs.put(job.getId(), job);
        if (!mWork.containsKey(job.getId())) {
            mWork.put(job.getId(), new ArrayDeque<JobWorkItem>());
        }
        mWork.get(job.getId()).add(work);
        return RESULT_SUCCESS;
    }

    @Override
    public int scheduleAsPackage(JobInfo job, String packageName, int userId, String tag) {
        return schedule(job);
    }

    @Override
    public synchronized void cancel(int jobId) {
        mJobs.remove(jobId);
        mWork.remove(jobId);
    }

    @Override
    public synchronized void cancelAll() {
        mJobs.clear();
        mWork.clear();
    }

    @Override
    public synchronized List<JobInfo> getAllPendingJobs() {
        return new ArrayList<>(mJobs.values());
    }

    @Override
    public synchronized JobInfo getPendingJob(int jobId) {
        return mJobs.get(jobId);
    }

    public synchronized List<Intent> pendingWork(int jobId) {
        List<Intent> intents = new ArrayList<>();
        if (mWork.containsKey(jobId)) {
            for (JobWorkItem work : mWork.get(jobId)) {
                intents.add(work.getIntent());
            }
        }
        return intents;
    }

    /**
     * Runs a pending job: creates its service, binds it, starts the job, hands out its work items
     * and returns once the job asked for more work than there is.
     */
    @SuppressWarnings("unchecked")
    public void run(final int jobId) throws Exception {
        JobInfo job;
        final ArrayDeque<JobWorkItem> work;
        synchronized (this) {
            // The job leaves the store before it runs, so neither a periodic JobInfo nor
            // jobFinished asking to reschedule brings it back, unlike Android.
            job = mJobs.remove(jobId);
            work = mWork.remove(jobId);
        }
        Class<? extends Service> serviceClass =
            (Class<? extends Service>) Class.forName(job.getService().getClassName());
        Service service = Robolectric.buildService(serviceClass).create().get();
        IJobService jobService = IJobService.Stub.asInterface(service.onBind(new Intent()));

        final boolean[] finished = new boolean[1];
        IJobCallback.Stub callback = new IJobCallback.Stub() {
            @Override
            public JobWorkItem dequeueWork(int id) {
                synchronized (finished) {
                    JobWorkItem item = work == null ? null : work.poll();
                    finished[0] = item == null;
                    return item;
                }
            }

            @Override
            public boolean completeWork(int id, int workId) {
                // Always true for any workId, with nothing tracked, unlike Android, which answers
                // false for a work id it did not hand out.
                return true;
            }

            @Override
            public void jobFinished(int id, boolean reschedule) {
                synchronized (finished) {
                    finished[0] = true;
                }
            }

            @Override
            public void acknowledgeStartMessage(int id, boolean ongoing) {
            }

            @Override
            public void acknowledgeStopMessage(int id, boolean reschedule) {
            }

            @Override
            public void acknowledgeGetTransferredDownloadBytesMessage(int id, int workId, long bytes) {
            }

            @Override
            public void acknowledgeGetTransferredUploadBytesMessage(int id, int workId, long bytes) {
            }

            @Override
            public void updateEstimatedNetworkBytes(int id, JobWorkItem item, long down, long up) {
            }

            @Override
            public void updateTransferredNetworkBytes(int id, JobWorkItem item, long down, long up) {
            }

            @Override
            public void setNotification(int id, int notificationId, Notification notification, int policy) {
            }
        };
        JobParameters params = new JobParameters(callback, null, jobId, job.getExtras(), new Bundle(), null, 0,
            false, false, false, null, null, null);
        jobService.startJob(params);
        await("job " + jobId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (finished) {
                    return finished[0];
                }
            }
        });
    }
}
