/*
 * Declares the takeaway platform's order list endpoints as Retrofit calls. Every call takes its
 * headers and query parameters as maps and returns the MTResponse envelope.
 */
package cn.valrano.shop.meituan;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;

/**
 * Retrofit endpoints on the first base URL, for pending and historical orders. Headers and query
 * maps are both built by the caller.
 */
public interface MTOrderApi {

    /**
     * Unprocessed orders; each Call runs only when executed or enqueued.
     */
    @GET("v2/order/common/unprocessed/r/list")
    Call<MTResponse> requestUnProcessOrderList(@HeaderMap Map<String, String> header, @QueryMap Map<String, String> param);

    @GET("v2/order/common/history/all/r/list")
    Call<MTResponse> historyOrder(@HeaderMap Map<String, String> header, @QueryMap Map<String, String> param);

}
