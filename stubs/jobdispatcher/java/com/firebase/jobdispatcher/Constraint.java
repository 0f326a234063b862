/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry serves. Only what the SDK calls, handing the work on to Android's own JobScheduler.
 */
package com.firebase.jobdispatcher;

public final class Constraint {

    /**
     * The job runs only while any network is available
     */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
