/*
 * Holds a beacon scan configuration: timing and signal settings inherited from ScanSettings, plus
 * log and sync settings, scan modes and a SpotList of devices. buildScanSettings fills the values
 * from a configuration JSON, multiplying time fields by 1000. It then runs setDefaults for absent
 * keys and setMinimum for out-of-range values, in that order. Instances travel between components
 * as Parcelables, with the fields declared here written after the ScanSettings part. cloneFrom
 * copies the settings from another instance.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.scanning.ScanSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The BPConfiguration is described:
 * BPConfiguration class, inherited ScanSettings.class and implemented Parcelable interface.
 * BPConfiguration contains the scanning settings and all the beacons.
 */
public class BPConfiguration extends ScanSettings implements Parcelable {

    // default values
    private static final int DEFAULT_MIN_IN = 5 * 1000;
    /**
     * Time defaults are in milliseconds, the unit of the fields after buildScanSettings multiplies
     * the JSON values by 1000; for example DEFAULT_MIN_OUT is 30 seconds and the sync defaults are
     * 30 minutes.
     */
    private static final int DEFAULT_MIN_OUT = 30 * 1000;
    private static final int DEFAULT_MIN_FOUND = 60 * 1000;
    private static final int DEFAULT_MIN_LOST = 120 * 1000;
    private static final int DEFAULT_SYNC_INTERVAL = 30 * 60 * 1000;
    private static final int DEFAULT_LOG_SYNC_INTERVAL = 30 * 60 * 1000;
    /**
     * Signal defaults must lie within MINIMUM_SIGNAL..MAXIMUM_SIGNAL, because setMinimum
     * substitutes them for out-of-range values without checking them again.
     */
    private static final int DEFAULT_SIGNAL_SHORT = -45;
    private static final int DEFAULT_SIGNAL_MEDIUM = -70;
    private static final int DEFAULT_SIGNAL_FAR = -90;


    // minimum values
    private static final int MINIMUM_MIN_IN = 1 * 1000;
    /**
     * A configured time below 1000 ms, including an explicit 0 or a negative value, is replaced by
     * its default rather than raised to this minimum.
     */
    private static final int MINIMUM_MIN_OUT = 1 * 1000;
    private static final int MINIMUM_MIN_FOUND = 1 * 1000;
    private static final int MINIMUM_MIN_LOST = 1 * 1000;
    private static final int MINIMUM_SYNC_INTERVAL = 1 * 1000;
    private static final int MINIMUM_LOG_SYNC_INTERVAL = 1 * 1000;
    /**
     * Signal values are accepted only in the closed range -127 to 0; anything outside falls back
     * to the matching default.
     */
    private static final int MAXIMUM_SIGNAL = 0;
    private static final int MINIMUM_SIGNAL = -127;


    /**
     * An empty string, not null, when the JSON lacks the key, because optString returns an empty
     * string for a missing key.
     */
    protected String logServerURL;
    /**
     * Milliseconds; after buildScanSettings it is at least MINIMUM_SYNC_INTERVAL.
     */
    protected long syncInterval;
    protected long logSyncInterval;
    protected String uploadToken;

    /**
     * buildScanSettings leaves these two untouched; in this class they are set only by the Parcel
     * constructor and cloneFrom.
     */
    protected String scanMode;
    protected int scanResultMode;
    /**
     * Each entry is a Spot.Beacon.Detected; getSpotListInternal hands out this list itself, while
     * getDevices converts the entries into BPDevice objects.
     */
    protected SpotList bpDeviceList;

    /**
     * The KEYS class describes the keys that are used in the configuration JSON.
     */
    static class KEYS {
        static final String CONFIGS = "configs";
        static final String DEVICES = "devices";

        // inside configuration
        static final String CONFIGURATION = "configuration";
        /**
         * Values under the time keys are stored multiplied by 1000, and buildJson divides them
         * back when writing.
         */
        static final String LOG_SERVER_URL = "logServerURL";
        static final String SYNC_INTERVAL = "syncInterval";
        static final String LOG_SYNC_INTERVAL = "logSyncInterval";
        static final String MIN_IN = "minIn";
        static final String MIN_OUT = "minOut";
        static final String MIN_FOUND = "minFound";
        static final String MIN_LOST = "minLost";
        static final String THRESHOLD_SIGNAL = "thresholdSignal";
        static final String SIGNAL_FAR = "signalFar";
        static final String SIGNAL_MEDIUM = "signalMedium";
        static final String SIGNAL_SHORT = "signalShort";
        static final String LOG_FLAGS = "logFlags";

        // inside devices
        static final String DEVICE_ID = "deviceId";
        static final String SPOT_ID = "spotId";
        static final String SPOT_NAME = "spotName";
        static final String DEVICE_TYPE = "type";

        static final String UPLOAD_TOKEN = "uploadToken";
        static final String SCAN_MODE = "scanMode";
        static final String SCAN_RESULT_MODE = "scanResultMode";

        private KEYS() {}
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them, after ScanSettings reads its
     * own part; changing one side without the other misaligns every later value.
     */
    protected BPConfiguration(Parcel in) {
        super(in);
        this.bpDeviceList = new SpotList();
        this.logServerURL = in.readString();
        this.syncInterval = in.readLong();
        this.logSyncInterval = in.readLong();
        this.scanMode = in.readString();
        this.scanResultMode = in.readInt();
        this.bpDeviceList = in.readParcelable(SpotList.class.getClassLoader());
    }

    public BPConfiguration() {
        this.bpDeviceList = new SpotList();
    }

    public String getLogServerURL() {
        return logServerURL;
    }

    public String getUploadToken(){return uploadToken;}

    public int getMinIn() {
        return minIn;
    }

    public int getMinOut() {
        return minOut;
    }

    public int getMinFound() {
        return minFound;
    }

    public int getMinLost() {
        return minLost;
    }

    public int getThresholdSignal() {
        return thresholdSignal;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public long getLogSyncInterval() {
        return logSyncInterval;
    }

    public int getSignalShort() {
        return signalShort;
    }

    public int getSignalMedium() {
        return signalMedium;
    }

    public int getSignalFar() {
        return signalFar;
    }

    public SpotList getSpotListInternal() {
        return bpDeviceList;
    }

    /**
     * Builds a new list on each call by passing every Detected entry through deliverable(); an
     * empty SpotList gives an empty list.
     */
    public List<BPDevice> getDevices() {
        ArrayList<BPDevice> list = new ArrayList<>();
        for (Spot.Beacon.Detected device : bpDeviceList) {
            list.add(device.deliverable());
        }

        return list;
    }

    public String getScanMode() {
        return scanMode;
    }

    public int getScanResultMode(){
        return  scanResultMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part must come first because the Parcel constructor calls super(in)
        // before reading the fields below.
        super.writeToParcel(dest, flags);
        dest.writeString(this.logServerURL);
        dest.writeLong(this.syncInterval);
        dest.writeLong(this.logSyncInterval);
        dest.writeString(scanMode);
        dest.writeInt(scanResultMode);
        // Written last; the Parcel constructor reads it back with SpotList's class loader.
        dest.writeParcelable(this.bpDeviceList, 0);
    }

    /**
     * Parcel readers, such as BPDeployment's constructor, use this to rebuild an instance through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<BPConfiguration> CREATOR = new Parcelable.Creator<BPConfiguration>() {
        public BPConfiguration createFromParcel(Parcel source) {
            return new BPConfiguration(source);
        }

        public BPConfiguration[] newArray(int size) {
            return new BPConfiguration[size];
        }
    };

    /**
     * cloneFrom(BPConfiguration):
     * initialize the values for from BPConfiguration class to this class.
     *
     * @param configEntity BPConfiguration entity.
     */
    void cloneFrom(BPConfiguration configEntity) {
        // A null source leaves this object unchanged. The device list and upload token are not
        // copied, so they keep this instance's values.
        if (null != configEntity) {
            this.logServerURL = configEntity.logServerURL;
            this.minIn = configEntity.minIn;
            this.minOut = configEntity.minOut;
            this.minFound = configEntity.minFound;
            this.minLost = configEntity.minLost;
            this.thresholdSignal = configEntity.thresholdSignal;
            this.syncInterval = configEntity.syncInterval;
            this.logSyncInterval = configEntity.logSyncInterval;
            this.signalShort = configEntity.signalShort;
            this.signalMedium = configEntity.signalMedium;
            this.signalFar = configEntity.signalFar;
            this.scanMode = configEntity.scanMode;
            this.scanResultMode = configEntity.scanResultMode;
        }
    }

    /**
     * buildScanSettings(JSONObject):
     * build the ScanSettings from JSONObject.
     *
     * @param configurationJson JSONObject parsed from string format.
     * @throws BeaconPlusError
     */
    void buildScanSettings(JSONObject configurationJson) throws BeaconPlusError {
        this.logServerURL = configurationJson.optString(KEYS.LOG_SERVER_URL);
        // 1000L makes the product a long; for example a syncInterval of 1800 becomes 1,800,000 ms.
        this.syncInterval = 1000L * configurationJson.optLong(KEYS.SYNC_INTERVAL);
        this.logSyncInterval = 1000L * configurationJson.optLong(KEYS.LOG_SYNC_INTERVAL);
        // int arithmetic here; a minIn of 10 is stored as 10000. A missing or non-numeric value
        // gives 0 from optInt, which the two passes below then replace.
        this.minIn = 1000 * configurationJson.optInt(KEYS.MIN_IN);
        this.minOut = 1000 * configurationJson.optInt(KEYS.MIN_OUT);
        this.minFound = 1000 * configurationJson.optInt(KEYS.MIN_FOUND);
        this.minLost = 1000 * configurationJson.optInt(KEYS.MIN_LOST);
        // thresholdSignal is taken as is: it has no default and no range check below, so a missing
        // key leaves 0.
        this.thresholdSignal = configurationJson.optInt(KEYS.THRESHOLD_SIGNAL);
        this.signalShort = configurationJson.optInt(KEYS.SIGNAL_SHORT);
        this.signalMedium = configurationJson.optInt(KEYS.SIGNAL_MEDIUM);
        this.signalFar = configurationJson.optInt(KEYS.SIGNAL_FAR);

        // set default values if the datas are missing from the JSON.
        setDefaults(configurationJson);
        // replace values that are present but below the minimum (or out of the signal range) with defaults.
        setMinimum();
        // Runs after both passes so minSwitchTime receives the final minIn; for example a JSON
        // minIn of 0 is kept by setDefaults, raised to 5000 by setMinimum, and copied here as
        // 5000.
        minSwitchTime = minIn;
    }


    /**
     * setMinimum():
     * reset a value to its default if it is below the minimum or outside the signal range.
     */
    private void setMinimum() {
        // Checks are independent, and each failing value falls back to its own default, never to
        // the minimum; a JSON syncInterval of -3 gives -3000, which is below 1000 and so becomes
        // 1,800,000.
        if (MINIMUM_SYNC_INTERVAL > syncInterval) {
            syncInterval = DEFAULT_SYNC_INTERVAL;
        }
        if (MINIMUM_LOG_SYNC_INTERVAL > logSyncInterval) {
            logSyncInterval = DEFAULT_LOG_SYNC_INTERVAL;
        }
        if (MINIMUM_MIN_IN > minIn) {
            minIn = DEFAULT_MIN_IN;
        }
        if (MINIMUM_MIN_OUT > minOut) {
            minOut = DEFAULT_MIN_OUT;
        }
        if (MINIMUM_MIN_FOUND > minFound) {
            minFound = DEFAULT_MIN_FOUND;
        }
        if (MINIMUM_MIN_LOST > minLost) {
            minLost = DEFAULT_MIN_LOST;
        }
        // A signalShort of 5 is above 0 and becomes -45; -128 is below -127 and also becomes -45.
        if (MINIMUM_SIGNAL > signalShort || signalShort > MAXIMUM_SIGNAL) {
            signalShort = DEFAULT_SIGNAL_SHORT;
        }
        if (MINIMUM_SIGNAL > signalMedium || signalMedium > MAXIMUM_SIGNAL) {
            signalMedium = DEFAULT_SIGNAL_MEDIUM;
        }
        if (MINIMUM_SIGNAL > signalFar || signalFar > MAXIMUM_SIGNAL) {
            signalFar = DEFAULT_SIGNAL_FAR;
        }
    }

    /**
     * setDefaults(JSONObject):
     * set the default values when the JSONObject no element with it's keys.
     *
     * @param configurationJson JSONObject parsed from string format.
     */
    private void setDefaults(JSONObject configurationJson) {
        // Only key presence is tested, so a key holding null or a non-numeric value counts as
        // present, and its optInt result of 0 goes on to setMinimum.
        if (!configurationJson.has(KEYS.MIN_IN)) {
            minIn = DEFAULT_MIN_IN;
        }

        if (!configurationJson.has(KEYS.MIN_OUT)) {
            minOut = DEFAULT_MIN_OUT;
        }

        if (!configurationJson.has(KEYS.MIN_FOUND)) {
            minFound = DEFAULT_MIN_FOUND;
        }

        if (!configurationJson.has(KEYS.MIN_LOST)) {
            minLost = DEFAULT_MIN_LOST;
        }

        // Needed for the signal keys in particular: a missing key reads as 0, which lies inside
        // setMinimum's accepted range and would otherwise be kept.
        if (!configurationJson.has(KEYS.SIGNAL_SHORT)) {
            signalShort = DEFAULT_SIGNAL_SHORT;
        }

        if (!configurationJson.has(KEYS.SIGNAL_MEDIUM)) {
            signalMedium = DEFAULT_SIGNAL_MEDIUM;
        }

        if (!configurationJson.has(KEYS.SIGNAL_FAR)) {
            signalFar = DEFAULT_SIGNAL_FAR;
        }

        if (!configurationJson.has(KEYS.SYNC_INTERVAL)) {
            syncInterval = DEFAULT_SYNC_INTERVAL;
        }

        if (!configurationJson.has(KEYS.LOG_SYNC_INTERVAL)) {
            logSyncInterval = DEFAULT_LOG_SYNC_INTERVAL;
        }
    }

    @Override
    public String toString() {
        // Extends the ScanSettings text with the fields declared here; the device list and upload
        // token are left out.
        return super.toString()
                + "\nlogServerURL : " + logServerURL
                + "\nsyncInterval : " + syncInterval
                + "\nlogSyncInterval : " + logSyncInterval
                + "\nscanMode : " + scanMode
                + "\nscanResultMode : " + scanResultMode;
    }
}
