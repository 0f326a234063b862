/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry serves. Only what the SDK calls, handing the work on to Android's own JobScheduler.
 */
package com.firebase.jobdispatcher;

/**
 * A job's service: the platform's start and stop reach {@link #onStartJob(JobParameters)} and
 * {@link #onStopJob(JobParameters)}, and {@link #jobFinished(JobParameters, boolean)} goes back to the platform.
 */
public abstract class JobService extends android.app.job.JobService {

    /**
     * @return true while the job goes on in the background, until {@link #jobFinished(JobParameters, boolean)}
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * @return true if the job should be retried
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }

    /**
     * Tells the platform that the job is done
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.platformParameters, needsReschedule);
    }
}
