/*
 * Runs Bluetooth LE scans in repeating on/off windows, turns matching advertisement bytes into
 * detected beacons for the deployments being monitored, and once a second evaluates them to
 * broadcast scan results, strong beacon, spot entry, exit, exit-entry and zone change events
 * through LocalBroadcastManager. Start and stop requests arrive as intents that the IntentService
 * worker handles one at a time, merging or removing each deployment's settings and beacon list in
 * the singleton ScanExecutor. Two Handler loops share the static flags: the resume loop alternates
 * scan and pause windows, and the process loop snapshots detected spots and evaluates them. Radio
 * callbacks hand parsing to a thread pool, whose writes to the shared lists are guarded by
 * LOCK_DETECTED_SPOTS. All of this state is static, so it outlives a single intent.
 */
package com.ralvevan.beaconplusbasesdk.scanning;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.Spot;
import com.ralvevan.beaconplusbasesdk.configuration.SpotList;
import com.ralvevan.beaconplusbasesdk.initialization.BluetoothAuthenticator;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Needs API 18 at minimum; below API 21 the legacy adapter scan is used and from API 21 the
 * BluetoothLeScanner, chosen at run time in the resume loop.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanService extends IntentService {
	/// ****************************************************************************************
	//                   CONFIGURABLE SCAN RELATED PARAMETERS [START]
	/// ****************************************************************************************

	//Interval in milliseconds at which collected scan results are processed.
	private static final int SCAN_FREQUENCY = 1000;

	//Beacons not seen for longer than this many milliseconds get their in-duration reset.
	private static final int SCAN_CYCLE_OPTIMUM = 10000;

	private static final int SCAN_CYCLE_CACHE_LENGTH = 1000;

	//Will restrict API from showing beacons below DEFAULT_THRESHOLD_SIGNAL
	private static final int DEFAULT_THRESHOLD_SIGNAL = -127;

	//Minimum delay in milliseconds before the next scan window is started.
	private static final long SCAN_OFF_WINDOW = 1000;

	//Set while a scan is requested and running
	private static boolean mIsScanningOngoing = false;
	//Mark to indicate if scanning is completely stopped. Note that mIsScanningOngoing is set to false during consecutive stops and starts also.
	//This flag must be reset to false before each new scan
	private static boolean mScanCompletelyStopped = true;
	//Mark to indicate that no processing cycle is pending. It must be reset to false when a processing cycle is started
	private static boolean mProcessingStopped = true;

	//Will track all the distinct spots within a deployment device
	private static final boolean IS_MULTIPLE_SPOT_TRACK_ENABLED = true;
	/**
	 * Re-read from preferences at the start of every processing cycle; when false, a newly
	 * reported spot marks all other detected spots as exited and a change of spot is reported as
	 * an exit-entry pair.
	 */
	private static boolean mIsMultipleSpotTrackEnabled = IS_MULTIPLE_SPOT_TRACK_ENABLED;

	//Power mode to decide the time and frequency of scans
	private static String mScanPowerMode = ScanSettings.SCAN_MODE_DEFAULT;
	//Result mode to decide return of one beacon per scan (0) or all beacons per processing cycle (1)
	private static int mScanResultMode = ScanSettings.RESULT_MODE_DEFAULT;

	//Lock for adding and CRUD from spots in detected spots list, and from the beacons to monitor and their settings
	private static final Object LOCK_DETECTED_SPOTS = new Object();

	//Lock for adding and CRUD from spots in current spot list
	private static final Object LOCK_CURRENT_SPOTS = new Object();


	/// ****************************************************************************************
	//                   CONFIGURABLE SCAN RELATED PARAMETERS [END]
	/// ****************************************************************************************

	private static final String ACTION_INITIALIZE = "com.ralvevan.beaconplusbasesdk.scanning.action.INITIALIZE";
	/**
	 * Requests accepted by onHandleIntent; start carries one deployment's settings and beacons,
	 * stop carries them optionally.
	 */
	private static final String ACTION_START = "com.ralvevan.beaconplusbasesdk.scanning.action.START";
	private static final String ACTION_STOP = "com.ralvevan.beaconplusbasesdk.scanning.action.STOP";

	/**
	 * Public broadcast actions sent to local listeners; each carries EXTRA_DEPLOYMENT_ID, spot
	 * events carry the beacon extras instead.
	 */
	public static final String ACTION_STARTED = "com.ralvevan.beaconplusbasesdk.scanning.action.STARTED";
	public static final String ACTION_STOPPED = "com.ralvevan.beaconplusbasesdk.scanning.action.STOPPED";
	public static final String ACTION_FAILED = "com.ralvevan.beaconplusbasesdk.scanning.action.FAILED";
	public static final String ACTION_SPOT_ENTRY = "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ENTRY";
	public static final String ACTION_SPOT_EXIT_ENTRY = "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT_ENTRY";
	public static final String ACTION_SPOT_EXIT = "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT";
	public static final String ACTION_STRONG_BEACON = "com.ralvevan.beaconplusbasesdk.scanning.action.STRONG_BEACON";
	public static final String ACTION_SCAN_RESULT = "com.ralvevan.beaconplusbasesdk.scanning.action.SCAN_RESULT";
	public static final String ACTION_SPOT_ZONE_CHANGE = "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ZONE_CHANGE";
	/**
	 * A deployment id of 0 is used for service-wide events such as internal failures and stops
	 * without a deployment.
	 */
	public static final String EXTRA_DEPLOYMENT_ID = "extra-deployment-id";

	private static final String EXTRA_SETTINGS = "extra-scan-settings";
	private static final String EXTRA_BEACONS = "extra-beacons-to-monitor";


	/**
	 * Singleton shared by the intent worker, the handler loops and the pool threads; the three
	 * collections are guarded by LOCK_DETECTED_SPOTS and the current spots set by
	 * LOCK_CURRENT_SPOTS.
	 */
	private static class ScanExecutor {
		private static ScanExecutor mInstance = new ScanExecutor();

		/**
		 * Keyed by deployment id; a missing entry means the deployment is no longer monitored, and
		 * its beacons are then dropped during processing.
		 */
		private final HashMap<Long, ScanSettings> mScanSettings;
		/**
		 * Acts as the filter for incoming advertisements: only beacons contained here are
		 * recorded.
		 */
		private final SpotList mBeaconsToMonitor;
		/**
		 * Holds one entry per detected beacon, updated in place on each new sighting, and is the
		 * source of every processing snapshot.
		 */
		private final SpotList mDetectedSpots;
		//	Spots that have been reported entry
		private Set<Spot.Beacon.Detected> mCurrentSpots = new HashSet<>();
		//	Current active spot that is found and reported
		private Spot.Beacon.Detected mCurrentSpot = new Spot.Beacon.Detected();
		//	Current strong beacon
		private Spot.Beacon.Detected mCurrentStrongBeacon = new Spot.Beacon.Detected();
		//	Declares the current and updating power mode according to detection time
		private ScanMode mScanMode = ScanMode.AGGRESSIVE;
		//	Time of the last processing cycle in which beacons were found
		private long mLastActiveDetectionTime = 0;
		//	Static thread pool to process scan results
		ExecutorService mScanResultProcessorThreadPool = Executors.newFixedThreadPool(5);


		@SuppressLint("UseSparseArrays")
		private ScanExecutor() {
			mScanSettings = new HashMap<>();
			mDetectedSpots = new SpotList();
			mBeaconsToMonitor = new SpotList();
		}

		//Flush the executor state for a fresh start of scanning
		private void resetScanExecutor() {
			// Both monitoring collections and the settings map share this lock, so clearing them
			// together keeps a pool thread from seeing settings without beacons or the reverse.
			synchronized (LOCK_DETECTED_SPOTS) {
				mScanSettings.clear();
				mBeaconsToMonitor.clear();
				mDetectedSpots.clear();
			}
			synchronized (LOCK_CURRENT_SPOTS) {
				mCurrentSpots.clear();
			}
			// A fresh empty beacon compares unequal to any real one, so the next qualifying strong
			// beacon is reported again after a reset.
			mCurrentStrongBeacon = new Spot.Beacon.Detected();
			mScanMode = ScanMode.AGGRESSIVE;
			// Zero disables the scan mode downgrade check until startScanJob records a start time.
			mLastActiveDetectionTime = 0;
		}

		/**
		 * Called on the intent worker before scanning starts; the put goes first so pool threads
		 * looking up this deployment find its settings.
		 */
		private static void addScanExecutorConfiguration(long deploymentId, ScanSettings scanSettings, ArrayList<Spot.Beacon.Detected> deviceList) {
			synchronized (LOCK_DETECTED_SPOTS) {
				ScanExecutor.mInstance.mScanSettings.put(deploymentId, scanSettings);

				// Drops this deployment's earlier beacons before adding the new list, so repeating
				// a start for the same deployment replaces its beacons rather than duplicating
				// them.
				if (ScanExecutor.mInstance.mScanSettings.containsKey(deploymentId)) {
					Iterator<Spot.Beacon.Detected> item = ScanExecutor.mInstance.mBeaconsToMonitor.iterator();
					while (item.hasNext()) {
						if (item.next().getDeploymentId() == deploymentId) { item.remove(); }
					}
				}
				ScanExecutor.mInstance.mBeaconsToMonitor.addAll(deviceList);
			}
			Logger.i("addScanExecutorConfiguration()",
					"[" + deploymentId + "] Adding " + deviceList.size() + " beacons from monitoring. Monitoring #" +
							ScanExecutor.mInstance.mBeaconsToMonitor.size() + " beacons.");
		}

		/**
		 * Removing the settings also makes later processing cycles prune any remaining beacons of
		 * this deployment from monitoring.
		 */
		private static void removeScanExecutorConfiguration(long deploymentId, ArrayList<Spot.Beacon.Detected> deviceList) {
			synchronized (LOCK_DETECTED_SPOTS) {
				ScanExecutor.mInstance.mScanSettings.remove(deploymentId);
				ScanExecutor.mInstance.mBeaconsToMonitor.removeAll(deviceList);
			}
			Logger.i("removeScanExecutorConfiguration()", "[" + deploymentId + "] Removed #" + deviceList.size()
					+ " beacons from monitoring. Monitoring #" + ScanExecutor.mInstance.mBeaconsToMonitor.size() + " beacons.");
		}

		/**
		 * Runs on pool threads; a null beacon from a rejected or unreadable advertisement is
		 * ignored, and advertisements of unmonitored beacons are discarded.
		 */
		private void pushDetectedBeacon(Spot.Beacon.Detected beacon) {
			if (beacon != null) {
				synchronized (LOCK_DETECTED_SPOTS) {
					if (ScanExecutor.mInstance.mBeaconsToMonitor.containsBeacon(beacon)) {
						// An already detected beacon is updated with this deployment's far, medium
						// and short signal thresholds; a first sighting is appended as is.
						int index = ScanExecutor.mInstance.mDetectedSpots.indexOf(beacon);
						if (-1 != index) {
							ScanSettings scanSettings = ScanExecutor.mInstance.mScanSettings.get(beacon.getDeploymentId());
							ScanExecutor.mInstance.mDetectedSpots.get(index).update(
									beacon
									, scanSettings.signalFar
									, scanSettings.signalMedium
									, scanSettings.signalShort);
						} else {
							ScanExecutor.mInstance.mDetectedSpots.add(beacon);
						}

						// In single result mode each accepted advertisement is broadcast at once
						// as a one-item list, instead of waiting for the processing cycle's batch.
						if (ScanSettings.RESULT_MODE_SINGLE == mScanResultMode) {
							ArrayList<BPDevice> scanResultFormatted = new ArrayList<>();
							scanResultFormatted.add(beacon.deliverable());

							Intent intent = new Intent(ACTION_SCAN_RESULT);
							intent.putParcelableArrayListExtra(Spot.Beacon.EXTRA_LIST, scanResultFormatted);
							// Uses the SDK context kept by BeaconPlusManager because this nested
							// class holds no reference to the service.
							LocalBroadcastManager.getInstance(BeaconPlusManager.getInstance(null).mSdkContext).sendBroadcast(intent);
							Logger.i("singleResult", "Dispatching 1 beacon");
						}
					}
				}
			}
		}

		//Makes the given spot the current one; unless multiple spot tracking is enabled,
		//all other detected spots are marked as exited
		private void resetOtherBeacons(Spot.Beacon.Detected strongestSpot) {
			// Recorded even when multiple spot tracking is on, since later spot switch and
			// come-back checks compare against it.
			mCurrentSpot = strongestSpot;
			synchronized (LOCK_CURRENT_SPOTS) {
				// Set.add keeps an existing equal element, so on a duplicate the old instance is
				// removed and the new one added, leaving the set holding the newly reported
				// object.
				if (!mCurrentSpots.add(strongestSpot)) {
					mCurrentSpots.remove(strongestSpot);
					mCurrentSpots.add(strongestSpot);
				}
			}

			if (!mIsMultipleSpotTrackEnabled) {
				synchronized (LOCK_DETECTED_SPOTS) {
					for (Spot.Beacon.Detected spot : mDetectedSpots) {
						if (!spot.equals(strongestSpot)) {
							spot.markExit();
						}
					}
				}
			}
		}

		/**
		 * Returns true only when the beacon qualifies to be reported as strong and differs from
		 * the current strong beacon; the caller broadcasts ACTION_STRONG_BEACON just in that case,
		 * once per change.
		 */
		private boolean resetStrongestBeaconIfRequired(Spot.Beacon.Detected strongestBeacon) {
			//		Weaker Strong beacon should always be discarded in favour of new strong beacon
			if ((strongestBeacon.canReportStrong())
							&& (!mCurrentStrongBeacon.equalsBeacon(strongestBeacon))) {
				//								Marking the previous strongest beacon as a weak beacon
				mCurrentStrongBeacon.markAsWeakBeacon();
				//								Assigning the new strong beacon as current strong beacon
				mCurrentStrongBeacon = strongestBeacon;
				return true;
			}
			return false;
		}
	}

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public ScanService() {
		super("ScanService");
	}

	/**
	 * Starts this service to initialize with the given action and parameters. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	public static void startActionInitialize(Context context) {
		Intent intent = new Intent(context, ScanService.class);
		intent.setAction(ACTION_INITIALIZE);
		context.startService(intent);
	}

	/**
	 * Queues a start for one deployment; settings and beacons travel as parcelable extras and are
	 * merged into the running scan if one exists.
	 */
	static void startActionStart(Context context, long deploymentId, ScanSettings settings, ArrayList<Spot.Beacon.Detected>
			beaconsForMonitoring) {
		Intent intent = new Intent(context, ScanService.class);
		intent.setAction(ACTION_START);
		intent.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
		intent.putExtra(EXTRA_SETTINGS, settings);
		intent.putParcelableArrayListExtra(EXTRA_BEACONS, beaconsForMonitoring);
		context.startService(intent);
	}

	/**
	 * Without a deployment extra the stop ends scanning for every deployment.
	 */
	static void startActionStop(Context context) {
		Intent intent = new Intent(context, ScanService.class);
		intent.setAction(ACTION_STOP);
		context.startService(intent);
	}

	/**
	 * Stops one deployment; scanning continues for the others unless nothing remains to monitor.
	 */
	public static void startActionStop(Context context, long deploymentId, ArrayList<Spot.Beacon.Detected> beaconsForMonitoring) {
		Intent intent = new Intent(context, ScanService.class);
		intent.setAction(ACTION_STOP);
		intent.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
		intent.putParcelableArrayListExtra(EXTRA_BEACONS, beaconsForMonitoring);
		context.startService(intent);
	}

	/**
	 * Intents are handled in arrival order on one worker thread, so a start and stop never
	 * interleave here, though the handler loops and pool threads still run alongside.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent != null) {
				final String action = intent.getAction();

				if (ACTION_INITIALIZE.equals(action)) {
					ScanExecutor.mInstance.resetScanExecutor();

				} else if (ACTION_START.equals(action)) {
					// Defaults to 0 when the extra is absent, the same id used for service-wide
					// events.
					long deploymentId = intent.getLongExtra(EXTRA_DEPLOYMENT_ID, 0);
					ScanSettings scanSettings = intent.getParcelableExtra(EXTRA_SETTINGS);
					ArrayList<Spot.Beacon.Detected> beaconsForMonitoring = intent.getParcelableArrayListExtra(EXTRA_BEACONS);

					ScanExecutor.addScanExecutorConfiguration(deploymentId, scanSettings, beaconsForMonitoring);

					// Power and result modes are global: the values read at the latest start apply
					// to all deployments being scanned.
					mScanPowerMode = Preferences.getPreference(Preferences.KEY_SCAN_POWER_MODE, ScanSettings.SCAN_MODE_DEFAULT);
					mScanResultMode = (int) Preferences.getPreference(Preferences.KEY_SCAN_RESULT_MODE, ScanSettings.RESULT_MODE_DEFAULT);
					handleActionStart(deploymentId);

				} else if (ACTION_STOP.equals(action)) {
					// Presence of the deployment extra decides between a partial stop and a stop
					// of everything.
					if (intent.hasExtra(EXTRA_DEPLOYMENT_ID)) {
						long deploymentId = intent.getLongExtra(EXTRA_DEPLOYMENT_ID, 0);
						ArrayList<Spot.Beacon.Detected> beaconsForMonitoring = intent.getParcelableArrayListExtra(EXTRA_BEACONS);

						ScanExecutor.removeScanExecutorConfiguration(deploymentId, beaconsForMonitoring);

						// When no beacons or no settings remain the whole scan stops; otherwise
						// only this deployment's reported spots get exit events and a stopped
						// event is sent for it alone.
						if (ScanExecutor.mInstance.mBeaconsToMonitor.isEmpty() || ScanExecutor.mInstance.mScanSettings.isEmpty()) {
							handleActionStop(deploymentId);
						} else {
							synchronized (LOCK_CURRENT_SPOTS) {
								for (Spot.Beacon.Detected beacon : ScanExecutor.mInstance.mCurrentSpots) {
									if (deploymentId == beacon.getDeploymentId()) {
										markSpotExitWithBroadcast(beacon);
									}
								}
							}
							sendScanStoppedBroadcast(deploymentId);
						}
					} else {
						handleActionStop(0);
					}
				}
			}
		} catch (Exception e) {
			// Any failure while handling a request is reported as an internal SDK error with
			// deployment 0, since the failing deployment may not be known.
			Logger.printStackTrace(e);
			Intent errorIntent = new Intent(ACTION_FAILED);
			errorIntent.putExtra(Codes.EXTRA, Codes.SDK_INTERNAL_ERROR);
			errorIntent.putExtra(EXTRA_DEPLOYMENT_ID, 0);
			LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
		}
	}

	private void handleActionStart(long deploymentId) {
		// A start while scanning is running only needs the broadcast, because the new deployment's
		// configuration was already merged before this call.
		if (mIsScanningOngoing) {
			Logger.e("ScanService:handleActionStart()", "Scan already started! Merged the scan request to existing scan.");
			sendScanStartedBroadcast(deploymentId);
		} else {
			mIsScanningOngoing = true;
			Logger.i("ScanService", "Start Scan");
			// startScanJob returns false when Bluetooth checks fail; mProcessingStopped stays
			// false while an earlier process loop still has a run pending, which keeps a quick
			// restart from running two loops at once.
			if (startScanJob(deploymentId) && mProcessingStopped) {
				//Only start a new processing cycle when none is pending.
				mProcessingStopped = false;
				// The first cycle runs right here on the worker thread; the runnable then reposts
				// itself to mScanHandler for the following cycles.
				mProcessExecutorRunnable.run();
			}
		}
	}

	/**
	 * Passes error code 0, so scanStopped reports ACTION_STOPPED rather than ACTION_FAILED and
	 * clears all executor state.
	 */
	private void handleActionStop(long deploymentId) {
		if (0 != BluetoothAuthenticator.getInstance().validateBluetooth(this)) {
			scanStopped(0, deploymentId);
			return;
		} else {
			scanStopped(0, deploymentId);
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the service; both the resume loop and the
	 * process loop are posted to it.
	 */
	private Handler mScanHandler = new Handler();

	/**
	 * Repeats every SCAN_FREQUENCY ms while scanning is ongoing; the first run after a stop sets
	 * mProcessingStopped and ends the loop.
	 */
	private Runnable mProcessExecutorRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (mIsScanningOngoing) {
					Logger.i("ScanService", "Process Executor");
					// Reposting before processing keeps the loop alive even when processing
					// throws, because the exception is caught below.
					mScanHandler.postDelayed(mProcessExecutorRunnable, SCAN_FREQUENCY);
					//		Process a snapshot of the detected spots
					List<Spot.Beacon.Detected> scannedBeaconsToProcess = new ArrayList<>();
					// The copy is taken under the lock so pool threads can keep adding sightings
					// while processing iterates without holding it; the beacon objects themselves
					// are still shared.
					synchronized (LOCK_DETECTED_SPOTS) {
						scannedBeaconsToProcess.addAll(ScanExecutor.mInstance.mDetectedSpots);
					}
					processScanResults(scannedBeaconsToProcess);
				} else {
					mProcessingStopped = true;
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}
	};

	/**
	 * Returns false after reporting a failure when Bluetooth is not usable; otherwise makes sure
	 * one resume loop is running and reports the start.
	 */
	private boolean startScanJob(long deploymentId) {
		int bluetoothStatus = BluetoothAuthenticator.getInstance().validateBluetooth(this);

		if (0 != bluetoothStatus) { scanStopped(bluetoothStatus, deploymentId); return false; }

		//	Treat the start of scanning as the last active detection time.
		ScanExecutor.mInstance.mLastActiveDetectionTime = System.currentTimeMillis();

		// mScanCompletelyStopped is true only when no scan window or pause is pending, so posting
		// again here would otherwise run two resume loops.
		if (mScanCompletelyStopped) {
			//Only schedule a new scan cycle when no scan cycle is pending.
			mScanCompletelyStopped = false;
			Logger.i("ScanService", "@ScheduleScan " + ScanExecutor.mInstance.mScanMode + "# NOW");
			mScanHandler.post(mScanResumeRunnable);
		}

		sendScanStartedBroadcast(deploymentId);

		return true;
	}

	/**
	 * Each run opens one scan window; its delayed stop closes the window and reposts this runnable
	 * after the pause, forming the on/off cycle.
	 */
	private Runnable mScanResumeRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// A stop takes effect at the next window boundary, where the flag is set so a
				// later start can post a new loop.
				if (!mIsScanningOngoing) { mScanCompletelyStopped = true; return; }

				int bluetoothStatus = BluetoothAuthenticator.getInstance().validateBluetooth(ScanService.this);

				// A Bluetooth problem found between windows ends scanning with that status code as
				// a failure.
				if (0 != bluetoothStatus) { mScanCompletelyStopped = true; scanStopped(bluetoothStatus, 0); return; }

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					startAdvancedLeScan();
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					startDeprecatedLeScan();
				} else {
					scanStopped(Codes.BT_LE_UNAVAILABLE, 0); return;
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
				mScanCompletelyStopped = true;
			}
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		private void startDeprecatedLeScan() {
			// A new callback is made per window so the delayed stop can pass the same instance to
			// stopLeScan.
			final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
					// Sightings that arrive after a stop request are ignored.
					if (!mIsScanningOngoing) { return; }

					// Parsing and list updates run on the pool rather than on the callback thread.
					ScanExecutor.mInstance.mScanResultProcessorThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								ScanExecutor.mInstance.pushDetectedBeacon(convertToBeacon(scanRecord, rssi));
							} catch (Exception e) {
								Logger.printStackTrace(e);
							}
						}
					});
				}
			};
			Logger.i("startDeprecatedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());
			((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().startLeScan(callback);

			// The window length comes from the current scan mode, which can change between windows
			// as processing upgrades or downgrades it.
			Logger.i("ScanService", "@ScheduleStopScan " + ScanExecutor.mInstance.mScanMode + "# AFTER " + ScanExecutor.mInstance.mScanMode.mScanOnWindow);
			// Closes this window after mScanOnWindow ms using the captured callback.
			mScanHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						Logger.i("stopDeprecatedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());
						((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().stopLeScan(callback);

						if (mIsScanningOngoing) {
							Logger.i("ScanService", "@ScheduleStartScan " + ScanExecutor.mInstance.mScanMode + "# AFTER " + ScanExecutor.mInstance.mScanMode.mScanOffWindow);
							// The pause is never shorter than SCAN_OFF_WINDOW: a mode off window
							// of 500 ms gives a 1000 ms pause, one of 3000 ms gives 3000 ms.
							mScanHandler.postDelayed(mScanResumeRunnable, Math.max(ScanExecutor.mInstance.mScanMode.mScanOffWindow, SCAN_OFF_WINDOW));
						} else {
							// No next window is scheduled, so the loop ends and a later start may
							// post a new one.
							mScanCompletelyStopped = true;
						}
					} catch (Exception e) {
						Logger.printStackTrace(e);
						mScanCompletelyStopped = true;
					}
				}
			}, ScanExecutor.mInstance.mScanMode.mScanOnWindow);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private void startAdvancedLeScan() {
			// Same structure as the legacy path, but with BluetoothLeScanner callbacks that may
			// also deliver batches.
			final ScanCallback callback = new ScanCallback() {
				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
					if (!mIsScanningOngoing) { return; }

					// The super call comes after the stop check, so late results are dropped
					// before any work.
					super.onScanResult(callbackType, result);
					ScanExecutor.mInstance.mScanResultProcessorThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								ScanExecutor.mInstance.pushDetectedBeacon(convertToBeacon(result));
							} catch (Exception e) {
								Logger.printStackTrace(e);
							}
						}
					});
				}

				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
					if (!mIsScanningOngoing) { return; }

					super.onBatchScanResults(results);
					// A batch is parsed on one pool task; an exception in any result ends the rest
					// of that batch.
					ScanExecutor.mInstance.mScanResultProcessorThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								for (android.bluetooth.le.ScanResult result : results) {
									ScanExecutor.mInstance.pushDetectedBeacon(convertToBeacon(result));
								}
							} catch (Exception e) {
								Logger.printStackTrace(e);
							}

						}
					});
				}

				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					Logger.e("onScanFailed", "errorCode " + errorCode);
				}
			};
			Logger.i("startAdvancedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());
			((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner()
					.startScan(prepareScanFilters(), prepareScanSettings(), callback);

			Logger.i("ScanService", "@ScheduleStopScan " + ScanExecutor.mInstance.mScanMode + "# AFTER " + ScanExecutor.mInstance.mScanMode.mScanOnWindow);
			// Stops the scanner with the captured callback after mScanOnWindow ms, then schedules
			// the next window while scanning is ongoing.
			mScanHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						Logger.i("stopAdvancedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());
						((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
								.getBluetoothLeScanner().stopScan(callback);

						if (mIsScanningOngoing) {
							Logger.i("ScanService", "@ScheduleStartScan " + ScanExecutor.mInstance.mScanMode + "# AFTER " + ScanExecutor.mInstance.mScanMode.mScanOffWindow);
							mScanHandler.postDelayed(mScanResumeRunnable, Math.max(ScanExecutor.mInstance.mScanMode.mScanOffWindow, SCAN_OFF_WINDOW));
						} else {
							mScanCompletelyStopped = true;
						}
					} catch (Exception e) {
						Logger.printStackTrace(e);
						mScanCompletelyStopped = true;
					}
				}
			}, ScanExecutor.mInstance.mScanMode.mScanOnWindow);
		}

		// An empty filter list lets the scanner report every advertisement; selection happens in
		// convertToBeacon and pushDetectedBeacon.
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private ArrayList<ScanFilter> prepareScanFilters() {
			ArrayList<ScanFilter> filters = new ArrayList<>();
			return filters;
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private android.bluetooth.le.ScanSettings prepareScanSettings() {
			boolean isResultBatchingSupported = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isOffloadedScanBatchingSupported();
			// Maps the power mode string stored at the latest start to the platform scan mode
			// constant.
			int scanMode = ScanSettings.resolveScanPowerMode(mScanPowerMode);

			// A report delay of 0 makes the platform deliver results one by one through
			// onScanResult rather than in batches.
			return new android.bluetooth.le.ScanSettings.Builder().setScanMode(scanMode).setReportDelay((isResultBatchingSupported ? 0L : 0L)).build();
		}
	};

	/**
	 * A missing scan record or a record too short to parse yields null, which pushDetectedBeacon
	 * ignores.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static Spot.Beacon.Detected convertToBeacon(android.bluetooth.le.ScanResult scanResult) {
		try {
			byte[] scanData = scanResult.getScanRecord().getBytes();
			return convertToBeacon(scanData, scanResult.getRssi());
		} catch (IndexOutOfBoundsException | NullPointerException ex) {
			Logger.printStackTrace(ex);
			return null;
		}
	}

	/**
	 * Reads fields at fixed offsets of the raw advertisement; a record shorter than these offsets
	 * throws IndexOutOfBoundsException, which the caller handles.
	 */
	private static Spot.Beacon.Detected convertToBeacon(byte[] scanData, int rssi) throws NullPointerException, IndexOutOfBoundsException {
		int batteryLevel = 0;
		int major = 0;
		int minor = 0;
		byte txpw;

		// Signals below DEFAULT_THRESHOLD_SIGNAL are dropped before any parsing.
		if (rssi < DEFAULT_THRESHOLD_SIGNAL) { return null; }

		// Both marker bytes at offsets 7 and 8 must match, otherwise the advertisement is not of
		// the expected format and no beacon is made.
		if (!(0x02 == scanData[7] && 0x15 == scanData[8])) { return null; }

		// copyOfRange excludes its end index, so offsets 9 to 24 give the 16 bytes of the UUID.
		byte[] uuidBytes = Arrays.copyOfRange(scanData, 9, 25);
		UUID uuid = Utilities.getGuidFromByteArray(uuidBytes);

		// Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 reads as 255.
		batteryLevel = (scanData[25] & 0xFF);
		major = scanData[26] & 0xFF;
		// Major is a single byte, while minor is two bytes high byte first: bytes 0x01 and 0x02
		// give 256 + 2 = 258.
		minor = (((scanData[27] & 0xFF) << 8) + (scanData[28] & 0xFF));
		txpw = (byte) ((scanData[29] & 0xFF) - 256);

		// A UUID string has four hyphens, so splitting this id on "-" gives seven parts: the five
		// UUID groups, then major and minor.
		String deviceId = uuid.toString() + "-" + major + "-" + minor;

		Logger.i("RawBeacon", "[" + rssi + "]" + deviceId);
		Spot.Beacon.Detected beacon = new Spot.Beacon.Detected();
		beacon.generateBeaconObject(deviceId, deviceId.split("-"));
		beacon.setLastFoundRssi(rssi);
		// The found time set here is what processing compares against SCAN_FREQUENCY to decide
		// whether a beacon is current.
		beacon.setLastFoundTime(System.currentTimeMillis());
		beacon.setBatteryLevel(batteryLevel);

		return beacon;
	}

	/**
	 * Clearing mIsScanningOngoing makes both handler loops and the radio callbacks wind down on
	 * their next run.
	 */
	private void scanStopped(int errorCode, long deploymentId) {
		mIsScanningOngoing = false;

		// Every spot with a reported entry gets an exit event before the stop or failure is
		// announced.
		synchronized (LOCK_CURRENT_SPOTS) {
			for (Spot.Beacon.Detected beacon : ScanExecutor.mInstance.mCurrentSpots) {
				markSpotExitWithBroadcast(beacon);
			}
		}
		// A zero code means a requested stop and sends ACTION_STOPPED; any other code is sent as
		// ACTION_FAILED with that code.
		if (0 == errorCode) {
			sendScanStoppedBroadcast(deploymentId);
		} else {
			final Intent intent = new Intent(ACTION_FAILED);
			intent.putExtra(Codes.EXTRA, errorCode);
			intent.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

		// Reset comes last because the exit loop above still iterates over the current spots.
		ScanExecutor.mInstance.resetScanExecutor();
	}

	/**
	 * Runs once per cycle on a snapshot: picks the strongest recent beacon, reports exits, batch
	 * results and scan mode changes, then decides whether the strongest beacon yields an entry,
	 * exit-entry or zone change event.
	 */
	private void processScanResults(List<Spot.Beacon.Detected> scannedBeacons) {
		mIsMultipleSpotTrackEnabled = Preferences.getPreference(Preferences.KEY_MULTIPLE_SPOT_TRACK, IS_MULTIPLE_SPOT_TRACK_ENABLED);

		// Placeholder; only a real beacon chosen in the loop makes the positive found time checked
		// after the loop.
		Spot.Beacon.Detected strongestBeacon = new Spot.Beacon.Detected();
		long currentMillis = System.currentTimeMillis();
		ScanSettings scanSettings;

		Logger.e("processScanResults", "Started #" + scannedBeacons.size());

		SpotList scanResult = new SpotList();

		for (Spot.Beacon.Detected scannedBeacon : scannedBeacons) {
			scanSettings = ScanExecutor.mInstance.mScanSettings.get(scannedBeacon.getDeploymentId());

			// A beacon whose deployment has no settings is pruned from monitoring and left out of
			// this cycle.
			if (null == scanSettings) {
				synchronized (LOCK_DETECTED_SPOTS) {
					ScanExecutor.mInstance.mBeaconsToMonitor.removeBeacon(scannedBeacon);
				}
				continue;
			}

			// With the time now at 10,000 and a beacon last alive at 9,300, 700 < 1000, so the
			// beacon counts as seen in the last cycle.
			boolean isFoundInLastScanCycle = ((currentMillis - scannedBeacon.getLastAliveTime()) < SCAN_FREQUENCY);
			// Signal must exceed the deployment's far threshold: with a threshold of -80, RSSI -70
			// passes and -85 does not.
			boolean haveCutOffFarSignal = scannedBeacon.getLastFoundRssi() > scanSettings.signalFar;
			boolean isStronger = scannedBeacon.getLastFoundRssi() > strongestBeacon.getLastFoundRssi();

			// Only a recent beacon that beats the far threshold and every earlier candidate
			// becomes the strongest.
			if (isFoundInLastScanCycle && haveCutOffFarSignal && isStronger) {
				strongestBeacon = scannedBeacon;
			}

			// Exit is checked for every beacon, recent or not, against the deployment's minOut.
			if (scannedBeacon.canReportExit(currentMillis, scanSettings.minOut)) {
				markSpotExitWithBroadcast(scannedBeacon);
			}

			// After more than SCAN_CYCLE_OPTIMUM ms unseen, the beacon's accumulated in-duration
			// starts over.
			if ((currentMillis - scannedBeacon.getLastAliveTime()) > SCAN_CYCLE_OPTIMUM) {
				scannedBeacon.resetInDuration();
			}

			if (isFoundInLastScanCycle) {
				scanResult.add(scannedBeacon);
			}
		}

		// In batch mode all beacons seen in the last cycle go out in one broadcast, even an empty
		// list.
		if (ScanSettings.RESULT_MODE_BATCH == mScanResultMode) {
			ArrayList<BPDevice> scanResultFormatted = new ArrayList<>();
			for (Spot.Beacon.Detected device : scanResult) {
				scanResultFormatted.add(device.deliverable());
			}

			Intent intent = new Intent(ACTION_SCAN_RESULT);
			intent.putParcelableArrayListExtra(Spot.Beacon.EXTRA_LIST, scanResultFormatted);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			Logger.i("processScanResults", "Found in last cycle (cached) #" + scanResultFormatted.size());
		}

		// A cycle with no recent beacon downgrades the scan mode once more than the mode's down
		// duration has passed since the last active detection; as that time is not advanced by a
		// downgrade, later empty cycles compare against it using each new mode's own down
		// duration.
		if (scanResult.isEmpty()) {
			//		If no beacon was found within the scan mode's down duration, downgrade the scan mode
			long lastActiveBefore = (currentMillis - ScanExecutor.mInstance.mLastActiveDetectionTime);
			Logger.e("lastActiveBefore", "#" + lastActiveBefore);
			if ((0 != ScanExecutor.mInstance.mLastActiveDetectionTime) && (lastActiveBefore > ScanExecutor.mInstance.mScanMode.mScanModeDownDuration)) {
				ScanExecutor.mInstance.mScanMode = ScanExecutor.mInstance.mScanMode.downgrade();
			}
		} else {
			// Any recent beacon restores the scan mode and restarts the inactivity count.
			ScanExecutor.mInstance.mLastActiveDetectionTime = currentMillis;
			ScanExecutor.mInstance.mScanMode = ScanExecutor.mInstance.mScanMode.reset();
		}


		if (strongestBeacon.getLastFoundTime() > 0) {
			// Settings for this deployment were non-null when the beacon was chosen in the loop.
			scanSettings = ScanExecutor.mInstance.mScanSettings.get(strongestBeacon.getDeploymentId());

			currentMillis = System.currentTimeMillis();
			strongestBeacon.found(currentMillis);

			//	Picking only the strongest beacon from the list of all the beacons found in the last cycle
			boolean isNewStrongBeaconReset = ScanExecutor.mInstance.resetStrongestBeaconIfRequired(strongestBeacon);
			if (isNewStrongBeaconReset) {
				//				Notifying the user about the new strong beacon
				Intent intent = new Intent(ACTION_STRONG_BEACON);
				intent.putExtra(Spot.Beacon.EXTRA1, strongestBeacon.deliverable());
				LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
			}

			// Entry events are considered only after the beacon has met the deployment's minIn.
			if (strongestBeacon.canReportEntry(scanSettings.minIn)) {
				boolean canReportEntry = false;
				boolean minFoundReEntry = false;
				boolean spotSwitchReEntry = false;
				boolean zoneChanged = false;

				// A beacon with no reported entry is reported straight away; otherwise one of the
				// re-entry rules must allow it.
				if (!strongestBeacon.isReportedEntry()) {
					canReportEntry = true;
				} else {
					//	Already reported entry; check whether it may be reported again
					if (strongestBeacon.canReportEntryAgain(currentMillis, scanSettings.minFound)) {
						canReportEntry = true;
						minFoundReEntry = true;
					}

					if (!minFoundReEntry) {
						// Next tried in order: a come-back relative to the current spot, a range
						// change of the current spot after minSwitchTime, or the current spot
						// simply seen again.
						if (strongestBeacon.canReportComeBack(ScanExecutor.mInstance.mCurrentSpot, currentMillis, scanSettings.minFound)) {
							canReportEntry = true;
							spotSwitchReEntry = true;
						} else if (strongestBeacon.equals(ScanExecutor.mInstance.mCurrentSpot) && strongestBeacon.canReportRangeSwitch(ScanExecutor.mInstance.mCurrentSpot.getRange(), scanSettings.minSwitchTime)) {
							canReportEntry = true;
							zoneChanged = true;
						} else if (strongestBeacon.equals(ScanExecutor.mInstance.mCurrentSpot)) {
							//		If the device is not moving amplify(increase count) corresponding in devices found for the respective beacon
							ScanExecutor.mInstance.mCurrentSpot.amplify();
							// The current spot seen again without a change only strengthens its
							// count and ends the cycle with no event.
							return;
						}
					}
				}

				if (canReportEntry) {
					strongestBeacon.resetInDuration();

					// A spot switch needs an existing current spot (a non-zero found time) that
					// differs from the strongest beacon, and is ignored when multiple spot
					// tracking is on.
					boolean isSpotSwitchRequired = 0 != ScanExecutor.mInstance.mCurrentSpot.getLastFoundTime() && !ScanExecutor.mInstance.mCurrentSpot.equals(strongestBeacon);
					isSpotSwitchRequired &= !mIsMultipleSpotTrackEnabled;//If flag is on, set to false
					Intent intent;
					// Because of short-circuiting, weaken() on the current spot is called only
					// when no zone change happened and a switch is required; a weakened current
					// spot or a come-back yields exit-entry.
					if (!zoneChanged && isSpotSwitchRequired && ScanExecutor.mInstance.mCurrentSpot.weaken() ||
							!zoneChanged && isSpotSwitchRequired && spotSwitchReEntry) {
						intent = new Intent(ACTION_SPOT_EXIT_ENTRY);
						intent.putExtra(Spot.Beacon.EXTRA1, strongestBeacon.deliverable());
						intent.putExtra(Spot.Beacon.EXTRA2, ScanExecutor.mInstance.mCurrentSpot.deliverable());
						LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
						strongestBeacon.reportedEntry(currentMillis);
						ScanExecutor.mInstance.resetOtherBeacons(strongestBeacon);
					} else if (!zoneChanged && !isSpotSwitchRequired) {
						intent = new Intent(ACTION_SPOT_ENTRY);                //		Notifying the user about the new spot
						intent.putExtra(Spot.Beacon.EXTRA1, strongestBeacon.deliverable());
						LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
						strongestBeacon.reportedEntry(currentMillis);
						ScanExecutor.mInstance.resetOtherBeacons(strongestBeacon);
					} else if (zoneChanged) {
						//		If zone is changed, only this event is reported and ACTION_SPOT_ENTRY will not be raised
						intent = new Intent(ACTION_SPOT_ZONE_CHANGE);
						intent.putExtra(Spot.Beacon.EXTRA1, strongestBeacon.deliverable());
						LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
						strongestBeacon.reportedRangeSwitch();
					}
				}
			}
		}
		Logger.e("processScanResults", "Completed");
	}

	/**
	 * The exit is broadcast only when markExit returns true.
	 */
	private void markSpotExitWithBroadcast(Spot.Beacon.Detected beacon) {
		if (beacon.markExit()) {
			Intent intent = new Intent(ACTION_SPOT_EXIT);
			intent.putExtra(Spot.Beacon.EXTRA1, beacon.deliverable());
			LocalBroadcastManager.getInstance(ScanService.this).sendBroadcast(intent);
		}
	}

	/**
	 * Announces that scanning is running for the given deployment, also when the request was
	 * merged into a running scan.
	 */
	private void sendScanStartedBroadcast(long deploymentId) {
		final Intent broadcastActionStart = new Intent(ACTION_STARTED);
		broadcastActionStart.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastActionStart);
	}

	/**
	 * Sent for a full stop and for a partial stop of one deployment while others keep scanning.
	 */
	private void sendScanStoppedBroadcast(long deploymentId) {
		final Intent broadcastActionStop = new Intent(ACTION_STOPPED);
		broadcastActionStop.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastActionStop);
	}
}
