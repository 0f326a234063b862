/*
 * Requests configuration JSON for a set of deployments over HTTP and turns the outcome into
 * InternalConfigurationCallback calls. A single lazily created instance is shared.
 * getConfiguration builds the query, hands Volley listeners to HttpManager, and maps failures. A
 * deployment the server reports as unavailable is removed when it was the only one requested, and
 * a network outage falls back to saved deployment ids when any exist.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.http.ApiEndPoint;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ConfigurationApiManager {

    /**
     * volatile, so the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ConfigurationApiManager mInstance;

    private ConfigurationApiManager() { }

    static ConfigurationApiManager getInstance() {
        if (mInstance == null) {
            synchronized (ConfigurationApiManager.class) {
                if (mInstance == null) {
                    mInstance = new ConfigurationApiManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * getConfiguration(InternalConfigurationCallback, String):
     * requests the configuration for the given comma separated deployment ids.
     *
     * @param callback receives the configuration JSON or the error
     * @param deploymentIds comma separated deployment ids, may be empty
     */
    void getConfiguration(final InternalConfigurationCallback callback,
                          final String deploymentIds) {

        // api success callback
        Response.Listener<JSONObject> successApiCallback = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.i("getConfiguration()", String.valueOf(response));
                callback.onConfigurationJsonReceived(response);
            }
        };

        // api failure callback
        Response.ErrorListener failureApiCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.printStackTrace(error);
                // Two steps: the raw network response becomes a JSON body, and that body yields
                // the numeric error code compared below.
                JSONObject errorJsonObject = SDKErrorBuilder.parseNetworkError(error.networkResponse);
                int errorCode = SDKErrorBuilder.parseNetworkError(errorJsonObject);

                if (Codes.CONFIG_NOT_AVAILABLE_IN_SERVER == errorCode) {
                    try {
                        // Removal happens only for exactly one id: "42" removes deployment 42,
                        // while "42,43" removes nothing. A null list or a non-numeric id throws
                        // here and is only logged.
                        String[] deploymentIdArray = deploymentIds.split(",");
                        if (deploymentIdArray.length == 1) {
                            long depId = Long.parseLong(deploymentIdArray[0].trim());
                            ConfigurationManager.getInstance().removeDeployment(depId);
                        }
                    } catch (Exception ex) {
                        Logger.printStackTrace(ex);
                    }
                }

                if (Codes.NETWORK_UNAVAILABLE == errorCode) {
                    JSONArray savedDeploymentIds = Preferences.getPreference(Preferences.KEY_DEPLOYMENT_IDS, new JSONArray());
                    // With no saved ids there is nothing to fall back on, so the network error is
                    // passed on; otherwise onDeviceListSaved lets the caller proceed instead of
                    // failing.
                    if (0 == savedDeploymentIds.length()) {
                        callback.onConfigurationError(new ConfigurationError(errorCode));
                    } else {
                        callback.onDeviceListSaved();
                    }
                } else {
                    // Every other code, including the unavailable-configuration case handled
                    // above, still ends in onConfigurationError.
                    callback.onConfigurationError(new ConfigurationError(errorCode));
                }
            }
        };


        try {
            HttpManager httpManager = HttpManager.getInstance();
            Map<String, String> params = new HashMap<>();
            params.put("serviceKey", httpManager.mServiceKey);
            params.put("sourceKey", "SDK_ALGORITHM");
            // An empty or null id string leaves the parameter out of the request.
            if (!TextUtils.isEmpty(deploymentIds)) {
                params.put("deploymentIds", deploymentIds);
            }

            httpManager.performHttpGet(ApiEndPoint.CONFIG, params
             , successApiCallback, failureApiCallback);
        } catch (BeaconPlusError error) {
            // Failures raised while preparing the request are reported synchronously, before this
            // method returns.
            callback.onConfigurationError(error);
        }
    }

}
