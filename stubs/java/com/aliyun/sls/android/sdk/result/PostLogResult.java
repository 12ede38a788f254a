package com.aliyun.sls.android.sdk.result;

/**
 * Stand-in for the Aliyun Log Service client SDK: a post the service accepted.
 */
public class PostLogResult {
}
