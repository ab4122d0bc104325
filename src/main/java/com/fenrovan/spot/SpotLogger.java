/*
 * Thin static wrappers that pass the tag, the message and an optional throwable straight to
 * android.util.Log at info or error level.
 */
package com.fenrovan.spot;

import android.util.Log;

/**
 * The app's log.
 */
public class SpotLogger {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
