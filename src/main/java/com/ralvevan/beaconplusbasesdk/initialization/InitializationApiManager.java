/*
 * Fetches the core API base URL from the forward endpoint and hands it to an
 * InternalInitializationCallback. A successful reply that contains a base URL caches it in
 * Preferences together with its expiry date. A later network-unavailable failure reuses that
 * cached URL, so an earlier success lets initialization continue offline. Every other outcome,
 * including errors thrown before the request is sent, reaches the callback as an error.
 */
package com.ralvevan.beaconplusbasesdk.initialization;

import android.text.TextUtils;

import androidx.annotation.NonNull;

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

import org.json.JSONObject;

class InitializationApiManager {
    /**
     * Volatile so a thread that skips the lock in getInstance still sees a fully built instance.
     */
    private static volatile InitializationApiManager mInstance;

    private InitializationApiManager() {}

    public static InitializationApiManager getInstance(){
        if(mInstance == null){

            synchronized (InitializationApiManager.class){

                if(mInstance == null){
                    mInstance = new InitializationApiManager();
                }
            }
        }
        return mInstance;
    }

    void getCoreApiBase(@NonNull final InternalInitializationCallback callback) {

        Response.Listener<JSONObject> successApiCallback = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Logger.i("getCoreApiBase()", String.valueOf(response));

                // Both fields are optional in the reply: a missing baseUrl becomes empty and is
                // reported as a setup error, and a missing expiryDate is stored as 0.
                String coreApiBase = response.optString("baseUrl", "");
                long expiryDate = response.optLong("expiryDate", 0L);

                if(coreApiBase.isEmpty()){
                    callback.onInitializationError(new InitializationError(Codes.SDK_CLOUD_SETUP));
                }else {
                    // Cached before the callback runs so the offline fallback in the error
                    // listener can reuse it on a later failure.
                    Preferences.setPreference(Preferences.KEY_CORE_API_BASE, coreApiBase);
                    Preferences.setPreference(Preferences.KEY_SDK_EXPIRES, expiryDate);
                    callback.onCoreApiBaseReceived(coreApiBase);}

            }
        };
        Response.ErrorListener failureApiCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.printStackTrace(error);

                // The raw network response is turned into JSON first and then into an SDK error
                // code; both steps are done by SDKErrorBuilder.
                JSONObject errorJsonObject = SDKErrorBuilder.parseNetworkError(error.networkResponse);
                int errorCode = SDKErrorBuilder.parseNetworkError(errorJsonObject);

                // fall back to the cached core API base for this error code
                if(Codes.NETWORK_UNAVAILABLE == errorCode){
                    String coreApiBase = Preferences.getPreference(Preferences.KEY_CORE_API_BASE, "");
                    // With nothing cached, the offline case is reported as the original network
                    // error code.
                    if(coreApiBase.isEmpty()){
                        callback.onInitializationError(new InitializationError(errorCode));
                    }else {callback.onCoreApiBaseReceived(coreApiBase);}
                }else {callback.onInitializationError(new InitializationError(errorCode));}

            }
        };

        try {
            HttpManager httpManager = HttpManager.getInstance();

            Map<String, String> params = new HashMap<>();
            // The app secret is sent with every request.
            params.put("appSecret", httpManager.mAppSecret);

            String deploymentIds = httpManager.mDeploymentIds;
            // The deployment id is sent only when one id is configured: "12" is sent, "12,34"
            // splits into two and is left out, and an empty or null value is left out too.
            if(!TextUtils.isEmpty(deploymentIds) && deploymentIds.split(",").length == 1){
                params.put("deploymentId", deploymentIds);
            }

            httpManager.performHttpGet(ApiEndPoint.FORWARD, params, successApiCallback, failureApiCallback, httpManager.mServiceKey);
        } catch (BeaconPlusError beaconPlusError) {
            // Errors raised synchronously, such as by HttpManager.getInstance, reach the same
            // error callback, and no request is sent.
            callback.onInitializationError(beaconPlusError);
        }
    }
}
