/*
 * Sends order and finance requests to two servers, each with its own Retrofit instance and base
 * URL from Constants. Callers set up the shared instance in order: init() builds the services,
 * then initTokenInfo, initCookie and setCookieParams store session values. The request methods
 * copy those values into query maps, Referer URLs and Cookie headers, merge them with the default
 * headers from getHeader or with caller-supplied ones, and pass the Retrofit call and callback to
 * post() from BaseClient. clearMTParams resets the session but keeps the services.
 */
package cn.valrano.shop.meituan;

import cn.valrano.shop.Constants;
import cn.valrano.shop.http.BaseClient;
import cn.valrano.shop.http.CallBack;
import cn.valrano.shop.meituan.mode.MTHistoryOrderData;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.HeaderMap;

/**
 * Process-wide singleton that holds session values (token, acctId, wmPoiId, cookie) and sends
 * requests through two Retrofit services. init() must run before any request, because
 * orderApi and financeApi stay null until then.
 */
public class MTAppClient extends BaseClient {

    public final String TAG = "AppClient";
    //未处理订单 历史订单
    private MTOrderApi orderApi;
    //经营概况 对账
    private MTFinanceApi financeApi;

    private Retrofit orderRetrofit;
    private Retrofit financeRetrofit;

    private static MTAppClient instance;

    private String token;
    private String acctId;
    private String wmPoiId;
    private String cookie;
    /**
     * Held by reference: setCookieParams stores the caller's map and getCookieParams returns that
     * same map, so clearMTParams empties it for every holder. requestOrderListReport reads
     * region_id, device_uuid and bsid from it.
     */
    private Map<String, String> cookieParams;

    private MTAppClient() {

    }

    public static synchronized MTAppClient getInstance() {
        if (instance == null) {
            instance = new MTAppClient();
        }
        return instance;
    }

    public Map<String, String> getCookieParams() {
        return cookieParams;
    }

    /**
     * Repeated calls reuse both Retrofit instances and only re-create the two service proxies.
     * Each Retrofit has its own OkHttpClient and a default Gson converter, so responses here do
     * not go through the Date adapters in GsonUtils.
     */
    public void init() {
        if (orderRetrofit == null) {
            orderRetrofit = new Retrofit.Builder()
                    .baseUrl(Constants.MT_SERVER)
                    .client(new OkHttpClient.Builder().build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        orderApi = orderRetrofit.create(MTOrderApi.class);
        if (financeRetrofit == null) {
            financeRetrofit = new Retrofit.Builder()
                    .baseUrl(Constants.MT_FINANCE_SERVER)
                    .client(new OkHttpClient.Builder().build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        financeApi = financeRetrofit.create(MTFinanceApi.class);
    }

    public void initTokenInfo(String token, String acctId, String wmPoiId) {
        this.token = token;
        this.acctId = acctId;
        this.wmPoiId = wmPoiId;
    }

    public void setCookieParams(Map<String, String> cookieParams) {
        this.cookieParams = cookieParams;
    }

    /**
     * cookieParams is emptied in place rather than set to null, so the shared map stays usable;
     * orderApi and financeApi are kept, so the next session needs no new init().
     */
    public void clearMTParams() {
        if (cookieParams != null) {
            cookieParams.clear();
        }
        token = null;
        cookie = null;
        wmPoiId = null;
        acctId = null;
    }

    public void initCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Headers come only from the caller; no defaults from getHeader and no stored cookie or token
     * are added. Paging is fixed at the first page of ten.
     */
    public void requestUnProcessOrderList(@HeaderMap Map<String, String> header, CallBack<Object> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("pageNum", "1");
        map.put("pageSize", "10");
        map.put("tag", "process");
        map.put("region_id", "1000310100");
        map.put("region_version", "1597732322");
        post(orderApi.requestUnProcessOrderList(header, map), callBack);
    }

    /**
     * The Referer embeds region_id and region_version taken from the caller's map, and a missing
     * key becomes the text null there; the Cookie header comes from initCookie.
     */
    public void requestHistoryOrderList(Map<String, String> map, CallBack<MTHistoryOrderData> callBack) {
        Map<String, String> header = getHeader();
        header.put("Host", " e.waimai.meituan.com");
        header.put("Accept", "application/json, text/plain, */*");
        header.put("Referer",
                Constants.MT_SERVER + "v2/order/new/history??region_id=" + map.get("region_id") + "&region_version=" + map.get("region_version")
        );
        header.put("Cookie", cookie);
        post(orderApi.historyOrder(header, map), callBack);
    }

    /**
     * Dates, duration type and terminal type pass through unchanged; token, acctId and wmPoiId
     * come from initTokenInfo and are null if it has not run or clearMTParams has run since.
     */
    public void requestHistoryReport(String beginDate, String endDate, String durationType, String terminalType, CallBack<Object> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("beginDate", beginDate);
        map.put("endDate", endDate);
        map.put("durationType", durationType);
        map.put("terminalType", terminalType);
        map.put("token", token);
        map.put("acctId", acctId);
        map.put("wmPoiId", wmPoiId);
        map.put("appType", "3");
        map.put("optimus_uuid", "");
        map.put("optimus_risk_level", "71");
        map.put("optimus_code", "10");
        map.put("optimus_partner", "19");
        post(financeApi.historyReport(getHeader(), map), callBack);
    }

    /**
     * Sends the same fixed parameters as requestHistoryReport but with no date range, and only the
     * default headers.
     */
    public void requestTodayReport(CallBack<Object> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("wmPoiId", wmPoiId);
        map.put("acctId", acctId);
        map.put("appType", "3");
        map.put("optimus_uuid", "");
        map.put("optimus_risk_level", "71");
        map.put("optimus_code", "10");
        map.put("optimus_partner", "19");
        map.put("token", token);
        post(financeApi.todayReport(getHeader(), map), callBack);
    }

    /**
     * Needs setCookieParams to have run, because cookieParams is dereferenced directly; a null map
     * throws NullPointerException before the call is built.
     */
    public void requestOrderListReport(Map<String, String> map, CallBack<Object> callBack) {
        Map<String, String> header = getHeader();
        header.put("Host", "waimaieapp.meituan.com");
        header.put("Accept", "application/json, text/plain, */*");
        header.put("Referer",
                Constants.MT_FINANCE_SERVER + "finance/static/gray_html_pc/billReconciliation.html?_source=PC&token=" + token +
                        "&acctId=" + acctId +
                        "&wmPoiId=" + wmPoiId +
                        "&region_id=" + cookieParams.get("region_id") +
                        "&device_uuid=" + cookieParams.get("device_uuid") +
                        "&bsid=" + cookieParams.get("bsid") +
                        "&appType=3&fromPoiChange=false"
        );
        header.put("Cookie", cookie);
        post(financeApi.todayOrderList(header, map), callBack);
    }

    /**
     * Returns a new mutable map on each call, so callers can add Host, Referer or Cookie without
     * affecting other requests.
     */
    private Map<String, String> getHeader(){
        Map<String, String> header = new HashMap<>();
        header.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Safari/537.36");
        header.put("Sec-Fetch-Site", "same-origin");
        header.put("Sec-Fetch-Mode", "cors");
        header.put("X-Requested-With", "XMLHttpRequest");
        return header;
    }

}
