/*
 * No-op base CallBack whose subclasses override only the events they need. It also carries the
 * entity Class that BaseClient.post uses to map response data, and post accepts only callbacks of
 * this type.
 */
package cn.valrano.shop.http;

import java.util.List;

import retrofit2.Response;

public class HttpCallBack<T> implements CallBack<T> {

    private Class clazz;

    /**
     * clazz may be null; BaseClient then cannot map an object or an array into the entity type.
     */
    public HttpCallBack(Class clazz) {
        this.clazz = clazz;
    }
    public Class getEntityClass() {
        return clazz;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onNetResponse(Response response) {

    }

    public void onSuccess(T response) {

    }

    @Override
    public void onSuccess(List<T> response) {

    }

    @Override
    public void onDestroy() {

    }
}
