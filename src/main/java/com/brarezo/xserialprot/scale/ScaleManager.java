/*
 * Keeps one active scale in static fields and opens it by type. openScale closes any previous
 * scale, then one second later on the main thread builds the matching implementation. Serial
 * models share a SerialPortHolder that is opened with the port and baud rate and then told to
 * read, while the OPO model opens its own device inside getWeight. setZero, setTare and close act
 * on whatever scale is current.
 */
package com.brarezo.xserialprot.scale;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarezo.xserialprot.SerialPortHolder;
import com.brarezo.xserialprot.util.CLog;

public class ScaleManager {

    public static SerialPortHolder holder;
    public static Scale scale;
    public static Handler handler;
    public static int type;
    public static void openScale(Context context, String port, int baudRate, int scaleType, ScaleCallback callback){
        if(handler==null){
            handler = new Handler(Looper.getMainLooper());
        }
        type= scaleType;
        // A previous port is closed before the next open is scheduled.
        if(holder!=null){
            close();
            holder = null;
         }
        // Opening runs 1000 ms later on the main thread. A second call inside that window
        // replaces the open still pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(()->{
            CLog.i(TAG, "openScale: %s  %s  %d ",port,baudRate,scaleType);
            holder = new SerialPortHolder();
            boolean isOpen = true;
            switch (scaleType){
                case (ScaleType.ACLAS_SCALE):
                    scale = new AclasScale(holder);
                    isOpen = false;
                    break;
                case (ScaleType.DAHUA_SCALE):
                    scale = new DaHuaScale(holder);
                    isOpen = false;
                    break;
                case (ScaleType.OPO_SCALE):
                    scale = new OPOScale(context,port);
                    // OPO opens its device later in getWeight, so no port check applies; serial
                    // models stay false until openSerialPort succeeds.
                    isOpen = true;
                    break;
                case (ScaleType.DINGHAO_SCALE):
                    scale = new DingHaoScale(holder);
                    isOpen = false;
                    break;
                default:
                    scale = new AclasScale(holder);
                    isOpen = false;
            }
            if(holder!=null&& ScaleType.OPO_SCALE!=scaleType){
                isOpen = holder.openSerialPort(port, baudRate);
            }

            // A failed open reports CONNECT_FAILED and never calls getWeight, so no readings
            // follow.
            if(!isOpen){
                if(callback!=null){
                    callback.onError("connect failed",ErrorType.CONNECT_FAILED);
                }
                return;
            }
            if(ScaleType.OPO_SCALE != scaleType) {
                holder.readData();
            }
            scale.getWeight(callback);
        },1000);
    }

    public static void setZero(){
        if(scale!=null){
            scale.setZero();
        }
    }
    public static void setTare(){
        if(scale!=null){
            scale.setTare();
        }
    }

    /**
     * The port is closed before the scale; an open still queued by openScale is not removed here
     * and runs later.
     */
    public static void close(){
        if(holder!=null){
            holder.closeSerialPort();
        }
        if(scale!=null){
            CLog.i(TAG,"close scale "+scale);
            scale.close();
            scale = null;
        }
    }

    private static final String TAG = "ScaleManager";
}
