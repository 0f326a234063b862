package com.ralvevan.beaconplusbasesdk.scanning;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

import java.util.ArrayList;

/**
 * Interface that defines callbacks for Bluetooth scan results.
 */
public interface ScanNotifier {

    /**
     * Triggered when scanning starts
     *
     * @param deploymentId id of the deployment whose scan started
     */
    void onStartScanning(long deploymentId);

    /**
     * Callback for a spot becoming active.
     *
     * @param device received {@link BPDevice} object
     */
    void onSpotEntry(BPDevice device);

    /**
     * Callback for a zone change.
     *
     * @param device received {@link BPDevice} object
     */
    void onZoneChanged(BPDevice device);

    /**
     * Callback for a spot becoming inactive.
     *
     * @param device Lost {@link BPDevice}
     */
    void onSpotExit(BPDevice device);

    /**
     * Callback when batches of detected scan results are delivered.
     *
     * @param scanResults Found List of {@link BPDevice} objects.
     */
    void onScanResult(ArrayList<BPDevice> scanResults);

    /**
     * Triggered when a beacon is found.
     *
     * @param device received {@link BPDevice} object
     */
    void onFoundBeacon(BPDevice device);

    /**
     * Triggered when scanning stops.
     *
     * @param deploymentId id of the deployment whose scan stopped.
     */
    void onStopScanning(long deploymentId);

    /**
     * Callback when scan could not be started.
     *
     * @param error          Corresponding {@link BeaconPlusError} object
     * @param deploymentId    id of the deployment whose scan failed.
     */
    void onScanFailure(BeaconPlusError error, long deploymentId);
}
