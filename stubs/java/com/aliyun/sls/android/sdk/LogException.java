package com.aliyun.sls.android.sdk;

/**
 * Stand-in for the Aliyun Log Service client SDK: a refused or failed post.
 */
public class LogException extends Exception {
    public LogException(String message) {
        super(message);
    }
}
