/*
 * Adapts the scale SDK to the Scale interface. The constructor registers a listener that passes
 * each stable or unstable reading to the current callback and stamps lastWeightTime. getWeight
 * stores that callback, opens the device within one second, then starts a three-second check that
 * reports TIMEOUT when no reading was stamped in that span. close stops the check before closing
 * the SDK. The handler binds to the Looper of the thread that constructs the object.
 */
package com.brarezo.xserialprot.scale;

import ValneVex.ScalesOS.ScalesSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarezo.xserialprot.util.CLog;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class OPOScale implements Scale{
    private String devicePath;
    private ScalesSDK opoScale;
    /**
     * Longest wait, in milliseconds, for open() to report a result.
     */
    public static  final  long OPEN_TIME_OUT = 1000;
    /**
     * Both the silence limit and the interval between timeout checks, in milliseconds.
     */
    private static int OUTTIME = 3*1000;
    private Runnable timeoutCheckRunnable;
    private Handler handler;
    /**
     * Starts at 0, so if no reading arrives in the first three seconds after getWeight, the first
     * check sees a gap far above 3000 ms and reports TIMEOUT.
     */
    private AtomicLong lastWeightTime = new AtomicLong();
    private  ScaleCallback callback;

    public OPOScale(Context context, String path){
        this.devicePath= path;
        handler = new Handler(Looper.myLooper());
        timeoutCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if(System.currentTimeMillis()- lastWeightTime.get() >= OUTTIME){
                    CLog.i(TAG,"壹加一电子秤超时...");
                    callback.onError("OutTime",ErrorType.TIMEOUT);
                }
                // Reposting keeps the check running every three seconds until close removes it.
                handler.postDelayed(this,OUTTIME);
            }
        };
        opoScale = ScalesSDK.getInstance(context, info -> {
            CLog.i(TAG, "weight: %s  status: %s",info.getGrossWeight(), info.getStatus());
            if (callback!= null) {
                if (info.getStatus().equals("Stable")) {
                    callback.onReceiveWeightData(true, info.getNetWeight());
                    lastWeightTime.set(System.currentTimeMillis());
                }else if(info.getStatus().equals("UnStable")){
                    callback.onReceiveWeightData(false, info.getNetWeight());
                    lastWeightTime.set(System.currentTimeMillis());
                }else {
                    callback.onError("OutTime", ErrorType.TIMEOUT);
                }
            }
        });



    }

    @Override
    public void getWeight(ScaleCallback callback) {
        CLog.i(TAG,"getWeight: ");
        this.callback = callback;
        if(!open()){
            if(this.callback != null){
               callback.onError("open Filed",ErrorType.TIMEOUT);
            }
        }
        else{
            handler.postDelayed(timeoutCheckRunnable,OUTTIME);

        }
    }

    private boolean open(){
        boolean isOpen = false;
        // Open is called at most twice: once if it succeeds at once, otherwise one retry, and that
        // result is returned.
        FutureTask<Boolean> futureTask = new FutureTask<>(()-> {
            boolean result = false;
            int count = 0;
            while (result == false){
                result = opoScale.Open(new File(devicePath));
                count++;
                if(count >=2){
                    break;
                }
            }
            return result;
        });
        Thread thread = new Thread(futureTask);
        thread.start();
        try {
            // On a timeout the worker thread keeps running but its result is dropped; every
            // exception leaves isOpen false.
            isOpen = futureTask.get(OPEN_TIME_OUT, TimeUnit.MILLISECONDS);
            CLog.i(TAG,"isOpen: "+isOpen);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            CLog.i(TAG,"打开电子秤超时");
        }
        return isOpen;
    }


    @Override
    public void setZero() {
        if(opoScale==null){
            return;
        }
        int result = opoScale.Zero();
        if(result!=1){
            if(callback!=null){
                callback.onError("zero failed",ErrorType.ZERO_FAILED);
            }
        }

    }

    @Override
    public void setTare() {
        if(opoScale==null){
            return;
        }
        int  result = opoScale.Tare();
        if(result!=1){
            if(callback!=null){
                callback.onError("tare failed",ErrorType.TARE_FAILED);
            }
        }
    }

    @Override
    public void close() {
        if(handler!=null){
            // Removing the pending check first stops it from reporting a timeout after close.
            handler.removeCallbacks(timeoutCheckRunnable);
        }
        if(opoScale==null){
            return;
        }
        CLog.i(TAG,"close");
         int result =   opoScale.Close();
        opoScale.Close();
        CLog.i(TAG,"close result: "+result);
        opoScale.Close();


    }

    @Override
    public int getType() {
        return ScaleType.OPO_SCALE;
    }
    public static String TAG = "OPOScale";

}
