/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry serves. Only what the SDK calls, handing the work on to Android's own JobScheduler.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {

    /**
     * The job is kept until the next boot
     */
    public static final int UNTIL_NEXT_BOOT = 1;

    /**
     * The job is kept across reboots
     */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
