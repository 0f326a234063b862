package com.ralvevan.beaconplusbasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvevan.beaconplusbasesdk.configuration.BPConfiguration;
import com.ralvevan.beaconplusbasesdk.configuration.BPDeployment;
import com.ralvevan.beaconplusbasesdk.scanning.ScanError;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 1, 2, 4 and 11: start the SDK, initialise it without the server, keep deployments, error texts
 */
public class SdkStartTest extends SdkHost {

    @Test
    public void startListsTheDeploymentsSavedBeforeARestart() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> BeaconPlusManager.getInstance(null));

        initWithoutServer().addDeploymentConfiguration(42, deploymentJson());
        // Drops the SDK instance as a restart would, so the next init can only find deployment 42
        // in what was stored.
        forgetSdk();

        List<BPDeployment> deployments = initWithoutServer().getDeployments();
        assertEquals(1, deployments.size());
        assertEquals(42, deployments.get(0).getDeploymentId());
        assertEquals(2, deployments.get(0).getConfiguration().getDevices().size());
    }

    @Test
    public void initWithoutServerLogsTheClientInstallOnce() throws Exception {
        BeaconPlusManager sdk = BeaconPlusManager.getInstance(app);
        // Before init, reading the deployments fails with NOT_INITIALIZED rather than giving an
        // empty list.
        BeaconPlusError error = assertThrows(BeaconPlusError.class, sdk::getDeployments);
        assertEquals(BeaconPlusError.Codes.NOT_INITIALIZED, error.getErrorCode());

        initWithoutServer();
        forgetSdk();
        initWithoutServer();
        forgetSdk();

        // Two inits across two restarts, then a getInstance without init, must leave a single
        // client install line.
        BeaconPlusManager.getInstance(app);
        List<String> lines = logLines();
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("3004,\\d+,[0-9a-f-]{36},1\\.0\\.7,Android 15"));
    }

    @Test
    public void deploymentsAreAddedWithTheirSettingsAndRemoved() throws Exception {
        BeaconPlusManager sdk = initWithoutServer();
        sdk.addDeploymentConfiguration(7, deploymentJson());

        BPConfiguration configuration = sdk.getDeployments().get(0).getConfiguration();
        assertEquals(1000, configuration.getMinOut());
        assertEquals(-70, configuration.getSignalMedium());
        assertEquals("spot-counter", configuration.getDevices().get(1).getSpotId());

        assertTrue(sdk.removeDeployment(7));
        assertTrue(sdk.getDeployments().isEmpty());

        JSONObject withoutDevices = deploymentJson();
        withoutDevices.remove("devices");
        // Without its devices array the deployment is refused with 2200, and nothing of it is
        // kept.
        BeaconPlusError error = assertThrows(BeaconPlusError.class, () -> sdk.addDeploymentConfiguration(8, withoutDevices));
        assertEquals(2200, error.getErrorCode());
        assertTrue(sdk.getDeployments().isEmpty());
    }

    @Test
    public void settingsOutOfRangeTakeTheirDefaultsAndInvalidDevicesAreSkipped() throws Exception {
        JSONObject json = deploymentJson();
        JSONObject settings = json.getJSONObject("configuration");
        // A missing minFound and a minIn of 0 fall back to 60 * 1000 and 5 * 1000, and a
        // signalShort of 10 falls back to -45, while minOut keeps its 1000.
        settings.remove("minFound");
        settings.put("minIn", 0);
        settings.put("signalShort", 10);
        // Both extra devices are dropped, one for a deviceId not in beacon form and one for
        // lacking a spotId, so the count stays 2.
        json.getJSONArray("devices")
                .put(new JSONObject().put("deviceId", "not-a-beacon-id").put("spotId", "spot-x").put("spotName", "X"))
                .put(new JSONObject().put("deviceId", BEACON_UUID + "-1-300").put("spotName", "Without spot id"));

        BeaconPlusManager sdk = initWithoutServer();
        sdk.addDeploymentConfiguration(7, json);

        BPConfiguration configuration = sdk.getDeployments().get(0).getConfiguration();
        assertEquals(60 * 1000, configuration.getMinFound());
        assertEquals(5 * 1000, configuration.getMinIn());
        assertEquals(-45, configuration.getSignalShort());
        assertEquals(1000, configuration.getMinOut());
        assertEquals(2, configuration.getDevices().size());
    }

    @Test
    public void errorsCarryTheTextOfTheirCode() throws Exception {
        BeaconPlusError error = assertThrows(BeaconPlusError.class, () -> BeaconPlusManager.getInstance(app).getActiveScans());
        assertEquals(app.getString(R.string.txt_error_not_initialized), error.getMessage());
        // An unknown code such as 9999 gets the default text instead of failing.
        assertEquals(app.getString(R.string.txt_error_default), new ScanError(9999).getMessage());
    }
}
