package com.ralvevan.beaconplusbasesdk.scanning;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RequiresApi;

/**
 * Class used to represent scan settings for Bluetooth LE scan.
 */
public class ScanSettings implements Parcelable {

    /**
     * Perform Bluetooth LE scans in low power mode.
     */
    public static final String SCAN_MODE_LOW_POWER = "LOW_POWER";
    /**
     * Default mode. Perform Bluetooth LE scans in a balanced power mode.
     */
    public static final String SCAN_MODE_BALANCED = "BALANCED";
    /**
     * Perform Bluetooth LE scans in a low latency, high power mode.
     */
    public static final String SCAN_MODE_LOW_LATENCY = "LOW_LATENCY";

    /**
     * Default power mode used for resuming or initiating scan.
     */
    public static final String SCAN_MODE_DEFAULT = SCAN_MODE_BALANCED;

    /**
     * Trigger a callback for every Bluetooth advertisement found.
     */
    public static final int RESULT_MODE_SINGLE = 0;

    /**
     * Trigger a callback for every batch of Bluetooth advertisements found. Default Scan Result type is BATCH
     */
    public static final int RESULT_MODE_BATCH = 1;

    /**
     * Default result delivery mode
     */
    public static final int RESULT_MODE_DEFAULT = RESULT_MODE_BATCH;

    /**
     * Creator for {@link Parcelable}
     */
    public static final Parcelable.Creator<ScanSettings> CREATOR = new Parcelable.Creator<ScanSettings>() {
        @Override
        public ScanSettings createFromParcel(Parcel in) {
            // Rebuilds the object through the Parcel constructor, so field order is set there.
            return new ScanSettings(in);
        }

        @Override
        public ScanSettings[] newArray(int size) {
            return new ScanSettings[size];
        }
    };

    /**
     * Interval offset to queue the IN event
     */
    protected int minIn;
    /**
     * Interval offset to queue the OUT event
     */
    protected int minOut;
    /**
     * Interval offset to queue the FOUND event
     */
    protected int minFound;
    /**
     * Interval offset to queue the LOST event
     */
    protected int minLost;
    /**
     * Integer value that is used to determine if the device is in near or far signal strength
     */
    protected int thresholdSignal;
    /**
     * Integer value that is used to sort the order of the devices based on strength and proximity to the scanning device
     */
    protected int signalShort;
    /**
     * Integer value that is used to sort the order of the devices based on strength and proximity to the scanning device
     */
    protected int signalMedium;
    /**
     * Integer value that is used to sort the order of the devices based on strength and proximity to the scanning device
     */
    protected int signalFar;
    /**
     * Switch time between zones or spots
     */
    protected int minSwitchTime;


    /**
     * Initializes object
     */
    public ScanSettings() {
    }

    /**
     * Initializes object with values read from a Parcel
     *
     * @param in Instance of Parcel
     */
    protected ScanSettings(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. Reordering, adding or
        // removing a field on only one side shifts every later value.
        minIn = in.readInt();
        minOut = in.readInt();
        minFound = in.readInt();
        minLost = in.readInt();
        thresholdSignal = in.readInt();
        signalShort = in.readInt();
        signalMedium = in.readInt();
        signalFar = in.readInt();
        minSwitchTime = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field.
        dest.writeInt(minIn);
        dest.writeInt(minOut);
        dest.writeInt(minFound);
        dest.writeInt(minLost);
        dest.writeInt(thresholdSignal);
        dest.writeInt(signalShort);
        dest.writeInt(signalMedium);
        dest.writeInt(signalFar);
        dest.writeInt(minSwitchTime);
    }

    @Override
    public String toString() {

        // Each field starts on its own line, so the text begins with a newline. This is meant for
        // log output.
        return "\nminIn : " + minIn +
                "\nminOut : " + minOut +
                "\nminFound : " + minFound +
                "\nminLost : " + minLost +
                "\nthresholdSignal : " + thresholdSignal +
                "\nsignalShort : " + signalShort +
                "\nsignalMedium : " + signalMedium +
                "\nsignalFar : " + signalFar +
                "\nminSwitchTime : " + minSwitchTime;
    }

    /**
     * Maps the SDK's string constants to platform scan modes. The comparison is case-sensitive.
     * Null or unrecognised strings fall back to balanced, which agrees with SCAN_MODE_DEFAULT.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static int resolveScanPowerMode(String scanMode) {
        if (SCAN_MODE_LOW_POWER.equals(scanMode)) {
            return android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;
        }
        if (SCAN_MODE_BALANCED.equals(scanMode)) {
            return android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED;
        }
        if (SCAN_MODE_LOW_LATENCY.equals(scanMode)) {
            return android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
        return android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED;
    }
}
