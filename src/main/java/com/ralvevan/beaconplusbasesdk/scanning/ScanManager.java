/*
 * Drives scanning for deployments through ScanService and fans its local broadcasts out to
 * registered ScanNotifier listeners. Start and stop requests go out as ScanService actions;
 * ScanService answers with broadcasts that mScanBroadcastReceiver hands to a single worker thread,
 * which calls the listeners. Two string-set preferences carry state between calls:
 * KEY_ACTIVE_SCANS gains an id when it is reported started (or failed for that one deployment) and
 * loses it when reported stopped, and KEY_SCANS_TO_RESUME holds ids that stopActiveScans parks and
 * resumeActiveScans restarts. The SDK context is read through BeaconPlusManager.getInstance(null),
 * so callers such as the Bluetooth receiver first call BeaconPlusManager.getInstance(context).
 */
package com.ralvevan.beaconplusbasesdk.scanning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.BPConfiguration;
import com.ralvevan.beaconplusbasesdk.configuration.BPDeployment;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.configuration.Spot;
import com.ralvevan.beaconplusbasesdk.logging.LogManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanManager {
    /**
     * Written once under the class lock; volatile lets the unlocked first check in
     * buildSingletonManagerInstance see a fully built instance.
     */
    private static volatile ScanManager mInstance;

    /**
     * Listeners in registration order; every access synchronizes on this list, since registration
     * runs on caller threads while notifications run on the dispatcher thread or the caller of
     * stopActiveScans.
     */
    private final ArrayList<ScanNotifier> notifiers = new ArrayList<>();
    /**
     * A single worker handles broadcasts one at a time in arrival order; e.g. ACTION_STARTED then
     * ACTION_STOPPED for one deployment add and then remove its id from KEY_ACTIVE_SCANS in that
     * order.
     */
    ExecutorService mScanResultDispatcherThreadPool = Executors.newSingleThreadExecutor();

    /**
     * Subscribes the receiver to every action its switch handles; if getting the context or
     * registering throws, the error is only logged and the instance is still built, but it then
     * receives no scan events.
     */
    private ScanManager() {
        try {
            Context context = BeaconPlusManager.getInstance(null).mSdkContext;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ScanService.ACTION_SPOT_ENTRY);
            filter.addAction(ScanService.ACTION_SPOT_EXIT_ENTRY);
            filter.addAction(ScanService.ACTION_SPOT_EXIT);
            filter.addAction(ScanService.ACTION_FAILED);
            filter.addAction(ScanService.ACTION_STOPPED);
            filter.addAction(ScanService.ACTION_STARTED);
            filter.addAction(ScanService.ACTION_STRONG_BEACON);
            filter.addAction(ScanService.ACTION_SCAN_RESULT);
            filter.addAction(ScanService.ACTION_SPOT_ZONE_CHANGE);

            LocalBroadcastManager.getInstance(context).registerReceiver(mScanBroadcastReceiver, filter);
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
    }

    public static ScanManager getInstance() {
        buildSingletonManagerInstance();
        return mInstance;
    }

    /**
     * mInstance is assigned before LogManager is registered and scans are resumed, so the
     * getInstance call nested inside resumeActiveScans passes the unlocked null check and returns
     * this same object instead of building another.
     */
    private static void buildSingletonManagerInstance() {
        if (mInstance == null) {
            synchronized (ScanManager.class) {
                if (mInstance == null) {
                    mInstance = new ScanManager();
                    mInstance.registerCallback(LogManager.getInstance());
                    mInstance.resumeActiveScans();
                }
            }
        }
    }

    /**
     * Ignores null and a listener already in the list (by equals), so registering twice still
     * yields one notification per event.
     */
    public void registerCallback(ScanNotifier callback) {
        synchronized (notifiers) {
            if (callback != null && !notifiers.contains(callback)) {
                notifiers.add(callback);
            }
        }
    }

    /**
     * Null or unknown listeners are ignored; remove takes the first equal entry, the only one
     * since registerCallback keeps entries unique.
     */
    public void unregisterCallback(ScanNotifier callback) {
        synchronized (notifiers) {
            if (callback != null && notifiers.contains(callback)) {
                notifiers.remove(callback);
            }
        }
    }

    /**
     * Starts scanning for the beacons of the given deployment, if its configuration is available
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startScanning(long deploymentId) throws BeaconPlusError {
        Context context = BeaconPlusManager.getInstance(null).mSdkContext;
        BPConfiguration configuration = ConfigurationManager.getInstance().getConfiguration(deploymentId);
        // With no configuration for the id the call does nothing: ScanService is not asked to
        // start and no error is raised.
        if (configuration == null) {
            return;
        }
        ArrayList<Spot.Beacon.Detected> deviceList = new ArrayList<>();
        deviceList.addAll(configuration.getSpotListInternal());
        ScanService.startActionStart(context, deploymentId, configuration, deviceList);
    }

    /**
     * Stops the deployment and also drops it from KEY_SCANS_TO_RESUME, so a later
     * resumeActiveScans, e.g. when Bluetooth comes back on, does not restart a scan the caller
     * ended. KEY_ACTIVE_SCANS changes only once ScanService answers with ACTION_STOPPED.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopScanning(long deploymentId) throws BeaconPlusError {
        stopScanningInternal(deploymentId);
        Set<String> scansToResumePreference = Preferences.getPreference(Preferences.KEY_SCANS_TO_RESUME);
        scansToResumePreference.remove(String.valueOf(deploymentId));
        Preferences.setPreference(Preferences.KEY_SCANS_TO_RESUME, scansToResumePreference);
    }

    /**
     * Sends the stop request without touching KEY_SCANS_TO_RESUME, which lets stopActiveScans park
     * scans for resuming. A missing configuration still sends the stop, with an empty device list.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopScanningInternal(long deploymentId) {
        Context context = BeaconPlusManager.getInstance(null).mSdkContext;
        BPConfiguration configuration = ConfigurationManager.getInstance().getConfiguration(deploymentId);
        ArrayList<Spot.Beacon.Detected> deviceList = new ArrayList<>();
        if (configuration != null) {
            deviceList.addAll(configuration.getSpotListInternal());
        }
        ScanService.startActionStop(context, deploymentId, deviceList);
    }

    /**
     * Initializes ScanService first, then starts each deployment BeaconPlusManager returns;
     * deployments whose configuration is null are skipped without error.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startScanning() throws BeaconPlusError {
        Context context = BeaconPlusManager.getInstance(null).mSdkContext;
        ScanService.startActionInitialize(context);
        List<BPDeployment> deployments = BeaconPlusManager.getInstance(null).getDeployments();
        for (BPDeployment deployment : deployments) {
            BPConfiguration configuration = deployment.getConfiguration();
            if (configuration == null) {
                continue;
            }
            ArrayList<Spot.Beacon.Detected> deviceList = new ArrayList<>();
            deviceList.addAll(configuration.getSpotListInternal());
            ScanService.startActionStart(context, deployment.getDeploymentId(), configuration, deviceList);
        }
    }

    /**
     * Asks ScanService to stop everything in one request; unlike stopScanning(long) it leaves
     * KEY_SCANS_TO_RESUME as it is.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopScanning() {
        Context context = BeaconPlusManager.getInstance(null).mSdkContext;
        ScanService.startActionStop(context);
    }


    /**
     * Restarts the scans stored for resuming, e.g. after the Bluetooth radio or location services
     * are turned back on. This is invoked through
     * {@link com.ralvevan.beaconplusbasesdk.scanning.BaseSDKActionReceiver#onReceive(Context, Intent)}
     * and when the manager is first created.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    void resumeActiveScans() {
        // The stored set is read and the preference cleared before any restart, so a repeated call
        // does not restart the same ids again unless stopActiveScans has parked them anew. Ids
        // that fail to parse or to start, or that have no configuration, are dropped. A restarted
        // id rejoins KEY_ACTIVE_SCANS only when ScanService reports ACTION_STARTED.
        Set<String> scansToResume = Preferences.getPreference(Preferences.KEY_SCANS_TO_RESUME);
        Preferences.setPreference(Preferences.KEY_SCANS_TO_RESUME, new HashSet<String>());
        Logger.i("ScanManager:resumeActiveScans()", "Resuming active scans. #" + scansToResume.size());
        for (String deploymentIdStr : scansToResume) {
            try {
                long deploymentId = Long.parseLong(deploymentIdStr);
                ScanManager.getInstance().startScanning(deploymentId);
            } catch (BeaconPlusError | NumberFormatException ex) {
                Logger.printStackTrace(ex);
            }
        }
    }

    /**
     * Stops all active scans, reporting them as failed with the given error code, and stores
     * them for being resumed later
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    void stopActiveScans(int errorCode) {
        // With nothing active the method returns before writing, leaving any earlier
        // KEY_SCANS_TO_RESUME intact.
        Set<String> scansToStop = Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS);
        if (scansToStop.isEmpty()) {
            return;
        }
        Logger.i("ScanManager:stopActiveScans()", "Stopping active scans. #" + scansToStop.size());
        // Overwrites rather than merges: the resume set becomes exactly the active set. Example:
        // active {"7","9"} and code BT_LE_NOT_TURNED_ON give resume {"7","9"}, one onScanFailure
        // per listener for 7 and for 9, then stop requests for 7 and 9; both ids leave
        // KEY_ACTIVE_SCANS only as each ACTION_STOPPED arrives.
        Preferences.setPreference(Preferences.KEY_SCANS_TO_RESUME, scansToStop);
        for (String deploymentIdStr : scansToStop) {
            try {
                long deploymentId = Long.parseLong(deploymentIdStr);
                // Listeners hear of the failure before the stop is sent, and only for the three
                // codes notifyFailed reacts to; an id that fails to parse is skipped here but
                // stays in the resume set.
                notifyFailed(errorCode, deploymentId);
                ScanManager.getInstance().stopScanningInternal(deploymentId);
            } catch (NumberFormatException ex) {
                Logger.printStackTrace(ex);
            }
        }
    }

    /**
     * Only enqueues each intent on the dispatcher thread, so listener work never runs on the
     * thread delivering the broadcast.
     */
    private final BroadcastReceiver mScanBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mScanResultDispatcherThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Any exception, including one thrown by a listener or a null action in the
                    // switch, ends up here; a listener that throws therefore keeps the listeners
                    // after it from seeing that event.
                    try {

                        Logger.i("ScanManager:mScanBroadcastReceiver", intent.getAction());

                        switch (intent.getAction()) {
                            case ScanService.ACTION_SPOT_ENTRY:
                                BPDevice beaconEntry = intent.getParcelableExtra(Spot.Beacon.EXTRA1);
                                notifySpotEntry(beaconEntry);
                                break;
                            case ScanService.ACTION_SPOT_EXIT_ENTRY:
                                // EXTRA2 goes to exit listeners and EXTRA1 to entry listeners, and
                                // the exit is reported first.
                                BPDevice beaconExit = intent.getParcelableExtra(Spot.Beacon.EXTRA2);
                                beaconEntry = intent.getParcelableExtra(Spot.Beacon.EXTRA1);
                                notifySpotExit(beaconExit);
                                notifySpotEntry(beaconEntry);
                                break;
                            case ScanService.ACTION_SPOT_EXIT:
                                beaconExit = intent.getParcelableExtra(Spot.Beacon.EXTRA1);
                                notifySpotExit(beaconExit);
                                break;
                            case ScanService.ACTION_SPOT_ZONE_CHANGE:
                                beaconEntry = intent.getParcelableExtra(Spot.Beacon.EXTRA1);
                                notifyZoneChange(beaconEntry);
                                break;
                            case ScanService.ACTION_FAILED:
                                // Missing extras default to error 0 and deployment 0; notifyFailed
                                // treats deployment 0 as every id in KEY_ACTIVE_SCANS.
                                int error = intent.getIntExtra(Codes.EXTRA, 0);
                                long deploymentId = intent.getLongExtra(ScanService.EXTRA_DEPLOYMENT_ID, 0);
                                notifyFailed(error, deploymentId);
                                break;
                            case ScanService.ACTION_STOPPED:
                                deploymentId = intent.getLongExtra(ScanService.EXTRA_DEPLOYMENT_ID, 0);
                                notifyStopped(deploymentId);
                                break;
                            case ScanService.ACTION_STARTED:
                                deploymentId = intent.getLongExtra(ScanService.EXTRA_DEPLOYMENT_ID, 0);
                                notifyStarted(deploymentId);
                                break;
                            case ScanService.ACTION_STRONG_BEACON:
                                BPDevice beacon = intent.getParcelableExtra(Spot.Beacon.EXTRA1);
                                notifyStrongBeacon(beacon);
                                break;
                            case ScanService.ACTION_SCAN_RESULT:
                                ArrayList<BPDevice> beaconList = intent.getParcelableArrayListExtra(Spot.Beacon.EXTRA_LIST);
                                notifyScanResult(beaconList);
                                break;

                        }

                    } catch (Exception ex) {
                        Logger.printStackTrace(ex);
                    }
                }

                private void notifySpotEntry(BPDevice beacon) {
                    synchronized (notifiers) {
                        // Nulls are purged and listeners called under the list lock, so
                        // registration cannot change the list mid-loop.
                        notifiers.removeAll(Collections.singleton(null));
                        for (ScanNotifier callback : notifiers) {
                            callback.onSpotEntry(beacon);
                        }
                    }
                }

                private void notifyZoneChange(BPDevice beacon) {
                    synchronized (notifiers) {
                        notifiers.removeAll(Collections.singleton(null));
                        for (ScanNotifier callback : notifiers) {
                            callback.onZoneChanged(beacon);
                        }
                    }
                }

                private void notifySpotExit(BPDevice beacon) {
                    synchronized (notifiers) {
                        notifiers.removeAll(Collections.singleton(null));
                        for (ScanNotifier callback : notifiers) {
                            callback.onSpotExit(beacon);
                        }
                    }
                }

                private void notifyStrongBeacon(BPDevice beacon) {
                    synchronized (notifiers) {
                        notifiers.removeAll(Collections.singleton(null));
                        for (ScanNotifier callback : notifiers) {
                            callback.onFoundBeacon(beacon);
                        }
                    }
                }

                // The list from the intent is passed on as is, which is null when the extra is
                // absent.
                private void notifyScanResult(ArrayList<BPDevice> beaconList) {
                    synchronized (notifiers) {
                        notifiers.removeAll(Collections.singleton(null));
                        for (ScanNotifier callback : notifiers) {
                            callback.onScanResult(beaconList);
                        }
                    }
                }
            });
        }
    };

    /**
     * Removes the id from KEY_ACTIVE_SCANS before telling listeners. Example: active {"7","9"} and
     * ACTION_STOPPED for 9 leave {"7"}.
     */
    private void notifyStopped(long deploymentId) {
        Set<String> scansToStop = Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS);
        scansToStop.remove(String.valueOf(deploymentId));
        Preferences.setPreference(Preferences.KEY_ACTIVE_SCANS, scansToStop);
        synchronized (notifiers) {
            notifiers.removeAll(Collections.singleton(null));
            for (ScanNotifier callback : notifiers) {
                callback.onStopScanning(deploymentId);
            }
        }
    }

    /**
     * Records the id in KEY_ACTIVE_SCANS, where stopActiveScans and getActiveScans find it; a
     * repeated ACTION_STARTED still leaves one copy, as the preference is a set.
     */
    private void notifyStarted(long deploymentId) {
        Set<String> scansToStart = Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS);
        scansToStart.add(String.valueOf(deploymentId));
        Preferences.setPreference(Preferences.KEY_ACTIVE_SCANS, scansToStart);
        synchronized (notifiers) {
            notifiers.removeAll(Collections.singleton(null));
            for (ScanNotifier callback : notifiers) {
                callback.onStartScanning(deploymentId);
            }
        }
    }

    /**
     * Reacts only to the Bluetooth-off, location-permission and location-off codes; any other code
     * returns without notifying anyone or touching preferences.
     */
    private void notifyFailed(int errorCode, long deploymentId) {
        Set<Long> deploymentIds = new HashSet<>();
        if (Codes.BT_LE_NOT_TURNED_ON == errorCode ||
                Codes.LOC_PERMISSION_DENIED == errorCode ||
                Codes.LOC_NOT_TURNED_ON == errorCode) {
            if (0 == deploymentId) {
                // Example: active {"7","x","9"} with two listeners gives a logged parse error for
                // "x" and four onScanFailure calls, two per listener. With no active scans nobody
                // is notified.
                Set<String> scansFetched = Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS);
                // Since there is no deployment id, assume it is a bluetooth off error and call the failure listener with all deployments mentioned in the ACTIVE SCANS preference
                for (String deploymentIdStr : scansFetched) {
                    try {
                        deploymentIds.add(Long.parseLong(deploymentIdStr));
                    } catch (NumberFormatException ex) {
                        Logger.printStackTrace(ex);
                    }
                }
            } else {
                // Call the error method for this particular deploymentId and add it to ACTIVE SCANS
                deploymentIds.add(deploymentId);
                // Keeping the failed id in KEY_ACTIVE_SCANS means getActiveScans reports it and
                // the next stopActiveScans parks it for resuming.
                Set<String> scansToStart = Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS);
                scansToStart.add(String.valueOf(deploymentId));
                Preferences.setPreference(Preferences.KEY_ACTIVE_SCANS, scansToStart);
            }
            synchronized (notifiers) {
                // One ScanError object is shared by every call; each listener receives all
                // affected ids before the next listener is called.
                ScanError error = new ScanError(errorCode);
                notifiers.removeAll(Collections.singleton(null));
                for (ScanNotifier callback : notifiers) {
                    for (long depId : deploymentIds) {
                        callback.onScanFailure(error, depId);
                    }
                }
            }
        }
    }

    /**
     * Return the list of deploymentIds which have ongoing scans
     *
     * @return List of deployment ids
     */
    public List<Long> getActiveScans() {
        // The Set collapses entries with the same numeric value, so "7" and "07" count once, and
        // unparsable entries are logged and left out. The list order follows the HashSet and is
        // not stable; no active scans gives an empty list.
        Set<Long> deploymentIds = new HashSet<>();
        Set<String> scansFetched = Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS);
        for (String deploymentIdStr : scansFetched) {
            try {
                deploymentIds.add(Long.parseLong(deploymentIdStr));
            } catch (NumberFormatException ex) {
                Logger.printStackTrace(ex);
            }
        }
        return new ArrayList<>(deploymentIds);
    }
}
