package cn.valrano.shop.http;

import com.google.gson.JsonElement;

/**
 * Holds a reply's JSON data and message behind IResponse; a reply whose data is missing or is an
 * array makes isSuccess false.
 */
public class CBResponse implements IResponse {
    private JsonElement data;
    private String message;

    /**
     * Success means data is a JSON object. getCode always returns 0, so BaseClient passes 0 with
     * the message to onError.
     */
    public boolean isSuccess() {
        return data != null && data.isJsonObject();
    }

    public JsonElement getData() {
        return data;
    }

    @Override
    public int getCode() {
        return 0;
    }

    @Override
    public String getMsg() {
        // Null when the reply had no message.
        return message;
    }

    public void setMessage(String message) {
        this.message = message;

    }

    public void setData(JsonElement data) {
        this.data = data;
    }
}
