package com.ralvevan.beaconplusbasesdk.scanning;

/**
 * Contains Enums for the Scanning Mode
 */
enum ScanMode {

    /**
     * Used for aggressive scanning for 8 minutes
     */
    AGGRESSIVE(30000L, 1000L, 480000L),
    /**
     * Used for moderate scanning for 20 minutes
     */
    MODERATE(7000L, 7000L, 1200000L),
    /**
     * Used for lazy scanning for 30 minutes
     */
    LAZY(7000L, 13000L, 1800000L),
    /**
     * Used for deep sleep scanning for 45 minutes
     */
    SLEEPY(7000L, 23000L, 2700000L),
    /**
     * Used for idle scanning, with a mode duration of 60 minutes
     */
    IDLE(7000L, 23000L, 3600000L);

    /**
     * Duration of each scan between pauses
     */
    final long mScanOnWindow;
    /**
     * Pause duration between successive scans
     */
    final long mScanOffWindow;
    /**
     * Duration for which the scan runs with {@link #mScanOnWindow} & {@link #mScanOffWindow} values
     */
    final long mScanModeDownDuration;

    /**
     * All three values are milliseconds. For example, AGGRESSIVE's 480000 ms is 8 minutes,
     * scanning 30000 ms on and 1000 ms off.
     */
    ScanMode(long scanOnWindow, long scanOffWindow, long modeDownDuration) {
        mScanOnWindow = scanOnWindow;
        mScanOffWindow = scanOffWindow;
        mScanModeDownDuration = modeDownDuration;
    }

    /**
     * Steps one mode toward IDLE. IDLE maps to itself, so repeated calls settle there. The final
     * return is only reached if a new constant is added without a case here.
     */
    ScanMode downgrade() {
        switch (this) {
            case AGGRESSIVE:
                return MODERATE;
            case MODERATE:
                return LAZY;
            case LAZY:
                return SLEEPY;
            case SLEEPY:
                return IDLE;
            case IDLE:
                return IDLE;
        }
        return this;
    }

    /**
     * Always returns AGGRESSIVE, whatever the current mode.
     */
    ScanMode reset() {
        return AGGRESSIVE;
    }
}
