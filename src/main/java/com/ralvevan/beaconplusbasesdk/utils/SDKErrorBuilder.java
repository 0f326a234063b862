package com.ralvevan.beaconplusbasesdk.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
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

    private SDKErrorBuilder() {
    }

    @Nullable
    public static JSONObject parseNetworkError(NetworkResponse networkResponse) {
        String errorResponse = DEFAULT_ERROR_JSON;

        if (null != networkResponse && null != networkResponse.data) {
            // Process the error data.

            errorResponse = new String(networkResponse.data);
        }

        JSONObject jsonErrorObject = null;

        try {
            jsonErrorObject = new JSONObject(errorResponse);
            Logger.e("SDKErrorBuilder:parseNetworkError()", jsonErrorObject.toString(4));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return jsonErrorObject;
    }

    public static int parseNetworkError(@Nullable JSONObject object) {
        if (null != object) {
            final String errorMsg = object.optString("error");

            if (errorMsg.equals("Authentication Failed: Service details invalid")) {
                return 2201;
            }

            if (errorMsg.equals("Authentication Failed: Required headers not present or not valid")) {
                return 2202;
            }

            if (errorMsg.equals("Service not enabled")) {
                return 2202;
            }

            if (errorMsg.equals("No forward details registered for service")) {
                return 2202;
            }

            if (errorMsg.equals("Authentication Failed: Signature not matching")) {
                return 2202;
            }

            if (errorMsg.equals("Authentication Failed: Request Expired")) {
                return 2004;
            }

            if (errorMsg.equals("Please check your network connection and try again")) {
                return 2001;
            }

            if (errorMsg.startsWith("Deployments not enabled for Service")) {
                return 2200;
            }

            if (errorMsg.equals("Authentication Failed: Application details invalid")) {
                return 2204;
            }

            return 2001;
        }

        // Network connection error maybe
        return 2001;
    }

    /**
     * Generates an error string based on the error code.
     *
     * @param errorCode Integer value indicating the error that occurred
     * @return String error message for the displaying it to the user.
     */
    public static String generateErrorMessage(int errorCode) {
        try {
            Context context = BeaconPlusManager.getInstance(null).mSdkContext;

            switch (errorCode) {
                case 160:
                    return context.getString(R.string.txt_error_init_error_uninitialized_httpmanager);
                case 2001:
                    return context.getString(R.string.txt_error_network_unavailable);
                case 2004:
                    return context.getString(R.string.txt_error_invalid_date_time);
                case 2100:
                    return context.getString(R.string.txt_error_loc_not_turned_on);
                case 2101:
                    return context.getString(R.string.txt_error_bt_le_not_turned_on);
                case 2102:
                    return context.getString(R.string.txt_error_bt_le_unavailable);
                case 2103:
                    return context.getString(R.string.txt_error_loc_permission_denied);
                case 2200:
                    return context.getString(R.string.txt_error_invalid_config_json);
                case 2201:
                    return context.getString(R.string.txt_error_invalid_parametres);
                case 2202:
                    return "Service unavailable for the given init parameters";
                case 2204:
                    return "Application not registered";
                case 2300:
                    return context.getString(R.string.txt_error_configuration_not_received);
                case 2500:
                    return context.getString(R.string.txt_error_sdk_expired);
                case 2501:
                    return context.getString(R.string.txt_error_un_supported_mode);
                case 2502:
                    return context.getString(R.string.txt_error_not_initialized);
                case 2504:
                    return context.getString(R.string.txt_error_null_context);
                default:
                    return context.getString(R.string.txt_error_default);
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
            return ex.getMessage();
        }
    }
}
