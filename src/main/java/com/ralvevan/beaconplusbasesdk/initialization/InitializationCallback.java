package com.ralvevan.beaconplusbasesdk.initialization;

import androidx.annotation.NonNull;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

/**
 * Public listener told whether SDK initialization succeeded or failed with a BeaconPlusError.
 */
public interface InitializationCallback {
    void onInitializationSuccess();
    void onInitializationFailure(@NonNull BeaconPlusError error);
}
