package com.ralvevan.beaconplusbasesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the Shared Preferences SDK is to operate
 */
public class Preferences {

    /**
     * Log Tag
     */
    private static final String TAG = "Preferences";

    /**
     * Contains the shared preferences
     */
    private static volatile SharedPreferences mInstance = null;

    /**
     * Shared pref name
     */
    private static final String PREFERENCE_NAME = "bcnsdk-preferences.pref";

    /**
     * Name of the config file based on the deployment id.
     */
    private final static String PREFERENCE_NAME_CONFIG = "bcnsdk-config-%s.pref";
    /**
     * Key for storing/fetching the config
     */
    public static final String KEY_CONFIG_JSON_STRING = "bcnsdk-config-json";

    /**
     * Key to fetch the DeploymentID preferences
     */
    public static final String KEY_DEPLOYMENT_IDS = "bcnsdk-deployment-ids";

    /**
     * Key for the core API base
     */
    public static final String KEY_CORE_API_BASE = "bcnsdk-core-api-base";

    /**
     * SDK Expiration date (key)
     */
    public static final String KEY_SDK_EXPIRES = "bcnsdk-config-sdk-expires";

    /**
     * Key to check for the active scanning
     */
    public static final String KEY_ACTIVE_SCANS = "bcnsdk-active-scans";

    /**
     * Key to store the list of DeploymentID(s) that were being scanned before the SDK was stopped
     */
    public static final String KEY_SCANS_TO_RESUME = "bcnsdk-scans-to-resume";

    /**
     * Key for SDK mode.
     */
    public static final String KEY_SDK_MODE = "bcnsdk-mode";

    /**
     * Flag for the client install log.
     */
    public static final String KEY_FLAG_CLIENT_INSTALL_LOG = "bcnsdk-flag-client-install-log";

    /**
     * Key to uniquely identify a single installation on a device
     */
    public static final String KEY_UNIQUE_INSTALL_ID = "bcnsdk-unique-install-id";

    public static final String KEY_MULTIPLE_SPOT_TRACK = "bcnsdk-flag-multiple-spot-track";

    /**
     * Key for Scanning Power mode
     */
    public static final String KEY_SCAN_POWER_MODE = "bcnsdk-scan-power-mode";
    /**
     * Key for Scan Result delivery mode
     */
    public static final String KEY_SCAN_RESULT_MODE = "bcnsdk-scan-result-mode";
    /**
     * String Flag value to denote "BOOLEAN YES"
     */
    public static final String STATUS_YES = "bcnsdk-value-yes";

    /**
     * String Flag value to denote "BOOLEAN NO"
     */
    public static final String STATUS_NO = "bcnsdk-value-no";

    /**
     * Local cache to minimize the time based disk fetch
     */
    private static Map<String, String> mSoftStringCache = new HashMap<>();
    /**
     * These caches are filled on first read and updated on every write through this class. Once a
     * key is cached, changes made to the file by other means are not seen here. String sets are
     * never cached.
     */
    private static Map<String, Long> mSoftLongCache = new HashMap<>();
    private static Map<String, Boolean> mSoftBooleanCache = new HashMap<>();

    /**
     * Private empty Constructor
     */
    private Preferences() {
    }

    /**
     * Initialises the shared preferences if not done yet
     *
     * @param pContext Context reference
     */
    public static void initializePreferences(Context pContext) {
        // mInstance is null when initialising for the FIRST TIME.
        if (null == mInstance) {
            // Lock to handle multiple threads initializing preference simultaneously.
            synchronized (SharedPreferences.class) {
                // Second check inside the lock, so that two threads racing past the first check
                // create only one instance.
                if (null == mInstance) {
                    // Setup shared preferences.
                    mInstance = pContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                }
            }
        }
    }

    /**
     * Fetch the string value from the {@link SharedPreferences}
     *
     * @param pKey          String key in the KV pairs of the preferences.
     * @param pDefaultValue default value returned in case of no value found for the key in the shared preference file
     */
    public static String getPreference(String pKey, String pDefaultValue) {

        if (null == mInstance) {
            Logger.e(TAG, "Preference not initialised yet.");
            return pDefaultValue;
        }

        // A cached entry wins over pDefaultValue. When the key is missing, the first default asked
        // for is cached as the value. For example, getPreference(k, "a") and then getPreference(k,
        // "b") both return "a".
        if (mSoftStringCache.containsKey(pKey)) {
            return mSoftStringCache.get(pKey);
        }

        String value = mInstance.getString(pKey, pDefaultValue);
        mSoftStringCache.put(pKey, value);
        return value;
    }

    /**
     * Fetch the long value from the {@link SharedPreferences}
     *
     * @param pKey          String key in the KV pairs of the preferences.
     * @param pDefaultValue default value returned in case of no value found for the key in the shared preference file
     */
    public static long getPreference(String pKey, long pDefaultValue) {

        if (null == mInstance) {
            Logger.e(TAG, "Preference not initialised yet.");
            return pDefaultValue;
        }

        if (mSoftLongCache.containsKey(pKey)) {
            // Unboxing the cached Long. The key is only cached with a non-null value, so this
            // cannot be null.
            return mSoftLongCache.get(pKey);
        }

        Long value = mInstance.getLong(pKey, pDefaultValue);
        mSoftLongCache.put(pKey, value);
        return value;
    }

    /**
     * Fetch the boolean value from the {@link SharedPreferences}
     *
     * @param pKey          String key in the KV pairs of the preferences.
     * @param pDefaultValue default value returned in case of no value found for the key in the shared preference file
     */
    public static boolean getPreference(String pKey, boolean pDefaultValue) {

        if (null == mInstance) {
            Logger.e(TAG, "Preference not initialised yet.");
            return pDefaultValue;
        }

        if (mSoftBooleanCache.containsKey(pKey)) {
            return mSoftBooleanCache.get(pKey);
        }

        boolean value = mInstance.getBoolean(pKey, pDefaultValue);
        mSoftBooleanCache.put(pKey, value);
        return value;
    }

    /**
     * Fetch the JSONArray value from the {@link SharedPreferences}
     *
     * @param pKey key in the KV pairs of the preferences
     *
     * @param pDefaultValue default JSONArray value for the given key
     */
    public static JSONArray getPreference(String pKey, JSONArray pDefaultValue) {
            if (null == mInstance) {
                Logger.e(TAG, "Preference not initialised yet.");
                return pDefaultValue;
            }

            try {
                // Goes through the string getter, so it shares the string cache. A missing key
                // parses "[]" into an empty array. pDefaultValue is returned only when the stored
                // text is not a valid JSON array.
                String jsonStringValue = getPreference(pKey, "[]");
                return new JSONArray(jsonStringValue);
            } catch (JSONException pException) {
                // String could not be parsed.
                Logger.printStackTrace(pException);
            }

            return pDefaultValue;
    }

    /**
     * Fetch the String Set value from the {@link SharedPreferences}
     *
     * @param pKey          String key in the KV pairs of the preferences.
     */
    public static Set<String> getPreference(String pKey) {

        if (null == mInstance) {
            Logger.e(TAG, "Preference not initialised yet.");
            return new HashSet<>();
        }

        // Reads straight from disk each time, bypassing the caches.
        return mInstance.getStringSet(pKey, new HashSet<String>());
    }

    /**
     * Store the String value to the {@link SharedPreferences}
     *
     * @param pKey   key in the KV pairs of the preferences
     * @param pValue String that is to be stored
     */
    public static void setPreference(String pKey, String pValue) {

        if (null == mInstance) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        final SharedPreferences.Editor editor = mInstance.edit();

        editor.putString(pKey, pValue);

        // commit writes synchronously. The cache is updated afterwards, whether or not the write
        // succeeded.
        editor.commit();
        mSoftStringCache.put(pKey, pValue);
    }

    /**
     * Stores the long value to the {@link SharedPreferences}
     *
     * @param pKey   key in the KV pairs of the preferences
     * @param pValue long that is to be stored
     */
    public static void setPreference(String pKey, long pValue) {

        if (null == mInstance) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        final SharedPreferences.Editor editor = mInstance.edit();

        editor.putLong(pKey, pValue);

        editor.commit();
        mSoftLongCache.put(pKey, pValue);
    }

    /**
     * Store the boolean value to the {@link SharedPreferences}
     *
     * @param pKey   key in the KV pairs of the preferences
     * @param pValue boolean that is to be stored
     */
    public static void setPreference(String pKey, boolean pValue) {

        if (null == mInstance) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        final SharedPreferences.Editor editor = mInstance.edit();

        editor.putBoolean(pKey, pValue);

        editor.commit();
        mSoftBooleanCache.put(pKey, pValue);
    }

    /**
     * Store the String Set value to the {@link SharedPreferences}
     *
     * @param pKey   key in the KV pairs of the preferences
     * @param pValue String Set that is to be stored
     */
    public static void setPreference(String pKey, Set<String> pValue) {

        if (null == mInstance) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        final SharedPreferences.Editor editor = mInstance.edit();

        editor.putStringSet(pKey, pValue);

        // String sets have no cache, so nothing is updated here.
        editor.commit();
    }

    /**
     * Clears all shared preferences and the local caches
     */
    public static void clearPreference() {

        if (null == mInstance) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        final SharedPreferences.Editor editor = mInstance.edit();

        editor.clear();
        // Clears only the main preference file. Per-deployment config files are separate and stay
        // untouched.
        editor.commit();
        mSoftStringCache.clear();
        mSoftLongCache.clear();
        mSoftBooleanCache.clear();
    }

    /**
     * Clear a subset of preferences.
     */
    public static void clearPreferenceOnInit() {
        // Uses the setters so the caches stay consistent with the file.
        setPreference(Preferences.KEY_DEPLOYMENT_IDS, "[]");
        setPreference(Preferences.KEY_SDK_EXPIRES, 0L);
        setPreference(Preferences.KEY_ACTIVE_SCANS, new HashSet<String>());
        setPreference(Preferences.KEY_SCANS_TO_RESUME, new HashSet<String>());
        setPreference(Preferences.KEY_SCAN_POWER_MODE, ScanSettings.SCAN_MODE_DEFAULT);
        // RESULT_MODE_DEFAULT is an int and widens to the long overload, so the result mode is
        // stored and cached as a long and must be read back with the long getter.
        setPreference(Preferences.KEY_SCAN_RESULT_MODE, ScanSettings.RESULT_MODE_DEFAULT);
    }

    /**
     * Saves the configuration for a deployment in {@link SharedPreferences}
     *
     * @param pDeploymentId Deployment id for which the config is being saved
     * @param pConfig       Config wrapped as a {@link String} that will be deserialized as a {@link JSONObject}
     */
    public static void saveConfiguration(long pDeploymentId, String pConfig) {
        try {

            // Process the list of DeploymentIDs
            String existingDeploymentIds = getPreference(Preferences.KEY_DEPLOYMENT_IDS, "[]");
            // The id list is kept as a JSON array string. optLong returns 0 for entries that are
            // not numbers.
            JSONArray deploymentIdArray = new JSONArray(existingDeploymentIds);

            int i = 0;
            for (; i < deploymentIdArray.length(); ++i) {
                if (deploymentIdArray.optLong(i) == pDeploymentId)
                    break;
            }

            // i only reaches the length when no entry matched, so ids are never added twice.
            if (i == deploymentIdArray.length()) {
                // Deployment id doesn't exist. Add it to the list.
                deploymentIdArray.put(pDeploymentId);
                setPreference(Preferences.KEY_DEPLOYMENT_IDS, deploymentIdArray.toString());
            }

            // Needs BeaconPlusManager to be set up already. Any exception here is logged and
            // swallowed, and the config is then not saved. The file name for id 42 is
            // "bcnsdk-config-42.pref".
            final SharedPreferences configPreferences = BeaconPlusManager
                    .getInstance(null)
                    .mSdkContext
                    .getSharedPreferences(String
                                    .format(PREFERENCE_NAME_CONFIG, String.valueOf(pDeploymentId)),
                            Context.MODE_PRIVATE);

            // Written even when the id was already listed, replacing the previous config.
            configPreferences.edit().putString(Preferences.KEY_CONFIG_JSON_STRING, pConfig).commit();
        } catch (Exception exception) {
            Logger.printStackTrace(exception);
        }

    }

    /**
     * Delete the configuration, and Deployment ID from the saved Preferences.
     *
     * @param pDeploymentId Deployment ID for which the config will be deleted.
     */
    public static void removeConfiguration(long pDeploymentId) {
        try {

            // Process the list of DeploymentIDs
            String existingDeploymentIds = getPreference(Preferences.KEY_DEPLOYMENT_IDS, "[]");
            JSONArray deploymentIdArrayExisting = new JSONArray(existingDeploymentIds);
            JSONArray deploymentIdArrayNew = new JSONArray();

            // Rebuilds the list without every entry equal to pDeploymentId, duplicates included.
            for (int i = 0; i < deploymentIdArrayExisting.length(); ++i) {
                final long deploymentId = deploymentIdArrayExisting.optLong(i);
                if (deploymentId != pDeploymentId) {
                    deploymentIdArrayNew.put(deploymentId);
                }
            }

            // The list is rewritten even when nothing was removed.
            setPreference(Preferences.KEY_DEPLOYMENT_IDS, deploymentIdArrayNew.toString());

            // The config file is cleared only when the id was actually in the list.
            if (deploymentIdArrayExisting.length() != deploymentIdArrayNew.length()) {
                // Clear preferences for the given deployment id.
                final SharedPreferences configPreferences = BeaconPlusManager
                        .getInstance(null)
                        .mSdkContext
                        .getSharedPreferences(String
                                        .format(PREFERENCE_NAME_CONFIG, String.valueOf(pDeploymentId)),
                                Context.MODE_PRIVATE);

                configPreferences.edit().clear().commit();
            }
        } catch (Exception exception) {
            Logger.printStackTrace(exception);
        }
    }

    /**
     * Gets the configuration for a deployment id
     *
     * @param pDeploymentId Deployment id for which the config is made
     * @return {@link JSONObject} as config
     */
    public static JSONObject fetchConfiguration(Context pContext, long pDeploymentId) {
        try {
            // Uses the context passed in rather than the manager's. A missing config yields an
            // empty JSONObject. null comes back only when an exception is thrown, such as for
            // stored text that is not valid JSON.
            final SharedPreferences configPreferences = pContext.getSharedPreferences(String
                            .format(PREFERENCE_NAME_CONFIG, String.valueOf(pDeploymentId)),
                    Context.MODE_PRIVATE);

            String configString = configPreferences.getString(KEY_CONFIG_JSON_STRING, "{}");
            return new JSONObject(configString);
        } catch (Exception exception) {
            Logger.printStackTrace(exception);
        }

        return null;
    }
}
