/*
 * Runs the SDK in server mode against a local PlatformServer. Before each test the server is
 * rebuilt from the services file, and its URL is set under HttpManager's property key; after each
 * test it is stopped and the property cleared. Each test calls init, then checks the deployments
 * the SDK holds and the jobs it leaves with the platform's JobScheduler. runScheduledJob plays one
 * of those jobs by hand. Between runs, the tests edit the services JSON that the server shares, so
 * each later request sees the change.
 */
package com.ralvevan.beaconplusbasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.firebase.jobdispatcher.JobService;
import com.ralvevan.beaconplusbasesdk.configuration.BPDeployment;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigSchedulerJobService;
import com.ralvevan.beaconplusbasesdk.configuration.Range;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.initialization.SdkMode;
import com.ralvevan.beaconplusbasesdk.logging.LogManager;
import com.ralvevan.beaconplusbasesdk.logging.LogSchedulerJobService;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import beaconplus.platform.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

/**
 * Jobs 3, 8 and 9: initialise with the server, the log upload job, the config sync job
 */
public class ServerTest extends SdkHost {

    /**
     * Must name a service in the services file that has deployments 101 and 102, because
     * deployment() reads and edits those entries directly.
     */
    private static final String SERVICE_KEY = "svc-demo-retail";
    /**
     * That service's secret. With the key above, an empty secret gives init failed 2201 and
     * wrong-secret gives 2204.
     */
    private static final String APP_SECRET = "demo-app-secret";

    /**
     * The same object the server reads at each request, so a test that edits it changes what the
     * server answers next.
     */
    private JSONObject services;
    private PlatformServer server;

    @Before
    public void startServer() throws Exception {
        // The services file is read by a path relative to the working directory, so the tests must
        // run from the project root.
        services = PlatformServer.loadServices();
        server = new PlatformServer(services);
        // Set only after the server has started, because url() carries the free port the server
        // was given.
        System.setProperty(HttpManager.SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so the URL of a stopped server does not carry over to tests run later in the
        // same JVM.
        System.clearProperty(HttpManager.SERVER_URL_PROPERTY);
    }

    /**
     * Returns the first line the Events listener records, which these tests expect to be
     * initialised or init failed followed by a code. Calling it again within a test runs init
     * again on the same manager instance.
     */
    private String init(String serviceKey, String appSecret, String deploymentIds) throws InterruptedException {
        Events events = new Events();
        BeaconPlusManager.getInstance(app).init(SdkMode.WITH_SERVER, serviceKey, appSecret, deploymentIds, events);
        // init reports its outcome through the listener rather than its return, so the helper
        // waits until a line arrives.
        await("the end of init", () -> !events.lines.isEmpty());
        return events.lines.get(0);
    }

    /**
     * Returns the live node that the server answers from, so put or remove on it alters the next
     * config or log answer.
     */
    private JSONObject deployment(String id) throws Exception {
        return services.getJSONObject(SERVICE_KEY).getJSONObject("deployments").getJSONObject(id);
    }

    /**
     * Lists each deployment the SDK holds as id:deviceCount, for example 101:2. Any
     * BeaconPlusError turns into a test failure.
     */
    private List<String> deploymentsWithDevices() {
        List<String> deployments = new ArrayList<>();
        try {
            for (BPDeployment deployment : BeaconPlusManager.getInstance(app).getDeployments()) {
                deployments.add(deployment.getDeploymentId() + ":" + deployment.getConfiguration().getDevices().size());
            }
        } catch (BeaconPlusError error) {
            throw new AssertionError(error);
        }
        // Natural string order makes the list independent of the order getDeployments returns; for
        // these equal-length ids it matches numeric order.
        deployments.sort(null);
        return deployments;
    }

    /**
     * As the platform runs a scheduled job: builds its service and starts it with the job's parameters
     *
     * @return the shadow of the job's service, which tells whether it finished and asked to be retried
     */
    private ShadowJobService runScheduledJob(Class<? extends JobService> service, long deploymentId) throws InterruptedException {
        // Matches on both the service class and the deployment extra, because each deployment has
        // its own log job and its own config job.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())
                    && job.getExtras().getLong(BPDeployment.EXTRA_DEPLOYMENT_ID) == deploymentId) {
                // A new service instance is built for each run.
                JobService jobService = Robolectric.buildService(service).create().get();
                // Only the pending job's id and extras are passed on, with the other arguments
                // null, zero or false. A true result means the job goes on in the background until
                // jobFinished.
                assertTrue(jobService.onStartJob(new android.app.job.JobParameters(null, null, job.getId(), job.getExtras(),
                        null, null, 0, false, false, false, null, null, null)));
                // Waits for jobFinished. The caller then reads the job's reschedule flag from the
                // returned shadow.
                await(service.getSimpleName() + " to finish", () -> shadowOf(jobService).getIsJobFinished());
                return shadowOf(jobService);
            }
        }
        throw new AssertionError("no " + service.getSimpleName() + " is scheduled for " + deploymentId);
    }

    @Test
    public void initWithServerFetchesTheDeploymentsAndSchedulesTheirJobs() throws Exception {
        // the log manager asked for before the SDK has its context is not kept without its job dispatcher
        assertThrows(IllegalArgumentException.class, LogManager::getInstance);
        // The ids are given out of order and with a space. The next check expects the SDK to keep
        // them as 101,102.
        assertEquals("initialised", init(SERVICE_KEY, APP_SECRET, "102, 101"));

        BeaconPlusManager sdk = BeaconPlusManager.getInstance(app);
        assertEquals("101,102", HttpManager.getInstance().mDeploymentIds);
        assertEquals(List.of("101:2", "102:1"), deploymentsWithDevices());
        // Sorting by service and id keeps the string comparison stable. Two deployments give four
        // jobs: one log job and one config job each.
        TreeSet<String> jobs = new TreeSet<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            jobs.add(job.getService().getShortClassName() + " " + job.getExtras().getLong(BPDeployment.EXTRA_DEPLOYMENT_ID));
        }
        assertEquals("[.configuration.ConfigSchedulerJobService 101, .configuration.ConfigSchedulerJobService 102, "
                + ".logging.LogSchedulerJobService 101, .logging.LogSchedulerJobService 102]", jobs.toString());

        // In server mode, adding a configuration by hand is refused with UN_SUPPORTED_MODE.
        BeaconPlusError error = assertThrows(BeaconPlusError.class, () -> sdk.addDeploymentConfiguration(7, deploymentJson()));
        assertEquals(BeaconPlusError.Codes.UN_SUPPORTED_MODE, error.getErrorCode());
        Events events = new Events();
        sdk.startScanning(101, events);
        events.await("failed 2500 101");

        // With the server stopped, a second init with no ids still reports initialised and keeps
        // both deployments with the same device counts.
        server.stop();
        assertEquals("initialised", init(SERVICE_KEY, APP_SECRET, ""));
        assertEquals(List.of("101:2", "102:1"), deploymentsWithDevices());
    }

    @Test
    public void initWithServerFailsWithTheCodeOfTheCause() throws Exception {
        // Each line checks one cause. An empty or unknown service key and an empty secret give
        // 2201, a wrong secret gives 2204, and an unknown deployment id gives 2200, even next to a
        // known one.
        assertEquals("init failed 2201", init("", APP_SECRET, ""));
        assertEquals("init failed 2201", init(SERVICE_KEY, "", ""));
        assertEquals("init failed 2201", init("svc-unknown", APP_SECRET, ""));
        assertEquals("init failed 2204", init(SERVICE_KEY, "wrong-secret", ""));
        assertEquals("init failed 2200", init(SERVICE_KEY, APP_SECRET, "999"));
        assertEquals("init failed 2200", init(SERVICE_KEY, APP_SECRET, "102,999"));
        // When no server is reachable, init fails with 2001.
        server.stop();
        assertEquals("init failed 2001", init(SERVICE_KEY, APP_SECRET, ""));
    }

    @Test
    public void logUploadJobDeliversTheStoredLogsAndDeletesThem() throws Exception {
        assertEquals("initialised", init(SERVICE_KEY, APP_SECRET, ""));
        // A spot entry for deployment 102, added by hand; together with the client install log,
        // two lines are stored.
        LogManager.getInstance().onSpotEntry(new BPDevice(BEACON_UUID + "-1-1", 102, "spot-stock", "Stock room", Range.MID, -60, 90, 1L, 1));
        await("the client install and spot entry logs", () -> logLines().size() == 2);

        // The server now expects a different token, so the upload for 101 is refused. The job asks
        // to be retried and keeps both stored lines.
        deployment("101").put("uploadToken", "token-renewed");
        assertTrue(runScheduledJob(LogSchedulerJobService.class, 101).getIsRescheduleNeeded());
        assertEquals(2, logLines().size());
        assertTrue(server.receivedLogs(101).isEmpty());

        // With the token restored, the same job succeeds with no retry, and only the lines
        // delivered for 101 are deleted.
        deployment("101").put("uploadToken", "token-101");
        assertFalse(runScheduledJob(LogSchedulerJobService.class, 101).getIsRescheduleNeeded());
        await("the delivered logs to be deleted", () -> logLines().size() == 1);
        assertTrue(logLines().get(0), logLines().get(0).startsWith("3002,"));
        List<String> received = server.receivedLogs(101);
        assertEquals(received.toString(), 2, received.size());
        assertTrue(received.get(0), received.get(0).matches("3000,[0-9a-f-]{36},1\\.0\\.7,Android 15"));
        assertTrue(received.get(1), received.get(1).startsWith("3004,"));
    }

    @Test
    public void configSyncJobReplacesTheConfigurationOrRemovesTheDeployment() throws Exception {
        assertEquals("initialised", init(SERVICE_KEY, APP_SECRET, ""));

        // Drops 101's second device on the server. The sync job replaces the configuration,
        // leaving one device, and needs no retry.
        deployment("101").getJSONArray("devices").remove(1);
        assertFalse(runScheduledJob(ConfigSchedulerJobService.class, 101).getIsRescheduleNeeded());
        assertEquals(List.of("101:1", "102:1"), deploymentsWithDevices());

        // Once the service no longer has 101, a sync for 101 removes that deployment from the SDK;
        // this test does not check the job's reschedule flag.
        services.getJSONObject(SERVICE_KEY).getJSONObject("deployments").remove("101");
        runScheduledJob(ConfigSchedulerJobService.class, 101);
        assertEquals(List.of("102:1"), deploymentsWithDevices());
    }
}
