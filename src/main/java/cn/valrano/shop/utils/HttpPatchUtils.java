/*
 * Sends a JSON string as the body of an HTTP PUT request on its own thread and reports the outcome
 * through CallBack. The caller builds it with a context, callback, URL, Handler and body, then
 * starts it. run opens the connection, adds fixed and device headers, writes the body, and reads
 * the reply only for status 200 or 204. Every reply, failure or exception is logged through
 * AliyunSDKUtils and then posted to mHandler. Callbacks therefore run on that Handler's thread,
 * each receiving a string prefixed with the URL and '@'.
 */
package cn.valrano.shop.utils;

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

public class HttpPatchUtils extends Thread {
    /**
     * Request body; run encodes it as UTF-8, so it must be set before the thread starts.
     */
    private String mData = null;
    private String mURL;
    private Handler mHandler;
    private CallBack mCallBack;
    private Context mContext;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    /**
     * Stays null unless QueryBeingClass(3) is true; when null or empty, the device-getui-client-id
     * header is left off.
     */
    private String getui_alias;
    private static final String TAG = "HttpPatchUtils";
    public HttpPatchUtils(Context mContext,CallBack mCallBack, String mURL,
                        Handler mHandler, String mData) {
        this.mContext = mContext;
        this.mCallBack = mCallBack;
        this.mHandler = mHandler;
        this.mURL = mURL;
        this.mData = mData;
    }

    /**
     * At most one of these three methods is called per run, and always through mHandler: response
     * data for 200 or 204, failed for other statuses and unclassified exceptions, and timeout for
     * the network exceptions sorted in the catch block.
     */
    public interface CallBack {
        void setPatchResponseData(String response);

        void setPatchFailedResponse(String response);

        void setPatchTimeoutResponse(String response);
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream in = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(mURL);
            LogUtils.w(TAG, "url:" + url);
            // Content-Length below counts these UTF-8 bytes, not characters: a body of "é" is one
            // char but two bytes, so the header reads 2.
            byte[] data = mData.getBytes(StandardCharsets.UTF_8);
            int contentLength = data.length;

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Accept-Charset", "utf-8");
            connection.setRequestProperty("Content-Type",
                    "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Length",String.valueOf(contentLength));
            // Connect and read each wait at most 5000 ms; expiry raises SocketTimeoutException,
            // which reaches the timeout callback.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // setDoOutput(true) must be set before getOutputStream, which otherwise refuses to
            // give a stream for the body.
            connection.setDoOutput(true);
            mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mContext);
            // The alias is read on every run; QueryClass(3) is consulted only after
            // QueryBeingClass(3) confirms an entry.
            if (mDataBaseOpenHelper.QueryBeingClass(3)) {
                getui_alias = mDataBaseOpenHelper.QueryClass(3);
            }
            connection.addRequestProperty("device-platform", "Android");
            // readUUID is called up to three times; device-uuid is sent only when it returns a
            // non-empty value.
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

            // The body is written and the stream closed before getResponseCode, which waits for
            // the server's reply.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            final int code = connection.getResponseCode();
            LogUtils.w(TAG, mURL + ":" + code);
            // Only 200 and 204 count as success; any other status, for example 404, posts
            // "<url>@404" to the failed callback and returns, and the finally block still
            // disconnects.
            if(code == HttpURLConnection.HTTP_OK){
                in = connection.getInputStream();
            }else if(code == HttpURLConnection.HTTP_NO_CONTENT){
                in = connection.getInputStream();
            }else {
                AliyunSDKUtils.getInstance(mContext).putLogTst("[PATCH请求]"+mURL+":"+String.valueOf(code),2);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallBack.setPatchFailedResponse(mURL + "@" + String.valueOf(code));
                    }
                });
                return;
            }
            // InputStreamReader uses the platform default charset, and readLine drops line breaks,
            // so a two-line body "a" and "b" arrives as "ab"; a 204 reply has no content, so the
            // callback gets just "<url>@".
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            final String body = buffer.toString();
            AliyunSDKUtils.getInstance(mContext).putLogTst("[PATCH请求]"+mURL+":"+body,2);
            // body is final so the anonymous Runnable can capture it and deliver it on the
            // Handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.setPatchResponseData(mURL + "@" + body);
                }
            });


        } catch (final Exception e) {
            e.printStackTrace();
            // e is declared final so the Runnable below can use it; its toString (class name plus
            // message) is both logged and sent after "<url>@".
            AliyunSDKUtils.getInstance(mContext).putLogTst("[PATCH请求]"+mURL+":"+e.toString(),2);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // EOF, ConnectException, SocketException, SocketTimeoutException and
                    // BindException go to the timeout callback. Anything else goes to the failed
                    // callback, such as a malformed URL or null data.
                    if (e instanceof EOFException) {
                        mCallBack.setPatchTimeoutResponse(mURL + "@" + e.toString());
                    } else if (e instanceof ConnectException) {
                        mCallBack.setPatchTimeoutResponse(mURL + "@" + e.toString());
                    } else if (e instanceof SocketException || e instanceof SocketTimeoutException) {
                        mCallBack.setPatchTimeoutResponse(mURL + "@" + e.toString());
                    } else if (e instanceof BindException) {
                        mCallBack.setPatchTimeoutResponse(mURL + "@" + e.toString());
                    } else {
                        mCallBack.setPatchFailedResponse(mURL + "@" + e.toString());
                    }
                }
            });
        } finally {
            // Runs on every path, including the early return for other statuses; each close has
            // its own try so one failure cannot skip disconnect.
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
