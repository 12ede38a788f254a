/*
 * Sends a JSON string as the body of an HTTP POST request on its own thread and hands the outcome
 * to CallBack. The caller supplies a context, callback, URL, Handler and body, then starts the
 * thread. run sets the same fixed and device headers as the PUT sender, writes the body, and reads
 * the reply only for 200 or 204. Each outcome is logged through AliyunSDKUtils and then posted to
 * mHandler. Unlike the PUT sender, callbacks here receive the bare body, status code or exception
 * text, without the URL.
 */
package cn.valrano.shop.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import cn.valrano.shop.database.DataBaseOpenHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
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
import java.nio.charset.StandardCharsets;

@SuppressLint("NewApi") public class HttpPostUtils extends Thread {
    /**
     * JSON body, encoded to UTF-8 in run; a null value makes getBytes throw, and that ends in
     * setPostFailedResponse.
     */
    private String mData = null;
    private String mURL;
    private Handler mHandler;
    private CallBack mCallBack;
    private Context mContext;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    /**
     * Filled only when QueryBeingClass(3) is true; it decides whether device-getui-client-id is
     * sent.
     */
    private String getui_alias;
    private static final String TAG = "HttpPostUtils";
    public HttpPostUtils(Context mContext,CallBack mCallBack, String mURL,
                        Handler mHandler, String mData) {
        this.mContext = mContext;
        this.mCallBack = mCallBack;
        this.mHandler = mHandler;
        this.mURL = mURL;
        this.mData = mData;
    }

    /**
     * Per run, at most one of these methods is called, always on mHandler's thread.
     */
    public interface CallBack {
        void setPostResponseData(String response);

        void setPostFailedResponse(String response);

        void setPostTimeoutResponse(String response);
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream in = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(mURL);
            LogUtils.w(TAG,"url:" + url);
            byte[] data = mData.getBytes(StandardCharsets.UTF_8);
            int contentLength = data.length;

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "utf-8");
            connection.setRequestProperty("Content-Type",
                    "application/json");
            connection.setRequestProperty("Connection", "close");
            // The length is the UTF-8 byte count from data, so multi-byte characters count more
            // than once.
            connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Output must be enabled before getOutputStream can return a stream for the body.
            connection.setDoOutput(true);
            mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mContext);
            if (mDataBaseOpenHelper.QueryBeingClass(3)) {
                getui_alias = mDataBaseOpenHelper.QueryClass(3);
            }
            connection.addRequestProperty("device-platform", "Android");
            // The device-uuid header is added only for a non-null, non-empty readUUID result.
            if(FileUtils.readUUID() != null && !FileUtils.readUUID().equals("")){
                connection.addRequestProperty("device-uuid", FileUtils.readUUID());
            }
            connection.addRequestProperty("device-sn", android.os.Build.SERIAL);
            connection.addRequestProperty("device-os-version", android.os.Build.VERSION.RELEASE);
            connection.addRequestProperty("device-model",  android.os.Build.MODEL);
            connection.addRequestProperty("device-app-version", StringUtils.getAppVersion(mContext));
            connection.addRequestProperty("device-umeng-client-id", "123");
            if(getui_alias != null && !getui_alias.equals("")){
                connection.addRequestProperty("device-getui-client-id", getui_alias);
            }

            // The body is written and closed before getResponseCode, which waits for the reply.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            final int code = connection.getResponseCode();
            LogUtils.w(TAG,mURL + ":" + code);
            // Only 200 and 204 are read as success; any other status, for example 500, posts just
            // "500" to setPostFailedResponse and returns, while finally still disconnects.
            if(code == HttpURLConnection.HTTP_OK){
                in = connection.getInputStream();
            }else if(code == HttpURLConnection.HTTP_NO_CONTENT){
                in = connection.getInputStream();
            }else {
                AliyunSDKUtils.getInstance(mContext).putLogTst("[POST请求]"+mURL+":"+String.valueOf(code),2);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallBack.setPostFailedResponse(String.valueOf(code));
                    }
                });
                return;
            }


            // Lines are joined without their breaks in the platform default charset, so "a" and
            // "b" on two lines become "ab"; a 204 reply gives an empty string.
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            final String body = buffer.toString();
            AliyunSDKUtils.getInstance(mContext).putLogTst("[POST请求]"+mURL+":"+body,2);
            // The callback receives only the body text, posted so it runs on the Handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.setPostResponseData(body);
                }
            });


        } catch (final Exception e) {
            e.printStackTrace();
            // e is final so the Runnable can read it; its toString is logged and is also the text
            // passed to the callback.
            AliyunSDKUtils.getInstance(mContext).putLogTst("[POST请求]"+mURL+":"+e.toString(),2);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // EOF, connect, socket and socket-timeout exceptions, including an expired
                    // 5000 ms timeout, go to setPostTimeoutResponse. Anything else, such as
                    // MalformedURLException from a bad mURL or a NullPointerException from a null
                    // mData, goes to setPostFailedResponse.
                    if (e instanceof EOFException) {
                        mCallBack.setPostTimeoutResponse(e.toString());
                    } else if (e instanceof ConnectException) {
                        mCallBack.setPostTimeoutResponse(e.toString());
                    } else if (e instanceof SocketException || e instanceof SocketTimeoutException) {
                        mCallBack.setPostTimeoutResponse(e.toString());
                    } else if (e instanceof BindException) {
                        mCallBack.setPostTimeoutResponse(e.toString());
                    } else {
                        mCallBack.setPostFailedResponse(e.toString());
                    }
                }
            });
        } finally {
            // Cleanup runs on every path, the early return included; separate try blocks keep one
            // failed close from skipping disconnect.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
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
}
