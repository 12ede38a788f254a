/*
 * Turns an HTTP status into an onError call with a fixed message. 401 is checked first; other 4xx
 * and 5xx codes keep their code.
 */
package cn.valrano.shop.http;

public class ErrorHandler {
    public static void handleError(int code, CallBack callBack) {
        if(code == 401){
            callBack.onError(code,"未认证");
        }else if(code >= 400 && code < 500){
            callBack.onError(code,"网络不给力");
        }else if(code >= 500 && code < 600){
            callBack.onError(code,"服务器开小差了");
        }else {
            callBack.onError(0,"未知的网络问题");
        }
    }

}
