/*
 * Converts between configuration JSON, BPConfiguration and SpotList, and stores configurations
 * through Preferences. build checks the JSON and fills a new BPConfiguration. buildJson goes the
 * other way: it writes time values divided by 1000 and nests the settings under a configuration
 * object beside the device array and the top-level fields. buildDeviceList turns a devices array
 * into Spot.Beacon.Detected entries and drops entries that fail buildBeacon's checks.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.text.TextUtils;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigurationBuilder {

    private ConfigurationBuilder(){}

    /**
     * Throws ConfigurationError for a null JSON; missing keys do not fail here but are filled with
     * defaults by buildScanSettings.
     */
    static BPConfiguration build(JSONObject configurationJson) throws BeaconPlusError {
        validateConfigValues(configurationJson);

        BPConfiguration configurationEntity = new BPConfiguration();
        configurationEntity.buildScanSettings(configurationJson);

        return configurationEntity;
    }

    private static void validateConfigValues(JSONObject configJson) throws BeaconPlusError{
        if(null == configJson){
            throw new ConfigurationError(Codes.CONFIG_JSON_NULL);
        }

        boolean isAllKeysPresent = configJson.has(BPConfiguration.KEYS.MIN_IN);
        isAllKeysPresent &= configJson.has(BPConfiguration.KEYS.MIN_OUT);
        isAllKeysPresent &= configJson.has(BPConfiguration.KEYS.MIN_FOUND);
        isAllKeysPresent &= configJson.has(BPConfiguration.KEYS.MIN_LOST);
        isAllKeysPresent &= configJson.has(BPConfiguration.KEYS.THRESHOLD_SIGNAL);
        isAllKeysPresent &= configJson.has(BPConfiguration.KEYS.SIGNAL_FAR);
        isAllKeysPresent &= configJson.has(BPConfiguration.KEYS.SIGNAL_MEDIUM);
        isAllKeysPresent &= configJson.has(BPConfiguration.KEYS.SIGNAL_SHORT);

        boolean haveValidSettingValues = configJson.optInt(BPConfiguration.KEYS.MIN_IN) > 0;
        haveValidSettingValues &= configJson.optInt(BPConfiguration.KEYS.MIN_OUT) > 0;
        haveValidSettingValues &= configJson.optInt(BPConfiguration.KEYS.MIN_FOUND) > 0;
        haveValidSettingValues &= configJson.optInt(BPConfiguration.KEYS.MIN_LOST) > 0;
        haveValidSettingValues &= configJson.optInt(BPConfiguration.KEYS.THRESHOLD_SIGNAL) < 0;
        haveValidSettingValues &= configJson.optInt(BPConfiguration.KEYS.SIGNAL_SHORT) < 0;
        haveValidSettingValues &= configJson.optInt(BPConfiguration.KEYS.SIGNAL_MEDIUM) < 0;
        haveValidSettingValues &= configJson.optInt(BPConfiguration.KEYS.SIGNAL_FAR) < 0;

        if(isAllKeysPresent && haveValidSettingValues){
            return;
        }
    }

    private static void saveConfiguration(long deploymentId, JSONObject configurationJson){
        Preferences.saveConfiguration(deploymentId, configurationJson.toString());
    }

    /**
     * Conversion errors from buildJson propagate, and nothing is saved in that case.
     */
    static void saveConfiguration(long deploymentId, BPConfiguration configurationEntity) throws BeaconPlusError {
        JSONObject configurationJson = buildJson(configurationEntity);
        saveConfiguration(deploymentId, configurationJson);
    }

    static void removeConfiguration(long deploymentId){
        Preferences.removeConfiguration(deploymentId);
    }

    static BPConfiguration getConfiguration() throws BeaconPlusError {
        // Falls back to an empty object, which build turns into default timings and signals with
        // thresholdSignal left at 0.
        String jsonString =  Preferences.getPreference(Preferences.KEY_CONFIG_JSON_STRING, "{}");
        try {
            return build(new JSONObject(jsonString));
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            throw new ConfigurationError(Codes.CONFIG_ERROR_PARSING_JSON_INTO_ENTITY);
        }
    }

    private static JSONObject buildJson(BPConfiguration configurationEntity) throws BeaconPlusError {
        if(null == configurationEntity){
            throw new ConfigurationError(Codes.CONFIG_ENTITY_NULL);
        }

        JSONObject parentJson = new JSONObject();
        JSONObject configurationJson = new JSONObject();
        JSONArray deviceArray = new JSONArray();

        try{
            // configuration
            configurationJson.put(BPConfiguration.KEYS.MIN_IN, configurationEntity.getMinIn()/1000);
            // Dividing by 1000 undoes the scaling in buildScanSettings with integer truncation;
            // for example a minOut of 30000 is written as 30, and 1500 would become 1.
            configurationJson.put(BPConfiguration.KEYS.MIN_OUT, configurationEntity.getMinOut()/1000);
            configurationJson.put(BPConfiguration.KEYS.MIN_FOUND, configurationEntity.getMinFound()/1000);
            configurationJson.put(BPConfiguration.KEYS.MIN_LOST, configurationEntity.getMinLost()/1000);
            configurationJson.put(BPConfiguration.KEYS.SYNC_INTERVAL, configurationEntity.getSyncInterval()/1000);
            configurationJson.put(BPConfiguration.KEYS.LOG_SYNC_INTERVAL, configurationEntity.getLogSyncInterval()/1000);
            // Signal values are written unchanged, since buildScanSettings does not scale them.
            configurationJson.put(BPConfiguration.KEYS.THRESHOLD_SIGNAL, configurationEntity.getThresholdSignal());
            configurationJson.put(BPConfiguration.KEYS.SIGNAL_FAR, configurationEntity.getSignalFar());
            configurationJson.put(BPConfiguration.KEYS.SIGNAL_MEDIUM, configurationEntity.getSignalMedium());
            configurationJson.put(BPConfiguration.KEYS.SIGNAL_SHORT, configurationEntity.getSignalShort());

            // devices
            SpotList deviceList = configurationEntity.getSpotListInternal();
            // Each device is written with its id string, spot id, spot name and type, the same
            // four keys buildBeacon reads.
            for (Spot.Beacon.Detected device : deviceList) {
                JSONObject arrayObject = new JSONObject();
                arrayObject.put(BPConfiguration.KEYS.DEVICE_ID, device.idString);
                arrayObject.put(BPConfiguration.KEYS.SPOT_ID, device.spotId);
                arrayObject.put(BPConfiguration.KEYS.SPOT_NAME, device.spotName);
                arrayObject.put(BPConfiguration.KEYS.DEVICE_TYPE, device.type);
                deviceArray.put(arrayObject);
            }

            // add all of them to parent
            parentJson.put(BPConfiguration.KEYS.CONFIGURATION, configurationJson);
            parentJson.put(BPConfiguration.KEYS.DEVICES, deviceArray);
            // These four go at the top level rather than inside the configuration object; a null
            // string value leaves its key out of the JSON.
            parentJson.put(BPConfiguration.KEYS.LOG_SERVER_URL,configurationEntity.getLogServerURL());
            parentJson.put(BPConfiguration.KEYS.UPLOAD_TOKEN,configurationEntity.getUploadToken());
            parentJson.put(BPConfiguration.KEYS.SCAN_MODE, configurationEntity.getScanMode());
            parentJson.put(BPConfiguration.KEYS.SCAN_RESULT_MODE, configurationEntity.getScanResultMode());

        } catch(JSONException exception){
            Logger.printStackTrace(exception);
            throw new ConfigurationError(Codes.CONFIG_ERROR_PARSING_ENTITY_INTO_JSON);
        }

        return parentJson;
    }

    private static Spot.Beacon.Detected buildBeacon(long deploymentId, JSONObject deviceJson) {
        Spot.Beacon.Detected device = null;
        if (null != deviceJson) {
            String deviceId = deviceJson.optString(BPConfiguration.KEYS.DEVICE_ID);
            String spotId = deviceJson.optString(BPConfiguration.KEYS.SPOT_ID);
            String spotName = deviceJson.optString(BPConfiguration.KEYS.SPOT_NAME);
            int type = deviceJson.optInt(BPConfiguration.KEYS.DEVICE_TYPE);

            // Returns null for a null object or an invalid entry: the deployment id must be
            // positive, spotId and spotName non-empty, and deviceId must split on '-' into exactly
            // Spot.DEVICE_ID_SEGMENTS parts. A missing deviceId reads as an empty string, which
            // splits into one part.
            String[] idSegments =  deviceId.split("-");
            if (0 >= deploymentId || TextUtils.isEmpty(spotId)
                    || TextUtils.isEmpty(spotName) || Spot.DEVICE_ID_SEGMENTS != idSegments.length) {
                return null;
            }

            device = new Spot.Beacon.Detected();
            device.generateBeaconObject(deviceId, idSegments);
            device.buildSpot(deploymentId, spotId, spotName, type);
        }

        return device;
    }

    /**
     * devicesListJson must not be null; a missing devices key gives an empty list, and the pager
     * is built from the optional pager object, which may be null.
     */
    static SpotList buildDeviceList(long deploymentId, JSONObject devicesListJson) {
        SpotList deviceList = new SpotList();

        JSONArray devicesArray =  devicesListJson.optJSONArray(BPConfiguration.KEYS.DEVICES);

        // Delegates parsing to the array overload and copies its entries in, so both overloads
        // apply the same filtering.
        deviceList.addAll(ConfigurationBuilder.buildDeviceList(deploymentId, devicesArray));
        deviceList.mPager.build(devicesListJson.optJSONObject("pager"));
        return deviceList;
    }

    /**
     * Entries that are not JSON objects or that fail buildBeacon are skipped, so the result can be
     * shorter than the array; a null array gives an empty list.
     */
    static SpotList buildDeviceList(long deploymentId, JSONArray devicesArray) {
        SpotList deviceList = new SpotList();

        if (null != devicesArray) {
            for (int i = 0; i < devicesArray.length(); i++) {
                JSONObject arrayObject = devicesArray.optJSONObject(i);

                Spot.Beacon.Detected device = buildBeacon(deploymentId, arrayObject);
                if (null != device) {
                    deviceList.add(device);
                }
            }
        }

        return deviceList;
    }
}
