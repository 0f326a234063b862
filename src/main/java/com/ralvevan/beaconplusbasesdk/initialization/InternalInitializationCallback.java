/*
 * Package-internal steps of initialization: Bluetooth verified, core API base received,
 * configuration received, or an error at any stage.
 */
package com.ralvevan.beaconplusbasesdk.initialization;

import androidx.annotation.NonNull;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

interface InternalInitializationCallback {

    @SuppressWarnings("WeakerAccess")
    void onBluetoothVerified();

    @SuppressWarnings("WeakerAccess")
    void onCoreApiBaseReceived(String coreApiBase);

    void onConfigurationReceived();

    void onInitializationError(@NonNull BeaconPlusError error);
}
