package com.aliyun.sls.android.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Aliyun Log Service client SDK: one record, key to value.
 */
public class Log {
    private final Map<String, String> content = new LinkedHashMap<>();

    public void PutContent(String key, String value) {
        content.put(key, value);
    }

    @Override
    public String toString() {
        return content.toString();
    }
}
