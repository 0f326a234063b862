package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BPDevice;

public class LogSpotEntry extends Log {

    public LogSpotEntry(BPDevice beacon) {
        super(LogType.SPOT_ENTRY_LOG, beacon.getDeploymentId());
        buildLogMessage(beacon);
    }

    @Override
    void buildLogMessage(BPDevice beacon) {
        logMessage = super.getLogType().getLogCode() + "," +
                System.currentTimeMillis() + "," +
                beacon.getSpotId() + "," +
                beacon.getId() + "," +
                beacon.getType() + "," +
                beacon.getRssi() + "," +
                beacon.getBattery();
    }
}
