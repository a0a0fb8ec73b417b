/*
 * Stand-in for firebase-jobdispatcher's Lifetime (the library is served by no registry). Pending jobs
 * of the stand-in live as long as the process, which is all UNTIL_NEXT_BOOT asks here.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int UNTIL_NEXT_BOOT = 1;

    private Lifetime() {
    }
}
