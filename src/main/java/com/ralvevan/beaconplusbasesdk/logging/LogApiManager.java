/*
 * Sends a batch of log lines for one deployment to a log server through HttpManager and reports
 * the outcome to an InternalLogAPICallback. Network failures are turned into a LogError carrying
 * an SDK error code. Errors thrown before the request is made are passed on unchanged.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.SDKErrorBuilder;

import org.json.JSONObject;

class LogApiManager {

    private static volatile LogApiManager mInstance;

    private LogApiManager() {}

    static LogApiManager getInstance(){
        if(mInstance == null){

            synchronized (LogApiManager.class){

                if(mInstance == null){
                    mInstance = new LogApiManager();
                }
            }
        }
        return mInstance;
    }

    void uploadLogs(String logServerUrl, String uploadToken, long deploymentId, String uploadLogString, @NonNull final InternalLogAPICallback callback) {

        Response.Listener<Boolean> successApiCallback = new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean isAccepted) {

                Logger.i("uploadLogs()", String.valueOf(isAccepted));

                // Any response counts as uploaded; the Boolean is only logged.
                callback.onLogsUploaded();
            }
        };

        Response.ErrorListener failureApiCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.printStackTrace(error);

                JSONObject errorJsonObject = SDKErrorBuilder.parseNetworkError(error.networkResponse);
                // The same two-step parse as in InitializationApiManager: network response to
                // JSON, then JSON to an error code.
                int errorCode = SDKErrorBuilder.parseNetworkError(errorJsonObject);

                callback.onLogUploadError(new LogError(errorCode));
            }
        };

        try {
                HttpManager.getInstance().performLogUpload(logServerUrl, uploadToken, deploymentId, uploadLogString, successApiCallback, failureApiCallback);
        } catch (BeaconPlusError beaconPlusError) {
            // Thrown synchronously, for instance by HttpManager.getInstance, so no upload was
            // attempted.
            callback.onLogUploadError(beaconPlusError);
        }
    }
}
