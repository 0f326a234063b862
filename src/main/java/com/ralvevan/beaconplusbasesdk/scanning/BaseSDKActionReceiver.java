package com.ralvevan.beaconplusbasesdk.scanning;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.initialization.BluetoothAuthenticator;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

/**
 * Turns Bluetooth and location-provider changes into stopping or resuming the stored scans.
 * Connectivity changes are only logged.
 */
public class BaseSDKActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is logged and swallowed, so a bad broadcast never propagates out of the
        // receiver.
        try {
            String action = intent.getAction();
            // Bluetooth changes are acted on only from API 18, the level ScanManager requires.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        attemptResumeScan(context);
                        break;
                    // Scans stop as the radio starts turning off. All other states are ignored.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        attemptStopScan(context);
                        break;
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Only logs. Nothing is sent from here.
                if (Utilities.isOnline(context)) {
                    Logger.i("BaseSDKActionReceiver", "Connected to network. Sending pending logs");
                }
            } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Utilities.isLocationEnabled(context)) {
                    // Location services are on, resume scan if not already resumed.
                    attemptResumeScan(context);
                } else {
                    // Location services are off. Stop all active scanning, but keep them for resuming later
                    attemptStopScan(context);
                }
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }

    }

    /**
     * Attempts to resume a stopped scan. It will only resume the scans if required device permissions are granted
     *
     * @param context current Application Context
     */
    private void attemptResumeScan(Context context) {
        // 0 means Bluetooth validation passed
        if (0 == BluetoothAuthenticator.getInstance().validateBluetooth(context)) {
            BeaconPlusManager.getInstance(context);  // Required to initialize some values
            ScanManager.getInstance().resumeActiveScans();
        }
    }

    /**
     * Attempts to stop any scans currently in progress, keeping them stored for resuming later
     *
     * @param context current Application Context
     */
    private void attemptStopScan(Context context) {
        // Scans stop whatever the result. The validation code is passed on and reported to
        // listeners as the failure reason.
        int error = BluetoothAuthenticator.getInstance().validateBluetooth(context);
        BeaconPlusManager.getInstance(context);  // Required to initialize some values
        ScanManager.getInstance().stopActiveScans(error);
    }
}
