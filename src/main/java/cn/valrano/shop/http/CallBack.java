package cn.valrano.shop.http;

import java.util.List;

import retrofit2.Response;

/**
 * For requests sent by BaseClient, the order is onNetResponse, then onSuccess or onError, then
 * onDestroy.
 */
public interface CallBack<T> {
    public void onError(int errorCode, String errorMessage);
    public void onSuccess();
    public void onNetResponse(Response response);
    public void onSuccess(T response);

    void onSuccess(List<T> response);

    void onDestroy();
}
