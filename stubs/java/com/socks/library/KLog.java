package com.socks.library;

import android.util.Log;

/**
 * Stand-in for the KLog logging library: each call goes to android.util.Log.
 */
public class KLog {

    /**
     * In this stub no caller class or line number is added to the message, unlike KLog.
     */
    public static void i(Object msg) {
        Log.i("KLog", String.valueOf(msg));
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, Object msg) {
        if (msg instanceof Throwable) {
            Log.e(tag, "", (Throwable) msg);
        } else {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Logs a JSON text (KLog would pretty-print it).
     */
    public static void json(String json) {
        Log.d("KLog", json);
    }
}
