/*
 * Singleton Retrofit client for the merchant server's takeout-order batch endpoints. init builds
 * Retrofit once on Constants.getSERVER(), with an OkHttp client that adds headers through
 * AddHeaderInterceptor. Each batch method builds a call from CBApi and sends it through
 * BaseClient.post.
 */
package cn.valrano.shop.http;

import cn.valrano.shop.Constants;
import cn.valrano.shop.meituan.MTResponse;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CBAPPClient extends BaseClient {
    private static final String TAG = "CBAPPClient: ";
    private static CBAPPClient instance;

    private Retrofit retrofit;
    private CBApi api;

    /**
     * Synchronized, so threads calling at the same time share one instance.
     */
    public static synchronized CBAPPClient getInstance() {
        if (instance == null) {
            instance = new CBAPPClient();
        }
        return instance;
    }

    private CBAPPClient() {
    }

    /**
     * Must be called before batchCreate or batchUpdate, since api is null until then.
     */
    public void init() {
        if (retrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new AddHeaderInterceptor())
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.getSERVER())

                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        // Runs on every init call, but the Retrofit instance is reused.
        api = retrofit.create(CBApi.class);

    }

    /**
     * callBack must be an HttpCallBack; post throws IllegalArgumentException otherwise.
     */
    public void batchCreate(MTResponse request, CallBack<Object> callBack) {
        Call<CBResponse> call = api.batchCreate(request);
        post(call, callBack);
    }

    public void batchUpdate(MTResponse request, CallBack<Object> callBack) {
        Call<CBResponse> call = api.batchUpdate(request);
        post(call, callBack);
    }
}
