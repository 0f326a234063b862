package com.ralvevan.beaconplusbasesdk;

/**
 * BPSDK-only error. Includes top-level common error code specification and maintenance.
 */
public abstract class BeaconPlusError extends Exception {

    /**
     * Final, so a given error instance always reports the code it was built with.
     */
    protected final int errorCode;

    public BeaconPlusError(int code, String msg) {
        super(msg);
        this.errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }


    /**
     * SDK Error Codes.
     *
     * Error codes are classified by the module to which they belong.
     */
    public class Codes {

        /**
         * Several names below share one value: every config error is 2200, and every
         * init-parameter error is 2201. A code alone therefore cannot tell which of those cases
         * occurred.
         */
        private Codes() {
            //prevent instance creation
        }


        /**
         * This is the default Error Code.
         */
        public static final int SDK_INTERNAL_ERROR = 1;

        /**
         * This error code is returned when the SDK is expired.
         */
        public static final int SDK_EXPIRED = 2500;

        /**
         * Error code indicates SDK usage before completing initialization
         */
        public static final int NOT_INITIALIZED = 2502;

        /**
         * This error code is returned when SDK initialization is done with a null context
         * The context is required to setup internal data handling
         */
        public static final int NULL_CONTEXT = 2504;

        /**
         * 2001 and 2004 cover network and clock problems.
         */
        public static final int NETWORK_UNAVAILABLE = 2001;

        public static final int INVALID_DATE_TIME = 2004;

        /**
         * 2100 to 2103 cover device prerequisites: location services, Bluetooth LE state and the
         * location permission.
         */
        public static final int LOC_NOT_TURNED_ON = 2100;

        public static final int BT_LE_NOT_TURNED_ON = 2101;

        public static final int BT_LE_UNAVAILABLE = 2102;

        public static final int LOC_PERMISSION_DENIED = 2103;


        /**
         * Error code used to indicate any error occurs when
         * serilizing/deserializing the config json.
         */
        public static final int CONFIG_JSON_NULL = 2200,
                CONFIG_ENTITY_NULL = 2200,
                CONFIG_ERROR_PARSING_ENTITY_INTO_JSON = 2200,
                CONFIG_ERROR_PARSING_JSON_INTO_ENTITY = 2200,
                CONFIG_NOT_AVAILABLE_IN_SERVER = 2200,
                INVALID_CONFIG_JSON = 2200;

        /**
         * Error code used to indicate, the SDK to be
         * initialised with proper parameters given.
         */
        public static final int INVALID_INIT_PARAMS = 2201,
                SERVICE_KEY_NULL = 2201,
                APP_SECRET_NULL = 2201;


        /**
         * Error code SDK is not yet set up from cloud confuguration.
         */
        public static final int SDK_CLOUD_SETUP = 2202;

        /**
         * Error code indicates the application id used during
         * http requests has not been registered in the server.
         */
        public static final int APPLICATION_ID_NOT_REGISTERED = 2204;

        /**
        * Http manager internal error on initialization
        * */
        public static final int INIT_ERROR_UNINITIALIZED_HTTPMANAGER = 160;

        /**
         * Error code indicates BeaconPlus SDK functions which used only in "WITHOUT SERVER" mode were used in another Mode
         * */
        public static final int UN_SUPPORTED_MODE = 2501;

        /**
         * Error code indicates Configuration for the deploymentId has not been received.
         */
        public static final int CONFIGURATION_NOT_RECEIVED = 2300;

        /**
         * This is the extra key with which error code can be passed.
         */
        public static final String EXTRA = "extra-error-code";
    }
}
