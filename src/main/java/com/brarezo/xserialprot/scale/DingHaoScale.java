/*
 * Turns serial frames from a scale into signed weight strings and reports them through a
 * ScaleCallback. A frame starts with 0x57, then 0x53 or 0x55; a 0x4f in that second place reports
 * OVER_WEIGHT instead. The second header byte and the bytes after it fill an eight-byte buffer,
 * with 0x2e inserted as the sixth byte. The result is filtered, stripped of leading zeros and
 * given back its sign. Parser state lives in final arrays the listener captures, so it carries
 * over from one chunk to the next.
 */
package com.brarezo.xserialprot.scale;

import com.brarezo.xserialprot.SerialPortHolder;
import com.brarezo.xserialprot.util.CLog;
import com.brarezo.xserialprot.util.StringUtils;

public class DingHaoScale implements Scale {

    private final byte[] zeroBuf = new byte[]{};
    private final byte[] tareBuf = new byte[]{};

    private ScaleCallback callback;
    private SerialPortHolder holder;
    private boolean isSteady;

    public static String TAG = "DingHaoScale";

    public DingHaoScale(SerialPortHolder holder) {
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
        final byte[] headbuf = new byte[9];
        final String[] data = new String[1];
        final  boolean[] hasHead = new boolean[]{false};

        CLog.i(TAG,"开始读取电子秤的数据");
        final long startTime = System.currentTimeMillis();
        holder.setSerialPortDataReadListener(new SerialPortHolder.SerialPortDataReadListener() {

            @Override
            public void onRead(byte[] buf, int size) {
                CLog.i(TAG,"接收到数据： %s   size: %d",StringUtils.bytesToHexString(buf,size),size);
                for (int i = 0; i < size; i++) {
                    // Any 0x57 byte, even one among the collected bytes, discards the partial
                    // frame and restarts the header.
                    if (buf[i] == 0x57) {
                        clearBytes(headbuf);
                        clearBytes(cbuf);
                        readDataSize[0] = 0;
                        hasHead[0] = false;
                    }
                    if (headbuf[0] == 0) {
                        if (buf[i] == 0x57) {
                            headbuf[0] = 0x57;
                        }
                    }else if (headbuf[0] == 0x57 && headbuf[1] == 0){
                        // The accepted byte also becomes the first collected byte, because the
                        // collection block below runs on this same pass.
                        if (buf[i] == 0x53 || buf[i] == 0x55) {
                            headbuf[1] = buf[i];
                            hasHead[0] = true;
                        }else if(buf[i] == 0x4f){
                            if(callback!=null){
                                callback.onError("over weight",ErrorType.OVER_WEIGHT);
                                return;
                            }
                        }
                    }

                    if (hasHead[0]) {
                        // A full buffer is parsed only when one more byte arrives. That byte is
                        // then stored in slot 0 even though hasHead is false, and nothing more is
                        // kept until the next 0x57.
                        if (readDataSize[0] >= cbuf.length) {
                            readDataSize[0] = 0;
                            hasHead[0] = false;
                            long usetime = System.currentTimeMillis()-startTime;
                            try {
                                data[0] = new String(cbuf,"UTF-8");
                                CLog.i(TAG,"weight: %s",data[0]);
                                CLog.i(TAG,"",usetime);
                                parseWeightData(data[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The inserted 0x2e takes one slot, so only six received bytes fit after
                        // the header byte. Example: 57 53 d1 d2 d3 d4 d5 d6 gives 53 d1 d2 d3 d4
                        // 2e d5 d6.
                        if(readDataSize[0] == 5){
                            cbuf[readDataSize[0]++] = 0x2e;
                        }
                        cbuf[readDataSize[0]] = buf[i];
                        readDataSize[0]++;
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
        String tmpData = weightData.toLowerCase().replace("+","");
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
        return ScaleType.DINGHAO_SCALE;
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
     * Every '-' is removed before the zero checks and a single one is put back afterwards.
     * Example: "-0012.34" becomes "0012.34", then "012.34", then "12.34", and returns "-12.34".
     */
    private String getWeightStr(String data){
        String weightStr = filterWeightData(data);
        boolean isNegativeWeight = false;
        if(weightStr.contains("-")){
            isNegativeWeight = true;
            weightStr = weightStr.replace("-","");
        }
        if(weightStr.startsWith("00")){
            weightStr = weightStr.replaceFirst("00","0");
        }
        if(weightStr.length() == 6 && weightStr.startsWith("0")){
            weightStr = weightStr.replaceFirst("0","");
        }
        if(isNegativeWeight){
            weightStr = "-"+weightStr;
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
