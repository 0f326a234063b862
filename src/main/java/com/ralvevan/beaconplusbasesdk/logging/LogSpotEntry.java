/*
 * Builds the spot-entry log record for one detected beacon, once, at construction.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BPDevice;

public class LogSpotEntry extends Log {

    public LogSpotEntry(BPDevice beacon) {
        super(LogType.SPOT_ENTRY_LOG, beacon.getDeploymentId());
        buildLogMessage(beacon);
    }

    @Override
    void buildLogMessage(BPDevice beacon) {
        // Fields are joined by Log.LOG_SEPARATOR in a fixed order: code "3002", current time in
        // milliseconds, spot id, beacon id, type, RSSI, battery.
        logMessage = super.getLogType().getLogCode() + Log.LOG_SEPARATOR +
                System.currentTimeMillis() + Log.LOG_SEPARATOR +
                beacon.getSpotId() + Log.LOG_SEPARATOR +
                beacon.getId() + Log.LOG_SEPARATOR +
                beacon.getType() + Log.LOG_SEPARATOR +
                beacon.getRssi() + Log.LOG_SEPARATOR +
                beacon.getBattery();
    }
}
