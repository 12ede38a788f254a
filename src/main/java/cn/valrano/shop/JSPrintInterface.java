/*
 * Lets the web page print an order by its number. printNo checks the network, initData reads the
 * shop number and auth token from local database rows 1 and 2, and startTimer runs a PrintTask
 * once on a fresh Timer thread. The task builds the request URL and starts an HttpGetUtils request
 * with itself as the callback; a response is passed on to this object's setResponseData, which
 * hands it with the task's print number to the shared PrintOpera. Failure and timeout both end in
 * a toast asking to try again, and each new print cancels the previous Timer.
 */
package cn.valrano.shop;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.utils.ApplicationUtils;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 打印类
 */

public class JSPrintInterface implements HttpGetUtils.CallBack {

    private Context mContext;
    private PrintOpera printOpera;
    private HttpGetUtils mPrintNoUtils;
    private String mPrint_no;
    private Timer mPrintNoTimer;
    /**
     * new Handler() binds to the constructing thread's Looper, so this object must be created on a
     * thread that has one.
     */
    private Handler mHandler = new Handler();
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private String selected_shop_no = null;
    private String auth_token = null;

    JSPrintInterface(Context context) {
        this.mContext = context;
    }

    @JavascriptInterface
    public void printNo(String print_no, String printer_config_nos, String suborderNumber) {
        if (ApplicationUtils.isNetworkAvailable(mContext)) {
            initData(print_no, printer_config_nos, suborderNumber);
        } else {
            ToastUtils.showToast(mContext, mContext.getString(R.string.network_disconnect_network_settings));
        }
    }

    /**
     * 初始化数据
     * @param print_no
     */
    private void initData(String print_no, String printer_config_nos, String suborderNumber) {
        // 获取shop_no
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mContext);
        // Values are assigned only when the row exists, so a value read on an earlier call stays
        // in place if the row is later missing.
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
        }
        // 获取auth_token
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
        }
        // Without both values nothing is requested and no message is shown.
        if (selected_shop_no != null && auth_token != null) {
            startTimer(print_no, printer_config_nos, suborderNumber);
        }
    }

    public void startTimer(String print_no, String printer_config_nos, String suborderNumber) {
        // Cancelling discards the previous timer, so only one Timer is live at a time.
        if (mPrintNoTimer != null) {
            mPrintNoTimer.cancel();
        }
        mPrintNoTimer = new Timer();
        // With delay 0, the task runs once, right away, on the timer's own thread.
        mPrintNoTimer.schedule(new PrintTask(print_no, printer_config_nos, suborderNumber), 0);
    }

    // 订单请求网络类
    class PrintTask extends TimerTask implements HttpGetUtils.CallBack {
        // Each request keeps its own print number; its response is printed with it.
        private String mPrint_no;
        private String mPrinter_config_nos;
        private String mSuborder_number;

        PrintTask(String print_no, String printer_config_nos, String suborderNumber) {
            mPrint_no = print_no;
            mPrinter_config_nos = printer_config_nos;
            mSuborder_number = suborderNumber;
        }

        @Override
        public void run() {
            String requestUrl;
            // js传入的suborder_number参数
            if (mSuborder_number != null && !mSuborder_number.equals("")) {
                requestUrl = String.format(Constants.NUMBER_URL, auth_token, selected_shop_no, encodeParam(mPrint_no), encodeParam(mPrinter_config_nos)) + "&suborder_number=" + encodeParam(mSuborder_number);
            } else {
                requestUrl = String.format(Constants.NUMBER_URL, auth_token, selected_shop_no, encodeParam(mPrint_no), encodeParam(mPrinter_config_nos));
            }
            mPrintNoUtils = new HttpGetUtils(mContext, this, requestUrl, mHandler);
            mPrintNoUtils.start();
        }

        @Override
        public void setResponseData(String response) {
            // Stores this task's number on the outer object just before printing, so the outer
            // handler prints with the number of the request that answered.
            JSPrintInterface.this.mPrint_no = mPrint_no;
            JSPrintInterface.this.setResponseData(response);
        }

        @Override
        public void setTimeoutResponse(String reason) {
            JSPrintInterface.this.setTimeoutResponse(reason);
        }

        @Override
        public void setFailedResponse(String code) {
            JSPrintInterface.this.setFailedResponse(code);
        }
    }

    private static String encodeParam(String value) {
        // null passes through, and String.format then inserts the text "null".
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // In practice this is never reached, because every Java platform supports UTF-8; the
            // raw value is the fallback.
            return value;
        }
    }

    // 请求接口的方法
    @Override
    public void setResponseData(String response) {
        // Any parse or print error is reported to Bugly and shown as a toast asking to reprint,
        // instead of being thrown on.
        try {
            printOpera = PrintOpera.getInstance(mContext);
            printOpera.setDataTwo(response, false, mPrint_no);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            ToastUtils.showToast(mContext, mContext.getString(R.string.parse_print_data_failed_reprint));
            e.printStackTrace();
        }
    }

    @Override
    public void setFailedResponse(String response) {
        // 打印单一数据时如果网络异常提示再次操作
        ToastUtils.showToast(mContext, mContext.getString(R.string.network_exceptions_again));
    }

    @Override
    public void setTimeoutResponse(String response) {
        ToastUtils.showToast(mContext, mContext.getString(R.string.network_exceptions_again));
    }
}
