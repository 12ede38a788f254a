/*
 * Wraps the six android.util.Log levels behind one static switch and a null check, so logging can
 * be silenced app-wide and calls with a null tag or message are dropped.
 */
package cn.valrano.shop.utils;

import android.util.Log;

public class LogUtils {
    /**
     * Read on every call and public, so setting it false anywhere silences all six methods from
     * then on.
     */
    static public boolean isShow = true;

    public static void v(String tag, String msg) {
        if (isShow) {
            if (tag != null && msg != null) {
                Log.v(tag, msg);
            }
        }
    }

    public static void d(String tag, String msg) {
        if (isShow) {
            if (tag != null && msg != null) {
                Log.d(tag, msg);
            }
        }
    }

    public static void i(String tag, String msg) {
        if (isShow) {
            if (tag != null && msg != null) {
                Log.i(tag, msg);
            }
        }
    }

    public static void w(String tag, String msg) {
        if (isShow) {
            if (tag != null && msg != null) {
                Log.w(tag, msg);
            }
        }
    }

    public static void e(String tag, String msg) {
        if (isShow) {
            if (tag != null && msg != null) {
                Log.e(tag, msg);
            }
        }
    }

    public static void wtf(String tag, String msg) {
        if (isShow) {
            if (tag != null && msg != null) {
                Log.wtf(tag, msg);
            }
        }
    }
}
