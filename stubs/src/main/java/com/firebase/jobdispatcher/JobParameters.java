/*
 * Stand-in for firebase-jobdispatcher's JobParameters (the library is served by no registry). The app
 * only receives it and passes it along, so it carries nothing.
 */
package com.firebase.jobdispatcher;

public final class JobParameters {

    JobParameters() {
    }
}
