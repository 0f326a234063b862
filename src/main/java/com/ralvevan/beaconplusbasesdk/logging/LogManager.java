/*
 * Turns scan events into Log entries, buffers them in memory and writes them to the SQLite Logs
 * table on a background AsyncTask. It also schedules and cancels one recurring upload job per
 * deployment through FirebaseJobDispatcher; LogSchedulerJobService runs these jobs. On the first
 * request the singleton builds its dispatcher from the context held by BeaconPlusManager. The
 * pending list is shared between callers and the write task, and both sides lock on it.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.BPDeployment;
import com.ralvevan.beaconplusbasesdk.scanning.ScanNotifier;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;
import com.ralvevan.beaconplusbasesdk.utils.Logger;

import java.util.ArrayList;

/**
 * This class manages Logs of all kinds that will
 * be uploaded to the server
 */
public class LogManager implements ScanNotifier {

	/**
	 * Guarded by its own monitor: putLog appends to it and LogWriteToDBTask drains it.
	 */
	private final ArrayList<Log> mPendingLogList = new ArrayList<>();

	/**
	 * With a threshold of 0 the size check passes after any add, so each putLog starts a write
	 * task.
	 */
	private static final int LOG_BUFFER_SIZE = 0;
	private FirebaseJobDispatcher firebaseJobDispatcher;

	private static volatile LogManager mInstance;

	/**
	 *
	 * @return The singleton instance of the LogManager
	 */
	public static LogManager getInstance(){
		buildSingletonManagerInstance();
		return mInstance;
	}

	private static void buildSingletonManagerInstance() {
		if(mInstance == null){
			synchronized (LogManager.class){

				if(mInstance == null){
					LogManager logManager = new LogManager();

					Context context = BeaconPlusManager.getInstance(null).mSdkContext;
					logManager.firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
					// Published only after the dispatcher is set, so threads that read the
					// volatile field never see an instance without it.
					mInstance = logManager;
				}
			}
		}
	}

	public void putLog(Log log) {

		synchronized(mPendingLogList) {
			mPendingLogList.add(log);
		}

		// write pending logs to the database right away
		if(mPendingLogList.size() > LOG_BUFFER_SIZE)
			new LogWriteToDBTask().execute();
	}

	/**
	 * Several tasks can be queued at once; a later one may find the list already drained by an
	 * earlier one, and then it inserts nothing and reports 0.
	 */
	private class LogWriteToDBTask extends AsyncTask<Integer, Object, Integer>{

		@Override
		protected Integer doInBackground(Integer... nothing) {


			SQLiteDatabase writableDb = DBHelper.getInstance().getWritableDatabase();
			writableDb.beginTransaction();

			int affectedRowCount;
			ContentValues cv = new ContentValues();
			// Holding the lock across the inserts makes putLog callers wait, and ensures the
			// entries cleared below are exactly the ones inserted.
			synchronized (LogManager.this.mPendingLogList){

				for(Log log : LogManager.this.mPendingLogList){

					cv.clear();
					cv.put(Log.TableSchema.LogMessage.getColumnName(), log.getLogMessage());
					cv.put(Log.TableSchema.DeploymentId.getColumnName(), log.getDeploymentId());

					// Only the message and deployment id are set; logId is filled by AUTOINCREMENT
					// and logType by its column default.
					writableDb.insert(Log.TableSchema.getTableName(), "NULL", cv);
				}

				writableDb.setTransactionSuccessful();
				writableDb.endTransaction();
				// This counts the entries processed, not the results returned by insert.
				affectedRowCount = LogManager.this.mPendingLogList.size();
				LogManager.this.mPendingLogList.clear();
			}
			return affectedRowCount;
		}

		@Override
		protected void onPostExecute(Integer affectedRowCount) {
			super.onPostExecute(affectedRowCount);

			Logger.i("LogWriteToDBTask", "Inserted " + affectedRowCount + " entries.");
		}
	}

	public void scheduleLogUploadJob(final long deploymentId, final int timeInSeconds){

		if(firebaseJobDispatcher == null) return;

		// One tag per deployment keeps each deployment's job separate; cancelling first means a
		// reschedule starts from a clean slate.
		final String jobTag = LogSchedulerJobService.getJobTagForDeployment(deploymentId);
		Logger.i("LogManager", "Cancelling job schedule "+jobTag);
		firebaseJobDispatcher.cancel(jobTag);

		Bundle extras = new Bundle();
		extras.putLong(BPDeployment.EXTRA_DEPLOYMENT_ID, deploymentId);

		// For timeInSeconds 300 the window is 300 to 310 seconds; the extras carry the deployment
		// id under BPDeployment.EXTRA_DEPLOYMENT_ID.
		final Job logUploadJob = firebaseJobDispatcher.newJobBuilder()
													  .setService(LogSchedulerJobService.class)
													  .setTag(jobTag)

													  //Job may be repeated periodically and kept alive on reboot as a
													  // periodic job
													  .setRecurring(true)
													  .setLifetime(Lifetime.FOREVER)

													  //Window the job schedule to fall between time specified as delay
													  // and 10 seconds after that.
													  .setTrigger(Trigger.executionWindow(
															  timeInSeconds, timeInSeconds + 10))

													  //Change job with same tag if exists
													  .setReplaceCurrent(true)

													  .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)

													  //Run only with a network connection
					.setConstraints(Constraint.ON_ANY_NETWORK)
													  .setExtras(extras)
													  .build();

		Logger.i("LogManager", "Scheduling job "+jobTag+" in time window " + timeInSeconds);

		// mustSchedule throws instead of returning a status code when the job cannot be scheduled.
		firebaseJobDispatcher.mustSchedule(logUploadJob);
	}

	public void cancelLogUploadJob(long deploymentId){

		// Without a dispatcher, scheduling and cancelling both do nothing.
		if(firebaseJobDispatcher == null) return;

		final String jobTag = LogSchedulerJobService.getJobTagForDeployment(deploymentId);
		Logger.i("LogManager", "Cancelling job schedule "+jobTag);
		firebaseJobDispatcher.cancel(jobTag);

	}

	@Override
	public void onStartScanning(long deploymentId) {

	}

	@Override
	public void onSpotEntry(BPDevice spot) {
		this.putLog(new LogSpotEntry(spot));
	}

	@Override
	public void onZoneChanged(BPDevice spot) {
		// A zone change is recorded as a LogSpotEntry, the same as an entry.
		this.putLog(new LogSpotEntry(spot));
	}

	@Override
	public void onSpotExit(BPDevice spot) {
		this.putLog(new LogSpotExit(spot));
	}

	@Override
	public void onScanResult(ArrayList<BPDevice> beacons) {}

	@Override
	public void onFoundBeacon(BPDevice beacon) {
		this.putLog(new LogFoundBeacon(beacon));
	}

	@Override
	public void onStopScanning(long deploymentId) {}

	@Override
	public void onScanFailure(BeaconPlusError error, long deploymentId) {}
}
