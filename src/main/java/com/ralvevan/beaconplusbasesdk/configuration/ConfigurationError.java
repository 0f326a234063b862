/*
 * A BeaconPlusError for configuration failures, with its message generated from the error code by
 * SDKErrorBuilder.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

public class ConfigurationError extends BeaconPlusError {

    public ConfigurationError(int errorCode) {
        super(errorCode, SDKErrorBuilder.generateErrorMessage(errorCode));
    }
}
