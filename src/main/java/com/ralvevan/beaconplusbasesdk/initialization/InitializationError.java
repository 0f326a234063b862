/*
 * BeaconPlusError raised during initialization, carrying an error code and a message derived from
 * that code.
 */
package com.ralvevan.beaconplusbasesdk.initialization;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

public class InitializationError extends BeaconPlusError {

    public InitializationError(int errorCode) {
        // Codes.NULL_CONTEXT gets a fixed text; every other code takes its message from
        // SDKErrorBuilder.
        super(errorCode, errorCode == Codes.NULL_CONTEXT ? "Context should not be null!" : SDKErrorBuilder.generateErrorMessage(errorCode));
    }
}
