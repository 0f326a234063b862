/*
 * Maps a signal strength to a distance band by comparing it with short and medium thresholds.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

public enum Range {
  SHORT, MID, FAR;

  /**
   * Strictly greater wins: with signalShort -60 and signalMedium -80, rssi -70 gives MID and -80
   * gives FAR.
   */
  static Range convertToRange(long rssi, int signalFar, int signalMedium, int signalShort) {
    if (rssi > signalShort) {
      return SHORT;
    } else if (rssi > signalMedium) {
      return MID;
    }
    return FAR;
  }
}
