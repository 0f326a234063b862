/*
 * Keeps one configuration per deployment id in memory and manages the sync jobs and callbacks
 * around that data. The configurations come either from copies saved in preferences or from a
 * network fetch. A fetch goes out through ConfigurationApiManager with this object as the internal
 * callback. The received JSON is turned into configurations, each deployment gets a log upload job
 * and a config sync job, and then every registered callback is told of success or failure.
 * Callbacks are counted per registration and dropped once their count runs out; removing or
 * clearing deployments also cancels their jobs and stops scans.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.logging.LogManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationManager implements InternalConfigurationCallback {

  private static final String TAG = "ConfigurationManager";

  /**
   * Volatile so the double-checked creation in buildSingletonManagerInstance publishes the
   * finished reference to other threads.
   */
  private static volatile ConfigurationManager mInstance = null;

  //Callbacks
  private final ArrayList<ConfigurationCallback> configurationCallbacks = new ArrayList<>();
  /**
   * Pending notification count per callback, keyed by hashCode: each registration adds one, each
   * success or error notification takes one, and at zero the callback leaves the list. A callback
   * registered twice therefore hears two results before it is removed.
   */
  private final Map<Integer, Integer> configurationCallbacksCounter = new HashMap<>();

  //Google firebase jobdispatcher for config sync update
  private FirebaseJobDispatcher firebaseJobDispatcher;

  // BeaconPlus Deployment Configurations
  protected final HashMap<Long, BPConfiguration> mConfiguration = new HashMap<>();

  private ConfigurationManager() {
    super();
  }

  /**
   * Get Instance
   *
   * @param configurationCallback - Configuration events callback
   */
  public static ConfigurationManager getInstance(ConfigurationCallback configurationCallback) {
    // Registers on every call, so passing the same callback to several calls raises its count each
    // time rather than adding a duplicate.
    getInstance();
    mInstance.registerCallback(configurationCallback);
    return mInstance;
  }

  public static ConfigurationManager getInstance() {
    buildSingletonManagerInstance();
    return mInstance;
  }

  /**
   * Double-checked locking: the first check skips the lock once the instance exists, and the
   * second stops two threads that both saw null from each creating one. The dispatcher is built
   * from the SDK context held by BeaconPlusManager.
   */
  private static void buildSingletonManagerInstance() {
    if (mInstance == null) {
      synchronized (ConfigurationManager.class) {
        if (mInstance == null) {
          mInstance = new ConfigurationManager();
          Context context = BeaconPlusManager.getInstance(null).mSdkContext;
          mInstance.firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        }
      }
    }
  }

  public void initConfigValuesIfNeeded(Context context) {
    // Runs only when nothing is loaded yet, so a later call does not rebuild from storage over
    // configurations already in memory.
    if (mInstance.mConfiguration.size() == 0) {
      JSONArray deploymentIds = Preferences.getPreference(Preferences.KEY_DEPLOYMENT_IDS, new JSONArray());
      for (int deploymentCount = 0; deploymentCount < deploymentIds.length(); deploymentCount++) {
        // optLong gives 0 for an entry that is not a number.
        long deploymentId = deploymentIds.optLong(deploymentCount);
        JSONObject configJson = Preferences.fetchConfiguration(context, deploymentId);
        try {
          // Passing true marks this as a cached copy so it is not written back; a null or invalid
          // saved entry throws, is logged, and the remaining ids still load.
          mInstance.addDeploymentConfigurationFromApp(deploymentId, configJson, true);
        } catch (BeaconPlusError beaconPlusError) {
          Logger.printStackTrace(beaconPlusError);
        }
      }
    }
  }

  /**
   * Register configuration callbacks
   *
   * @param configurationCallback Configuration sync done/error callback
   */
  void registerCallback(@Nullable ConfigurationCallback configurationCallback) {
    synchronized (configurationCallbacks) {
      if (null != configurationCallback) {
        if (!configurationCallbacks.contains(configurationCallback)) {
          configurationCallbacks.add(configurationCallback);
          configurationCallbacksCounter.put(configurationCallback.hashCode(), 1);
        } else {
          // A contained callback already got its count entry on first registration, so it is
          // incremented here, for example from 1 to 2.
          int existingCallbackCounter = configurationCallbacksCounter.get(configurationCallback.hashCode());
          configurationCallbacksCounter.put(configurationCallback.hashCode()
              , ++existingCallbackCounter);
        }
      }
    }
  }

  /**
   * UnRegister configuration callbacks
   *
   * @param configurationCallback Configuration sync done/error callback
   */
  void unregisterCallback(ConfigurationCallback configurationCallback) {
    synchronized (configurationCallbacks) {
      if (configurationCallback != null && configurationCallbacks.contains(configurationCallback)) {
        // Removes the callback from the list at once, whatever its pending count.
        configurationCallbacks.remove(configurationCallback);
      }
    }
  }

  /**
   * Make configuration fetch network call
   *
   * @param deploymentIds List of deployment ids separated by comma
   */
  public void fetchConfiguration(String deploymentIds) {
    // Passes this object as the InternalConfigurationCallback that receives the result.
    ConfigurationApiManager.getInstance().getConfiguration(this, deploymentIds);
  }

  /**
   * After getting configuration JSON data, build a configuration for each deployment
   * and schedule its sync jobs
   *
   * @param result Received configuration JSON
   */
  @Override
  public void onConfigurationJsonReceived(JSONObject result) {
    try {
      JSONObject configJson = result.optJSONObject(BPConfiguration.KEYS.CONFIGS);
      LogManager logManagerInstance = LogManager.getInstance();
      ConfigurationManager configManagerInstance = ConfigurationManager.getInstance();
      // Each key of the configs object is a deployment id in string form, parsed to a long below.
      Iterator<String> iter = configJson.keys();
      while (iter.hasNext()) {
        String deploymentId = iter.next();
        long deploymentIdLong = Long.parseLong(deploymentId);
        BPConfiguration configurationEntity = addDeploymentConfigurationFromApp(deploymentIdLong
            , configJson.optJSONObject(deploymentId));
        //Schedule log and config sync jobs
        logManagerInstance.scheduleLogUploadJob(deploymentIdLong
            , (int) (configurationEntity.getLogSyncInterval() / 1000));
        // Both intervals are divided by 1000 and cast to int to give seconds, for example 900000
        // becomes 900; the config sync job cancels and replaces any earlier one for that
        // deployment.
        configManagerInstance.scheduleConfigSyncJob(deploymentIdLong
            , (int) (configurationEntity.getSyncInterval() / 1000));
      }
      // Success is announced once, after every deployment is stored. If one deployment throws, the
      // loop stops, deployments handled before it stay stored and scheduled, and the callbacks
      // hear only the error.
      onDeviceListSaved();
    } catch (BeaconPlusError beaconPlusError) {
      onConfigurationError(beaconPlusError);
    }
  }

  /**
   * Device-list Saved, This event is called after saving device-list
   */
  @Override
  public void onDeviceListSaved() {
    synchronized (configurationCallbacks) {
      // Drops any null entries before the callbacks are called.
      configurationCallbacks.removeAll(Collections.singleton(null));
      Iterator<ConfigurationCallback> itr = configurationCallbacks.iterator();
      while (itr.hasNext()) {
        ConfigurationCallback callback = itr.next();
        callback.onConfigurationSuccess();
        // Each success uses up one registration, and the callback is removed through the iterator
        // when its count reaches zero; a count of 2 becomes 1 and the callback stays for the next
        // result.
        int existingCallbackCounter = configurationCallbacksCounter.get(callback.hashCode());
        if (--existingCallbackCounter == 0) {
          configurationCallbacksCounter.remove(callback.hashCode());
          itr.remove();
        } else {
          configurationCallbacksCounter.put(callback.hashCode(), existingCallbackCounter);
        }
      }
    }
  }

  /**
   * On error while fetching or building the configuration
   *
   * @param error Configuration error
   */
  @Override
  public void onConfigurationError(BeaconPlusError error) {
    synchronized (configurationCallbacks) {
      // Same counting as onDeviceListSaved, so a failure also uses up one registration of each
      // callback.
      configurationCallbacks.removeAll(Collections.singleton(null));
      Iterator<ConfigurationCallback> itr = configurationCallbacks.iterator();
      while (itr.hasNext()) {
        ConfigurationCallback callback = itr.next();
        callback.onConfigurationFailure(error);
        int existingCallbackCounter = configurationCallbacksCounter.get(callback.hashCode());
        if (--existingCallbackCounter == 0) {
          configurationCallbacksCounter.remove(callback.hashCode());
          itr.remove();
        } else {
          configurationCallbacksCounter.put(callback.hashCode(), existingCallbackCounter);
        }
      }
    }
  }

  /**
   * Add deployment with its configuration, This is for public access
   */
  public BPConfiguration addDeploymentConfigurationFromApp(long deploymentId
      , JSONObject configuration) throws BeaconPlusError {
    // Treats the JSON as fresh, so the built configuration is also saved.
    return addDeploymentConfigurationFromApp(deploymentId, configuration, false);
  }

  /**
   * Add deployment with its configuration - internal use by SDK
   *
   * @param fetchedFromCache true if the configuration was loaded from the saved copy, so it is not saved again
   */
  public BPConfiguration addDeploymentConfigurationFromApp(long deploymentId
      , JSONObject configuration, boolean fetchedFromCache) throws BeaconPlusError {
    // Besides null, a JSON lacking either the configuration object or the devices array falls
    // through to INVALID_CONFIG_JSON at the end.
    if (configuration == null) {
      throw new ConfigurationError(Codes.CONFIG_JSON_NULL);
    } else if (configuration.has(BPConfiguration.KEYS.CONFIGURATION) && configuration.has(BPConfiguration.KEYS.DEVICES)) {
      String logUploadUrl = configuration.optString(BPConfiguration.KEYS.LOG_SERVER_URL);
      String uploadToken = configuration.optString(BPConfiguration.KEYS.UPLOAD_TOKEN);

      // Scan mode and scan result mode go to shared preference keys, not per deployment, so with
      // several deployments the last one processed sets them. An empty string or -1 means absent
      // and leaves the stored value alone.
      String scanMode = configuration.optString(BPConfiguration.KEYS.SCAN_MODE, "");
      if (!TextUtils.isEmpty(scanMode)) {
        Preferences.setPreference(Preferences.KEY_SCAN_POWER_MODE, scanMode);
      }

      int scanResultMode = configuration.optInt(BPConfiguration.KEYS.SCAN_RESULT_MODE, -1);
      if (-1 != scanResultMode) {
        Preferences.setPreference(Preferences.KEY_SCAN_RESULT_MODE, scanResultMode);
      }

      JSONObject configJson = configuration.optJSONObject(BPConfiguration.KEYS.CONFIGURATION);
      BPConfiguration configEntity = ConfigurationBuilder.build(configJson);

      configEntity.logServerURL = logUploadUrl;
      configEntity.uploadToken = uploadToken;

      configEntity.scanMode = scanMode;
      configEntity.scanResultMode = scanResultMode;

      JSONArray deviceArray = configuration.optJSONArray(BPConfiguration.KEYS.DEVICES);
      // Devices are built with the deployment id and appended to the list in the newly built
      // entity.
      SpotList receivedDeviceList = ConfigurationBuilder.buildDeviceList(deploymentId, deviceArray);
      configEntity.bpDeviceList.addAll(receivedDeviceList);
      // Replaces any configuration already held in memory for this id.
      mConfiguration.put(deploymentId, configEntity);

      //Save Configuration
      if (!fetchedFromCache) {
        ConfigurationBuilder.saveConfiguration(deploymentId, configEntity);
      }

      return configEntity;
    }
    throw new ConfigurationError(Codes.INVALID_CONFIG_JSON);
  }

  /**
   * Remove particular Deployment-id & its Configuration
   */
  public boolean removeDeployment(long deploymentId) {
    try {
      // The saved copy is removed even when no configuration is in memory for this id.
      ConfigurationBuilder.removeConfiguration(deploymentId);
      boolean isRemoved = mConfiguration.remove(deploymentId) != null;
      // Scans and jobs are touched only when the id was in the map; any exception on the way is
      // logged and reported as false.
      if (isRemoved) {
        //Cancel any active scans
        if (ScanManager.getInstance().getActiveScans().contains(deploymentId)) {
          ScanManager.getInstance().stopScanning(deploymentId);
        }

        //Cancel schedules
        cancelConfigSyncJob(deploymentId);
        LogManager.getInstance().cancelLogUploadJob(deploymentId);
      }
      return isRemoved;
    } catch (Exception e) {
      Logger.printStackTrace(e);
    }
    return false;
  }

  /**
   * Get Particular DeploymentId configuration
   */
  public BPConfiguration getConfiguration(long deploymentId) {
    return mConfiguration.get(deploymentId);
  }

  /**
   * Get all Deployment-ids with its configuration
   */
  public Map<Long, BPConfiguration> getConfigurations() {
    // Returns the live map, so changes made through it change this manager's state.
    return mConfiguration;
  }

  /**
   * Get all Deployment-ids
   */
  public List<BPDeployment> getDeployments() {
    // Builds a new list on each call, in HashMap iteration order, not the order deployments were
    // added.
    List<BPDeployment> deployments = new ArrayList<>();
    for (Map.Entry<Long, BPConfiguration> configEntry : mConfiguration.entrySet()) {
      deployments.add(new BPDeployment(configEntry.getKey(), configEntry.getValue()));
    }
    return deployments;
  }

  /**
   * Schedule periodic sync of Configuration, Using firebasejob dispatcher
   *
   * @param deploymentId Deployment to sync
   * @param timeInSeconds Sync interval in seconds
   */
  public void scheduleConfigSyncJob(long deploymentId, int timeInSeconds) {
    // Without a dispatcher the call returns quietly and nothing is scheduled.
    if (firebaseJobDispatcher == null) {
      return;
    }
    //Create new Job & schedule it
    String jobTag = ConfigSchedulerJobService.getJobTagForDeployment(deploymentId);
    Logger.i(TAG, "Cancelling job schedule " + jobTag);
    // The old job under the same per-deployment tag is cancelled first, so each deployment has a
    // single config sync job.
    firebaseJobDispatcher.cancel(jobTag);

    Bundle extras = new Bundle();
    // The deployment id travels in the job extras so ConfigSchedulerJobService receives it.
    extras.putLong(BPDeployment.EXTRA_DEPLOYMENT_ID, deploymentId);

    // Recurring, kept across reboots, runs only with a network connection and retries with
    // exponential backoff. The window opens after timeInSeconds and closes ten seconds later, so
    // 3600 gives a window of 3600 to 3610 seconds.
    Job configSyncJob = firebaseJobDispatcher.newJobBuilder()
        .setService(ConfigSchedulerJobService.class)
        .setTag(jobTag)
        .setRecurring(true)
        .setLifetime(Lifetime.FOREVER)
        .setTrigger(Trigger.executionWindow(timeInSeconds, timeInSeconds + 10))
        .setReplaceCurrent(true)
        .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
        .setConstraints(Constraint.ON_ANY_NETWORK)
        .setExtras(extras)
        .build();
    Logger.i(TAG, "Scheduling job " + jobTag + " in time window " + timeInSeconds);
    // mustSchedule throws if the dispatcher cannot schedule the job.
    firebaseJobDispatcher.mustSchedule(configSyncJob);
  }

  /**
   * Cancel config sync job based on deployment id
   */
  public void cancelConfigSyncJob(long deploymentId) {
    if (firebaseJobDispatcher == null) {
      return;
    }
    String jobTag = ConfigSchedulerJobService.getJobTagForDeployment(deploymentId);
    Logger.i(TAG, "Cancelling job schedule " + jobTag);
    firebaseJobDispatcher.cancel(jobTag);
  }

  /**
   * Clears only the in-memory map; saved copies and jobs are left.
   */
  public void clearConfigurationMap() {
    mConfiguration.clear();
  }

  public void clearConfigsAndSchedules() {
    ConfigurationManager configManager = ConfigurationManager.getInstance();
    // Jobs are cancelled before the map is cleared, because the map's keys are the only list of
    // deployment ids used here.
    for (long deploymentIdToCancel : configManager.getConfigurations().keySet()) {
      configManager.cancelConfigSyncJob(deploymentIdToCancel);
      LogManager.getInstance().cancelLogUploadJob(deploymentIdToCancel);
    }
    configManager.clearConfigurationMap();
    // After the per-deployment cleanup, all scanning stops and preferences are reset as a whole.
    ScanManager.getInstance().stopScanning();
    Preferences.clearPreferenceOnInit();
  }
}
