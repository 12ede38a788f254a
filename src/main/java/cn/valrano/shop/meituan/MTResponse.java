/*
 * Wraps the platform's code, msg and data for the IResponse interface. data stays a raw
 * JsonElement, so its shape is not fixed here.
 */
package cn.valrano.shop.meituan;

import cn.valrano.shop.http.IResponse;

import com.google.gson.JsonElement;

/**
 * The takeaway platform's reply envelope: code 0 means success, msg tells why not, data is the
 * payload. Read by Retrofit from the platform and posted on unchanged to the shop server.
 */
public class MTResponse implements IResponse {
    private int code;
    private String msg;
    private JsonElement data;

    @Override
    public boolean isSuccess() {
        // Success only when code is 0. A reply without a "code" key leaves the int at 0 and also
        // counts as success.
        return code == 0;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public JsonElement getData() {
        return data;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
