/*
 * Retrofit endpoints for sending takeout orders in bulk. Create is a POST and update is a PUT;
 * both send an MTResponse body and return a CBResponse.
 */
package cn.valrano.shop.http;

import cn.valrano.shop.meituan.MTResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface CBApi {
    @POST("/api/v3/merchant/meituan_takeout_orders/batch_create.json")
    Call<CBResponse> batchCreate(@Body MTResponse request);

    @PUT("/api/v3/merchant/meituan_takeout_orders/batch_update.json")
    Call<CBResponse> batchUpdate(@Body MTResponse request);
}
