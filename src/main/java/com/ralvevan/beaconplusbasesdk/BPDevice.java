package com.ralvevan.beaconplusbasesdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevan.beaconplusbasesdk.configuration.Range;

/**
 * Immutable snapshot of one scanned spot. It is Parcelable so it can be passed in Intents and
 * Bundles. Equality depends only on the id string.
 */
public class BPDevice implements Parcelable {

    //region PROPERTIES
    private final String idString;
    private final long deploymentId;
    private final String spotId;
    /**
     * Friendly name
     */
    private final String spotName;
    /**
     * Available ranges {@link Range}
     */
    private final Range range;
    /**
     * Stored as long although it is an RSSI reading, so it also round-trips through the parcel as
     * a long.
     */
    private final long rssi;
    private final long battery;
    private final long lastFoundTime;
    private final int type;
    //endregion

    //region CONSTRUCTOR
    /**
     * Creating new object of BPDevice
     *
     * @param idString spot UUID
     * @param deploymentId deployment id
     * @param spotId spot id
     * @param spotName spot name
     * @param range estimated range
     * @param rssi estimated rssi value
     * @param battery battery level of the device
     * @param lastFoundTime last scanned time
     * @param type Device type
     */
    public BPDevice(String idString, long deploymentId, String spotId, String spotName, Range range, long rssi, long battery, long lastFoundTime, int type) {
        this.idString = idString;
        this.deploymentId = deploymentId;
        this.spotId = spotId;
        this.spotName = spotName;
        this.range = range;
        this.rssi = rssi;
        this.battery = battery;
        this.lastFoundTime = lastFoundTime;
        this.type = type;
    }
    //endregion

    public BPDevice(BPDevice bpDevice) {
        // Field-for-field copy. Every field is final and range is an enum constant, so sharing
        // references with the source keeps the copy independent.
        this.idString = bpDevice.idString;
        this.deploymentId = bpDevice.deploymentId;
        this.spotId = bpDevice.spotId;
        this.spotName = bpDevice.spotName;
        this.range = bpDevice.range;
        this.rssi = bpDevice.rssi;
        this.battery = bpDevice.battery;
        this.lastFoundTime = bpDevice.lastFoundTime;
        this.type = bpDevice.type;
    }

    //region GETTERS AND SETTERS
    /**
     * Get spot Beacon UUID
     *
     * @return Spot beacon UUID
     */
    public String getId() {
        return idString;
    }

    /**
     * Get assigned deployment ID
     *
     * @return deployment id
     */
    public long getDeploymentId() {
        return deploymentId;
    }

    /**
     * Get spot id
     *
     * @return spot id
     */
    public String getSpotId() {
        return spotId;
    }

    /**
     * Get Friendly name
     *
     * @return spot name
     */
    public String getSpotName() {
        return spotName;
    }

    /**
     * Get estimated range
     *
     * @return range
     */
    public Range getRange() {
        return range;
    }

    /**
     * Get estimated RSSI value
     *
     * @return RSSI value
     */
    public long getRssi() {
        return rssi;
    }

    /**
     * Get battery level
     *
     * @return battery level
     */
    public long getBattery() {
        return battery;
    }

    /**
     * Get last seen time
     *
     * @return last found time
     */
    public long getLastFoundTime() {
        return lastFoundTime;
    }

    /**
     * Get device type
     *
     * @return device type
     */
    public int getType() {
        return type;
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor exactly. Adding,
     * removing or reordering a field on one side only shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idString);
        dest.writeLong(this.deploymentId);
        dest.writeString(this.spotId);
        dest.writeString(this.spotName);
        // A null range is encoded as -1, otherwise as its enum ordinal. Both sides must see the
        // same Range constant order, or a value decodes to a different range.
        dest.writeInt(this.range == null ? -1 : this.range.ordinal());
        dest.writeLong(this.rssi);
        dest.writeLong(this.battery);
        dest.writeLong(this.lastFoundTime);
        dest.writeInt(this.type);
    }

    protected BPDevice(Parcel in) {
        this.idString = in.readString();
        this.deploymentId = in.readLong();
        this.spotId = in.readString();
        this.spotName = in.readString();
        int tmpRange = in.readInt();
        // -1 maps back to null. Any other value indexes Range.values() directly, so an ordinal
        // beyond the constant count throws ArrayIndexOutOfBoundsException.
        this.range = tmpRange == -1 ? null : Range.values()[tmpRange];
        this.rssi = in.readLong();
        this.battery = in.readLong();
        this.lastFoundTime = in.readLong();
        this.type = in.readInt();
    }

    public static final Creator<BPDevice> CREATOR = new Creator<BPDevice>() {
        @Override
        public BPDevice createFromParcel(Parcel source) {
            return new BPDevice(source);
        }

        @Override
        public BPDevice[] newArray(int size) {
            return new BPDevice[size];
        }
    };

    @Override
    public String toString() {
        // Multi-line output, one "name : value" pair per field.
        return "id : " + idString
                + "\ndeploymentId : " + deploymentId
                + "\nspotId : " + spotId
                + "\nspotName : " + spotName
                + "\nrange : " + range
                + "\nrssi : " + rssi
                + "\nbattery : " + battery
                + "\nlastFoundTime : " + lastFoundTime
                + "\ntype : " + type;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BPDevice) {
            BPDevice bpDevice = (BPDevice) obj;
            // Only the id is compared. A device whose id is null is never equal to anything,
            // itself included.
            return null != bpDevice.getId() && bpDevice.getId().equals(this.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null id falls back to identity hash, which stays consistent with equals never matching
        // null ids.
        return null != idString ? idString.hashCode() : super.hashCode();
    }
}
