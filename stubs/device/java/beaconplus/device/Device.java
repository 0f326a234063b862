/*
 * Stand-in for the phone around the SDK, with Robolectric as the Android host: what the device and
 * the system do, driven by the tests and the example. Bluetooth LE on, the coarse location permission
 * granted and location on; the ScanService commands that the SDK starts, run one after the other in
 * one service as Android runs an IntentService; and beacons' advertisements delivered to the scan
 * that the SDK started.
 */
package beaconplus.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;

import com.ralvevan.beaconplusbasesdk.scanning.ScanService;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class Device {

    /**
     * The battery level that the beacons advertise
     */
    public static final int BATTERY_LEVEL = 87;

    private final Application app;
    private ServiceController<ScanService> scanService;
    private int startId;

    /**
     * A device with Bluetooth LE on, the coarse location permission granted and location on
     */
    public Device(Application app) {
        this.app = app;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(bluetoothAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public BluetoothAdapter bluetoothAdapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Runs the ScanService commands that the SDK started
     */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (scanService == null) {
                scanService = Robolectric.buildService(ScanService.class).create();
            }
            scanService.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Delivers a beacon's advertisement to the SDK's scan: the iBeacon layout, with the battery level
     * before a one byte major and a two byte minor
     */
    public void advertise(String uuid, int major, int minor, int rssi) {
        UUID beaconUuid = UUID.fromString(uuid);
        ByteBuffer record = ByteBuffer.allocate(30)
                .put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(beaconUuid.getMostSignificantBits()).putLong(beaconUuid.getLeastSignificantBits())
                .put((byte) BATTERY_LEVEL).put((byte) major).putShort((short) minor).put((byte) -59);
        String address = String.format("C0:FF:EE:%02X:%02X:%02X", major & 0xFF, (minor >> 8) & 0xFF, minor & 0xFF);
        ScanResult result = new ScanResult(bluetoothAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.array()), rssi, SystemClock.elapsedRealtimeNanos());
        // Every registered callback gets the result, whatever ScanFilter it was started with,
        // whereas Android delivers only matching results.
        for (ScanCallback callback : shadowOf(bluetoothAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
