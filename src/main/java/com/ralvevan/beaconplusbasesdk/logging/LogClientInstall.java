package com.ralvevan.beaconplusbasesdk.logging;

import android.os.Build;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BuildConfig;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

/**
 * This class is used to create a Client Install Log type {@link Log} entry
 */
public class LogClientInstall extends Log {

	/**
	 * The message is built at construction and filed under DEFAULT_DEPLOYMENT_ID (0).
	 */
	public LogClientInstall() {
		super(LogType.CLIENT_INSTALL_LOG, Log.DEFAULT_DEPLOYMENT_ID);
		buildLogMessage(null);
	}


	/*
	 * Log Line format for client install
	 * <Log type>,<Epoch Time>,<Unique installer id>,<SDK Version>,<OS Version>
	 */
	/**
	 * Formats a log line for Client Install
	 */
	@Override
	void buildLogMessage(BPDevice beacon) {

		// Any exception is only logged. The object is still created, with logMessage left null.
		try {
			logMessage = super.getLogType().getLogCode()
								+ Log.LOG_SEPARATOR +
							System.currentTimeMillis()
								+ Log.LOG_SEPARATOR +
							Utilities.getUniqueInstallerId()
								+ Log.LOG_SEPARATOR +
							BuildConfig.VERSION_NAME
								+ Log.LOG_SEPARATOR +
							"Android "
								+ Build.VERSION.RELEASE;
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

	}

}
