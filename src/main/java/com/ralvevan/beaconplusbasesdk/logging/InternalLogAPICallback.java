/*
 * Package-internal result of a log upload: uploaded, or failed with a BeaconPlusError.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import androidx.annotation.NonNull;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

interface InternalLogAPICallback {

    void onLogsUploaded();

    void onLogUploadError(@NonNull BeaconPlusError error);
}
