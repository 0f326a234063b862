/*
 * Runs the SDK the way an app would, under Robolectric, in two passes. First it initialises
 * without a server, loads deployment 7 from example/deployment.json, scans while the device object
 * plays two beacons' advertisements, and then stops. Second it initialises against a local
 * platform server, whose URL it passes through the system property that HttpManager reads, and
 * starts deployment 101. Each SDK call is followed by device.runStartedServices() and a wait, so
 * the services the SDK started actually run and real time and main-looper time move on together.
 * Every SDK callback is printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.BPDeployment;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationCallback;
import com.ralvevan.beaconplusbasesdk.initialization.SdkMode;
import com.ralvevan.beaconplusbasesdk.scanning.ScanNotifier;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import beaconplus.device.Device;
import beaconplus.platform.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK used as an app uses it, with Robolectric as the Android host. The app's part goes through
 * BeaconPlusManager only; the device's part (Bluetooth, location, the services that the SDK starts,
 * the beacons' advertisements) is the device stand-in's, stubs/device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * UUID that every advertised beacon carries. Only the major and minor numbers differ between
     * beacons.
     */
    private static final String BEACON_UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    /**
     * Created in run() from the Robolectric application, before the SDK singleton is obtained.
     */
    private Device device;
    /**
     * Set by either init callback and polled by init(). Being volatile, a write made on another
     * thread is seen by the polling loop.
     */
    private volatile boolean initDone;

    /**
     * The app's notifier: prints every callback
     */
    private final ScanNotifier notifier = new ScanNotifier() {
        @Override
        public void onStartScanning(long deploymentId) {
            print("onStartScanning: deployment " + deploymentId);
        }

        @Override
        public void onSpotEntry(BPDevice device) {
            print("onSpotEntry: " + describe(device));
        }

        @Override
        public void onZoneChanged(BPDevice device) {
            print("onZoneChanged: " + describe(device));
        }

        @Override
        public void onSpotExit(BPDevice device) {
            print("onSpotExit: " + describe(device));
        }

        // A scan result can hold several beacons, so each one gets its own printed line.
        @Override
        public void onScanResult(ArrayList<BPDevice> devices) {
            for (BPDevice device : devices) {
                print("onScanResult: " + describe(device));
            }
        }

        @Override
        public void onFoundBeacon(BPDevice device) {
            print("onFoundBeacon: " + describe(device));
        }

        @Override
        public void onStopScanning(long deploymentId) {
            print("onStopScanning: deployment " + deploymentId);
        }

        @Override
        public void onScanFailure(BeaconPlusError error, long deploymentId) {
            print("onScanFailure: deployment " + deploymentId + ", code " + error.getErrorCode() + ": " + error.getMessage());
        }
    };

    /**
     * Success and failure both end the wait in init(). A failed initialisation is printed, not
     * thrown, and the run goes on.
     */
    private final InitializationCallback initCallback = new InitializationCallback() {
        @Override
        public void onInitializationSuccess() {
            print("onInitializationSuccess");
            initDone = true;
        }

        @Override
        public void onInitializationFailure(BeaconPlusError error) {
            print("onInitializationFailure: code " + error.getErrorCode() + ": " + error.getMessage());
            // Without this, a failed init would keep init() looping for its full limit.
            initDone = true;
        }
    };

    /**
     * Single JUnit entry point. The steps must run in this order, because scanning needs both the
     * initialised SDK and deployment 7 added before it.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        device = new Device(app);
        BeaconPlusManager sdk = BeaconPlusManager.getInstance(app);

        print("== 1. WITHOUT_SERVER ==");
        init(() -> sdk.init(SdkMode.WITHOUT_SERVER, initCallback));
        // The SDK starts its services through the application, and under Robolectric they only run
        // when the device object runs them.
        device.runStartedServices();
        // With 0 seconds this only sleeps 100 ms and idles the main looper, letting the SDK finish
        // the work it posted after init.
        waitFor(0);
        // The path is relative to the working directory, so the example must be run from the
        // project root.
        JSONObject deployment = new JSONObject(new String(Files.readAllBytes(Paths.get("example/deployment.json")), StandardCharsets.UTF_8));
        sdk.addDeploymentConfiguration(7, deployment);
        printDeployments(sdk);

        sdk.startScanning(7, notifier);
        device.runStartedServices();
        // Two seconds pass, giving the scan time to begin before any advertisement arrives.
        waitFor(2);
        print("device: the entrance beacon (stronger) and the checkout beacon advertise");
        // Minor 11 at -55 dBm is stronger than minor 22 at -75 dBm. Over 6 seconds each beacon
        // advertises 60 times.
        advertiseFor(6, () -> {
            device.advertise(BEACON_UUID, 1, 11, -55);
            device.advertise(BEACON_UUID, 1, 22, -75);
        });
        print("device: the entrance beacon stops advertising");
        // Only minor 22 keeps advertising for 5 seconds, so the SDK can notice that minor 11 has
        // gone.
        advertiseFor(5, () -> device.advertise(BEACON_UUID, 1, 22, -75));
        print("getActiveScans: " + sdk.getActiveScans());
        sdk.stopScanning(7, notifier);
        device.runStartedServices();
        waitFor(1);
        print("getActiveScans after stopScanning: " + sdk.getActiveScans());

        print("== 2. WITH_SERVER, against the platform stand-in ==");
        PlatformServer server = new PlatformServer(PlatformServer.loadServices());
        // Must be set before the WITH_SERVER init, because HttpManager reads this property each
        // time it contacts the init server.
        System.setProperty("bcnsdk.server.url", server.url());
        print("platform stand-in at " + server.url());
        init(() -> sdk.init(SdkMode.WITH_SERVER, "svc-demo-retail", "demo-app-secret", initCallback));
        printDeployments(sdk);
        // Deployment 101 is not added locally here, so its configuration has to come from the
        // server-side init.
        sdk.startScanning(101, notifier);
        waitFor(1);
        server.stop();
    }

    /**
     * Polls up to 1500 times, idling the main looper and sleeping 10 ms each time, so about 15 s
     * at most. It returns quietly when the limit is hit even if no callback came.
     */
    private void init(Runnable init) throws InterruptedException {
        // Cleared first, so a flag left over from the previous init does not end this wait early.
        initDone = false;
        init.run();
        for (int wait = 0; wait < 1500 && !initDone; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Prints each deployment's minIn and minOut in milliseconds, followed by the devices of that
     * deployment with their spots.
     */
    private static void printDeployments(BeaconPlusManager sdk) throws BeaconPlusError {
        for (BPDeployment deployment : sdk.getDeployments()) {
            print("getDeployments: deployment " + deployment.getDeploymentId()
                    + ", minIn " + deployment.getConfiguration().getMinIn() + " ms"
                    + ", minOut " + deployment.getConfiguration().getMinOut() + " ms");
            for (BPDevice device : deployment.getConfiguration().getDevices()) {
                print("    device " + device.getId() + " in spot " + device.getSpotId() + " (" + device.getSpotName() + ")");
            }
        }
    }

    /**
     * One line per device showing spot, id, range, RSSI and battery, shared by all the notifier
     * callbacks.
     */
    private static String describe(BPDevice device) {
        return "spot " + device.getSpotId() + " (" + device.getSpotName() + "), beacon " + device.getId()
                + ", range " + device.getRange() + ", rssi " + device.getRssi() + ", battery " + device.getBattery();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * The beacons advertise ten times a second, while time goes on
     */
    private static void advertiseFor(int seconds, Runnable advertisements) throws InterruptedException {
        // Each outer round takes about one real second: ten 100 ms sleeps, one after each round of
        // advertisements. The paused main looper is then advanced by one virtual second, so timers
        // on both clocks keep pace.
        for (int second = 0; second < seconds; second++) {
            for (int tenth = 0; tenth < 10; tenth++) {
                advertisements.run();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
    }

    /**
     * Time goes on, for the SDK's threads and for the app's main thread
     */
    private static void waitFor(int seconds) throws InterruptedException {
        // For example, waitFor(2) sleeps 2 s and advances the looper 2 s. Then, for any count, it
        // sleeps 100 ms and runs whatever tasks are due.
        for (int second = 0; second < seconds; second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
