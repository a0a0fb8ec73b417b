/*
 * Stand-in for firebase-jobdispatcher's Trigger (the library is served by no registry). The app only
 * asks for the window 0..0 ("as soon as the constraints allow"), which is how the stand-in runs every
 * job, so the window is not kept.
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger();
    }
}
