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
     * @param startedAtTimestamp long value corresponding to the time at which the scanning started
     */
    void onStartScanning(long startedAtTimestamp);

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
     * @param stoppedTimestamp long value corresponding to the time at which the scanning stopped.
     */
    void onStopScanning(long stoppedTimestamp);

    /**
     * Callback when scan could not be started.
     *
     * @param error          Corresponding {@link BeaconPlusError} object
     * @param failedTimestamp long value corresponding to the time at which the scanning failed.
     */
    void onScanFailure(BeaconPlusError error, long failedTimestamp);
}
