/*
 * Base for the API clients. post sends a Retrofit call asynchronously and turns the result into
 * CallBack events. For each HTTP response it logs the request and calls onNetResponse. It then
 * checks the response envelope and maps its data into the HttpCallBack's entity class, as one
 * object or as a list. HTTP errors go through ErrorHandler, and transport failures go to onError.
 */
package cn.valrano.shop.http;

import android.util.Log;

import cn.valrano.shop.http.gson.GsonUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseClient {
    private static final String TAG ="BaseClient: " ;


    /**
     * Throws at once, before anything is sent, unless the callback is an HttpCallBack, because the
     * entity class used for parsing comes from it.
     */
    protected <T,V extends IResponse> void post(Call<V> call, final CallBack<T> callBack){
        if(!(callBack instanceof HttpCallBack)){
            throw  new IllegalArgumentException("callback must be an instance of  HttpCallBack !!");
        }
        final Class entityClass = ((HttpCallBack) callBack).getEntityClass();

        KLog.i(TAG,"request_url: "+ call.request().url().url());
        KLog.i(TAG,"request_header: "+ call.request().headers());
        // enqueue returns right away; the callbacks below run later, on Retrofit's callback
        // executor.
        call.enqueue(new Callback<V>() {
            @Override
            public void onResponse(Call<V> call,@NotNull Response<V> response) {
                int code = response.code();
                Gson  gson = GsonUtils.create();
                Log.i(TAG,"response: code:"+ code+" url:" + call.request().url().url());
                RequestBody requestBody = call.request().body();
                // Copies the request body into a buffer only to log it. The charset comes from the
                // content type and defaults to UTF-8.
                Buffer buffer = new Buffer();
                if (requestBody != null) {
                    try {
                        requestBody.writeTo(buffer);
                        Charset charset = Charset.forName("UTF-8");
                        MediaType mediaType = requestBody.contentType();
                        if (mediaType != null) {
                            charset = mediaType.charset(charset);
                        }
                        Log.i(TAG,"request: body: "+ buffer.readString(charset));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Called for every HTTP response, success or not, before any other callback.
                callBack.onNetResponse(response);
                if (response.isSuccessful()) {
                    IResponse cResponse = response.body();
                    Log.i(TAG,"response body: "+ GsonUtils.create().toJson(cResponse));
                    // The no-argument onSuccess fires for any successful envelope, before any
                    // typed onSuccess.
                    if (cResponse.isSuccess()){
                        callBack.onSuccess();
                        JsonElement data = cResponse.getData();
                        if(data == null){
                            return;
                        }
                        if(data.isJsonNull()){
                            callBack.onSuccess();
                            if(entityClass == null){
                                return;
                            }
                        }else if(data.isJsonObject()){
                            try {
                                // A JSON object maps to one entity. A parse exception is only
                                // printed, so no typed onSuccess or onError follows it.
                                T result = (T) gson.fromJson(data, entityClass);
                                callBack.onSuccess(result);
                            }catch (Exception e){

                                e.printStackTrace();
                            }

                        }else if(data.isJsonArray()){
                            // Each array element maps to the entity class, and onSuccess(List) is
                            // called once; an empty array gives an empty list.
                            JsonArray array = data.getAsJsonArray();
                            List<T> resultList = new ArrayList<>();
                            for (JsonElement jsonElement : array){
                                T result = (T) gson.fromJson(jsonElement, entityClass);
                                resultList.add(result);

                            }
                            callBack.onSuccess(resultList);
                        }
                    } else {
                        // The HTTP call succeeded but the envelope reports failure, so the
                        // server's own code and message are passed to onError.
                        int tips_code = cResponse.getCode();
                        String message = cResponse.getMsg();
                        callBack.onError(tips_code,message);
                    }
                } else {
                    // Any status outside 2xx is turned into a code and fixed message by
                    // ErrorHandler.
                    ErrorHandler.handleError(code, callBack);
                }
                callBack.onDestroy();
            }

            @Override
            public void onFailure(Call<V> call, Throwable t) {
                KLog.i(TAG,"onFailure: "+ call.request().url().url());
                // Transport failures reach onError with code 0 and an empty message, then
                // onDestroy. The Throwable is reported to CrashReport.
                callBack.onError(0,"");
                callBack.onDestroy();
                t.printStackTrace();
                CrashReport.postCatchedException(t);
            }
        });
    }


}
