/*
 * Reads weights from a serial-attached scale and sends it tare and zero commands over the streams
 * inherited from SerialPort. Before any read or command, CheckAclasFlag runs a handshake that
 * writes two fixed byte sequences and requires each to be echoed back. A success is cached, and
 * repeated failures are reported through the listener. getWeight scans incoming bytes for a
 * three-byte frame header and collects eight bytes, either returning the first frame or, in the
 * callback form, delivering every frame until the stream ends. close nulls the stream fields,
 * which ends the read loops and makes later commands return early.
 */
package norlavio;

import android.util.Log;

import cn.valrano.shop.callback.ScaleCallback;
import cn.valrano.shop.utils.StringUtil;

import com.socks.library.KLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AclasScale2 extends SerialPort {
    private static final String TAG = "AclasScale";

    /**
     * Single-byte commands that SetTare and SetZero write unchanged to the output stream.
     */
    private final byte[] TareBuf = new byte[] { (byte) -2 };
    private final byte[] ZeroBuf = new byte[] { (byte) -3 };
    /**
     * Handshake sequences for CheckAclasEcho: the first four bytes of each locate the echo in the
     * input, then its full length is compared.
     */
    private final byte[] charAclas = new byte[] { 65, 67, 76, 65, 83 };
    private final byte[] charAclasScr = new byte[] { 3, 5, 1, 4, 12, 4, 3, 4, 1, 4 };
    /**
     * Latches true after the first successful handshake, so later calls stop re-sending the
     * sequences.
     */
    private boolean bFlagAclas = false;
    /**
     * Failure countdown used by CheckAclasFlag; while it stays above zero, operations are allowed
     * even though the handshake has not succeeded.
     */
    private int iCanReadCnt = 20;

    public static enum ACLAS_SCALE_PROTOCOL_TYPE {
        scale_protocol_angel,
        scale_protocol_ftp,
        scale_protocol_autoupload
    };

    /**
     * Negative codes passed to AclasScaleListener.OnError: CODENEEDUPDATE when bytes arrived but
     * no echo matched, NODATARECEIVE when nothing arrived, STREAMERROR on an IOException.
     */
    public static final int CODENEEDUPDATE = -1;
    public static final int NODATARECEIVE = -2;
    public static final int STREAMERROR = -3;
    public static final int DISCONNECT = -4;

    public interface AclasScaleListener {
        public void OnError(int errorcode);
    }

    private ACLAS_SCALE_PROTOCOL_TYPE scale_type = ACLAS_SCALE_PROTOCOL_TYPE.scale_protocol_autoupload;
    private AclasScaleListener listener = null;
    private boolean bFlagNoticed = false;
    private boolean bFlagDisconnect = false;
    private int iCntNullSerial = 0;
    private int iCnt = 0;
    private int iCntPrint = 0;
    /**
     * Set by CheckAclasEcho once more than four bytes are available, and it stays set; it picks
     * which error code CheckAclasFlag reports.
     */
    private boolean bRecData = false;

    private InputStream scale_InputStream = null;
    protected OutputStream scale_OutputStream = null;

    /**
     * Shared timing mark, reset by the callback form of getWeight and read by getWeightBytes; the
     * other getWeight declares a local of the same name, so it leaves this field alone.
     */
    private long startTime = 0;

    /**
     * Counts calls to both getWeight overloads, for logging only.
     */
    private int getWeightTimes;

    /**
     * The streams are taken from the superclass once here; after close they stay null for the life
     * of the object.
     */
    public AclasScale2(File device, int baudrate, int flags, ACLAS_SCALE_PROTOCOL_TYPE protocoltype) throws SecurityException, IOException {
        super(device, baudrate, flags);
        scale_InputStream = super.getInputStream();
        scale_OutputStream = super.getOutputStream();
    }

    /**
     * 获取可用串口列表
     */
    public static List<String> getAvailableUartList() {
        List<String> uartlist = new ArrayList<String>();

        String rootpath = "/dev";
        File f = new File(rootpath);
        // If /dev is not a directory or cannot be listed, the result is an empty list.
        if (f.isDirectory()) {
            String[] dirs = f.list();
            if (dirs != null && dirs.length > 0) {
                for (String dir : dirs) {
                    if (dir.startsWith("ttyS") || dir.startsWith("ttyMFD") || dir.startsWith("ttyUSB")
                            || dir.startsWith("ttyHSL")) {
                        uartlist.add("/dev/" + dir);
                    }
                }
            }
        }

        // Sorting ignores case, so the order does not depend on directory listing order.
        Collections.sort(uartlist, String.CASE_INSENSITIVE_ORDER);
        return uartlist;
    }

    public void setAclasScaleListener(AclasScaleListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        // Nulling the fields lets the getWeight loops, which re-read the field on every pass, stop
        // after their current read returns.
        super.close();
        scale_InputStream = null;
        scale_OutputStream = null;

    }

    public byte[] getWeight() {
        getWeightTimes++;
        KLog.i(TAG ,"getWeightTimes: " +getWeightTimes);

        // Until the handshake has succeeded, a read is allowed only while the failure countdown is
        // still positive.
        if (!CheckAclasFlag()) {
            Log.e("AclasArmPosDBGScale", "CheckAclasFlag error");
            return null;
        }


        if(scale_InputStream == null){
            return null;
        }
        try {
            long start = System.currentTimeMillis();
            final byte[] tempBuf = new byte[10];


            byte[] weightBuf = new byte[8];
            byte[] headBuf = new byte[8];
            KLog.i(TAG,"开始读取电子秤的数据");

            long startTime = System.currentTimeMillis();
            int weightIndex = 0;
            boolean startRead = false;

            InputStream in;
            // read blocks until bytes arrive, so this only returns when a frame completes, the
            // stream ends, it throws, or close has nulled the field.
            while ((in = scale_InputStream) != null) {
                int size = in.read(tempBuf);

                //              读到流末尾返回
                if (size == -1) {
                    break;
                }

                for (int i = 0; i < size; i++) {

                    // 0x01 starts a new frame: 0x01 0x02 then 'S' or 'U', followed by the weight
                    if (tempBuf[i] == 1) {
                        // Any 0x01 byte, even one inside the weight bytes, drops the partial frame
                        // and restarts header matching from this byte.
                        clearBytes(headBuf);
                        clearBytes(weightBuf);
                        weightIndex = 0;
                        startRead = false;
                    }


                    // Header state lives in headBuf[0..2]; a byte that does not match the next
                    // expected header byte is skipped without resetting, so the header bytes need
                    // not be adjacent.
                    if (headBuf[0] == 0) {
                        if (tempBuf[i] == 1) {
                            headBuf[0] = 1;
                        }
                    } else if (headBuf[0] == 1) {
                        if (headBuf[1] == 0) {
                            if (tempBuf[i] == 2) {
                                headBuf[1] = 2;
                            }
                        } else if (headBuf[1] == 2) {
                            if (headBuf[2] == 0) {
                                if (tempBuf[i] == 83 || tempBuf[i] == 85) {
                                    headBuf[2] = tempBuf[i];
                                    startRead = true;
                                }

                            }
                        }
                    }

                    // This check runs in the same pass that set startRead, so the header type byte
                    // becomes weightBuf[0]; for input 01 02 S d1..d7 x, the buffer ends up as S
                    // d1..d7.
                    if (startRead) {


                        // The frame is returned only when a ninth byte arrives after the header,
                        // and that byte is not stored; with exactly eight bytes and then end of
                        // stream, the result is null.
                        if (weightIndex>=weightBuf.length){
                            long consumeTime = (System.currentTimeMillis() - startTime);
                            String weightStr =new String(weightBuf, "UTF-8");
                            KLog.i(TAG,"weight: "+ weightStr);
                            KLog.i(TAG,"耗时 "+ consumeTime );

                            return weightBuf;
                        }

                        weightBuf[weightIndex] = tempBuf[i];
                        KLog.i(TAG,"weight: "+ StringUtil.bytesToHexStringNoEndZero(weightBuf));
                        weightIndex++;

                    }


                }



            }
        } catch (IOException e) {
            // The listener hears about the failure, and the caller gets null, as it does on end of
            // stream or a closed stream.
            e.printStackTrace();
            if (listener != null)
                listener.OnError(STREAMERROR);
        }

        return null;
    }


    /**
     * Same header and frame parsing as the returning form, but every completed frame is passed to
     * the callback, and the method keeps reading until end of stream, close, or an IOException.
     */
    public void getWeight(ScaleCallback callback) {
        getWeightTimes++;
        KLog.i(TAG ,"getWeightTimes: " +getWeightTimes);

        // Unlike the returning form, a failed check only logs; the callback is never invoked.
        if (!CheckAclasFlag()) {
            Log.e("AclasArmPosDBGScale", "CheckAclasFlag error");
        }else {


            if(scale_InputStream == null){
                return;
            }

            try {
                final byte[] tempBuf = new byte[10];


                byte[] weightBuf = new byte[8];
                byte[] headBuf = new byte[8];
                KLog.i(TAG,"开始读取电子秤的数据");


                int weightIndex = 0;
                boolean startRead = false;

                startTime = System.currentTimeMillis();
                InputStream in;
                while ((in = scale_InputStream) != null) {

                    int size = in.read(tempBuf);

                    //              读到流末尾返回
                    if (size == -1) {
                        return;
                    }

                    // Reset after every read, so the logged time covers only the span since the
                    // last chunk arrived, not the whole frame.
                    startTime = System.currentTimeMillis();

                    for (int i = 0; i < size; i++) {

                        if (tempBuf[i] == 1) {
                            clearBytes(headBuf);
                            clearBytes(weightBuf);
                            weightIndex = 0;
                            startRead = false;
                        }


                        if (headBuf[0] == 0) {
                            if (tempBuf[i] == 1) {
                                headBuf[0] = 1;
                            }
                        } else if (headBuf[0] == 1) {
                            if (headBuf[1] == 0) {
                                if (tempBuf[i] == 2) {
                                    headBuf[1] = 2;
                                }
                            } else if (headBuf[1] == 2) {
                                if (headBuf[2] == 0) {
                                    if (tempBuf[i] == 83 || tempBuf[i] == 85) {
                                        headBuf[2] = tempBuf[i];
                                        startRead = true;
                                    }

                                }
                            }
                        }

                        KLog.i(TAG,"head: "+ StringUtil.bytesToHexString(headBuf));

                        if (startRead) {


                            if (weightIndex>=weightBuf.length){
                                long consumeTime = (System.currentTimeMillis() - startTime);
                                String weightStr =new String(weightBuf, "UTF-8");
                                KLog.i(TAG,"weight: "+ weightStr);
                                KLog.i(TAG,"耗时 "+ consumeTime );

                                // The eight bytes are decoded as UTF-8 for the callback;
                                // afterwards only the index and flag are reset, and the buffer
                                // contents stay until the next 0x01.
                                if (callback != null) {
                                    callback.getWeight(weightStr);
                                }
                                weightIndex = 0;
                                startRead = false;
                            }

                            weightBuf[weightIndex] = tempBuf[i];
                            KLog.i(TAG,"weight: "+ StringUtil.bytesToHexString(weightBuf));
                            weightIndex++;
                        }

                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
                if (listener != null)
                    listener.OnError(STREAMERROR);
            }

        }
    }

    /**
     * Zeroes the array in place; callers rely on this so the headBuf state checks start from zero
     * again.
     */
    private void clearBytes(byte[] bytes){

        if (bytes == null){
            return;
        }

        for (int i = 0; i<bytes.length;i++){
            bytes[i] = 0;
        }
    }


    /**
     * Converts the first iSize bytes to hex, splits the text on the marker, and returns the bytes
     * of the piece after the first marker; for hex aa04000102bbcc04000102dd, the split is [aa,
     * bbcc, dd], and bbcc is returned.
     */
    private byte[] getWeightBytes(byte[] data, int iSize) {
        KLog.i(TAG,"tureData.length: "+ data.length);
        KLog.i(TAG,StringUtil.bytesToHexString(data, iSize));

        String s = StringUtil.bytesToHexString(data, iSize);
        byte[] weightData = null;
        String weightStr = "";
        if (s.contains("04000102")){
            String[] weightArr = s.split("04000102");
            KLog.i(TAG,"取到的值的数量： "+ weightArr.length);

            // At least three pieces are needed, and String.split drops trailing empty strings, so
            // 04000102bb04000102 gives ["", "bb"] and returns null.
            if (weightArr.length>2){

                weightData = StringUtil.hexStringToBytes(weightArr[1]);

                weightStr = new String(weightData);
                KLog.i(TAG,weightStr);
                KLog.i(TAG,"当次读取耗时： "+ (System.currentTimeMillis()-startTime));
                return weightData;
            }


        }
        KLog.i(TAG,"当次读取耗时： "+ (System.currentTimeMillis()-startTime));
        return null;
    }

    /**
     * 去皮
     */
    public void SetTare() {
        // Skipped when the handshake gate rejects or the port is closed; nothing tells the caller
        // that the command was not sent.
        if (!CheckAclasFlag() || scale_OutputStream==null)
            return;
        try {
            scale_OutputStream.write(TareBuf);
        } catch (IOException e) {
            if (listener != null)
                listener.OnError(STREAMERROR);
            e.printStackTrace();
        }
    }

    /**
     * 清零
     */
    public void SetZero() {
        // Same gate and error reporting as SetTare, with the zero command byte.
        if (!CheckAclasFlag() || scale_OutputStream==null)
            return;
        try {
            scale_OutputStream.write(ZeroBuf);
        } catch (IOException e) {
            if (listener != null)
                listener.OnError(STREAMERROR);
            e.printStackTrace();
        }
    }

    /**
     * Retries the handshake on every call until it succeeds once, then returns true without
     * touching the port.
     */
    private boolean CheckAclasFlag() {
        if (!bFlagAclas) {
            bFlagAclas = (CheckAclasEcho(charAclas) && CheckAclasEcho(charAclasScr));
        }
        // The decrement happens only when a listener is set, since && short-circuits; with no
        // listener the countdown never moves and the method keeps returning true. Trace: 20 counts
        // down to 0, after which calls return false; the next call sees 0 and leaves -1, and the
        // one after sees -1, fires OnError and restores 20.
        if (!bFlagNoticed && !bFlagAclas && listener != null && iCanReadCnt-- < 0) {
            listener.OnError(bRecData ? CODENEEDUPDATE : NODATARECEIVE);
            iCanReadCnt = 20;
        }
        return bFlagAclas || iCanReadCnt > 0;
    }

    /**
     * Sends the key word and checks that the scale echoes it back.
     */
    private boolean CheckAclasEcho(byte[] keyWordByte) {
        try {
            int size = keyWordByte.length;

            scale_OutputStream.write(keyWordByte);
            Log.d("AclasArmPosDBGScale", "CheckAclasFlag--------------------send aclas:  " + keyWordByte.length);

            final byte[] readBuf = new byte[100];
            final byte[] tempBuf = new byte[100];
            int iOldSize = 0, istartPlace = 0;
            int readCount = 0;
            boolean notFoundHead = true;

            // Polls about once per millisecond, up to 1000 times, so a missing echo costs at least
            // about a second per sequence.
            for (int i = 0; i < 1000; i++) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!bRecData && scale_InputStream.available() > 4) {
                    Log.d("AclasArmPosDBGScale", "CheckAclasFlag receive data  Size :" + scale_InputStream.available());
                    bRecData = true;
                }
                // Before the echo start is found, a read waits until more than four bytes are
                // buffered, enough to match the four-byte head.
                if (notFoundHead && scale_InputStream.available() <= 4) {
                    continue;
                }
                if (!notFoundHead && scale_InputStream.available() <= 0) {
                    continue;
                }

                int iSize = scale_InputStream.read(tempBuf);
                Log.d("AclasArmPosDBGScale" , "CheckAclasFlag  iSize  " + iSize + " data:"+ bytesToHexString(tempBuf, iSize));
                // Scans for the first four bytes of the sent sequence; the bound iSize - 3 keeps
                // cur_size + 3 inside the bytes just read.
                if (iSize > 4 && notFoundHead) {
                    for (int cur_size = 0; cur_size < iSize - 3; cur_size++) {
                        if (tempBuf[cur_size] == keyWordByte[0] && tempBuf[cur_size + 1] == keyWordByte[1]
                                && tempBuf[cur_size + 2] == keyWordByte[2] && tempBuf[cur_size + 3] == keyWordByte[3]) {
                            istartPlace = cur_size;
                            notFoundHead = false;
                            break;
                        }
                    }
                }
                // Bytes from the match onward are appended; on later reads istartPlace is 0, so
                // whole chunks are appended.
                if (!notFoundHead) {
                    for (int rcur_size = istartPlace; rcur_size < iSize; rcur_size++) {
                        readBuf[readCount++] = tempBuf[rcur_size];
                    }
                    if (istartPlace != 0) {
                        iOldSize = 0;
                        istartPlace = 0;
                    }
                }
                // Only the first size collected bytes are compared with the full sequence; any
                // extra bytes after them are ignored.
                if (readCount >= size) {
                    for (int rcur_size = 0; rcur_size < size; rcur_size++) {
                        if (readBuf[rcur_size] != keyWordByte[rcur_size])
                            return false;
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Formats up to 30 bytes as two-digit lowercase hex, each followed by a space; for example
     * 0x0A gives "0a ". Null or empty input gives null, and a negative size, such as a read result
     * of -1, gives an empty string.
     */
    private static String bytesToHexString(byte[] src,int size) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        // The cap keeps log lines short when a 100-byte buffer is passed.
        if (size > 30)
            size =30;
        for (int i = 0; i < size; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    private void printFile(String str) {
    }
}
