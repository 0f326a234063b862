/*
 * Package-private callbacks for scan start, scan stop with an optional error, device detection and
 * scan errors.
 */
package com.ralvevan.beaconplusbasesdk.scanning;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

interface InternalScanningCallback {
   void onScanStarted();
   void onScanStopped(boolean wasStopped, BeaconPlusError error);
   void onDeviceDetected();
   void onScanError(BeaconPlusError error);
}
