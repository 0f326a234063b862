/*
 * Internal callback through which a configuration fetch reports its JSON, saved devices or error.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

import org.json.JSONObject;

interface InternalConfigurationCallback {
  void onConfigurationJsonReceived(JSONObject result);

  void onDeviceListSaved();

  void onConfigurationError(BeaconPlusError error);
}
