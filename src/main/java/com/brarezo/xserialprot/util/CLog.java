/*
 * Wraps the Android log with printf-style formatting and one global switch set by init, on by
 * default. When the switch is off, no method formats or logs, so a call such as i(TAG, "weight:
 * %s", "1.2") costs nothing.
 */
package com.brarezo.xserialprot.util;

import android.util.Log;

public class CLog {

    public static void init(boolean showLog){
        CLog.showLog=showLog;
    }


    public static void i(String TAG, String format, Object... argument) {
        if (showLog)
            Log.i(TAG, String.format(format, argument));
    }

    public static void v(String TAG, String format, Object... argument) {
        if (showLog)
            Log.v(TAG, String.format(format, argument));
    }

    public static void d(String TAG, String format, Object... argument) {
        if (showLog)
            Log.d(TAG, String.format(format, argument));
    }

    public static void w(String TAG, String format, Object... argument) {
        if (showLog)
            Log.w(TAG, String.format(format, argument));
    }

    public static void e(String TAG, String format, Object... argument) {
        if (showLog)
            Log.e(TAG, String.format(format, argument));
    }
    /**
     * Static, so one init call affects every tag.
     */
    private static boolean showLog = true;
}
