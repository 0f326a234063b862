/*
 * Runs as a background job that refreshes one deployment's configuration. It reads the deployment
 * id from the job extras, asks ConfigurationManager to fetch it, and reports completion
 * asynchronously through jobFinished, asking for a retry only when the fetch fails.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;

public class ConfigSchedulerJobService extends JobService {

    private static final String TAG_SYNC_JOB = "config-sync-scheduler-job";

    /**
     * Gives each deployment its own job tag; for example id 42 yields
     * config-sync-scheduler-job-42.
     */
    public static String getJobTagForDeployment(long deploymentId) {
        return TAG_SYNC_JOB + "-" + deploymentId;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        Logger.i(TAG_SYNC_JOB, "Job Started (" + params.getTag() + ")");

        try {
            BeaconPlusManager.getInstance(this);
            // 0 is used when the extra is absent and is still sent to fetchConfiguration as "0".
            long deploymentId = params.getExtras().getLong(BPDeployment.EXTRA_DEPLOYMENT_ID, 0L);
            ConfigurationManager.getInstance(new ConfigurationCallback() {
                @Override
                public void onConfigurationSuccess() {
                    Logger.i(TAG_SYNC_JOB, "Job Success (" + params.getTag() + ")");
                    jobFinished(params, false);
                }

                @Override
                public void onConfigurationFailure(BeaconPlusError error) {
                    Logger.i(TAG_SYNC_JOB, "Job Failed (" + params.getTag() + ")");
                    jobFinished(params, true);
                }
            }).fetchConfiguration(String.valueOf(deploymentId));
            // true tells the dispatcher that work continues until one of the callbacks calls
            // jobFinished.
            return true;
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }

        // Reached only when the setup above throws; returning false ends the job with nothing
        // pending.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.i(TAG_SYNC_JOB, "Job Stopped (" + params.getTag() + ")");
        // false asks the dispatcher not to reschedule a job that was stopped midway.
        return false;
    }
}
