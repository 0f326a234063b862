package com.ralvevan.beaconplusbasesdk.initialization;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;

/**
 * Singleton that checks the device prerequisites for BLE scanning in a fixed order: the BLE
 * feature, the adapter being on, the coarse location permission, and an enabled location provider.
 */
public class BluetoothAuthenticator {
    private static volatile BluetoothAuthenticator mInstance;

    private BluetoothAuthenticator() {}

    public static BluetoothAuthenticator getInstance(){
        if(mInstance == null){

            // Double-checked locking. The field is volatile so other threads never see a partly
            // built instance.
            synchronized (BluetoothAuthenticator.class){

                if(mInstance == null){
                    mInstance = new BluetoothAuthenticator();
                }
            }
        }
        return mInstance;
    }

    /**
     * Throws on the first unmet prerequisite, so the error code names the earliest failing check.
     * The callback is called only when every check passes. API 18 is required because
     * BluetoothManager is used.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    void validateBluetooth(@NonNull InternalInitializationCallback callback) throws BeaconPlusError {

        Context context = BeaconPlusManager.getInstance(null).mSdkContext;

        // Use this check to determine whether BLE is supported on the device.  Then
        // you can selectively disable BLE-related features.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new InitializationError(Codes.BT_LE_UNAVAILABLE);
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is available and enabled on the device.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            throw new InitializationError(Codes.BT_LE_NOT_TURNED_ON);
        }

        //Check location permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int accessCoarsePermission = ContextCompat
                    .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (accessCoarsePermission != PackageManager.PERMISSION_GRANTED) {
                throw new InitializationError(Codes.LOC_PERMISSION_DENIED);
            }

            // Marshmallow+ Permission APIs
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // either the gps or the network location provider must be enabled
            if (!(gpsEnabled || networkEnabled)) {
                throw new InitializationError(Codes.LOC_NOT_TURNED_ON);
            }
        }

        callback.onBluetoothVerified();
    }

    /**
     * Non-throwing variant. Returns 0 when every check passes, otherwise the code of the first
     * failing check. It does not call any callback.
     */
    public int validateBluetooth(Context context){
        // Use this check to determine whether BLE is supported on the device.  Then
        // you can selectively disable BLE-related features.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return Codes.BT_LE_UNAVAILABLE;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is available and enabled on the device.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
                return Codes.BT_LE_NOT_TURNED_ON;

            //Check location permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int accessCoarsePermission = ContextCompat
                        .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

                if (accessCoarsePermission != PackageManager.PERMISSION_GRANTED)
                    return Codes.LOC_PERMISSION_DENIED;

                // Marshmallow+ Permission APIs
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // either the gps or the network location provider must be enabled
                if (!(gpsEnabled || networkEnabled))
                    return Codes.LOC_NOT_TURNED_ON;
            }
        }else {
            // Below API 18 the BluetoothManager path is not available, so the result is reported
            // as BLE unavailable even if the feature exists.
            return Codes.BT_LE_UNAVAILABLE;
        }
        return 0;
    }
}
