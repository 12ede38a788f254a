/*
 * Envelope read by BaseClient: a success flag, a server code, a message and the raw JSON data
 * element.
 */
package cn.valrano.shop.http;

import com.google.gson.JsonElement;

public interface IResponse {

    boolean isSuccess();

    int getCode();

    JsonElement getData();

    String getMsg();
}
