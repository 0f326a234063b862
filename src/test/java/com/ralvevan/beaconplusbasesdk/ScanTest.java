/*
 * Tests scanning from start to stop for deployment 7, built on SdkHost's fresh SDK and device. The
 * startScanning helper adds the deployment, starts the scan, runs the started service and waits
 * until an LE scan callback is registered. Tests then drive advertisements through scan cycles and
 * check the lines the Events recorder collects: entries, zones, results, exits, failure codes and
 * stops. They also check the log lines written to the database, the parcel round trip of a
 * detected beacon, and the reactions to Bluetooth and location broadcasts.
 */
package com.ralvevan.beaconplusbasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.ralvevan.beaconplusbasesdk.configuration.Range;
import com.ralvevan.beaconplusbasesdk.configuration.Spot;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Jobs 5, 6, 7 and 10: scan a deployment, one spot at a time, the event log, the system events
 */
public class ScanTest extends SdkHost {

    /**
     * A beacon id has the form UUID-major-minor, the same form BPDevice.getId() gives to the
     * notifier.
     */
    private static final String ENTRANCE_BEACON = BEACON_UUID + "-1-100";

    /**
     * Waits both for the "started 7" callback and for an LE scan callback on the scanner shadow.
     * Advertisements sent before a scan callback exists would be lost.
     */
    private Events startScanning(BeaconPlusManager sdk) throws Exception {
        sdk.addDeploymentConfiguration(7, deploymentJson());
        Events events = new Events();
        sdk.startScanning(7, events);
        device.runStartedServices();
        events.await("started 7");
        await("the Bluetooth LE scan", () -> !shadowOf(device.bluetoothAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return events;
    }

    @Test
    public void advertisementsOfTheDeploymentsBeaconsReachTheApp() throws Exception {
        BeaconPlusManager sdk = initWithoutServer();
        Events events = startScanning(sdk);
        assertEquals(Collections.singletonList(7L), sdk.getActiveScans());

        // Minor 100 advertises twice per cycle at -60. Minor 300 is stronger at -40, yet the last
        // assertion requires that it never reach the app.
        Runnable entranceAndStranger = () -> {
            advertise(1, 100, -60);
            advertise(1, 100, -60);
            advertise(1, 300, -40);
        };
        scanUntil(events, "entry spot-entrance", entranceAndStranger);
        scanUntil(events, "found " + ENTRANCE_BEACON, entranceAndStranger);
        assertTrue(events.lines.contains("result " + ENTRANCE_BEACON + " -60"));
        // A stronger -40 reading moves the entrance spot into the SHORT range.
        scanUntil(events, "zone spot-entrance SHORT", () -> advertise(1, 100, -40));
        // One real second passes with no advertisement before empty cycles run, so the exit can be
        // reported.
        Thread.sleep(1100);
        scanUntil(events, "exit spot-entrance", () -> { });
        assertFalse(events.lines.toString().contains("-1-300"));

        sdk.stopScanning(7, events);
        device.runStartedServices();
        events.await("stopped 7");
        assertTrue(sdk.getActiveScans().isEmpty());
    }

    @Test
    public void aScanStoppedBetweenTwoScanWindowsStartsAgain() throws Exception {
        BeaconPlusManager sdk = initWithoutServer();
        Events events = startScanning(sdk);
        // the first scan window ends; the next is due a second later
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        // Once the window has ended, no LE scan callback is registered until the next window
        // begins.
        assertTrue(shadowOf(device.bluetoothAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        sdk.stopScanning(7, events);
        device.runStartedServices();
        events.await("stopped 7");
        // The next window's start falls inside this second. It runs while the scan is stopped and
        // must not disturb the restart that follows.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        events.lines.clear();
        sdk.startScanning(7, events);
        device.runStartedServices();
        events.await("started 7");
        await("the Bluetooth LE scan", () -> !shadowOf(device.bluetoothAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // stopped and started again within one processing interval: the results still come once a cycle
        sdk.stopScanning(7, events);
        device.runStartedServices();
        events.await("stopped 7");
        sdk.startScanning(7, events);
        device.runStartedServices();
        // Cleared after the restart, so that only lines caused by the single -60 advertisement get
        // counted.
        events.lines.clear();
        advertise(1, 100, -60);
        scanCycle();
        events.await("result " + ENTRANCE_BEACON + " -60");
        Thread.sleep(100);
        // A fast stop and start must not leave two processing loops running, which would report
        // this result twice.
        assertEquals(events.lines.toString(), 1, events.lines.stream().filter(line -> line.startsWith("result")).count());
    }

    @Test
    public void scansThatCannotStartReportWhy() throws Exception {
        // Before init, starting deployment 7 and then stopping are both refused with 2502, and no
        // scan service gets started. The stop failure carries deployment id 0.
        Events events = new Events();
        BeaconPlusManager.getInstance(app).startScanning(7, events);
        events.await("failed 2502 7");
        BeaconPlusManager.getInstance(app).stopScanning(7, events);
        events.await("failed 2502 0");
        assertEquals(null, shadowOf(app).peekNextStartedService());

        // Once initialised, a deployment that was never added fails with 2300.
        BeaconPlusManager sdk = initWithoutServer();
        sdk.startScanning(7, events);
        events.await("failed 2300 7");

        // Each later case restores the condition before it, so only one cause is active at a time.
        // Bluetooth off gives 2101, a denied coarse location permission gives 2103, and a disabled
        // GPS provider gives 2100.
        sdk.addDeploymentConfiguration(7, deploymentJson());
        shadowOf(device.bluetoothAdapter()).setEnabled(false);
        sdk.startScanning(7, events);
        device.runStartedServices();
        events.await("failed 2101 7");

        shadowOf(device.bluetoothAdapter()).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        sdk.startScanning(7, events);
        device.runStartedServices();
        events.await("failed 2103 7");

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        sdk.startScanning(7, events);
        device.runStartedServices();
        events.await("failed 2100 7");
    }

    @Test
    public void aBeaconThatReportedEntryKeepsItsStateThroughAParcel() {
        // After writeToParcel and createFromParcel, the beacon must still hold its range, battery
        // level and the entry reported at time 1000. setDataPosition(0) rewinds the parcel so it
        // can be read back.
        Spot.Beacon.Detected beacon = new Spot.Beacon.Detected();
        beacon.setLastFoundRssi(-60);
        beacon.update(beacon, -90, -70, -50);
        beacon.setBatteryLevel(87);
        beacon.setLastFoundTime(1000);
        beacon.reportedEntry(1000);

        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Spot.Beacon.Detected restored = Spot.Beacon.Detected.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(restored.canReportExit(5000, 1000));
        assertFalse(restored.canReportRangeSwitch(Range.MID, 0));
        assertEquals(Range.MID, restored.getRange());
        assertEquals(87, restored.getBatteryLevel());
    }

    @Test
    public void aStrongerSpotTakesOverWhenOnlyOneIsTracked() throws Exception {
        // Switching off multiple-spot tracking before init is refused with NOT_INITIALIZED.
        BeaconPlusError error = assertThrows(BeaconPlusError.class, () -> BeaconPlusManager.getInstance(app).enableMultipleSpotTrack(false));
        assertEquals(BeaconPlusError.Codes.NOT_INITIALIZED, error.getErrorCode());

        BeaconPlusManager sdk = initWithoutServer();
        sdk.enableMultipleSpotTrack(false);
        Events events = startScanning(sdk);
        scanUntil(events, "entry spot-entrance", () -> advertise(1, 100, -60));
        // The counter beacon at -45 is stronger than the entrance beacon at -60. With a single
        // tracked spot, entering the counter must also bring an exit from the entrance.
        scanUntil(events, "entry spot-counter", () -> {
            advertise(1, 100, -60);
            advertise(1, 200, -45);
        });
        events.await("exit spot-entrance");
    }

    @Test
    public void spotEntryFoundBeaconAndExitAreLogged() throws Exception {
        BeaconPlusManager sdk = initWithoutServer();
        Events events = startScanning(sdk);
        scanUntil(events, "found " + ENTRANCE_BEACON, () -> {
            advertise(1, 100, -60);
            advertise(1, 100, -60);
        });
        Thread.sleep(1100);
        scanUntil(events, "exit spot-entrance", () -> { });

        // Every log line ends with the entrance beacon's id, then 1, -60 and 87.
        String beacon = "," + ENTRANCE_BEACON + ",1,-60,87";
        await("the exit's log line", () -> logLines().toString().contains("3003,"));
        List<String> lines = logLines();
        // The log holds four lines. The first is not checked; then come entry (3002), found beacon
        // (3001) and exit (3003), in order of logId.
        assertEquals(lines.toString(), 4, lines.size());
        assertTrue(lines.toString(), lines.get(1).matches("3002,\\d+,spot-entrance" + beacon));
        assertTrue(lines.toString(), lines.get(2).matches("3001,\\d+" + beacon));
        assertTrue(lines.toString(), lines.get(3).matches("3003,\\d+,spot-entrance" + beacon));
    }

    /**
     * The system changes a state, then runs the scan service commands that the SDK's receiver started
     */
    private void systemEvent(Runnable change) throws InterruptedException {
        // The state change makes the SDK's receiver start a scan service. The test waits until
        // that service is pending and then runs it.
        change.run();
        await("the SDK's answer", () -> shadowOf(app).peekNextStartedService() != null);
        device.runStartedServices();
    }

    /**
     * Changes the adapter's state before broadcasting it, so the SDK sees the new state when it
     * checks the adapter.
     */
    private void bluetoothState(boolean enabled, int state) {
        shadowOf(device.bluetoothAdapter()).setEnabled(enabled);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void bluetoothOrLocationGoingOffStopsTheScansAndComingBackResumesThem() throws Exception {
        BeaconPlusManager sdk = initWithoutServer();
        Events events = startScanning(sdk);

        // Bluetooth going off reports 2101 and stops deployment 7. Bluetooth coming back on
        // restarts it without the app calling startScanning again.
        systemEvent(() -> bluetoothState(false, BluetoothAdapter.STATE_TURNING_OFF));
        events.await("failed 2101 7");
        events.await("stopped 7");
        events.lines.clear();
        systemEvent(() -> bluetoothState(true, BluetoothAdapter.STATE_ON));
        events.await("started 7");
        assertEquals(Collections.singletonList(7L), sdk.getActiveScans());

        // the location manager tells of a provider's change with the system broadcast
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        events.lines.clear();
        // Turning the GPS provider off reports 2100 and stops the scan. Turning it back on resumes
        // deployment 7.
        systemEvent(() -> shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false));
        events.await("failed 2100 7");
        events.await("stopped 7");
        events.lines.clear();
        systemEvent(() -> shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true));
        events.await("started 7");
        assertEquals(Collections.singletonList(7L), sdk.getActiveScans());
    }
}
