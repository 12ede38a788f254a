/*
 * Receives print payloads from three sources: a network reply (setData), a string passed in from a
 * page (setDataTwo) and a push message (setDataThree). Each is parsed as JSON, and every print job
 * is handed to a FileOutputStyle instance; image tasks are first downloaded on a background thread
 * by GetNetPicture. When a push carries no printer contents, startTimer schedules a one-shot
 * PrintTask that starts an HttpGetUtils request with this object as callback, so the fetched
 * contents return through setResponseData. The static printTime is shared by every path to keep
 * voice prompts at least 2.5 seconds apart, and the static printimagetasklist stops an image task
 * number from being queued twice.
 */
package cn.valrano.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.OrderItem;
import cn.valrano.shop.item.PrintItem;
import cn.valrano.shop.item.PrintTaskItem;
import cn.valrano.shop.item.PrinterContentsResult;
import cn.valrano.shop.item.PushItem;
import cn.valrano.shop.utils.AliyunSDKUtils;
import cn.valrano.shop.utils.Base64Utils;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.SoundMediaPlayer;
import cn.valrano.shop.utils.ToastUtils;

import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印操作
 */
public class PrintOpera implements HttpGetUtils.CallBack {
    /**
     * Lazily created shared instance returned by getInstance; it keeps the Context given on the
     * first call.
     */
    private static PrintOpera mPrintOpera;
    /**
     * 已经提交过的图片打印任务编号
     */
    static ArrayList<String> printimagetasklist = new ArrayList<String>();
    private final String TAG = "PrintOpera";
    // 上次打印进行语音播放的时间
    public static long printTime;
    /**
     * Assigned only in setDataThree, when printer contents must be fetched from the server, so it
     * is null until that path runs.
     */
    private DataBaseOpenHelper mDataBaseOpenHelper;
    /**
     * Used for toasts, broadcasts, remote logging and HTTP requests for the whole life of this
     * object.
     */
    private Context mContext;
    /**
     * 文件输出工具类
     */
    FileOutputStyle fileOutputStyle;
    /**
     * 声音播放器
     */
    SoundMediaPlayer mSoundMediaPlayer = null;

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static PrintOpera getInstance(Context context) {
        if (mPrintOpera == null) {
            mPrintOpera = new PrintOpera(context);
        }
        return mPrintOpera;
    }

    /**
     * Public, so separate instances can exist beside the singleton; each gets its own
     * FileOutputStyle, but all share the static task list and printTime.
     */
    public PrintOpera(Context context) {
        // 创建文件输出类，
        fileOutputStyle = new FileOutputStyle(context);
        // 创建声音播放器，并初始化播放器
        mSoundMediaPlayer = SoundMediaPlayer.getInstance(context);
        // 指向传入进来的上下文
        this.mContext = context;
    }

    /**
     * 接受网络返回的打印数据
     *
     * @param data              数据内容
     * @param isRetry           是否是补打
     * @param isClickPrintAgain 点击补打是否是网络请求或者是Socket
     */
    public void setData(String data, boolean isRetry,
                        boolean isClickPrintAgain) {
        Log.w(TAG, "data:" + data);
        try {

            // The top-level "message" field selects the path. If it is missing, getString throws
            // JSONException and the catch below handles it. A message without "printer_tasks" is
            // ignored with no feedback.
            String message = new JSONObject(data).getString("message");
            Log.w(TAG, "messge:" + message);
            if (message.contains("printer_tasks")) {
                // 转成标准的Bean
                PrintTaskItem item = (PrintTaskItem) JsonUtils.jsonToBean(data,
                        PrintTaskItem.class);
                Log.w(TAG, "item:" + item);
                // Returns silently, with no toast, when the bean could not be built or has no
                // task.
                if (item == null || item.getData() == null
                        || item.getData().getTask() == null)
                    return;

                PrintTaskItem.Data.Task task = item.getData().getTask();
                // Image tasks are downloaded rather than queued directly. Example: task "A1"
                // arrives twice; the first call finds it absent, starts the download and records
                // "A1"; on the second call isPrintBefore returns true, so nothing is queued.
                if ((task.getType() != null) && task.getType().equals("image")) {
                    String imageUrl = task.getImage_url();
                    String orderNo = task.getNo();
                    if (imageUrl != null && !imageUrl.isEmpty() && !isPrintBefore(task.getNo())) {
                        new GetNetPicture().execute(imageUrl, orderNo);
                        // The number is recorded as soon as the download starts, so a download
                        // that later fails still blocks a new attempt for the same number.
                        printimagetasklist.add(task.getNo());
                    }

                } else
                    if (item != null && item.getData() != null && (task.isAuto_print() || !isRetry)) {
                        fileOutputStyle.addPrintTask(item, isRetry,isClickPrintAgain);

                    }

                // Voice plays for image and non-image tasks alike, gated by the shared printTime.
                // Example: printTime=10000 and now=11500 gives 1500 ms, so it is skipped; at
                // now=12600 the gap is 2600 ms, so it plays and printTime becomes 12600.
                if (mSoundMediaPlayer != null) {
                    // 如果打印后需要进行语音播放，则进行判断
                    if (item.getData().getTask().isVoice())
                        if (System.currentTimeMillis() - printTime > 2500) {
                            printTime = System.currentTimeMillis();

                            // 进行最后的播放语音
                            mSoundMediaPlayer.playSounds(0, 0);
                        }
                    }
            }
        } catch (JSONException e) {
            // Failures are reported to the crash reporter and printed; the toast appears only for
            // a non-retry call, so retries fail silently.
            CrashReport.postCatchedException(e);
            e.printStackTrace();
            if (!isRetry)
                ToastUtils.showToast(mContext, "打印失败");
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
            if (!isRetry)
                ToastUtils.showToast(mContext, "打印失败");
        }

    }

    /**
     * 接受并解析页面传递过来的字符串，创建其他打印任务
     * <p>
     * 该方法的主要逻辑：判断是否需要进行语音播放；如果打印语音播放，则进行判断是否在2.5秒内已经播放过语音
     * 如果2.5秒内播放过，则不执行语音播放；如果2.5秒内没有播放过，则执行语音播放。
     *
     * @param data    传递的打印数据字符串
     * @param isRetry 是否是重试
     * @param message 消息
     */
    public void setDataTwo(String data, boolean isRetry, String message) {
       LogUtils.w(TAG, data);
            // Declared outside the try so the else branch below can read the server's message.
            PrinterContentsResult result = null;
            try {
                //  将返回的数据类型转为 Bean
                result = (PrinterContentsResult) JsonUtils.jsonToBean(data, PrinterContentsResult.class);
                if (result != null && result.getSuccess()) {
                    if (result.getData() != null) {
                        // The contents are wrapped as "{data:" + contents + "}" so that a bare
                        // JSON array becomes the value of key data. For example, [{"content":"x"}]
                        // becomes {data:[{"content":"x"}]}, which org.json parses because it
                        // accepts unquoted keys.
                        StringBuilder sb = new StringBuilder("");

                        // 判断这条操作是否是主打印设备执行的，如果是主打证明是可以进行打印；反之提示，当前设备不是主打印机
                        if (result.getData().getMain_printing_device() != null && result.getData().getMain_printing_device().equals(FileUtils.readUUID())) {
                            // 判断是够需要打印
                            if (result.getData().getAuto_print() || !isRetry) {
                                sb.append("{data:");

                                /*
                                  判断是否压缩后的 Base64编码字符串
                                 */
                                if (result.getData().getPrinter_contents_compressed()) {
                                    // 解码 Base64
                                    byte[] compressedBytes = Base64Utils.decodeBase64(result.getData().getPrinter_contents());
                                    // 解压缩数据
                                    String decompressed = Base64Utils.decompress(compressedBytes);
                                    sb.append(decompressed);
                                    sb.append("}");
                                } else {
                                    sb.append(result.getData().getPrinter_contents());
                                    sb.append("}");
                                }
                                String wrappedContents = sb.toString();
                                LogUtils.w(TAG, "aString=" + wrappedContents);
                                // 进行解析，以 data 为键的数据
                                JSONObject wrapped = new JSONObject(wrappedContents);
                                JSONArray  contentsArray = wrapped.getJSONArray("data");
                                // 遍历当前执行打印的数据，解析判断后创建其他打印任务
                                for (int i = 0; i < contentsArray.length(); i++) {
                                    // Each element must be a JSONObject, and content,
                                    // printer_type, ip_address, title, no and sn are all required.
                                    // A missing key throws JSONException and stops the loop, but
                                    // jobs already handed to fileOutputStyle stay queued.
                                    JSONObject aData = (JSONObject) contentsArray.get(i);
                                    String content = aData.getString("content");
                                    String printerType = aData.getString("printer_type");
                                    String ipAddress = aData.getString("ip_address");
                                    String title = aData.getString("title");// 打印的标题
                                    String orderNo = aData.getString("no");
                                    String sn = aData.getString("sn");// 对应 printerName name
                                    boolean isLabelMode = false;// 是否是标签
                                    // Here label_mode is optional and defaults to false.
                                    // setDataThree and setResponseData instead require it through
                                    // getBoolean.
                                    if (aData.has("label_mode")) {
                                        isLabelMode = aData.getBoolean("label_mode");// 是否是标签
                                    }

                                    // 添加打印任务，并进行后期处理
                                    fileOutputStyle.PrintTask(content, sn, printerType, isLabelMode, ipAddress, isRetry, message, title, orderNo, result.getData().getSuborder_number());
                                }
                            }

                            // 判断是否需要进行语音播放
                            if (mSoundMediaPlayer != null && result.getData().getVoice_bradcast()) {
                                if (System.currentTimeMillis() - printTime > 2500) {
                                    printTime = System.currentTimeMillis();
                                    // 播放语音播放
                                    mSoundMediaPlayer.playSounds(0, 0);
                                }
                            }
                        } else {
                            ToastUtils.showToast(mContext, "当前设备不是主打印设备");
                        }
                    } else {
                        ToastUtils.showToast(mContext, "打印数据为空");
                    }

                } else {
                    ToastUtils.showToast(mContext, result.getMessage());
                }
            } catch (JSONException e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
                if (!isRetry)
                    ToastUtils.showToast(mContext, "打印失败");
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
                if (!isRetry)
                    ToastUtils.showToast(mContext, "打印失败");
            }


    }

    /**
     * 解析推送的数据并打印
     *
     * @param data              传递的字符串
     * @param isClickPrintAgain 是否补打的数据
     */
    public void setDataThree(String data, boolean isClickPrintAgain) {
        LogUtils.w(TAG, data);
        try {

            Message msg = new Message();
            msg.what = 1;
            // A substring test on the raw text, not a key lookup; payloads without it are ignored
            // without any toast.
            if (data.contains("main_printing_device_uuid")) {
                /*
                    解析传递过来的数据的版本和类型
                 */
                PushItem pushItem = (PushItem) JsonUtils.jsonToBean(data, PushItem.class);

                //判断是新的协议才走下面流程
                if (pushItem.getVersion() != null && pushItem.getVersion().equals("v1") && pushItem.getType().equals("order")) {
                    // 对传递过来的数据进行相应的属性封装
                    OrderItem item = (OrderItem) JsonUtils.jsonToBean(data, OrderItem.class);
                    // 判断语音播放实例对象以及当前订单是否需要进行语音播放
                    if (mSoundMediaPlayer != null && item.getVoice_broadcast()) {
                        // 判断订单是否带有支付金额
                        if (item.getOrder_payment_total() != null) {
                            AliyunSDKUtils.getInstance(mContext).putLogTst("[支付]", 2);
                            //发送广播，告知外界，已经支付进行触发内容
                            Intent intent = new Intent("play.voice");
                            intent.putExtra("order.payment.total", item.getOrder_payment_total());
                            mContext.sendBroadcast(intent);
                        } else {
                            AliyunSDKUtils.getInstance(mContext).putLogTst("[新订单]", 2);
                            //发送广播播放通知铃声
                            Intent intent = new Intent("show.notification");
                            mContext.sendBroadcast(intent);
                            // 2.5秒内没有播放过语音才进行播放
                            if (System.currentTimeMillis() - printTime > 2500) {
                                printTime = System.currentTimeMillis();
                                // 播放语音
                                mSoundMediaPlayer.playSounds(0, 0);
                            }
                        }
                    }

                    // 判断当前操作对应的 item 是否是主打印，根据当前默认设备的uuid进行判读 直接在这判断
                    if (item != null && item.getMain_printing_device_uuid() != null && item.getMain_printing_device_uuid().equals(FileUtils.readUUID())) {
                        // 判断是否需要自动打印
                        if (item.getAuto_print() || !isClickPrintAgain) {
                            if (item.getPrinter_contents() != null) {
                                String wrappedContents = null;
                                // 判断是否有压缩资源
                                if (item.getPrinter_contents_compressed()) {
                                    // 先进行 Base64解码
                                    byte[] compressedBytes = Base64Utils.decodeBase64(item.getPrinter_contents());
                                    // 进行解压缩
                                    String decompressed = Base64Utils.decompress(compressedBytes);
                                    // Same {data:...} wrapping as in setDataTwo, so the
                                    // decompressed text must be a JSON array.
                                    wrappedContents = "{data:" + decompressed + "}";
                                } else {

                                    wrappedContents = "{data:" + item.getPrinter_contents() + "}";
                                }
                                KLog.i(TAG,"解压缩后打印数据: "+ wrappedContents);
                                JSONObject jsonObject = new JSONObject(wrappedContents);
                                JSONArray contentsArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < contentsArray.length(); i++) {
                                    JSONObject aData = (JSONObject) contentsArray.get(i);
                                    String content = aData.getString("content");
                                    String printerType = aData.getString("printer_type");
                                    String ipAddress = aData.getString("ip_address");
                                    String orderNo = aData.getString("no");
                                    String title = aData.getString("title");// 打印的标题
                                    String sn = aData.getString("sn");// 对应 printerName name
                                    // Required here; a job without label_mode throws and stops the
                                    // remaining jobs.
                                    boolean isLabelMode = aData.getBoolean("label_mode");// 是否是标签

                                    // 添加一个任务

                                    fileOutputStyle.PrintTask(content, sn, printerType, isLabelMode, ipAddress, isClickPrintAgain, item.getOrder_no(), title, orderNo, item.getSuborder_number());
                                }

                            } else {// 没有打印内容时，从服务器获取打印内容

                                // With no inline contents, the contents are fetched remotely, and
                                // only when the database holds a record for class 2. That record's
                                // value is used as the token in the request URL. Without it
                                // nothing is fetched and nothing is shown.
                                mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mContext);
                                if (mDataBaseOpenHelper.QueryBeingClass(2)) {
                                    String uuid = mDataBaseOpenHelper.QueryClass(2);
                                    startTimer(item.getRemote_printer_contents_uri(), uuid);
                                }

                            }
                        }
                    } else {
                        ToastUtils.showToast(mContext, "当前设备不是主打印设备");
                    }

                }
                /*
                    如果为v1版本的打印结果
                 */
                else if (pushItem.getVersion() != null && pushItem.getVersion().equals("v1") && pushItem.getType().equals("print_result")) {
                    // 封装数据返回数据
                    PrintItem item = (PrintItem) JsonUtils.jsonToBean(data, PrintItem.class);

                    // print_result messages only report status: a toast with the printer name,
                    // showing success when state equals "success" and failure for any other value.
                    if (item.getMain_printing_device_uuid() != null && item.getMain_printing_device_uuid().equals(FileUtils.readUUID())) {
                        // 打印状态
                        if (item.getState().equals("success")) {
                            ToastUtils.showToast(mContext, item.getPrinter_name() + "打印成功");
                        } else {
                            ToastUtils.showToast(mContext, item.getPrinter_name() + "打印失败");
                        }
                    } else {
                        ToastUtils.showToast(mContext, "当前设备不是主打印设备");
                    }
                }


            }
        } catch (JSONException e) {
            // Errors are also sent to the remote log at level 3 before crash reporting; the toast
            // is suppressed for reprints.
            AliyunSDKUtils.getInstance(mContext).putLogTst("[JSONException]" + e.toString(), 3);
            CrashReport.postCatchedException(e);
            e.printStackTrace();
            if (!isClickPrintAgain)
                ToastUtils.showToast(mContext, "打印失败");
        } catch (Exception e) {
            AliyunSDKUtils.getInstance(mContext).putLogTst("[Exception]" + e.toString(), 3);
            CrashReport.postCatchedException(e);
            e.printStackTrace();
            if (!isClickPrintAgain)
                ToastUtils.showToast(mContext, "打印失败");
        }

    }


    /**
     * 判断是否是已经打印过的订单，如果打印过则不打印
     *
     * @param orderno
     * @return 打印结果，true打印过；false没打印过
     */
    public boolean isPrintBefore(String orderno) {
        // A null or empty number never counts as printed, so such tasks are never deduplicated.
        if (orderno == null || orderno.isEmpty()) {
            return false;
        }
        // 进行遍历判断
        for (String no : printimagetasklist) {
            if (no.equals(orderno)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frees only the sound player; the print output side is freed separately through setDataNULL.
     */
    public void release() {
        if (mSoundMediaPlayer != null) {
            mSoundMediaPlayer.release();
        }
    }

    /**
     * 释放文件输出资源
     */
    public void setDataNULL() {
        fileOutputStyle.PrintTaskNULL();
    }

    /**
     * Handler() with no Looper argument binds to the Looper of the thread that constructs
     * PrintOpera, so construction must happen on a thread with a Looper. For what == 1 it shows
     * msg.obj, which must be a String, as a toast.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 展示提示信息
                    ToastUtils.showToast(mContext, (String) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }

    }
            ;

    private Timer mPrintNoTimer;
    private HttpGetUtils mPrintNoUtils;
    /**
     * Passed to every HttpGetUtils request and bound to the constructing thread's Looper in the
     * same way.
     */
    private Handler mHandler = new Handler();

    /**
     * 启动定时任务，请求打印内容
     *
     * @param url   请求的 Url 不完整
     * @param token
     */
    public void startTimer(String url, String token) {
        // Each call replaces the Timer. Cancelling the old one only affects a request not yet
        // started, because tasks are scheduled with no delay.
        if (mPrintNoTimer != null)
            mPrintNoTimer.cancel();
        mPrintNoTimer = new Timer();
        // Delay 0: the task runs once, at once, on the new Timer's own background thread.
        mPrintNoTimer.schedule(new PrintTask(url, token), 0);
    }

    /**
     * HttpGetUtils calls this with the contents fetched through startTimer; it mirrors setDataTwo
     * but shows no toast on failure.
     */
    @Override
    public void setResponseData(String data) {
       LogUtils.w(TAG, data);
        PrinterContentsResult result = null;
        try {

            result = (PrinterContentsResult) JsonUtils.jsonToBean(data, PrinterContentsResult.class);

            // When the server reports failure, its message is shown as a toast; a success with no
            // data does nothing.
            if (result != null && result.getSuccess()) {
                if (result.getData() != null) {
                    // As in setDataTwo, this path continues only when the named main printing
                    // device is this device's UUID. The jobs it queues go through PrintTask2,
                    // always with the retry flag set to true.
                    if (result.getData().getMain_printing_device() != null && result.getData().getMain_printing_device().equals(FileUtils.readUUID())) {
                        //判断是否需要自动打印
                        if (result.getData().getAuto_print()) {
                            JSONObject wrapped = null;
                            String wrappedContents = null;
                            if (result.getData().getPrinter_contents_compressed()) {
                                wrappedContents = "{data:" + Base64Utils.decompress(Base64Utils.decodeBase64(result.getData().getPrinter_contents())) + "}";
                            } else {

                                wrappedContents = "{data:" + result.getData().getPrinter_contents() + "}";
                            }
                            wrapped = new JSONObject(wrappedContents);
                            JSONArray contentsArray = wrapped.getJSONArray("data");
                            //进行新任务添加
                            for (int k = 0; k < contentsArray.length(); k++) {
                                JSONObject aData = (JSONObject) contentsArray.get(k);
                                String content = aData.getString("content");
                                String printerType = aData.getString("printer_type");
                                String ipAddress = aData.getString("ip_address");
                                String title = aData.getString("title");// 打印的标题
                                String orderNo = aData.getString("no");

                                String sn = aData.getString("sn");// 对应 printerName name
                                // label_mode is required here, as in setDataThree.
                                boolean isLabelMode = aData.getBoolean("label_mode");// 是否是标签
                                fileOutputStyle.PrintTask2(content, sn, printerType, isLabelMode, ipAddress, true, result.getData().getOrder_no(), title, orderNo, result.getData().getSuborder_number());
                            }
                        }
                        //判断是否需要进行语音播放
                        if (mSoundMediaPlayer != null && result.getData().getVoice_bradcast()) {
                            // Same 2.5-second voice gate, shared with the other entry points
                            // through the static printTime.
                            if (System.currentTimeMillis() - printTime > 2500) {
                                printTime = System.currentTimeMillis();
                                //进行播放语音通知
                                mSoundMediaPlayer.playSounds(0, 0);
                            }
                        }
                    }
                }
            } else {

                ToastUtils.showToast(mContext, result.getMessage());
            }


        } catch (JSONException e) {
            // Errors here are reported and printed only; there is no toast, since no user action
            // started this request.
            CrashReport.postCatchedException(e);
            e.printStackTrace();

        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }


    }

    /**
     * One-shot timer job that builds the content URL and starts the HTTP request; the reply
     * arrives at setResponseData.
     */
    class PrintTask extends TimerTask {
        private String mUrl;
        private String mToken;

        PrintTask(String url, String token) {
            mUrl = url;
            mToken = token;
        }

        @Override
        public void run() {
            // Only "&token=" is appended, so the relative URL must already carry a query string.
            // Example: "/print?id=5" with token "abc" becomes the server base +
            // "/print?id=5&token=abc". The token is appended as is, without URL encoding.
            String serverurl = Constants.getSERVER() + mUrl + "&token=" + mToken;

            // This object is the callback, and each run replaces the previous mPrintNoUtils
            // reference.
            mPrintNoUtils = new HttpGetUtils(mContext, PrintOpera.this, serverurl, mHandler);
            mPrintNoUtils.start();
        }

    }

    /**
     * Failure and timeout replies are ignored, so a failed fetch gets no retry and no message.
     */
    @Override
    public void setFailedResponse(String data) {

    }

    @Override
    public void setTimeoutResponse(String data) {

    }


    /**
     * Downloads an image task's picture off the main thread and queues it for printing together
     * with its task number.
     */
    public class GetNetPicture extends AsyncTask<String, Integer, Bitmap> {

        String no;
        String pictureUrl;

        @Override
        protected Bitmap doInBackground(String... params) {

            // Params must be passed in this order: the image URL first, then the task number.
            pictureUrl = params[0];
            no = params[1];
            URL url;
            Bitmap bitmap = null;
            InputStream in = null;
            HttpURLConnection con = null;
            try {
                url = new URL(pictureUrl);

                con = (HttpURLConnection) url.openConnection();
                // Connect timeout 5000 ms; no read timeout is set, so a slow body read waits as
                // long as the default allows.
                con.setConnectTimeout(5 * 1000);
                con.setRequestMethod("GET");
                // Any status other than 200 leaves bitmap null, and decodeStream also returns null
                // for data it cannot decode.
                if (con.getResponseCode() == 200) {
                    in = con.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            } finally {
                // Closes the stream and disconnects whether or not the download succeeded.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        CrashReport.postCatchedException(e);
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread. A null bitmap drops the task silently, while its number
            // stays in printimagetasklist.
            if (bitmap != null) {
                fileOutputStyle.addPrintTask(bitmap, no);
            }

        }

    }
}
