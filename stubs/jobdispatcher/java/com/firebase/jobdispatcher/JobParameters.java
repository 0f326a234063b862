/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher), which no
 * registry serves. Only what the SDK calls, handing the work on to Android's own JobScheduler.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {

    private final String tag;
    private final Bundle extras;

    /**
     * The parameters of the platform's job
     */
    final android.app.job.JobParameters platformParameters;

    JobParameters(android.app.job.JobParameters platformParameters) {
        this.extras = new Bundle(platformParameters.getExtras());
        this.tag = extras.getString(FirebaseJobDispatcher.EXTRA_TAG);
        this.extras.remove(FirebaseJobDispatcher.EXTRA_TAG);
        this.platformParameters = platformParameters;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
