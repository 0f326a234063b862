package com.ralvevan.beaconplusbasesdk.http;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.BuildConfig;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationError;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Performs the SDK's requests to the BeaconPlus platform through Volley
 */
public class HttpManager {

    /**
     * System property that points the SDK at another platform init server than {@link BuildConfig#BP_SERVER_URL}
     */
    public static final String SERVER_URL_PROPERTY = "bcnsdk.server.url";

    /**
     * volatile, as the double-checked locking in getInstance needs, so a thread never sees a
     * half-made instance.
     */
    private static volatile HttpManager mInstance;

    public String mServiceKey;
    public String mAppSecret;
    public String mDeploymentIds;

    private final RequestQueue mRequestQueue;

    private HttpManager() {
        // Asked with null, so the context must come from a BeaconPlusManager made earlier with a
        // context.
        mRequestQueue = Volley.newRequestQueue(BeaconPlusManager.getInstance(null).mSdkContext);
    }

    /**
     * Get the singleton instance, keeping the service credentials for the requests
     *
     * @param serviceKey    service key
     * @param appSecret     app secret
     * @param deploymentIds comma separated deployment ids, may be empty
     */
    public static HttpManager getInstance(String serviceKey, String appSecret, String deploymentIds) {
        // Only the first call makes the instance, and with it the one request queue.
        if (mInstance == null) {
            synchronized (HttpManager.class) {
                if (mInstance == null) {
                    mInstance = new HttpManager();
                }
            }
        }
        // The credentials are overwritten on every call, even when the instance already exists.
        // The last caller's values hold for all later requests.
        mInstance.mServiceKey = serviceKey;
        mInstance.mAppSecret = appSecret;
        mInstance.mDeploymentIds = deploymentIds;
        return mInstance;
    }

    /**
     * @return the singleton instance
     * @throws InitializationError unless it was made with the service credentials
     */
    public static HttpManager getInstance() throws InitializationError {
        // Never creates the instance. Only the three-argument getInstance does.
        if (mInstance == null) {
            throw new InitializationError(Codes.INIT_ERROR_UNINITIALIZED_HTTPMANAGER);
        }
        return mInstance;
    }

    /**
     * @param deploymentIds comma separated deployment ids
     * @return the same ids in ascending order
     */
    public static String reOrderDeploymentIds(String deploymentIds) {
        // Example: " 12, 3,,7" gives "3,7,12". Null or empty gives "". Duplicates stay, so "5,5"
        // gives "5,5". A part that is not a number throws NumberFormatException.
        List<Long> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(deploymentIds)) {
            for (String id : deploymentIds.split(",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    ids.add(Long.parseLong(id.trim()));
                }
            }
        }
        Collections.sort(ids);
        return TextUtils.join(",", ids);
    }

    /**
     * GET an endpoint of the core API base that the platform forwarded to
     */
    public void performHttpGet(String endpoint, Map<String, String> params,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // With no base stored, the default "" makes the URL the bare endpoint. These requests
        // carry no headers, so no serviceKey.
        String coreApiBase = Preferences.getPreference(Preferences.KEY_CORE_API_BASE, "");
        performGet(coreApiBase + endpoint, params, new HashMap<String, String>(), listener, errorListener);
    }

    /**
     * GET an endpoint of the platform's init server on behalf of a service
     */
    public void performHttpGet(String endpoint, Map<String, String> params,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                               String serviceKey) {
        Map<String, String> headers = new HashMap<>();
        headers.put("serviceKey", serviceKey);
        // Read on each request, so setting the property redirects later requests without
        // rebuilding the singleton.
        String serverUrl = System.getProperty(SERVER_URL_PROPERTY, BuildConfig.BP_SERVER_URL);
        performGet(serverUrl + endpoint, params, headers, listener, errorListener);
    }

    private void performGet(String url, Map<String, String> params, final Map<String, String> headers,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Params become query parameters, encoded by Uri.Builder.
        Uri.Builder uri = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, uri.build().toString(), null,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // The headers map is fixed when the request is made.
                return headers;
            }
        };
        // Uncached, so every call reaches the server.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * POST log lines to a deployment's log server
     *
     * @param logServerUrl  the deployment's log server
     * @param uploadToken   the deployment's upload token
     * @param deploymentId  the deployment id
     * @param logs          log lines, separated by new lines
     * @param listener      hears whether the server accepted them
     * @param errorListener hears the server's refusal
     */
    public void performLogUpload(String logServerUrl, final String uploadToken, final long deploymentId, final String logs,
                                 final Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        Request<Boolean> request = new Request<Boolean>(Request.Method.POST, logServerUrl, errorListener) {
            @Override
            protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
                // Volley hands only a 2xx answer here; any other reaches the error listener
                return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Boolean isAccepted) {
                // Only ever called with true. A refusal goes to errorListener instead.
                listener.onResponse(isAccepted);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("uploadToken", uploadToken);
                headers.put("deploymentId", String.valueOf(deploymentId));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "text/plain; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // UTF-8, matching the charset in getBodyContentType.
                return logs.getBytes(StandardCharsets.UTF_8);
            }
        };
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }
}
