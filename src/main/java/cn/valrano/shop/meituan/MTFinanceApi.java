/*
 * Declares the takeaway platform's report and bill endpoints as Retrofit calls. Each call takes
 * caller-built headers and query maps, and returns the shared MTResponse envelope.
 */
package cn.valrano.shop.meituan;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;

/**
 * Retrofit endpoints on the second base URL, for business overview reports and the bill charge
 * list. Headers and query maps are built in MTAppClient.
 */
public interface MTFinanceApi {

    /**
     * Paths are relative, so they resolve against the Retrofit instance's base URL.
     */
    @GET("bizdata/overviewV4/history")
    Call<MTResponse> historyReport(@HeaderMap Map<String, String> header, @QueryMap Map<String, String> param);

    @GET("bizdata/overviewV4/today")
    Call<MTResponse> todayReport(@HeaderMap Map<String, String> header, @QueryMap Map<String, String> param);

    /**
     * Calls the bill charge list path despite its method name.
     */
    @GET("finance/pc/api/poiBillCharge/billChargeListForWeb")
    Call<MTResponse> todayOrderList(@HeaderMap Map<String, String> header, @QueryMap Map<String, String> param);

}
