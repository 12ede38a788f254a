/*
 * Adds headers to every OkHttp request before it is sent. It first adds any fixed headers given to
 * the constructor. It then adds Auth-Token and Shop-No, but only when the local database has
 * entries for both class 1 and class 2.
 */
package cn.valrano.shop.http;

import cn.valrano.shop.Application;
import cn.valrano.shop.database.DataBaseOpenHelper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddHeaderInterceptor implements Interceptor {
    private static final String TAG = "AddHeaderInterceptor: ";

    /**
     * Null when the no-argument constructor is used, in which case no fixed headers are added.
     */
    private Map<String, String> headers;

    public AddHeaderInterceptor(Map<String, String> headers) {
        this.headers = headers;
    }

    public AddHeaderInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        if (headers != null)
            for (String k : headers.keySet()) {
                // addHeader appends rather than replaces, so a name already on the request ends up
                // sent twice.
                builder.addHeader(k, headers.get(k));
            }
        String shopNo = null;
        String authToken = null;
        DataBaseOpenHelper dbHelper = DataBaseOpenHelper.getInstance(Application.getInstance());
        // The database values only decide whether the auth headers are sent; the header values
        // themselves come from the Application fields.
        if(dbHelper.QueryBeingClass(1)){
            shopNo = dbHelper.QueryClass(1);
        }
        if(dbHelper.QueryBeingClass(2)){
             authToken = dbHelper.QueryClass(2);
        }
        // Both database entries must exist; if either is missing, the request goes out without
        // auth headers.
        if(shopNo != null && authToken != null){
            builder.addHeader("Auth-Token", Application.getInstance().auth_token);
            builder.addHeader("Shop-No",Application.getInstance().selected_shop_no);
        }
        return chain.proceed(builder.build());
    }
}
