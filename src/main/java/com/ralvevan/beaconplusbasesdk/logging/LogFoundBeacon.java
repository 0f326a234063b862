package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BPDevice;

/**
 * This class is used to create a Found Beacon Log type {@link Log}
 */
public class LogFoundBeacon extends Log {


	/**
	 * beacon must be non-null, because both the deployment id and every message field are read
	 * from it.
	 */
	public LogFoundBeacon(BPDevice beacon) {
		super(LogType.DEVICE_FOUND_LOG, beacon.getDeploymentId());
		buildLogMessage(beacon);
	}


	/*
	 * Log Line format for found beacon
	 * <Log type>,<Epoch Time>,<Beacon ID>,<Beacon type>,<Beacon RSSI>,<Beacon battery>
	 */
	/**
	 * Formats a log line for found beacon.
	 * All <b>beacon</b> parameters must be available
	 * @param beacon The beacon for which the log line is generated
	 */
	@Override
	void buildLogMessage(BPDevice beacon) {

		// There is no exception handling here, so a failing getter throws out of the constructor.
		logMessage = super.getLogType().getLogCode()
				+ Log.LOG_SEPARATOR +
				System.currentTimeMillis()
				+ Log.LOG_SEPARATOR +
				beacon.getId()
				+ Log.LOG_SEPARATOR +
				beacon.getType()
				+ Log.LOG_SEPARATOR +
				beacon.getRssi()
				+ Log.LOG_SEPARATOR +
				beacon.getBattery();
				

	}
}
