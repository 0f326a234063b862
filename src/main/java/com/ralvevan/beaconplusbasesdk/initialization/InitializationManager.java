/*
 * Drives SDK initialization as a chain of callbacks: init asks InitializationApiManager for the
 * core API base, onCoreApiBaseReceived starts ConfigurationManager's fetch, and the configuration
 * result goes to the registered InitializationCallback. Errors from either stage reach the same
 * callback's failure method. The singleton holds one callback at a time, so each getInstance call
 * replaces the listener registered before it.
 */
package com.ralvevan.beaconplusbasesdk.initialization;

import androidx.annotation.NonNull;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationCallback;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;

public class InitializationManager implements InternalInitializationCallback, ConfigurationCallback {
    private static volatile InitializationManager mInstance;
    /**
     * Each notifier checks this for null, so results that arrive with no listener registered are
     * dropped.
     */
    private InitializationCallback initializationCallback;

    private InitializationManager() {}

    public static InitializationManager getInstance(@NonNull InitializationCallback callback){
        buildSingletonManagerInstance();
        // Registered on every call, so the last caller's callback receives all later results, even
        // for a run another caller started.
        mInstance.registerCallback(callback);
        return mInstance;
    }

    public void init(){
		InitializationApiManager.getInstance().getCoreApiBase(this);
    }

    @Override
    public void onBluetoothVerified() {
        // Same step as init, for the path that verifies Bluetooth first.
        InitializationApiManager.getInstance().getCoreApiBase(this);
    }

    /**
     * Method to launch Configuration fetch and update when core API base received
     * @param coreApiBase base URL of SDK server
     */
    @Override
    public void onCoreApiBaseReceived(String coreApiBase) {

        String deploymentIds = "";
        try {
            // If HttpManager cannot be obtained, the configuration fetch still runs with an empty
            // deployment id string.
            deploymentIds = HttpManager.getInstance().mDeploymentIds;
        } catch (InitializationError initializationError) {
            Logger.printStackTrace(initializationError);
        }

        ConfigurationManager.getInstance(this).fetchConfiguration(deploymentIds);
    }

    @Override
    public void onConfigurationReceived() {
        if(null != initializationCallback ) {
            initializationCallback.onInitializationSuccess();
        }
    }

    @Override
    public void onInitializationError(@NonNull BeaconPlusError error) {
        if(null != initializationCallback ) {
            initializationCallback.onInitializationFailure(error);
        }
    }

    @Override
    public void onConfigurationSuccess() {
        // Configuration success and the internal configuration-received event share one success
        // path.
        onConfigurationReceived();
    }

    @Override
    public void onConfigurationFailure(BeaconPlusError error) {
        if(null != initializationCallback ) {
            initializationCallback.onInitializationFailure(error);
        }
    }

    private static void buildSingletonManagerInstance(){

        if(mInstance == null){

            synchronized (InitializationManager.class){

                if(mInstance == null){
                    mInstance = new InitializationManager();
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void registerCallback(@NonNull InitializationCallback initializeCallback){
        this.initializationCallback	= initializeCallback;
    }
}
