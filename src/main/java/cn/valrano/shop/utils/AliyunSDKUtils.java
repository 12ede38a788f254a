/*
 * Queues log records and sends them one at a time to a log service, fetching short-lived access
 * credentials from the app's server whenever the cached ones are missing or expired. putLogTst
 * enqueues an item and the private putSts() drains the queue. The isPut flag keeps only one item
 * in flight, and the completion paths (upload success or failure, token fetch failure, level
 * filtering) call putSts() again to take the next item. Credentials, their expiry and the
 * server-chosen log level are shared through the ACache entries STS_AK, STS_SK, STS_TOKEN, TIME
 * and LEVEL. failuresNum spaces out retries of the token fetch.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import cn.valrano.shop.ACache;
import cn.valrano.shop.Constants;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.StsItem;
import cn.valrano.shop.item.StsTokenResult;

import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AliyunSDKUtils {
    public static final String TAG = "AliyunSDKUtils";
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AliyunSDKUtils instance = null;
    public String endpoint = "cn-hangzhou.log.aliyuncs.com";
    public String project = "huopu-site";
    public String logStore = "huopu-android";
    public String uuid = null;
    /**
     * Pending records, filled by putLogTst and drained in order by putSts().
     */
    private LinkedBlockingQueue<StsItem> queue = new LinkedBlockingQueue<StsItem>();
    /**
     * True from the moment putSts(type, times, level) starts a fetch or upload until a callback
     * finishes it; while true, putSts() leaves the queue alone.
     */
    private boolean isPut = false;
    private static ACache mCache;
    /**
     * Consecutive failed token fetches; it scales the delay before the next fetch and is reset to
     * 0 by a successful fetch.
     */
    private int failuresNum = 0;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private static Context mContext;

    private AliyunSDKUtils() {
    }

    /**
     * The Context and cache come only from the first call; later calls ignore their argument and
     * get the same instance.
     */
    public static AliyunSDKUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (AliyunSDKUtils.class) {
                if (instance == null) {
                    instance = new AliyunSDKUtils();
                    mCache = ACache.get(context);
                    mContext = context;
                }
            }
        }
        return instance;
    }

    // 从移动端直传数据到日志服务。
    public void asyncUploadLog(String stsAk, String stsSk, String stsToken, final String times,
                               final String type) {
        // A fresh client is built per call with the passed credentials, so a newly fetched token
        // is used at once; requests get 15 s connection and socket timeouts and at most two
        // retries.
        StsTokenCredentialProvider credentialProvider = new StsTokenCredentialProvider(stsAk, stsSk,
                stsToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        SLSLog.enableLog();// 日志库log 日志
        LOGClient logClient = new LOGClient(endpoint, credentialProvider, conf);
        if (mDataBaseOpenHelper == null) {
            mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mContext);
        }
        // The source string is read from the local database on every upload, while the UUID below
        // is read from file once and then kept in the field.
        String source = mDataBaseOpenHelper.QueryClass(1);
        if (uuid == null) {
            uuid = FileUtils.readUUID();
        }

        // The item's enqueue timestamp and the source label the whole group; the single Log inside
        // carries type, device UUID, model and OS release.
        LogGroup logGroup = new LogGroup(times, source);
        // 每个log表示一条记录
        Log logContent = new Log();
        // 相关参数
        logContent.PutContent("type", type);
        logContent.PutContent("uuid", uuid);
        logContent.PutContent("型号", Build.MODEL);
        logContent.PutContent("Android版本", Build.VERSION.RELEASE);
        logGroup.PutLog(logContent);
        try {
            PostLogRequest request = new PostLogRequest(project, logStore,
                    logGroup);
            logClient.asyncPostLog(request,
                    new CompletedCallback<PostLogRequest, PostLogResult>() {
                        @Override
                        public void onSuccess(PostLogRequest arg0, PostLogResult arg1) {
                            // Request was successful.
                            LogUtils.w(TAG, "onSuccess");
                            // The item is done; clearing isPut lets putSts() send the next queued
                            // item.
                            isPut = false;
                            putSts();
                        }

                        @Override
                        public void onFailure(PostLogRequest arg0, LogException exception) {
                            // Clearing TIME makes the next putSts(type, times, level) compute
                            // currentTimes as 0, which counts as expired, so the next item fetches
                            // a fresh token instead of reusing the cached one.
                            mCache.put("TIME", "");
                            // Request failed
                            LogUtils.w(TAG, "onFailure:" + exception.getMessage());
                            isPut = false;
                            putSts();
                        }
                    });

        } catch (LogException e) {
            // Error.
            isPut = false;
            // The request could not be sent; the item is dropped and the queue moves on.
            putSts();
            e.printStackTrace();
        }
    }

    /**
     * RxJava2 简单线程调度
     */
    public void getStsToken(final String type, final String time) {
//      异步请求
        Observable.create(new ObservableOnSubscribe<Response>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Response> emitter) throws Exception {
                // Runs on an io thread (subscribeOn below), so the blocking execute() stays off
                // the main thread; a thrown IOException goes to the error consumer.
                Request request = new Request.Builder()
                        .url(Constants.getSERVER() + "/api/v1/sts_token?role_type=logstore_android_policy")
                        .get()
                        .build();
                OkHttpClient okHttpClient = new OkHttpClient();
                Response response = okHttpClient.newCall(request).execute();
                emitter.onNext(response);
            }
        })
                .map(new Function<Response, StsTokenResult>() {
                    @Override
                    public StsTokenResult apply(Response response) throws Exception {
                        // Non-2xx or empty-body responses return null; RxJava 2 does not accept
                        // null values, so that case reaches the error consumer below rather than
                        // the null check in the success consumer.
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (null != body) {
                                return (StsTokenResult) JsonUtils.jsonToBean(body.string(), StsTokenResult.class);
                            }
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
//                在指定的线程中运行 subscribe()(订阅)
                .subscribeOn(Schedulers.io())
//                在主线程中执行 onNext, onError, onCompleted 后的代码
                .observeOn(AndroidSchedulers.mainThread())
//                为创建的 Observable 指定一个 Subscriber
                .subscribe(new Consumer<StsTokenResult>() {
                    @Override
                    public void accept(StsTokenResult response) throws Exception {
                        // A parsed response that reports failure or has no data counts as a failed
                        // fetch; the current item is not re-queued, and the next one is tried,
                        // waiting failuresNum * 10 s before fetching if the cache still lacks a
                        // valid token.
                        if (response == null || !response.getSuccess() || null == response.getData()) {
                            failuresNum++;
                            isPut = false;
                            putSts();
                            return;
                        }
                        // Success resets the back-off and stores the new credentials so later
                        // items can upload without fetching.
                        failuresNum = 0;
                        mCache.put("STS_AK", response.getData().getAccess_key_id());
                        mCache.put("STS_SK", response.getData().getAccess_key_secret());
                        mCache.put("STS_TOKEN", response.getData().getSecurity_token());
                        // putSts subtracts this value from StringUtils.getCurrentSeconds(), so both
                        // must use the same time unit.
                        mCache.put("TIME", String.valueOf(response.getData().getExpiration()));
                        mCache.put("LEVEL", response.getData().getLog_level());
                        LogUtils.w(TAG, "LEVEL:" + response.getData().getLog_level());
                        // isPut stays true through this upload; its callback releases the queue.
                        asyncUploadLog(response.getData().getAccess_key_id(), response.getData().getAccess_key_secret(),
                                response.getData().getSecurity_token(), time, type);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network errors, parse errors and null results from map all land here and
                        // are handled like a failed response above.
                        failuresNum++;
                        isPut = false;
                        putSts();
                        LogUtils.w(TAG, "throwable:" + throwable.toString() + "@" + StringUtils.getCurrentSeconds());
                    }
                })
        ;
    }


    /**
     * @param type 日志类型
     * @param level {
     *              "debug" : 0,
     *              "info" : 1,
     *              "warn" : 2,
     *              "error" : 3,
     *              "fatal" : 4
     *              }     日志等级
     */
    public void putLogTst(String type, int level) {
        LogUtils.w(TAG, "type:" + type);
        // The timestamp is taken now, so a record keeps its enqueue time even if it waits in the
        // queue or behind a token fetch.
        final String times = StringUtils.getSystemTime();
        StsItem item = new StsItem();
        item.setType(type);
        item.setTimes(times);
        item.setLevel(level);
        queue.add(item);

        // Starts draining only when nothing is in flight; otherwise the item waits for the current
        // upload's callback.
        putSts();
    }

    /**
     * Handles one item taken from the queue: it drops the item by level, fetches a token first if
     * needed, or uploads directly with the cached one.
     */
    public void putSts(final String type, final String times, int level) {
        final String stsAk = mCache.getAsString("STS_AK");
        final String stsSk = mCache.getAsString("STS_SK");
        final String stsToken = mCache.getAsString("STS_TOKEN");
        final String time = mCache.getAsString("TIME");
        final String logLevel = mCache.getAsString("LEVEL");
        // Maps the cached LEVEL name onto the same 0-4 scale as putLogTst's level; for example
        // "warn" gives 2, so items of level 0 or 1 are dropped.
        int currentLevel = 0; //默认是debug等级
        if (!"debug".equals(logLevel)) {
            if ("info".equals(logLevel)) {
                currentLevel = 1;
            } else if ("warn".equals(logLevel)) {
                currentLevel = 2;
            } else if ("error".equals(logLevel)) {
                currentLevel = 3;
            } else if ("fatal".equals(logLevel)) {
                currentLevel = 4;
            }
        }
        // Items below the level from the last token response are dropped, and the next queued
        // item is taken. A missing or unknown LEVEL counts as debug (0), so every level passes.
        if (level < currentLevel) {
            // isPut was not set for this item, so putSts() can take the next one right away; this
            // recurses once per dropped item.
            putSts();
            return;
        }
        // Set before either path, so putLogTst calls arriving meanwhile only enqueue.
        isPut = true;
        long currentTimes = 0;
        if (time != null && !time.equals("")) {
            // TIME holds the token's expiry, so a result of 0 or more means it has expired; expiry
            // 1000 and now 1000 give 0, which triggers a fetch. With TIME missing or empty the
            // value stays 0, which also forces a fetch.
            currentTimes = StringUtils.getCurrentSeconds() - Long.valueOf(time);
        }
        if (stsAk == null || stsAk.equals("") || stsSk == null || stsSk.equals("") || stsToken == null || stsToken.equals("")
                || currentTimes >= 0) {
            // With 3 failed fetches in a row the fetch waits 30 s. From 360 on, the wait stays at
            // the 3600 s cap; a fetch that succeeds starts the count again.
            final int delayTime = failuresNum * 10;
            // With no failures the delay is 0 and the fetch starts at once; this item's type and
            // times are carried into getStsToken, so the same record is uploaded after the fetch.
            Observable
                    .timer(delayTime > 60 * 60 ? 60 * 60 : delayTime, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Long aLong) throws Exception {
                            getStsToken(type, times);
                        }
                    });
        } else {
            // Cached credentials are present and unexpired, so the record goes out without
            // contacting the token endpoint.
            asyncUploadLog(stsAk, stsSk, stsToken, times, type);
        }
    }

    /**
     * True when the app was built debuggable; it reads mContext, so getInstance must have been
     * called first.
     */
    public static boolean isDebug() {
        return mContext.getApplicationInfo() != null
                && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Polls at most one item; poll returns null on an empty queue, and then nothing happens until
     * the next putLogTst.
     */
    private void putSts(){
        if(!isPut) {
            StsItem item = queue.poll();
            if(item != null) {
                putSts(item.getType(), item.getTimes(), item.getLevel());
            }
        }
    }
}
