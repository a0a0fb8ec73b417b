/*
 * Forwards debug, info, warning and error messages to android.util.Log under the caller's tag.
 */
package com.sellador.android.utils;

import android.util.Log;

/**
 * The app's log calls, over android.util.Log.
 */
public class YLog {

    private YLog() {}

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before Log gets it.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
