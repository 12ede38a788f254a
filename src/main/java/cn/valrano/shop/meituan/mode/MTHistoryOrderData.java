/*
 * Holds a history-order reply: an int code plus lastLabel and nextLabel kept as raw Gson
 * JsonElement trees. Their structure is not fixed here, so callers must parse them. Every accessor
 * stores or returns the value unchanged.
 */
package cn.valrano.shop.meituan.mode;

import com.google.gson.JsonElement;

/**
 * 美团历史订单
 */
public class MTHistoryOrderData {

    private int code;
    private JsonElement lastLabel;
    private JsonElement nextLabel;

    public JsonElement getLastLabel() {
        return lastLabel;
    }

    public void setLastLabel(JsonElement lastLabel) {
        this.lastLabel = lastLabel;
    }

    public JsonElement getNextLabel() {
        return nextLabel;
    }

    public void setNextLabel(JsonElement nextLabel) {
        this.nextLabel = nextLabel;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
