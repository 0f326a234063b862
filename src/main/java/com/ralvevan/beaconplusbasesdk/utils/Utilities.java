package com.ralvevan.beaconplusbasesdk.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Helpers shared by the SDK's modules
 */
public class Utilities {

    private Utilities() {
    }

    /**
     * @return the id of this installation, made once and kept in the preferences
     */
    public static String getUniqueInstallerId() {
        // An empty value means no id has been made yet.
        String installerId = Preferences.getPreference(Preferences.KEY_UNIQUE_INSTALL_ID, "");
        if (TextUtils.isEmpty(installerId)) {
            installerId = UUID.randomUUID().toString();
            // Stored, so every later call returns this same id.
            Preferences.setPreference(Preferences.KEY_UNIQUE_INSTALL_ID, installerId);
        }
        return installerId;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which gives false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return true if either the gps or the network location provider is enabled
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * @param bytes 16 bytes, most significant first
     * @return the UUID they hold
     */
    public static UUID getGuidFromByteArray(byte[] bytes) {
        // Needs at least 16 bytes; fewer throw BufferUnderflowException, and bytes past 16 are
        // ignored. The first 8 become the most significant bits, the next 8 the least.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
