/*
 * Turns failed server responses into SDK error codes, and codes into text for the user. The first
 * parseNetworkError reads a response body as JSON and falls back to a built-in message when there
 * is no response or body. The second overload matches that object's "error" text against known
 * server messages to choose a code. generateErrorMessage then maps a code to a string, mostly from
 * the manager's context resources. The default body's message maps back to NETWORK_UNAVAILABLE, so
 * a missing response ends as that code.
 */
package com.ralvevan.beaconplusbasesdk.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError.Codes;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.R;

import org.json.JSONObject;

/**
 * Provides generic methods to get string representation of an SDK error code
 */
public class SDKErrorBuilder {

    /**
     * Default network error response
     */
    private static final String DEFAULT_ERROR_JSON = "{" +
            "        \"error\": \"Please check your network connection and try again\"" +
            "    }";

    /**
     * Holds only static methods, so no instances are made.
     */
    private SDKErrorBuilder() {
    }

    @Nullable
    public static JSONObject parseNetworkError(NetworkResponse networkResponse) {
        // Starting from the default means a null response or null data still gives a parseable
        // object.
        String errorResponse = DEFAULT_ERROR_JSON;

        // Both checks are needed, since a response can exist without a body; the bytes are decoded
        // with the platform default charset.
        if (null != networkResponse && null != networkResponse.data) {
            // Process the error data.

            errorResponse = new String(networkResponse.data);
        }

        JSONObject jsonErrorObject = null;

        // A body that is not a JSON object makes this constructor throw, and null is returned,
        // which the other overload reports as NETWORK_UNAVAILABLE.
        try {
            jsonErrorObject = new JSONObject(errorResponse);
            // toString(4) pretty-prints with four-space indents; if it throws, the object is
            // already assigned and is still returned.
            Logger.e("SDKErrorBuilder:parseNetworkError()", jsonErrorObject.toString(4));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return jsonErrorObject;
    }

    public static int parseNetworkError(@Nullable JSONObject object) {
        if (null != object) {
            // optString gives an empty string when the key is absent, so errorMsg is never null
            // and an empty message reaches the final return.
            final String errorMsg = object.optString("error");

            // Matches are exact and case-sensitive, so any change in the server wording falls
            // through to NETWORK_UNAVAILABLE.
            if (errorMsg.equals("Authentication Failed: Service details invalid")) {
                return Codes.INVALID_INIT_PARAMS;
            }

            if (errorMsg.equals("Authentication Failed: Required headers not present or not valid")) {
                return Codes.SDK_CLOUD_SETUP;
            }

            if (errorMsg.equals("Service not enabled")) {
                return Codes.SDK_CLOUD_SETUP;
            }

            if (errorMsg.equals("No forward details registered for service")) {
                return Codes.SDK_CLOUD_SETUP;
            }

            if (errorMsg.equals("Authentication Failed: Signature not matching")) {
                return Codes.SDK_CLOUD_SETUP;
            }

            if (errorMsg.equals("Authentication Failed: Request Expired")) {
                return Codes.INVALID_DATE_TIME;
            }

            if (errorMsg.equals("Please check your network connection and try again")) {
                return Codes.NETWORK_UNAVAILABLE;
            }

            // A prefix match, so any text after this phrase still maps to this code.
            if (errorMsg.startsWith("Deployments not enabled for Service")) {
                return Codes.CONFIG_NOT_AVAILABLE_IN_SERVER;
            }

            if (errorMsg.equals("Authentication Failed: Application details invalid")) {
                return Codes.APPLICATION_ID_NOT_REGISTERED;
            }

            return Codes.NETWORK_UNAVAILABLE;
        }

        // Network connection error maybe
        return Codes.NETWORK_UNAVAILABLE;
    }

    /**
     * Generates an error string based on the error code.
     *
     * @param errorCode Integer value indicating the error that occurred
     * @return String error message for the displaying it to the user.
     */
    public static String generateErrorMessage(int errorCode) {
        try {
            // If this context is null, getString throws a NullPointerException, which is handled
            // by the catch below.
            Context context = BeaconPlusManager.getInstance(null).mSdkContext;

            switch (errorCode) {
                case Codes.INIT_ERROR_UNINITIALIZED_HTTPMANAGER:
                    return context.getString(R.string.txt_error_init_error_uninitialized_httpmanager);
                case Codes.NETWORK_UNAVAILABLE:
                    return context.getString(R.string.txt_error_network_unavailable);
                case Codes.INVALID_DATE_TIME:
                    return context.getString(R.string.txt_error_invalid_date_time);
                case Codes.LOC_NOT_TURNED_ON:
                    return context.getString(R.string.txt_error_loc_not_turned_on);
                case Codes.BT_LE_NOT_TURNED_ON:
                    return context.getString(R.string.txt_error_bt_le_not_turned_on);
                case Codes.BT_LE_UNAVAILABLE:
                    return context.getString(R.string.txt_error_bt_le_unavailable);
                case Codes.LOC_PERMISSION_DENIED:
                    return context.getString(R.string.txt_error_loc_permission_denied);
                case Codes.INVALID_CONFIG_JSON:
                    return context.getString(R.string.txt_error_invalid_config_json);
                case Codes.INVALID_INIT_PARAMS:
                    return context.getString(R.string.txt_error_invalid_parametres);
                case Codes.SDK_CLOUD_SETUP:
                    // These two codes return fixed English text instead of resource strings, so
                    // they are not localized.
                    return "Service unavailable for the given init parameters";
                case Codes.APPLICATION_ID_NOT_REGISTERED:
                    return "Application not registered";
                case Codes.CONFIGURATION_NOT_RECEIVED:
                    return context.getString(R.string.txt_error_configuration_not_received);
                case Codes.SDK_EXPIRED:
                    return context.getString(R.string.txt_error_sdk_expired);
                case Codes.UN_SUPPORTED_MODE:
                    return context.getString(R.string.txt_error_un_supported_mode);
                case Codes.NOT_INITIALIZED:
                    return context.getString(R.string.txt_error_not_initialized);
                case Codes.NULL_CONTEXT:
                    return context.getString(R.string.txt_error_null_context);
                // Codes not listed here get the generic resource string.
                default:
                    return context.getString(R.string.txt_error_default);
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
            // The caller receives the exception's message, which may be null.
            return ex.getMessage();
        }
    }
}
