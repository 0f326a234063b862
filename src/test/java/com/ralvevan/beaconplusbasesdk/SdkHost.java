/*
 * Base for every SDK test. Before each test it resets, through reflection, the SDK's static
 * singletons, Preferences caches and ScanService flags, clears the LocalBroadcastManager, and
 * creates a new Device on the Robolectric application. Helpers cover init without a server,
 * loading the deployment resource, advertising, advancing scan cycles and reading the Logs table.
 * Events turns every callback into a text line that tests wait for. All waits idle the paused main
 * looper while real time passes, so both the SDK's worker threads and its main-thread timers move
 * forward.
 */
package com.ralvevan.beaconplusbasesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationCallback;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationManager;
import com.ralvevan.beaconplusbasesdk.initialization.SdkMode;
import com.ralvevan.beaconplusbasesdk.logging.LogManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanNotifier;
import com.ralvevan.beaconplusbasesdk.scanning.ScanService;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import beaconplus.device.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the tests: a device (stubs/device), and a fresh SDK for each test, whose
 * singletons outlive a test in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHost {

    /**
     * Every beacon that advertise() sends carries this UUID. Only the major and minor numbers
     * change.
     */
    static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    Application app;
    Device device;

    @Before
    public void startDevice() throws InterruptedException {
        // Resetting the SDK must come before the new Device, so the device is built for an SDK
        // with no state left over.
        app = RuntimeEnvironment.getApplication();
        forgetSdk();
        // LocalBroadcastManager keeps its registered receivers in this singleton. Clearing it
        // stops a previous test's receivers from hearing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        device = new Device(app);
    }

    /**
     * As an app's process that ends: the SDK's log writes finish, its singletons are gone, what it saved stays
     */
    void forgetSdk() throws InterruptedException {
        // The serial executor runs tasks in order, so this task runs only after earlier tasks such
        // as log writes. The wait is limited to 10 s.
        CountDownLatch logsWritten = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(logsWritten::countDown);
        logsWritten.await(10, TimeUnit.SECONDS);
        if (DBHelper.getInstance() != null) {
            DBHelper.getInstance().close();
        }
        // Nulling mInstance makes the next getInstance call build a new object. What was saved to
        // the database and preferences stays.
        for (Class<?> singleton : new Class<?>[]{BeaconPlusManager.class, DBHelper.class, ConfigurationManager.class,
                LogManager.class, ScanManager.class, HttpManager.class, InitializationManager.class, Preferences.class}) {
            ReflectionHelpers.setStaticField(singleton, "mInstance", null);
        }
        // These static caches would otherwise keep serving values from the previous test.
        for (String cache : new String[]{"mSoftStringCache", "mSoftLongCache", "mSoftBooleanCache"}) {
            ReflectionHelpers.<Map<?, ?>>getStaticField(Preferences.class, cache).clear();
        }
        // ScanExecutor receives a newly built instance rather than null.
        Class<?> scanExecutor = ReflectionHelpers.loadClass(getClass().getClassLoader(), ScanService.class.getName() + "$ScanExecutor");
        ReflectionHelpers.setStaticField(scanExecutor, "mInstance", ReflectionHelpers.callConstructor(scanExecutor));
        // Puts the static scan flags back to their stopped values, so a new scan starts from a
        // clean state.
        ReflectionHelpers.setStaticField(ScanService.class, "mIsScanningOngoing", false);
        ReflectionHelpers.setStaticField(ScanService.class, "mScanCompletelyStopped", true);
        ReflectionHelpers.setStaticField(ScanService.class, "mProcessingStopped", true);
    }

    /**
     * After initialising, runs the services that init started, before returning the SDK.
     */
    BeaconPlusManager initWithoutServer() throws Exception {
        BeaconPlusManager sdk = BeaconPlusManager.getInstance(app);
        Events events = new Events();
        sdk.init(SdkMode.WITHOUT_SERVER, events);
        events.await("initialised");
        device.runStartedServices();
        return sdk;
    }

    /**
     * Loaded from /deployment.json on the test classpath.
     */
    static JSONObject deploymentJson() throws Exception {
        try (InputStream in = SdkHost.class.getResourceAsStream("/deployment.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    void advertise(int major, int minor, int rssi) {
        device.advertise(BEACON_UUID, major, minor, rssi);
    }

    /**
     * One processing cycle of the scan: lets the advertisements reach the SDK, then a second passes
     */
    static void scanCycle() throws InterruptedException {
        // The 100 ms real sleep lets advertisements reach the SDK's threads. The one-second idle
        // then fires the main-thread work that falls due.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * Scan cycles, each after the given advertisements, until the app hears the line
     */
    static void scanUntil(Events events, String line, Runnable advertisements) throws InterruptedException {
        // Runs at most 12 cycles and stops early once the line has been heard. For example, a line
        // heard after cycle 3 means advertisements ran 3 times. events.await then allows a further
        // 15 s before failing.
        for (int cycle = 0; cycle < 12 && !events.lines.contains(line); cycle++) {
            advertisements.run();
            scanCycle();
        }
        events.await(line);
    }

    static List<String> logLines() {
        List<String> lines = new ArrayList<>();
        // Ordering by logId returns the log lines in the order they were stored.
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery("SELECT logMessage FROM Logs ORDER BY logId", null)) {
            while (cursor.moveToNext()) {
                lines.add(cursor.getString(0));
            }
        }
        return lines;
    }

    /**
     * Fails after 15 s of real time. Each poll first runs the main looper's due tasks, since
     * callbacks posted there would otherwise never run.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Records what the SDK tells the app, a line an event
     */
    static class Events implements InitializationCallback, ScanNotifier {
        /**
         * Callbacks may add lines from the SDK's threads while a test reads or iterates the list,
         * which this list type allows without locking.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        /**
         * The failure message includes every line heard so far, showing what did arrive instead.
         */
        void await(String line) throws InterruptedException {
            SdkHost.await(line + " in " + lines, () -> lines.contains(line));
        }

        @Override
        public void onInitializationSuccess() {
            lines.add("initialised");
        }

        @Override
        public void onInitializationFailure(BeaconPlusError error) {
            lines.add("init failed " + error.getErrorCode());
        }

        @Override
        public void onStartScanning(long deploymentId) {
            lines.add("started " + deploymentId);
        }

        @Override
        public void onSpotEntry(BPDevice device) {
            lines.add("entry " + device.getSpotId());
        }

        @Override
        public void onZoneChanged(BPDevice device) {
            lines.add("zone " + device.getSpotId() + " " + device.getRange());
        }

        @Override
        public void onSpotExit(BPDevice device) {
            lines.add("exit " + device.getSpotId());
        }

        @Override
        public void onScanResult(ArrayList<BPDevice> devices) {
            for (BPDevice device : devices) {
                lines.add("result " + device.getId() + " " + device.getRssi());
            }
        }

        @Override
        public void onFoundBeacon(BPDevice device) {
            lines.add("found " + device.getId());
        }

        @Override
        public void onStopScanning(long deploymentId) {
            lines.add("stopped " + deploymentId);
        }

        @Override
        public void onScanFailure(BeaconPlusError error, long deploymentId) {
            lines.add("failed " + error.getErrorCode() + " " + deploymentId);
        }
    }
}
