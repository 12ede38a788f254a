/*
 * Turns serial frames from a scale into weight strings and reports them through a ScaleCallback.
 * getWeight installs a holder listener whose parser state lives in final arrays the listener
 * captures, so that state carries over from one chunk to the next. A three-byte header starts each
 * frame, and eight bytes are collected, decoded, filtered to digits, '-' and '.', and stripped of
 * leading zeros. setZero and setTare send fixed command buffers through the same holder.
 */
package com.brarezo.xserialprot.scale;

import com.brarezo.xserialprot.SerialPortHolder;
import com.brarezo.xserialprot.util.CLog;
import com.brarezo.xserialprot.util.StringUtils;

public class AclasScale implements Scale {

    private final byte[] tareBuf = new byte[]{};
    private final byte[] zeroBuf = new byte[]{};

    private ScaleCallback callback;
    private SerialPortHolder holder;
    private boolean isSteady;

    public static String TAG = "AclasScale";

    public AclasScale(SerialPortHolder holder) {
        this.holder = holder;
    }

    /**
     * Replaces the holder's listener, so each call starts with fresh parser state, and nothing
     * arrives unless the holder's reader thread is running.
     */
    @Override
    public void getWeight(final ScaleCallback callback) {
        this.callback = callback;
        final int[] readDataSize = {0};
        final byte[] cbuf = new byte[8];
        final byte[] headbuf = new byte[8];
        final String[] data = new String[1];
        final  boolean[] hasHead = new boolean[]{false};

        CLog.i(TAG,"开始读取电子秤的数据");
        final long startTime = System.currentTimeMillis();
        holder.setSerialPortDataReadListener(new SerialPortHolder.SerialPortDataReadListener() {

            @Override
            public void onRead(byte[] buf, int size) {
                CLog.i(TAG,"接收到数据： %s   size: %d",StringUtils.bytesToHexString(buf,size),size);
                // A frame may be split across chunks, because all parser state lives outside this
                // call.
                for (int i = 0; i < size; i++) {
                    // Any 0x01 byte, even one among the collected bytes, discards the partial
                    // frame and restarts the header.
                    if (buf[i] == 0x01) {
                        clearBytes(headbuf);
                        clearBytes(cbuf);
                        readDataSize[0] = 0;
                        hasHead[0] = false;
                    }
                    // The header slots fill in order 0x01, 0x02, then 0x53 or 0x55. Stray bytes
                    // before the first 0x01 are ignored.
                    if (headbuf[0] == 0) {
                        if (buf[i] == 0x01) {
                            headbuf[0] = 0x01;
                        }
                    }else if (headbuf[0] == 0x01 && headbuf[1] == 0){
                        if (buf[i] == 0x02) {
                            headbuf[1] = 0x02;
                        }
                    }else if (headbuf[0] == 0x01 && headbuf[1] == 0x02 && headbuf[2] == 0){
                        if (buf[i] == 0x53 || buf[i] == 0x55) {
                            headbuf[2] = buf[i];
                            hasHead[0] = true;
                        }else {
                            // With a callback set, a wrong third byte reports OPERATION_ERR and
                            // drops the rest of the chunk. The third slot stays empty, so the next
                            // byte is tested again.
                            if(callback!=null){
                                callback.onError("",ErrorType.OPERATION_ERR);
                                return;
                            }
                        }
                    }

                    if (hasHead[0]) {
                        // The accepted third header byte becomes the first collected byte, because
                        // this block runs on the same pass that sets hasHead. A full buffer is
                        // parsed only when one more byte arrives, so each frame waits for the next
                        // byte.
                        if (readDataSize[0] >= cbuf.length) {
                            readDataSize[0] = 0;
                            hasHead[0] = false;
                            long usetime = System.currentTimeMillis()-startTime;
                            try {
                                // Any exception, including one thrown by the callback inside
                                // parseWeightData, is only printed.
                                data[0] = new String(cbuf,"UTF-8");
                                CLog.i(TAG,"weight: %s",data[0]);
                                CLog.i(TAG,"",usetime);
                                parseWeightData(data[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // After a parse, the triggering byte is still stored in slot 0. hasHead is
                        // false by then, though, so nothing more is kept until the next 0x01.
                        cbuf[readDataSize[0]++] = buf[i];
                        CLog.i(TAG,"weight: %s",StringUtils.bytesToHexStringNoEndZero(cbuf));
                    }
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
    public void close(){

    }

    private void parseWeightData(String weightData){
        String tmpData = weightData.toLowerCase();
        isSteady = tmpData.startsWith("");
        if(callback != null){
            callback.onReceiveWeightData(isSteady,getWeightStr(tmpData));
        }
    }

    @Override
    public void setZero() {
        if(holder!=null){
            holder.sendData(zeroBuf);
        }
    }

    @Override
    public void setTare() {
        if(holder!=null){
            holder.sendData(tareBuf);
        }
    }

    @Override
    public int getType() {
        return ScaleType.ACLAS_SCALE;
    }

    private void clearBytes(byte[] cbuf) {
        if(cbuf == null){
            return;
        }
        for (int i = 0; i < cbuf.length; i++) {
            cbuf[i] = 0;
        }
    }

    /**
     * Example: "0012.34" loses one zero to become "012.34", and because it now has six chars
     * starting with '0' it becomes "12.34"; "000.500" ends as "0.500".
     */
    private String getWeightStr(String data){
        String weightStr = filterWeightData(data);
        if(weightStr.startsWith("00")){
            weightStr = weightStr.replaceFirst("00","0");
        }
        if(weightStr.length() == 6 && weightStr.startsWith("0")){
            weightStr = weightStr.replaceFirst("0","");
        }
        return weightStr;
    }

    /**
     * Keeps only '-', '.' and the digits; '/' lies between '.' and '0', so it is tested on its
     * own. replace removes every copy of a char at once.
     */
    private String filterWeightData(String data){
        char[] chars = data.toCharArray();
        for (char c : chars) {
            if (c == '/' || (c < '.' && c != '-') || c > '9') {
                data = data.replace(String.valueOf(c),"");
            }
        }
        return data;
    }
}
