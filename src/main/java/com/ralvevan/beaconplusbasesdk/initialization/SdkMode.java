/*
 * The two modes the SDK can run in: with or without a server.
 */
package com.ralvevan.beaconplusbasesdk.initialization;

public enum SdkMode {
    WITH_SERVER, WITHOUT_SERVER
}
