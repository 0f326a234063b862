/*
 * Scan error carrying a numeric code and the message SDKErrorBuilder generates for that code.
 */
package com.ralvevan.beaconplusbasesdk.scanning;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

public class ScanError extends BeaconPlusError {

    public ScanError(int code) {
        super(code, SDKErrorBuilder.generateErrorMessage(code));
    }
}
