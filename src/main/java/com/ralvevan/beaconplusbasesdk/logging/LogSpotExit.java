package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BPDevice;

public class LogSpotExit extends Log {

    public LogSpotExit(BPDevice beacon) {
        super(LogType.SPOT_EXIT_LOG, beacon.getDeploymentId());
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
