/*
 * Push receiver for the push SDK. Each pass-through payload is decoded as UTF-8 text and handed to
 * PrintOpera on the main thread, and changes in online state are kept in isOnline.
 */
package cn.valrano.shop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.valrano.shop.utils.LogUtils;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;

/**
 * 接收推送消息：透传消息交给打印处理，在线状态供网络提示使用
 */
public class DemoIntentService extends GTIntentService {

    private static final String TAG = "DemoIntentService";

    /**
     * Whether the push connection is up, as last reported.
     */
    public static boolean isOnline = false;

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        // A message without a payload is dropped.
        if (payload == null) {
            return;
        }
        final String data = new String(payload, StandardCharsets.UTF_8);
        // The application context is kept rather than the service itself, since the runnable runs
        // after this method has returned.
        final Context app = context.getApplicationContext();
        LogUtils.w(TAG, "push " + msg.getMessageId() + ": " + data);
        // Printing shows toasts and answers through handlers, so it runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrintOpera.getInstance(app).setDataThree(data, false);
            }
        });
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        // Overwritten on each report; it stays false until the SDK first reports.
        isOnline = online;
    }
}
