/*
 * Runs one HTTP GET on its own thread, adds device headers to the request and hands the outcome to
 * a callback on the thread of the supplied Handler. The two constructors choose which callback
 * interface receives results; the second also carries a PrintTypeItem that is passed back
 * unchanged with every result. On status 200 or 204 the whole body is read and delivered; any
 * other status delivers the code; exceptions are sorted into timeout or failure callbacks. Each
 * outcome is also sent to AliyunSDKUtils as a log entry. Callers start it with start(), and every
 * outcome is posted through mHandler.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.PrintTypeItem;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpGetUtils extends Thread {

    private static final String TAG = "HttpGetUtils";

    private Context mContext;
    /**
     * The constructors set either mCallBack or mCallBackItem; each posted Runnable picks the
     * callback by testing mCallBack for null.
     */
    private CallBack mCallBack = null;
    private String mURL;
    private Handler mHandler;
    private CallBackItem mCallBackItem;
    private PrintTypeItem mPrintTypeItem;
    /**
     * Stays null unless the database holds a value, in which case the header is added only for a
     * non-empty string.
     */
    private String getui_alias;

    private DataBaseOpenHelper mDataBaseOpenHelper;

    /**
     * mPrintTypeItem stays null with this constructor.
     */
    public HttpGetUtils(Context context, CallBack responseBack, String url, Handler handler) {
        this.mContext = context;
        this.mURL = url;
        this.mCallBack = responseBack;
        this.mHandler = handler;
    }

    /**
     * printTypeItem is not read here; it is only echoed back to the CallBackItem methods.
     */
    public HttpGetUtils(Context context, CallBackItem responseBack, String url, Handler handler,PrintTypeItem printTypeItem) {
        this.mContext = context;
        this.mURL = url;
        this.mCallBackItem = responseBack;
        this.mHandler = handler;
        this.mPrintTypeItem = printTypeItem;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        InputStream in = null;
        try {
            URL url = new URL(mURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Both limits are 5000 ms; exceeding either throws SocketTimeoutException, which the
            // catch block routes to setTimeoutResponse.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setUseCaches(true);

            // The database is queried on this worker thread, before the request is sent.
            mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mContext);

            // QueryBeingClass(3) guards QueryClass(3), so getui_alias is read only when the helper
            // reports a value for that argument.
            if (mDataBaseOpenHelper.QueryBeingClass(3)) {
                getui_alias = mDataBaseOpenHelper.QueryClass(3);
            }

            connection.addRequestProperty("device-platform", "Android");
            // Each readUUID call rereads uuid.txt, up to three reads here; the header is sent only
            // for a non-empty value.
            if (FileUtils.readUUID()!=null&&!FileUtils.readUUID().equals("")) {
                connection.addRequestProperty("device-uuid", FileUtils.readUUID());
            }
            connection.addRequestProperty("device-sn", Build.SERIAL);
            connection.addRequestProperty("device-os-version", Build.VERSION.RELEASE);
            connection.addRequestProperty("device-model", Build.MODEL);
            connection.addRequestProperty("device-app-version", StringUtils.getAppVersion(mContext));
            connection.addRequestProperty("device-umeng-client-id", "123");
            if (getui_alias != null && !getui_alias.equals("")) {
                connection.addRequestProperty("device-getui-client-id", getui_alias);
            }

            // getResponseCode sends the request and blocks until the status arrives or a timeout
            // fires, so every header must be added before this line.
            final int code = connection.getResponseCode();

            LogUtils.w(TAG, mURL + ":" + code);

            // A 204 response is treated as success; its body reads as empty, so the callback
            // receives "".
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
                in = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                // readLine strips line endings, so a body of "a\nb" is delivered as "ab".
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                final String body = buffer.toString();

                AliyunSDKUtils.getInstance(mContext).putLogTst("[GET请求]" + mURL + ":" + body, 2);

                // body and code are final so the posted Runnable can capture them after run
                // has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallBack != null) {
                            mCallBack.setResponseData(body);
                        } else {
                            mCallBackItem.setResponseData(body, mPrintTypeItem);
                        }
                    }
                });
            } else {

                // For non-success statuses the log entry carries the code instead of a body.
                AliyunSDKUtils.getInstance(mContext).putLogTst("[GET请求]" + mURL + ":" + code, 2);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallBack != null) {
                            // The status is sent as text, e.g. 404 becomes "404".
                            mCallBack.setFailedResponse(String.valueOf(code));
                        } else {
                            mCallBackItem.setFailedResponse(String.valueOf(code), mPrintTypeItem);
                        }
                    }
                });
            }
        } catch (final Exception e) {
            // Also reached by errors before the request, such as a malformed URL or an exception
            // from the database helper.
            e.printStackTrace();

            AliyunSDKUtils.getInstance(mContext).putLogTst("[GET请求]" + mURL + ":" + e.toString(), 2);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallBack != null) {
                        // Connection-level failures, and a connect or read timeout, go to
                        // setTimeoutResponse.
                        if (e instanceof EOFException) { //当EOFException  从服务器得到了异常响应时,响应体比实际响应体短。
                            mCallBack.setTimeoutResponse(e.toString());
                        } else if (e instanceof ConnectException) {
                            mCallBack.setTimeoutResponse(e.toString());
                        } else if (e instanceof SocketException || e instanceof SocketTimeoutException) { // 套接字错误。
                            mCallBack.setTimeoutResponse(e.toString());
                        } else if (e instanceof BindException) {
                            mCallBack.setTimeoutResponse(e.toString());
                        } else {
                            // Other exceptions, such as UnknownHostException or
                            // MalformedURLException, are reported as failures with the exception
                            // text.
                            mCallBack.setFailedResponse(e.toString());
                        }
                    } else {
                        if (e instanceof EOFException) { //当EOFException  从服务器得到了异常响应时,响应体比实际响应体短。
                            mCallBackItem.setTimeoutResponse(e.toString(), mPrintTypeItem);
                        } else if (e instanceof ConnectException) {
                            mCallBackItem.setTimeoutResponse(e.toString(), mPrintTypeItem);
                        } else if (e instanceof SocketException || e instanceof SocketTimeoutException) { // 套接字错误。
                            mCallBackItem.setTimeoutResponse(e.toString(), mPrintTypeItem);
                        } else if (e instanceof BindException) {
                            mCallBackItem.setTimeoutResponse(e.toString(), mPrintTypeItem);
                        } else {
                            mCallBackItem.setFailedResponse(e.toString(), mPrintTypeItem);
                        }
                    }
                }
            });
        } finally {
            // Each resource is closed in its own try so that one failing close does not skip the
            // rest.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 数据接口回调
     */
    public interface CallBack {
        void setResponseData(String data);

        void setTimeoutResponse(String reason);

        void setFailedResponse(String code);
    }

    /**
     * Same contract as CallBack, with the PrintTypeItem given to the second constructor passed
     * back on each call.
     */
    public interface CallBackItem {
        void setResponseData(String data, PrintTypeItem printTypeItem);

        void setTimeoutResponse(String reason, PrintTypeItem printTypeItem);

        void setFailedResponse(String code, PrintTypeItem printTypeItem);
    }
}
