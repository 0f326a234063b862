package com.ralvevan.beaconplusbasesdk.configuration;

public enum Range {
  SHORT, MID, FAR;

  static Range convertToRange(long rssi, int R_far, int R_mid, int R_short) {
    if (rssi > R_short) {
      return SHORT;
    } else if (rssi > R_mid) {
      return MID;
    }
    return FAR;
  }
}
