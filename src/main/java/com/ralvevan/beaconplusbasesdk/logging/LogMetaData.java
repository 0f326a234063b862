/*
 * Builds the metadata log line from the installer id, the SDK version and the OS version, under
 * the default deployment id.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import android.os.Build;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BuildConfig;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

public class LogMetaData extends Log {

	public LogMetaData() {
		super(LogType.LOG_META_DATA, Log.DEFAULT_DEPLOYMENT_ID);
		buildLogMessage(null);
	}

	/**
	 * Log Line format for meta data
	 * <Log type>,<Unique installer id>,<SDK Version>,<OS Version>
	 */
	@Override
	void buildLogMessage(BPDevice beacon) {

		// Unlike the found-beacon and client-install lines, this one has no timestamp. If building
		// fails, the exception is only logged and logMessage stays null.
		try{
			logMessage = super.getLogType().getLogCode()
							+ Log.LOG_SEPARATOR +
						Utilities.getUniqueInstallerId()
							+ Log.LOG_SEPARATOR +
						BuildConfig.VERSION_NAME
							+ Log.LOG_SEPARATOR +
					"Android "
						+ Build.VERSION.RELEASE;

		}catch(Exception e){
			Logger.printStackTrace(e);
		}

	}

}
