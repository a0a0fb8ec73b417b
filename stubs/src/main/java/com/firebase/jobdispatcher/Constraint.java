/*
 * Stand-in for firebase-jobdispatcher's Constraint (the library is served by no registry).
 */
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
