package com.ralvevan.beaconplusbasesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.configuration.BPDeployment;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationCallback;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationError;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationManager;
import com.ralvevan.beaconplusbasesdk.initialization.SdkMode;
import com.ralvevan.beaconplusbasesdk.logging.LogClientInstall;
import com.ralvevan.beaconplusbasesdk.logging.LogManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanNotifier;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.util.List;

import org.json.JSONObject;

/**
 * Process-wide singleton that gates every SDK call on a completed init. It routes work to the
 * configuration, HTTP and scan managers.
 */
public class BeaconPlusManager {

    //region PROPERTIES
    public final Context mSdkContext;
    /**
     * Only the application context is kept (see the constructor), not an Activity context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile BeaconPlusManager mInstance;
    private SdkMode mMode = null;
    //endregion

    //region CONSTRUCTOR AND INIT
    private BeaconPlusManager(Context context) {
        this.mSdkContext = context.getApplicationContext();
    }

    /**
     * Get singleton instance
     *
     * @param context context
     * @return <code>BeaconPlusManager</code> singleton instance
     */
    public static BeaconPlusManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (BeaconPlusManager.class) {
                if (mInstance == null) {
                    if (context == null) {
                        // A null context is rejected only when no instance exists yet. Later calls
                        // with null return the existing instance.
                        throw new IllegalArgumentException("Context should not be null. Seams link BPSDK leaked its context.");
                    }
                    mInstance = new BeaconPlusManager(context);
                    mInstance.initSupporters();
                }
            }
        }

        // recreate the instance when a different application context is supplied
        if (context != null && context.getApplicationContext().hashCode() != mInstance.mSdkContext.hashCode()) {
            mInstance = new BeaconPlusManager(context);
            mInstance.initSupporters();
        }

        return mInstance;
    }

    /**
     * Initialize supporters
     */
    private void initSupporters() {
        // Preferences and the DB helper are initialised before the configuration manager, which
        // runs with the same context right after them.
        Preferences.initializePreferences(mInstance.mSdkContext);
        DBHelper.initializeDbHelper(mInstance.mSdkContext);
        ConfigurationManager.getInstance().initConfigValuesIfNeeded(mInstance.mSdkContext);
    }

    /**
     * Initialize BeaconPlus sdk without service credentials
     *
     * @param callback Callback to indicate success or failure
     * @throws NullPointerException Unless all required parameters are set.
     */
    public void init(@NonNull SdkMode sdkType, InitializationCallback callback) throws NullPointerException {
        this.init(sdkType, "", "", "", callback);
    }

    /**
     * Initialize BeaconPlus sdk with service credentials
     *
     * @param callback Callback to indicate success or failure
     * @throws NullPointerException Unless all required parameters are set.
     */
    public void init(@NonNull SdkMode sdkType, String serviceKey, String appSecret, InitializationCallback callback) throws NullPointerException {
        this.init(sdkType, serviceKey, appSecret, "", callback);
    }

    /**
     * Initialize BeaconPlus sdk
     *
     * @param serviceKey     used to differentiate requests origin
     * @param appSecret      Used to differentiate requests origin
     * @param deploymentIds  Deployment ids that should download from server
     * @param callback       Callback to indicate success or failure
     * @throws NullPointerException Unless all required parameters are set.
     */
    public void init(@NonNull SdkMode sdkType, String serviceKey, String appSecret, String deploymentIds, InitializationCallback callback) throws NullPointerException {

        // if previous sdk type is WITHOUT_SERVER and new sdk type is WITH_SERVER or previous sdk type is WITH_SERVER and new sdk type is WITHOUT_SERVER we remove existing deployment
        int prevSdkType = (int) Preferences.getPreference(Preferences.KEY_SDK_MODE, 0L);
        // The stored value is an SdkMode ordinal, read back by index. The default 0 means the
        // first constant on a fresh install, and reordering SdkMode would misread stored modes.
        // Switching mode in either direction wipes stored configs and schedules.
        if (SdkMode.values()[prevSdkType] != sdkType)
            ConfigurationManager.getInstance().clearConfigsAndSchedules();

        Preferences.setPreference(Preferences.KEY_SDK_MODE, sdkType.ordinal());

        // The client-install log is queued once per install. The flag is set right after and never
        // cleared here.
        boolean isClientInstallLogged = Preferences.getPreference(Preferences.KEY_FLAG_CLIENT_INSTALL_LOG, false);
        if (!isClientInstallLogged) {
            LogManager.getInstance().putLog(new LogClientInstall());
            Preferences.setPreference(Preferences.KEY_FLAG_CLIENT_INSTALL_LOG, true);
        }

        // Without a server, init succeeds immediately on the caller's thread. The callback must
        // not be null on any path.
        if (sdkType == SdkMode.WITHOUT_SERVER) {
            mMode = SdkMode.WITHOUT_SERVER;
            callback.onInitializationSuccess();
        } else {

            InitializationCallback internalCallback = new InitializationCallback() {
                @Override
                public void onInitializationSuccess() {
                    // mMode is set only once server init succeeds, so scan and deployment calls
                    // keep throwing NOT_INITIALIZED until then. A failure resets it to null.
                    mMode = SdkMode.WITH_SERVER;
                    callback.onInitializationSuccess();
                }

                @Override
                public void onInitializationFailure(BeaconPlusError error) {
                    mMode = null;
                    callback.onInitializationFailure(error);
                }
            };

            // isEmpty treats null and "" alike. The two-argument init passes "" for both
            // credentials, so WITH_SERVER always fails here through that overload.
            if (TextUtils.isEmpty(serviceKey)) {
                internalCallback.onInitializationFailure(new InitializationError(Codes.SERVICE_KEY_NULL));
                return;
            }

            if (TextUtils.isEmpty(appSecret)) {
                internalCallback.onInitializationFailure(new InitializationError(Codes.APP_SECRET_NULL));
                return;
            }

            // reordering deployment Ids
            deploymentIds = HttpManager.reOrderDeploymentIds(deploymentIds);

            // initializing HttpManager
            HttpManager.getInstance(serviceKey, appSecret, deploymentIds);

            // starting initialization
            InitializationManager.getInstance(internalCallback).init();
        }
    }
    //endregion

    /**
     * Register receivers for beacon updates
     *
     * @param scanNotifier Receiver callback method to observe for beacon updates
     * @throws BeaconPlusError thrown if the SDK is not initialized or BLE is unavailable
     */
    public void registerScanNotifier(ScanNotifier scanNotifier) throws BeaconPlusError {
        if (null == mInstance || null == mMode) throw new InitializationError(Codes.NOT_INITIALIZED);
        // BLE scanning needs API 18 (JELLY_BEAN_MR2). Older devices get BT_LE_UNAVAILABLE instead
        // of a scan callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ScanManager.getInstance().registerCallback(scanNotifier);
        } else {
            throw new InitializationError(Codes.BT_LE_UNAVAILABLE);
        }
    }

    /**
     * Remove receivers for beacon updates
     *
     * @param scanNotifier Receiver callback method to observe for beacon updates
     * @throws BeaconPlusError thrown if the SDK is not initialized or BLE is unavailable
     */
    public void unregisterScanNotifier(ScanNotifier scanNotifier) throws BeaconPlusError {
        if (null == mInstance || null == mMode) throw new InitializationError(Codes.NOT_INITIALIZED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ScanManager.getInstance().unregisterCallback(scanNotifier);
        } else {
            throw new InitializationError(Codes.BT_LE_UNAVAILABLE);
        }
    }

    /**
     * Start searching for beacons. results
     * will be given through the <code>ScanNotifier</code>
     *
     * @param deploymentId id of the deployment
     * @param scanNotifier Beacon update observer
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startScanning(long deploymentId, @Nullable ScanNotifier scanNotifier) {

        // Failures are not thrown to the caller. They are logged and delivered to scanNotifier,
        // and with a null notifier they are only logged.
        try {
            if (null == mInstance || null == mMode) throw new InitializationError(Codes.NOT_INITIALIZED);

            long curTimeStamp = System.currentTimeMillis();

            // Check if SDK is expired.
            long sdkExpiryTime = Preferences.getPreference(Preferences.KEY_SDK_EXPIRES, 0L);

            // An expiry of 0 means none is set. Otherwise the current time in ms must not exceed
            // the stored expiry.
            if (sdkExpiryTime != 0 && curTimeStamp > sdkExpiryTime)
                throw new InitializationError(Codes.SDK_EXPIRED);


            // Check whether configurations received
            if (null == ConfigurationManager.getInstance().getConfigurations().get(deploymentId))
                throw new InitializationError(Codes.CONFIGURATION_NOT_RECEIVED);

            if (null != scanNotifier) {
                this.registerScanNotifier(scanNotifier);
            }

            ScanManager.getInstance().startScanning(deploymentId);
        } catch (BeaconPlusError error) {
            Logger.printStackTrace(error);

            if (null != scanNotifier) {
                scanNotifier.onScanFailure(error, deploymentId);
            }
        }
    }

    /**
     * Stop searching for beacons.
     *
     * @param deploymentId id of the deployment
     * @param scanNotifier Beacon update observer
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopScanning(long deploymentId, @Nullable ScanNotifier scanNotifier) {

        try {
            if (null == mInstance || null == mMode) {
                if (null == scanNotifier) {
                    return;
                }
                // This path reports deployment id 0, not the requested id.
                scanNotifier.onScanFailure(new InitializationError(Codes.NOT_INITIALIZED), 0);
                return;
            }

            ScanManager.getInstance().stopScanning(deploymentId);
        } catch (BeaconPlusError error) {

            Logger.printStackTrace(error);
            if (null != scanNotifier) {
                scanNotifier.onScanFailure(error, deploymentId);
            }
        }
    }

    /**
     * Add new deployment to the store
     *
     * @param deploymentId deployment id
     * @param jsonObject   deployment configuration
     * @throws BeaconPlusError dedicated exception
     */
    public void addDeploymentConfiguration(long deploymentId, JSONObject jsonObject) throws BeaconPlusError {
        if (null == mInstance || null == mMode) throw new InitializationError(Codes.NOT_INITIALIZED);
        // Deployments can be added or removed from the app only in WITHOUT_SERVER mode. In server
        // mode they arrive through initialization.
        if (mMode != SdkMode.WITHOUT_SERVER) throw new InitializationError(Codes.UN_SUPPORTED_MODE);

        ConfigurationManager.getInstance().addDeploymentConfigurationFromApp(deploymentId, jsonObject);
    }

    /**
     * Remove deployment from the store
     *
     * @param deploymentId deployment id
     * @return true for successful deployment deletion
     * @throws BeaconPlusError dedicated exception
     */
    public boolean removeDeployment(long deploymentId) throws BeaconPlusError {
        if (null == mInstance || null == mMode) throw new InitializationError(Codes.NOT_INITIALIZED);
        if (mMode != SdkMode.WITHOUT_SERVER) throw new InitializationError(Codes.UN_SUPPORTED_MODE);

        return ConfigurationManager.getInstance().removeDeployment(deploymentId);
    }

    /**
     * Get the deployment list
     *
     * @return deployment list
     * @throws BeaconPlusError dedicated exception
     */
    public List<BPDeployment> getDeployments() throws BeaconPlusError {
        if (null == mInstance || null == mMode) throw new InitializationError(Codes.NOT_INITIALIZED);

        return ConfigurationManager.getInstance().getDeployments();
    }

    /**
     * Get list of actively scanning deployment ids
     *
     * @return deployment list
     * @throws BeaconPlusError dedicated exception
     */
    public List<Long> getActiveScans() throws BeaconPlusError {
        if (null == mInstance || null == mMode) throw new InitializationError(Codes.NOT_INITIALIZED);

        return ScanManager.getInstance().getActiveScans();
    }

    /**
     * Stores the flag in preferences, so it persists across restarts. It still requires a
     * completed init.
     */
    public void enableMultipleSpotTrack(boolean isEnable) throws BeaconPlusError {
        if (null == mInstance || null == mMode) throw new InitializationError(Codes.NOT_INITIALIZED);

        Preferences.setPreference(Preferences.KEY_MULTIPLE_SPOT_TRACK, isEnable);
    }
}
