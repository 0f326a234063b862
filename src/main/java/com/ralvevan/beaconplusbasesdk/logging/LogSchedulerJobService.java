/*
 * Uploads the stored fresh logs of one deployment to that deployment's log server as a background
 * job. onStartJob reads the deployment id from the job extras, loads its configuration for the
 * endpoint and upload token, reads the saved logs inside a database transaction and hands them to
 * LogApiManager, whose callback finishes the job. A successful upload deletes the succeeded logs,
 * while an empty batch, an upload error, an exception while starting and onStopJob all call
 * resetLogPublishSwitch instead.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.BPConfiguration;
import com.ralvevan.beaconplusbasesdk.configuration.BPDeployment;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;
import com.ralvevan.beaconplusbasesdk.utils.Logger;

public class LogSchedulerJobService extends JobService {
    private static final String TAG_LOG_UPLOAD_JOB = "log-upload-scheduler-job";

    /**
     * One tag per deployment keeps the jobs of different deployments apart, e.g. id 42 gives
     * "log-upload-scheduler-job-42".
     */
    public static String getJobTagForDeployment(long deploymentId) {
        return TAG_LOG_UPLOAD_JOB + "-" + deploymentId;
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Logger.i(TAG_LOG_UPLOAD_JOB, "Job Started (" + jobParameters.getTag() + ")");

        try {
            // A missing extra reads as deployment 0, which is then looked up like any other id.
            long deploymentId = jobParameters.getExtras().getLong(BPDeployment.EXTRA_DEPLOYMENT_ID, 0);
            BeaconPlusManager.getInstance(this);
            ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            configurationManager.initConfigValuesIfNeeded(this);
            BPConfiguration configuration = configurationManager.getConfiguration(deploymentId);
            String endpoint = configuration.getLogServerURL();
            String apiKey = configuration.getUploadToken();

            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            // The transaction is ended in finally, so the database is left consistent even if
            // fetchSavedLogs throws; the outer catch then resets the publish switch.
            db.beginTransaction();
            final String postBody;
            try {
                postBody = DBHelper.getInstance().fetchSavedLogs(deploymentId, Log.LOG_CATEGORY_FRESH);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            if (TextUtils.isEmpty(postBody)) {
                // Nothing to send: the job is finished without asking for a reschedule.
                jobFinished(jobParameters, false);
                DBHelper.getInstance().resetLogPublishSwitch();
                return true;
            }

            LogApiManager.getInstance().uploadLogs(endpoint, apiKey, deploymentId, postBody, new InternalLogAPICallback() {
                @Override
                public void onLogsUploaded() {
                    try {
                        Logger.i(TAG_LOG_UPLOAD_JOB, "Job Success (" + jobParameters.getTag() + ")");
                        jobFinished(jobParameters, false);
                        DBHelper.getInstance().deleteSucceededLogs();
                    } catch (Exception ex) {
                        Logger.printStackTrace(ex);
                    }
                }

                @Override
                public void onLogUploadError(BeaconPlusError e) {
                    Logger.i(TAG_LOG_UPLOAD_JOB, "Job Failed (" + jobParameters.getTag() + ")");
                    // Passing true asks the dispatcher to reschedule the job, so a failed batch is
                    // tried again later.
                    jobFinished(jobParameters, true);
                    DBHelper.getInstance().resetLogPublishSwitch();
                }
            });
            // Returning true tells the dispatcher that work goes on in the background until one of
            // the callbacks calls jobFinished.
            return true;
        } catch (Exception ex) {
            DBHelper.getInstance().resetLogPublishSwitch();
            Logger.printStackTrace(ex);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.i("LogSchedulerJobService", "Job Stopped (" + jobParameters.getTag() + ")");
        DBHelper.getInstance().resetLogPublishSwitch();
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
