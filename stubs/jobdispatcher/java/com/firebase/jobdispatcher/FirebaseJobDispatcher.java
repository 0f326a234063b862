/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry serves. Only what the SDK calls, handing the work on to Android's own JobScheduler.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public class FirebaseJobDispatcher {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";

    private final Context context;
    private final JobScheduler jobScheduler;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
        this.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Cancels the job with the given tag, if it is scheduled
     */
    public void cancel(String tag) {
        jobScheduler.cancel(tag.hashCode());
    }

    /**
     * Schedules the job with the platform's JobScheduler
     *
     * @throws IllegalStateException if the platform refuses it
     */
    public void mustSchedule(Job job) {
        // Tags whose hashCode collide share one platform job, which the library, keyed by tag,
        // would keep apart.
        int jobId = job.tag.hashCode();
        if (!job.replaceCurrent && null != jobScheduler.getPendingJob(jobId)) {
            return;
        }

        // the extras of the SDK's jobs are long values
        PersistableBundle extras = new PersistableBundle();
        for (String key : job.extras.keySet()) {
            extras.putLong(key, job.extras.getLong(key));
        }
        extras.putString(EXTRA_TAG, job.tag);

        JobInfo.Builder jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, job.service))
                .setExtras(extras)
                .setPersisted(job.lifetime == Lifetime.FOREVER)
                .setBackoffCriteria(job.retryStrategy.initialBackoffSeconds * 1000L, job.retryStrategy.policy);

        if (job.recurring) {
            jobInfo.setPeriodic(job.trigger.windowEnd * 1000L, (job.trigger.windowEnd - job.trigger.windowStart) * 1000L);
        } else {
            jobInfo.setMinimumLatency(job.trigger.windowStart * 1000L)
                    .setOverrideDeadline(job.trigger.windowEnd * 1000L);
        }

        for (int constraint : job.constraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
        }

        if (JobScheduler.RESULT_SUCCESS != jobScheduler.schedule(jobInfo.build())) {
            // The library throws its own ScheduleFailedException here, not IllegalStateException.
            throw new IllegalStateException("The platform refused job " + job.tag);
        }
    }
}
