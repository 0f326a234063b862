package com.ralvevan.beaconplusbasesdk.http;

/**
 * Paths of the BeaconPlus platform's API
 */
public class ApiEndPoint {

    /**
     * Asked of the platform's init server: answers the core API base and the SDK's expiry date
     */
    public static final String FORWARD = "forward";

    /**
     * Asked of the core API base: answers the configuration of the deployments
     */
    public static final String CONFIG = "config";

    /**
     * Holds constants only and is never instantiated.
     */
    private ApiEndPoint() {
    }
}
