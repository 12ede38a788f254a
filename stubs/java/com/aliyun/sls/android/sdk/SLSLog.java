package com.aliyun.sls.android.sdk;

/**
 * Stand-in for the Aliyun Log Service client SDK: its own logging switch.
 */
public class SLSLog {
    static boolean enabled;

    public static void enableLog() {
        enabled = true;
    }
}
