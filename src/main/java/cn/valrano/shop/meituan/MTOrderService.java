/*
 * Runs in the background and repeatedly pulls today's order history from MTAppClient, forwarding
 * each response body to CBAPPClient for storage. One Runnable posted on the main-thread Handler
 * drives everything. Each run fetches one page, and its callbacks schedule the next run: the
 * newest page is refreshed every five minutes. When a page's nextLabel day_seq is above the last
 * recorded mark, the service switches to paging and follows nextLabel every 30 seconds. Paging
 * stops at orders already covered or at the last page, and then the service returns to the newest
 * page. Fetching the newest page also requests a bill report, whose body goes to
 * CBAPPClient.batchUpdate.
 */
package cn.valrano.shop.meituan;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.valrano.shop.http.CBAPPClient;
import cn.valrano.shop.http.HttpCallBack;
import cn.valrano.shop.http.gson.GsonUtils;
import cn.valrano.shop.meituan.mode.MTHistoryOrderData;
import cn.valrano.shop.meituan.mode.PageLabel;
import cn.valrano.shop.utils.TimeUtil;
import cn.valrano.shop.utils.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonElement;
import com.socks.library.KLog;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class MTOrderService extends Service {
    private static final String TAG = "MTOrderService: ";
    /**
     * Handler delays are in milliseconds: 300000 is five minutes. This is the gap between
     * refreshes of the newest page and between retries after an error or missing cookie data.
     */
    public static final int REFRESH_LATEST_PAGE_TIME = 300000;
    /**
     * 30000 ms (30 s) between consecutive page requests while paging.
     */
    public static final int NEXT_PAGE_REQUEST_TIME = 30000;
    /**
     * 30000 ms (30 s) wait before the newest page is fetched again once paging has finished.
     */
    public static final int AFTER_RECURSION_OVER_REQUEST_TIME = 30000;

    /**
     * Holds the nextLabel day_seq of the latest response whose lastLabel was not a JSON object. It
     * becomes the new mark when paging ends, and it sizes the report request.
     */
    private int curPageNextLabelDaySeq;
    /**
     * True while older pages are followed through nextLabel. It stops requestOrderList from
     * posting and stops the newest-page branch from scheduling a refresh.
     */
    private boolean isRecursion;
    /**
     * The mark for day_seq values already covered; a nextLabel day_seq above it means unfetched
     * orders remain. It starts at 0, so the first response with a next page always starts paging.
     */
    private int lastLatestNextLabelDaySeq;
    private Handler handler;

    @Override
    public void onCreate() {
        KLog.i(TAG, "onCreate");
        super.onCreate();
        handler = new Handler();
        MTAppClient.getInstance().init();
        CBAPPClient.getInstance().init();

        curPageNextLabelDaySeq = 1;
        lastLatestNextLabelDaySeq = 0;

        ToastUtils.showToast(this, "美团外卖订单统计服务已启动");
    }

    /**
     * Posts only when no paging run is active, so a start command does not jump back to the newest
     * page in the middle of paging.
     */
    private void requestOrderList() {
        if (!isRecursion) {
            handler.post(requestOrderListRunnable);
        }
    }

    /**
     * Pagination cursors sent with every request. Both are reset to empty when paging ends, and
     * nextLabelStr holds the serialized PageLabel while paging.
     */
    String nextLabelStr = "";
    String lastLabelStr = "";

    /**
     * Nothing repeats this runnable except the postDelayed calls in its early returns and in the
     * callbacks below. A path that posts nothing therefore ends polling until the next start
     * command.
     */
    public Runnable requestOrderListRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = getTodayRequestParams();
            // With no cookie parameters available, this round is skipped and retried in five
            // minutes.
            if (params == null) {
                handler.postDelayed(this, REFRESH_LATEST_PAGE_TIME);
                return;
            }
            params.put("nextLabel", nextLabelStr);
            params.put("lastLabel", lastLabelStr);
            KLog.i(TAG, "开始请求历史订单数据 nextLabel: " + nextLabelStr);
            // No request is sent while TimeUtil.isDayBreak() is true; the run retries every five
            // minutes and rebuilds the date fields each time.
            if (TimeUtil.isDayBreak()){
                handler.postDelayed(this, REFRESH_LATEST_PAGE_TIME);
                return;
            }
            MTAppClient.getInstance().requestHistoryOrderList(params, new HttpCallBack<MTHistoryOrderData>(MTHistoryOrderData.class) {
                @Override
                public void onNetResponse(Response response) {
                    // The raw body goes to batchCreate here, independently of how onSuccess below
                    // moves the pagination state.
                    super.onNetResponse(response);
                    KLog.i(TAG, "onNetResponse " + response);
                    if (response.body() == null) {
                        return;
                    }
                    //存储爬取的数据
                    CBAPPClient.getInstance().batchCreate((MTResponse) response.body(), new HttpCallBack<Object>(Object.class) {
                        @Override
                        public void onSuccess() {
                            super.onSuccess();

                        }
                        @Override
                        public void onDestroy() {
                            super.onDestroy();

                        }
                        @Override
                        public void onError(int code, String message) {
                            super.onError(code, message);
                        }
                    });
                }

                @Override
                public void onSuccess(MTHistoryOrderData data) {
                    super.onSuccess(data);
                    KLog.i(TAG + " lastLabel:" + data.getLastLabel().isJsonObject() + " nextLabel:" + data.getNextLabel());
                    JsonElement lastLabel = data.getLastLabel();
                    JsonElement nextLabel = data.getNextLabel();
                    // A lastLabel that is not a JSON object is handled as the newest page: its
                    // next day_seq is recorded and the bill report is sized from it. Example:
                    // day_seq 25 gives pageSize (25 + 10) * 2 = 70, and with no next page the size
                    // is 10.
                    if (!lastLabel.isJsonObject()) {
                        if (nextLabel.isJsonObject()) {
                            PageLabel pageLabel = GsonUtils.create().fromJson(nextLabel, PageLabel.class);
                            curPageNextLabelDaySeq = pageLabel.getDay_seq();
                            // If this same page starts paging below, the refresh posted here is
                            // removed again.
                            if (!isRecursion) {
                                handler.postDelayed(requestOrderListRunnable, REFRESH_LATEST_PAGE_TIME);
                                requestOrderListReport(1, (curPageNextLabelDaySeq + 10) * 2);
                            }
                        } else {
                            handler.postDelayed(requestOrderListRunnable, REFRESH_LATEST_PAGE_TIME);
                            requestOrderListReport(1,   10);
                        }
                    }
                    // Example: with a mark of 0, a nextLabel day_seq of 25 starts paging. The mark
                    // stays unchanged while paging, so paging stops at the first page whose next
                    // day_seq is not above it.
                    if (nextLabel.isJsonObject()) {

                        PageLabel pageLabel = GsonUtils.create().fromJson(nextLabel, PageLabel.class);
                        int nextLabelDaySeq = pageLabel.getDay_seq();
                        KLog.i(TAG, "requestOrder: temp: " + nextLabelDaySeq + " lastLeastNextLabelDaySeq: " + lastLatestNextLabelDaySeq);
                        if (nextLabelDaySeq > lastLatestNextLabelDaySeq) {
                            KLog.i(TAG, "距离上次爬取数据超过10条，递归获取遗漏的订单数");
                            // Drops any pending refresh, so only the page chain is scheduled while
                            // paging.
                            handler.removeCallbacks(requestOrderListRunnable);
                            isRecursion = true;
                            nextLabelStr = JSON.toJSONString(pageLabel);

                            handler.postDelayed(requestOrderListRunnable, NEXT_PAGE_REQUEST_TIME);

                        } else if (isRecursion) {
                            //后面的订单上次已爬取，递归结束
                            lastLatestNextLabelDaySeq = curPageNextLabelDaySeq;
                            isRecursion = false;
                            nextLabelStr = "";
                            lastLabelStr = "";
                            handler.postDelayed(requestOrderListRunnable, AFTER_RECURSION_OVER_REQUEST_TIME);
                        }
                    } else {
                        //再次请求刷新第一页的数据
                        lastLatestNextLabelDaySeq = curPageNextLabelDaySeq;
                        // Running out of pages while paging ends the run the same way as above.
                        // Outside paging, nothing more is posted here.
                        if (isRecursion) {
                            KLog.i(TAG, "遗漏订单数爬取完成... 30s后重新获取最新的订单数据");
                            isRecursion = false;
                            nextLabelStr = "";
                            lastLabelStr = "";
                            handler.postDelayed(requestOrderListRunnable, AFTER_RECURSION_OVER_REQUEST_TIME);
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    // Paging state and cursors are kept, so if paging was active the retry five
                    // minutes later continues from the same nextLabel.
                    super.onError(code, message);
                    ToastUtils.showToast(MTOrderService.this, "美团订单数据请求异常：\n" + message);
                    handler.postDelayed(requestOrderListRunnable, REFRESH_LATEST_PAGE_TIME);
                }
            });
        }
    };

    /**
     * Requests one page of today's bill report for the wmPoiId taken from the cookie parameters.
     * The result never changes the order polling state.
     */
    private void requestOrderListReport(int pageNo, int pageSize) {
        KLog.i(TAG, "requestOrderListReport 开始请求报表列表数据 pageNO: "+pageNo+" pageSize: "+pageSize);
        Map<String, String> map = new HashMap<>();
        map.put("pageSize", String.valueOf(pageSize));
        map.put("dailyBillDate", TimeUtil.getDayTime(System.currentTimeMillis()));
        map.put("billChargeTypeCode", "1,6,10");
        map.put("pageNo", String.valueOf(pageNo));
        map.put("wmPoiId", MTAppClient.getInstance().getCookieParams().get("wmPoiId"));

        MTAppClient.getInstance().requestOrderListReport(map, new HttpCallBack<Object>(Object.class) {
            @Override
            public void onNetResponse(Response response) {
                super.onNetResponse(response);
                if (response.body() == null) {
                    return;
                }

                //存储爬取的数据,且同步数据
                CBAPPClient.getInstance().batchUpdate((MTResponse) response.body(), new HttpCallBack<Object>(Object.class) {
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                    }
                });
                // The body is serialized only for the log, and any exception is caught so that
                // logging cannot break the callback.
                try {
                    KLog.json(TAG + "requestOrderListReport.reponse \n" + GsonUtils.create().toJson(response.body()));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Limits the query to today by using the same date for start and end. Returns null when
     * MTAppClient has no cookie parameters, and the runnable then waits five minutes.
     */
    private Map<String, String> getTodayRequestParams() {
        Map<String, String> params = new HashMap<>();
        String todayDate = TimeUtil.getDayTime(System.currentTimeMillis());
        params.put("startDate", todayDate);
        params.put("endDate", todayDate);
        Map<String, String> cookieParams = MTAppClient.getInstance().getCookieParams();
        if (cookieParams == null) {
            return null;
        }
        // Region keys are copied only when the cookie carried them; otherwise the request omits
        // them.
        if (cookieParams.containsKey("region_id")) {
            params.put("region_id", cookieParams.get("region_id"));
        }
        if (cookieParams.containsKey("region_version")) {
            params.put("region_version", cookieParams.get("region_version"));
        }

        params.put("userId", "-1");
        params.put("tag", "all");
        return params;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KLog.i(TAG, "onStartCommand");
        if (handler != null) {
            // Clearing pending runs first keeps repeated start commands from stacking several
            // self-rescheduling chains.
            handler.removeCallbacks(requestOrderListRunnable);
        }
        requestOrderList();
        // START_STICKY lets the system recreate the service after it is killed, and onStartCommand
        // then resumes polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KLog.i(TAG, "onDestroy");
        if (handler != null) {
            // Stops the scheduled runs so the Handler no longer calls into the destroyed service.
            handler.removeCallbacks(requestOrderListRunnable);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
