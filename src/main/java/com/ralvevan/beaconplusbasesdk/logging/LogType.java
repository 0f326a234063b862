/*
 * Log categories, each with the numeric string code that spot logs write as their first field,
 * e.g. SPOT_ENTRY_LOG is "3002".
 */
package com.ralvevan.beaconplusbasesdk.logging;

public enum LogType {
    LOG_META_DATA("3000"),
    DEVICE_FOUND_LOG("3001"),
    SPOT_ENTRY_LOG("3002"),
    SPOT_EXIT_LOG("3003"),
    CLIENT_INSTALL_LOG("3004");

    private final String mLogCode;

    LogType(String code) {
        mLogCode = code;
    }

    public String getLogCode() {
        return mLogCode;
    }

}
