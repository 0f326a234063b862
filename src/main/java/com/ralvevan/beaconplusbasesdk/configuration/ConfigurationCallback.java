/*
 * Receives the outcome of a configuration fetch: success, or failure with its error.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

public interface ConfigurationCallback {
    void onConfigurationSuccess();
    void onConfigurationFailure(BeaconPlusError error);
}
