package cn.valrano.shop.devices;

import android.os.Handler;
import android.os.Looper;

import cn.valrano.shop.Application;
import cn.valrano.shop.utils.ToastUtils;

import com.alibaba.fastjson.JSONObject;
import com.brarezo.xserialprot.scale.ErrorType;
import com.brarezo.xserialprot.scale.ScaleCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The web page's side of the bridge's openScale: the same callback BaseActivity hands to
 * CommonScaleManager.open, keeping each App.merchant.wightFromJava(...) argument in order.
 * (The over-weight toast is posted to the main thread here.)
 */
final class ScalePage implements ScaleCallback {

    private final BlockingQueue<JSONObject> weights = new LinkedBlockingQueue<>();

    @Override
    public void onReceiveWeightData(boolean b, String weightDataString) {
        JSONObject wightObject = new JSONObject();
        wightObject.put("value", weightDataString);
        wightObject.put("isSteady", Boolean.valueOf(b));
        weights.add(wightObject);
    }

    @Override
    public void onError(String errMsg, int errType) {
        if (errType != ErrorType.DAHUA_DATA_ERROR) {
            JSONObject wightObject = new JSONObject();
            wightObject.put("value", "---");
            wightObject.put("isSteady", Boolean.valueOf(false));
            if (errType == ErrorType.OVER_WEIGHT) {
                new Handler(Looper.getMainLooper()).post(() -> ToastUtils.showToast(Application.getInstance(), "已超出支持的最大称重重量"));
            }
            weights.add(wightObject);
        }
    }

    /** The next wightFromJava argument as "value steady|unsteady", or null after 3 s. */
    String next() throws InterruptedException {
        return next(3);
    }

    String next(int seconds) throws InterruptedException {
        JSONObject o = weights.poll(seconds, TimeUnit.SECONDS);
        return o == null ? null : o.getString("value") + (o.getBooleanValue("isSteady") ? " steady" : " unsteady");
    }
}
