/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry serves. Only what the SDK calls, handing the work on to Android's own JobScheduler.
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /**
     * @param windowStart seconds from now after which the job may run
     * @param windowEnd   seconds from now by which the job should have run
     */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        // The library rejects a negative start or an end before the start; this stub accepts both.
        return new Trigger(windowStart, windowEnd);
    }
}
