package com.sublulu.escp.params;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ESC/POS template library's print parameters: the values put into the template
 * ({@code keys}) and one map per goods row ({@code goods}).
 */
public class PosParam {
    public Map<String, Object> keys;
    public List<Map<String, Object>> goods;

    public Map<String, Object> getKeys() {
        return keys;
    }

    public List<Map<String, Object>> getGoods() {
        return goods;
    }
}
