package com.ralvevan.beaconplusbasesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * List of detected beacons, matched by hardware identity (equalsBeacon) instead of equals.
 */
public class SpotList extends ArrayList<Spot.Beacon.Detected> implements Parcelable
{

    /**
     * Transient leaves the pager out of Java serialization of the list; it is still written to
     * parcels.
     */
    transient Pager mPager = new Pager();

    public SpotList()
    {
    }

    private SpotList(Parcel in)
    {
        // Pager first, then the list, matching writeToParcel.
        mPager = in.readParcelable(Pager.class.getClassLoader());
        in.readTypedList(this, Spot.Beacon.Detected.CREATOR);
    }


    /**
     * Function for searching if the input beacon is in this list of beacons.
     * @param detectedBeacon the input beacon.
     * @return the presence of the detectedBeacon in this list of beacons.
     */
    public boolean containsBeacon(Spot.Beacon.Detected detectedBeacon)
    {
        // Scans a snapshot; the first match wins. On a match it also copies spot identity, type
        // and idString from the list entry onto the argument.
        Object[] elementsArray = super.toArray();
        for(Object anElement : elementsArray)
        {
            Spot.Beacon.Detected beaconFromList = (Spot.Beacon.Detected) anElement;
            if(detectedBeacon.equalsBeacon(beaconFromList))
            {
                detectedBeacon.buildSpot(beaconFromList.deploymentId, beaconFromList.spotId, beaconFromList.spotName, beaconFromList.type)
                        .updateIdString(beaconFromList.idString);
                return true;
            }
        }
        return false;
    }


    /**
     * Function for removing the input beacon from this list of beacons.
     * @param beacon the input beacon.
     * @return the successful removal of the input beacon from this list of beacons.
     */
    public boolean removeBeacon(Spot.Beacon.Detected beacon)
    {
        Object[] elementsArray = super.toArray();
        for(int i = 0; i < elementsArray.length; i++)
        {
            Spot.Beacon.Detected beaconFromList = (Spot.Beacon.Detected) elementsArray[i];
            if(beacon.equalsBeacon(beaconFromList))
            {
                // The snapshot index matches the live list because the loop returns right after
                // this one removal. Only the first match is removed.
                super.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(mPager, 0);
        dest.writeTypedList(this);
    }

    public static final Creator<SpotList> CREATOR = new Creator<SpotList>()
    {
        @Override
        public SpotList createFromParcel(Parcel source)
        {
            return new SpotList(source);
        }

        @Override
        public SpotList[] newArray(int size)
        {
            return new SpotList[size];
        }
    };
}
