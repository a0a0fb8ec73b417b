/*
 * Stand-in for firebase-jobdispatcher's RetryStrategy (the library is served by no registry). No job
 * of the app asks to be retried (none calls jobFinished with needsReschedule true), so the strategy
 * is only a marker.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
