/*
 * Stand-in for firebase-jobdispatcher's GooglePlayDriver (the library is served by no registry):
 * only carries the context the stand-in FirebaseJobDispatcher starts job services from.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
