/*
 * Spot holds a deployment spot's identity (deployment id, spot id, name, type) and can be sent
 * through an Android Parcel. Each subclass writes its parent's fields first and then its own, and
 * its Parcel constructor reads them back in that same order. Beacon adds a device id string split
 * into UUID, major and minor. Detected adds per-beacon tracking state: time accumulated by
 * found(), a diminish counter, entry/exit report flags and a Range derived from RSSI. The can*
 * predicates read that state, reportedEntry and markExit change it, and deliverable turns it into
 * a BPDevice. equals compares deployment id and spot id, while equalsBeacon compares UUID bits,
 * major and minor.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.utils.Logger;

import java.util.UUID;

public class Spot implements Parcelable
{
    /**
     * Sent through the parcel and passed to BPDevice, but not used by equals or hashCode.
     */
    protected int type;
    protected long deploymentId;
    protected String spotId;
    protected String spotName;

    /**
     * The five dash-separated groups of a standard UUID string plus major and minor, so
     * "<uuid>-100-7" splits into exactly 7 pieces.
     */
    public static final int DEVICE_ID_SEGMENTS = 7;

    public Spot()
    {
    }

    /**
     * Reads long, string, string, int in the order writeToParcel writes them; subclasses call this
     * first and then read their own fields, so reordering here shifts every subclass's data.
     */
    protected Spot(Parcel in)
    {
        deploymentId = in.readLong();
        spotId = in.readString();
        spotName = in.readString();
        type = in.readInt();
    }

    public long getDeploymentId()
    {
        return deploymentId;
    }

    public String getSpotId()
    {
        return spotId;
    }

    public String getSpotName()
    {
        return spotName;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(deploymentId);
        dest.writeString(spotId);
        dest.writeString(spotName);
        dest.writeInt(type);
    }

    public static final Creator<Spot> CREATOR = new Creator<Spot>()
    {
        @Override
        public Spot createFromParcel(Parcel source)
        {
            return new Spot(source);
        }

        @Override
        public Spot[] newArray(int size)
        {
            return new Spot[size];
        }
    };

    @Override
    public String toString()
    {
        return "spotId : " + spotId + "\nspotName : " + spotName + "\ntype : " + type;
    }

    /**
     * Returns false whenever the argument's spotId is null; otherwise deployment ids and spot ids
     * must both match. Subclass instances compare by this same rule.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Spot)
        {
            Spot o = (Spot) obj;
            return o.deploymentId == deploymentId && o.spotId != null && o.spotId.equals(spotId);
        }
        return false;
    }

    /**
     * Objects that are equal share a non-null spotId and so hash alike; with a null spotId this
     * falls back to the identity hash.
     */
    @Override
    public int hashCode()
    {
        if (null != spotId)
        {
            return spotId.hashCode();
        }
        return super.hashCode();
    }


    public static class Beacon extends Spot
    {
        /**
         * Raw device id as passed to generateBeaconObject or updateIdString.
         */
        String idString;
        UUID uuid;
        /**
         * UUID halves kept as primitives so equalsBeacon can compare them with ==.
         */
        long uuidHighBits;
        long uuidLowBits;
        long major;
        long minor;


        public static final String EXTRA_LIST = "extra-beacon-list";
        public static final String EXTRA1 = "extra-beacon1";
        public static final String EXTRA2 = "extra-beacon2";

        public Beacon()
        {
        }

        /**
         * super(in) must run first to consume the Spot fields before the Beacon fields are read;
         * the UUID travels as a Serializable.
         */
        protected Beacon(Parcel in)
        {
            super(in);
            idString = in.readString();
            uuid = (UUID) in.readSerializable();
            uuidHighBits = in.readLong();
            uuidLowBits = in.readLong();
            major = in.readLong();
            minor = in.readLong();
        }

        public String getIdString()
        {
            return idString;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Parent fields are written first to match the read order in Beacon(Parcel).
            super.writeToParcel(dest, flags);
            dest.writeString(idString);
            dest.writeSerializable(uuid);
            dest.writeLong(uuidHighBits);
            dest.writeLong(uuidLowBits);
            dest.writeLong(major);
            dest.writeLong(minor);
        }

        public static final Creator<Beacon> CREATOR = new Creator<Beacon>()
        {
            @Override
            public Beacon createFromParcel(Parcel source)
            {
                return new Beacon(source);
            }

            @Override
            public Beacon[] newArray(int size)
            {
                return new Beacon[size];
            }
        };

        /**
         * Function for generating a UUID-major-minor decomposition from a string.
         * @param deviceId The input string assumed to be in the form <uuid string>-<major>-<minor>
         * @return Beacon from where the valid data is populated.
         */
        public Beacon generateBeaconObject(String deviceId)
        {
            // A UUID-form id with major and minor yields 7 pieces; any other count makes the
            // overload leave this object unchanged.
            String[] uuidMajorMinorSplit = deviceId.split("-");

            return generateBeaconObject(deviceId, uuidMajorMinorSplit);
        }


        /**
         * Function for generating a UUID-major-minor decomposition from a string.
         * @param deviceId The input string assumed to be in the form <uuid string>-<major>-<minor>
         * @param uuidMajorMinorSplit The pre-split decomposition of the deviceId argument.
         * @return Beacon from where the valid data is populated.
         */
        public Beacon generateBeaconObject(String deviceId, String[] uuidMajorMinorSplit)
        {
            // For a null split or a wrong piece count, no field is assigned and this object is
            // returned as it was.
            if (null != uuidMajorMinorSplit && uuidMajorMinorSplit.length == DEVICE_ID_SEGMENTS)
            {
                // Rejoins the first five pieces with dashes to rebuild the UUID text; the fields
                // below are derived from it.
                String uuidString = uuidMajorMinorSplit[0] + "-" +
                        uuidMajorMinorSplit[1] + "-" +
                        uuidMajorMinorSplit[2] + "-" +
                        uuidMajorMinorSplit[3] + "-" +
                        uuidMajorMinorSplit[4];
                // idString is assigned before UUID.fromString runs, so an IllegalArgumentException
                // from malformed UUID text leaves idString already set.
                idString = deviceId;
                uuid = UUID.fromString(uuidString);
                uuidHighBits = uuid.getMostSignificantBits();
                uuidLowBits = uuid.getLeastSignificantBits();
                try
                {
                    // If either piece fails to parse, both values become 0. For example, "…-12-x"
                    // parses major as 12, then fails on minor, and the catch resets major to 0 as
                    // well.
                    major = Integer.parseInt(uuidMajorMinorSplit[5]);
                    minor = Integer.parseInt(uuidMajorMinorSplit[6]);
                }
                catch (NumberFormatException ex)
                {
                    Logger.printStackTrace(ex);
                    major = 0;
                    minor = 0;
                }
            }
            // Returns the receiver, which has been updated in place, so calls can be chained.
            return this;
        }

        /**
         * Copies identity, id string and radio fields from the given beacon; the UUID reference is
         * shared, which is harmless because UUID is immutable.
         */
        void clone(Beacon beacon)
        {
            deploymentId = beacon.deploymentId;
            spotId = beacon.spotId;
            spotName = beacon.spotName;
            idString = beacon.idString;
            uuid = beacon.uuid;
            uuidHighBits = beacon.uuidHighBits;
            uuidLowBits = beacon.uuidLowBits;
            major = beacon.major;
            minor = beacon.minor;
        }

        /**
         * Sets the inherited Spot identity and returns this so the caller can chain
         * updateIdString, as SpotList.containsBeacon does.
         */
        Beacon buildSpot(long deploymentId, String spotId, String spotName, int type)
        {
            super.deploymentId = deploymentId;
            super.spotId = spotId;
            super.spotName = spotName;
            super.type = type;
            return this;
        }

        void updateIdString(String idString)
        {
            this.idString = idString;
        }

        @Override
        public boolean equals(Object obj)
        {
            return super.equals(obj);
        }

        @Override
        public int hashCode()
        {
            return super.hashCode();
        }

        @Override
        public String toString()
        {
            return super.toString() + "\nidString : " + idString;
        }

        public static class Detected extends Beacon
        {
            /**
             * Counts weaken() calls since the last amplify() or markExit().
             */
            long diminishMeter = 0L;
            /**
             * update() advances this only for readings at or above signalFar, whereas
             * lastAliveTime advances on every update.
             */
            long lastFoundTime = 0L;

            long lastAliveTime = 0L;

            /**
             * Milliseconds of presence, increased by found() and cleared by resetInDuration,
             * markAsWeakBeacon and markExit.
             */
            long inDuration = 0L;
            /**
             * -127 marks that no RSSI reading has been stored; deliverable checks for this
             * sentinel.
             */
            long lastFoundRssi = RSSI_UNINITIALIZED;
            /**
             * Initial flags mean no entry reported and exit already reported, the same state
             * markExit leaves behind.
             */
            boolean isReportedEntry = false;
            boolean isReportedExit = true;
            long reportEntryTime= 0L;

            long batteryLevel = 0L;

            /**
             * Time spent in the current range; it restarts at 0 whenever update() computes a
             * different range.
             */
            long rangeInDuration  = 0L;
            /**
             * Range at the last reported entry or range switch; it stays null until reportedEntry
             * runs.
             */
            Range reportEntryRange;
            Range range = Range.FAR;


            private static final long RSSI_UNINITIALIZED = -127L;

            public Detected()
            {
            }

            /**
             * Booleans travel as single bytes, with any nonzero value read as true; the order must
             * match writeToParcel.
             */
            protected Detected(Parcel in)
            {
                super(in);
                diminishMeter = in.readLong();
                lastFoundTime = in.readLong();
                lastAliveTime = in.readLong();
                inDuration = in.readLong();
                lastFoundRssi = in.readLong();
                isReportedEntry = in.readByte() != 0;
                isReportedExit = in.readByte() != 0;
                reportEntryTime = in.readLong();
                batteryLevel = in.readLong();
                rangeInDuration = in.readLong();
                reportEntryRange = (Range) in.readSerializable();
                range = (Range) in.readSerializable();
            }

            public long getLastFoundTime()
            {
                return lastFoundTime;
            }

            /**
             * Sets both timestamps, unlike update(), which can advance lastAliveTime alone.
             */
            public void setLastFoundTime(long lastFoundTime)
            {
                this.lastFoundTime = lastFoundTime;
                this.lastAliveTime = lastFoundTime;
            }

            public long getLastAliveTime()
            {
                return lastAliveTime;
            }

            public long getLastFoundRssi()
            {
                return lastFoundRssi;
            }

            public long getBatteryLevel()
            {
                return batteryLevel;
            }

            public void setBatteryLevel(long batteryLevel)
            {
                this.batteryLevel = batteryLevel;
            }

            public void setLastFoundRssi(long lastFoundRssi)
            {
                this.lastFoundRssi = lastFoundRssi;
            }


            public Range getRange()
            {
                return range;
            }

            public boolean isReportedEntry()
            {
                return isReportedEntry;
            }

            public boolean isReportedExit()
            {
                return isReportedExit;
            }

            public void resetInDuration()
            {
                inDuration = 0L;
                rangeInDuration = 0L;
            }

            /**
             * Beacon.clone copies only identity and radio fields, so this object's counters and
             * report flags are kept. For example, with signalFar -90 a reading of -95 refreshes
             * lastAliveTime and RSSI but not lastFoundTime. Because a range change zeroes
             * rangeInDuration, a new range must persist before canReportRangeSwitch passes.
             */
            public void update(Detected beacon, int signalFar, int signalMedium, int signalShort)
            {
                super.clone(beacon);
                if(beacon.lastFoundRssi >= signalFar)
                {
                    lastFoundTime = beacon.lastFoundTime;
                }
                lastAliveTime = beacon.lastAliveTime;
                lastFoundRssi = beacon.lastFoundRssi;

                Range newRange = Range.convertToRange(beacon.lastFoundRssi, signalFar, signalMedium, signalShort);
                if(range != newRange)
                {
                    range = newRange;
                    rangeInDuration = 0L;
                }
            }

            /**
             * Clears only inDuration, so canReportStrong and canReportEntry must build up time
             * again.
             */
            public void markAsWeakBeacon()
            {
                inDuration = 0L;
            }

            /**
             * Returns true only when an entry was reported and no exit had been yet.
             * isReportedEntry and reportEntryTime are left as they are, and canReportEntryAgain
             * relies on reportEntryTime.
             */
            public boolean markExit()
            {
                boolean isSucceeded = (!isReportedExit && isReportedEntry);
                diminishMeter = 0L;
                lastFoundTime = 0L;
                lastAliveTime = 0L;
                inDuration = 0L;
                isReportedExit = true;
                rangeInDuration = 0L;
                range = Range.FAR;
                return isSucceeded;
            }

            /**
             * Records the entry and snapshots the current range so later range-switch checks
             * compare against it.
             */
            public void reportedEntry(long currentTimeMillis)
            {
                isReportedEntry = true;
                isReportedExit = false;
                reportEntryTime = currentTimeMillis;
                reportEntryRange = range;
            }

            public void reportedRangeSwitch()
            {
                reportEntryRange = range;
            }

            /**
             * The timestamp argument is not used; each call adds a fixed 1000 ms, so three calls
             * reach the 3000 ms that canReportStrong requires.
             */
            public void found(long currentTimeMillis)
            {
                // TODO: replace 1 second value with actual scan interval value.
                inDuration = inDuration + 1000L;
                rangeInDuration = rangeInDuration + 1000L;
            }

            public boolean canReportStrong()
            {
                // TODO: replace hard-coded 3 seconds inDuration value with sdk configurable value.
                return inDuration >= 3000;
            }

            /**
             * For example, minInValue 2000 becomes true after two found() calls since the last
             * reset.
             */
            public boolean canReportEntry(int minInValue)
            {
                return inDuration >= minInValue;
            }

            /**
             * The comparison is strict. With an entry at 10000 and minFoundValue 5000, a time of
             * 15000 gives false and 15001 gives true.
             */
            public boolean canReportEntryAgain(long currentTimeMillis, long minFoundValue)
            {
                return isReportedExit && currentTimeMillis - reportEntryTime > minFoundValue;
            }

            /**
             * equals here uses deployment id and spot id, so this is true when currentSpot is a
             * different spot (or null) and enough time has passed since the reported entry.
             */
            public boolean canReportComeBack(Detected currentSpot, long currentTimeMillis, int minFoundValue)
            {
                return !equals(currentSpot) && currentTimeMillis - reportEntryTime > minFoundValue;
            }

            /**
             * The parameter shadows the field, so the recorded entry range is compared with the
             * argument rather than with this.range.
             */
            public boolean canReportRangeSwitch(Range range, int minSwitchTime)
            {
                Logger.i("Range Switch", "Range Change : "+reportEntryRange+" - "+ range + "\nrangeInDuration : " + rangeInDuration + "\nminSwitchTime : " + minSwitchTime);
                return reportEntryRange != range && rangeInDuration >= minSwitchTime;
            }

            /**
             * lastFoundTime moves only on readings at or above signalFar, so weaker readings do
             * not postpone an exit.
             */
            public boolean canReportExit(long currentTimeMillis, long minOutValue)
            {
                return !isReportedExit && isReportedEntry && currentTimeMillis - lastFoundTime > minOutValue;
            }


            public void amplify()
            {
                diminishMeter = 0L;
            }

            /**
             * The first call since a reset raises the meter to 1 and returns false; the second
             * raises it to 2 and returns true, and later calls keep returning true.
             */
            public boolean weaken()
            {
                if (++diminishMeter > 1)
                {
                    return true;
                }
                return false;
            }

            @Override
            public boolean equals(Object obj)
            {
                return super.equals(obj);
            }

            @Override
            public int hashCode()
            {
                return super.hashCode();
            }

            /**
             * Compares radio identity only and ignores deployment and spot ids; SpotList uses this
             * for lookup and removal.
             */
            public boolean equalsBeacon(Detected detected)
            {
                return detected.uuidHighBits == super.uuidHighBits &&
                        detected.uuidLowBits == super.uuidLowBits &&
                        detected.major == super.major &&
                        detected.minor == super.minor;
            }

            @Override
            public String toString()
            {
                return super.toString() +
                        "\nlastFoundTime : " + lastFoundTime +
                        "\nlastAliveTime : " + lastAliveTime +
                        "\ninDuration  : " + inDuration +
                        "\nlastFoundRssi  : " + lastFoundRssi +
                        "\nisReportedEntry  : " + isReportedEntry +
                        "\nreportEntryTime  : " + reportEntryTime;
            }

            /**
             * Copies the Beacon fields through the overload, then every tracking field listed
             * below.
             */
            public void clone(Detected detected)
            {
                super.clone(detected);
                diminishMeter = detected.diminishMeter;
                lastFoundTime = detected.lastFoundTime;
                lastAliveTime = detected.lastAliveTime;
                inDuration = detected.inDuration;
                lastFoundRssi = detected.lastFoundRssi;
                isReportedEntry = detected.isReportedEntry;
                isReportedExit = detected.isReportedExit;
                reportEntryTime = detected.reportEntryTime;
                batteryLevel = detected.batteryLevel;
                rangeInDuration = detected.rangeInDuration;
                range = detected.range;
            }



            //region Parcelable Implementation

            @Override
            public int describeContents()
            {
                return 0;
            }

            /**
             * Parent fields go first; booleans are written as bytes and ranges as Serializables,
             * in the order Detected(Parcel) reads them.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags)
            {
                super.writeToParcel(dest, flags);
                dest.writeLong(diminishMeter);
                dest.writeLong(lastFoundTime);
                dest.writeLong(lastAliveTime);
                dest.writeLong(inDuration);
                dest.writeLong(lastFoundRssi);
                dest.writeByte(isReportedEntry ? (byte) 1 : (byte) 0);
                dest.writeByte(isReportedExit ? (byte) 1 : (byte) 0);
                dest.writeLong(reportEntryTime);
                dest.writeLong(batteryLevel);
                dest.writeLong(rangeInDuration);
                dest.writeSerializable(reportEntryRange);
                dest.writeSerializable(range);
            }

            public static final Creator<Detected> CREATOR = new Creator<Detected>()
            {
                @Override
                public Detected createFromParcel(Parcel source)
                {
                    return new Detected(source);
                }

                @Override
                public Detected[] newArray(int size)
                {
                    return new Detected[size];
                }
            };
            //endregion


            public BPDevice deliverable()
            {
                if(RSSI_UNINITIALIZED == lastFoundRssi)
                {
                    return new BPDevice(idString,deploymentId, spotId,spotName, null, 0, batteryLevel, lastFoundTime, type);
                }
                else
                {
                    return new BPDevice(idString,deploymentId, spotId,spotName, range, lastFoundRssi, batteryLevel, lastFoundTime, type);
                }
            }
        }
    }

}
