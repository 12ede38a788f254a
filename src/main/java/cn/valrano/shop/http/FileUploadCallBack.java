/*
 * Callback for file uploads: a plain success, or an error code with a message.
 */
package cn.valrano.shop.http;

public interface FileUploadCallBack {
    void onSuccess();
    void error(int errorCode, String errorMessage);
}
