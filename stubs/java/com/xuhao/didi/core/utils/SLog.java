package com.xuhao.didi.core.utils;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): the library's own log switch.
 */
public class SLog {
    private static boolean isDebug;

    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    public static void i(String msg) {
        if (isDebug) {
            android.util.Log.i("OkSocket", msg);
        }
    }
}
