/*
 * Reads a seven-byte frame from a scale through a SerialPortHolder listener and reports it to a
 * ScaleCallback as a weight string, always marked steady. A chunk of any other size is reported as
 * DAHUA_DATA_ERROR, and one whose first byte is not 0x0a as code 0. Zero, tare and close do
 * nothing.
 */
package com.brarezo.xserialprot.scale;

import com.brarezo.xserialprot.SerialPortHolder;
import com.brarezo.xserialprot.util.CLog;
import com.brarezo.xserialprot.util.StringUtils;

public class DaHuaScale implements Scale {

    private SerialPortHolder holder;
    public static String TAG = "";

    private ScaleCallback callback;

    public DaHuaScale(SerialPortHolder holder) {
        this.holder = holder;
    }

    @Override
    public void getWeight(final ScaleCallback callback) {
        this.callback = callback;
        // Allocated once per getWeight call and reused for every frame. A slot whose byte is 0x0a
        // or 0x0d is skipped and keeps the value from the previous frame.
        final byte[] dhData = new byte[6];
        holder.setSerialPortDataReadListener(new SerialPortHolder.SerialPortDataReadListener() {
            @Override
            public void onRead(byte[] buf, int size) {
                CLog.i(TAG, StringUtils.bytesToHexString(buf, size));

                // The whole frame must come in a single read of exactly seven bytes, so a frame
                // split across reads fails here.
                if(size !=7){
                    CLog.i(TAG,"dahua scale error");
                    if (callback != null) {
                        callback.onError("scale data parse error: " + StringUtils.bytesToHexString(buf, size),ErrorType.DAHUA_DATA_ERROR);
                    }
                    return ;
                }
                for (int i = 0; i < size; i++) {
                    //头部数据\n\r
                    if (i == 0 && buf[i] != 0x0a) {
                        if (callback != null) {
                            callback.onError("scale data parse error: " + StringUtils.bytesToHexString(buf, size), 0);
                        }
                        return;
                    }
                    if (buf[i] == 0x0a || buf[i] == 0x0d) {
                        continue;
                    }
                    // Reached when byte 1 is neither 0x0a nor 0x0d; the chunk is then dropped
                    // without any callback.
                    if (i < 2) {
                        return;
                    }
                    // Bytes 2 and 3 go to slots 0 and 1, and bytes 4 to 6 go to slots 3 to 5,
                    // leaving slot 2 for the 0x2e written after the loop. Example: 0a 0d b2 b3 b4
                    // b5 b6 gives b2 b3 2e b4 b5 b6.
                    if (i != 2 && i != 3) {
                        dhData[i -1] = buf[i];
                    } else {
                        dhData[i - 2] = buf[i];
                    }

                }
                dhData[2] = 0x2e;
                CLog.i(TAG,"weight: %s",new String(dhData));
                if (callback != null) {
                    callback.onReceiveWeightData(true,new String(dhData));
                }
            }

            @Override
            public void onFailed(String msg, int errorCode) {
                if (callback != null) {
                    callback.onError(msg, errorCode);
                }
            }

        });
    }

    @Override
    public void setZero() {

    }

    @Override
    public int getType() {
        return ScaleType.DAHUA_SCALE;
    }

    @Override
    public void setTare() {

    }

    @Override
    public void close() {

    }
}
