/*
 * Drives a USB card reader through YLE280API. openICDevice creates the API and the CH34x UART
 * driver, opens the device, and starts a thread that polls the card serial number every 500 ms and
 * posts it to the listener on the main thread. writeData and readData both run the same chain on
 * one 16-byte block of sector 1: get the serial, select the card, load the key, then authenticate.
 * They stop at the first nonzero return and report an ICErrorType code. isOpen is shared with the
 * polling thread; clearing it ends the loop, which then reports AUTO_READ_CLOSE and calls close.
 */
package cn.valrano.shop.hardware.ic;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.valrano.shop.Application;
import cn.valrano.shop.utils.PreferencesUtils;
import cn.valrano.shop.utils.ToastUtils;
import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.example.yle280_demo.MyApp;
import com.example.yle280_demo.YLE280API;
import com.socks.library.KLog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import static cn.valrano.shop.hardware.ic.ICErrorType.AUTO_READ_CLOSE;
import static cn.valrano.shop.hardware.ic.ICErrorType.GET_SERIAL_NO_ERROR;
import static cn.valrano.shop.hardware.ic.ICErrorType.KEY_AUTHEN_ERROR;
import static cn.valrano.shop.hardware.ic.ICErrorType.NO_SAME_CARD;
import static cn.valrano.shop.hardware.ic.ICErrorType.OPEN_DEVICE_FAILED;
import static cn.valrano.shop.hardware.ic.ICErrorType.READ_DATA_ERROR;
import static cn.valrano.shop.hardware.ic.ICErrorType.SELECT_CARD_ERROR;
import static cn.valrano.shop.hardware.ic.ICErrorType.TRANS_KEY_ERROR;
import static cn.valrano.shop.hardware.ic.ICErrorType.WRITE_DATA_ERROR;

/**
 * 读取IC卡序列号 数据
 */

public class ICCardManager {
    private static final String TAG = "ICCardManager: ";
    public static final String IC_VID_PID = "VID:6790 PID:29987";
    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";

    /**
     * Singleton, created lazily under the class lock taken by the synchronized getInstance.
     */
    private static ICCardManager instance;
    /**
     * Six-byte key handed to YLE280_TransKey for sectorNO before every authentication.
     */
    private byte[] keyBuf = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};// 卡密码
    /**
     * readData reads this block, while writeData passes block 4 directly instead of this field.
     */
    private int blockNO = 4;// 4块区数据第一块
    private int sectorNO = 1;// 第一扇区数据
    private int keyBlockNO = 3;// 第三块为密码块

    private YLE280API yle280API;// 读卡器API
    private Handler handler;
    /**
     * The polling thread reads this field on every pass, so a listener set after opening is used
     * from the next poll on.
     */
    private OnReadICCardListener readICCardListener;
    private Thread readCardThread;
    /**
     * True only after YLE280_Open returned 0; close and closeAutoRead clear it, and it is the loop
     * condition of readCardThread.
     */
    private AtomicBoolean isOpen;

    private ICCardManager() {
        isOpen = new AtomicBoolean();
        // Bound to the main looper, so callbacks posted from the polling thread and the delayed
        // LED and beep switch-offs run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized static ICCardManager getInstance() {
        if (instance == null) {
            instance = new ICCardManager();
        }
        return instance;
    }

    /**
     * The device is only opened when yle280API is null. A live polling thread is first told to
     * stop and given up to 1 s to exit, and its close then nulls yle280API.
     */
    public boolean openICDevice(Context context) {
        KLog.i(TAG, "openICDevice");
        if (readCardThread != null && readCardThread.isAlive()) {// 自动读卡还在继续
            closeAutoRead();// 退出自动读卡
            try {
                readCardThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (readICCardListener != null) {
                    readICCardListener.onError(OPEN_DEVICE_FAILED, "设备打开失败");
                }
            }
            readCardThread = null;
        }
        if (yle280API == null) {
            yle280API = new YLE280API();
            // Stored in the static MyApp.uartDriver before YLE280_Open is called.
            MyApp.uartDriver = new CH34xUARTDriver(
                    (UsbManager) context.getSystemService(Context.USB_SERVICE), context,
                    ACTION_USB_PERMISSION);
            // YLE280_Open returns 0 on success; any other value leaves isOpen false.
            isOpen.set(yle280API.YLE280_Open() == 0);
            if (!isOpen.get()) {// 打开设备失败
                // Clearing the API lets the next call retry the whole open.
                yle280API = null;
                if (readICCardListener != null) {
                    readICCardListener.onError(OPEN_DEVICE_FAILED, "设备打开失败");
                }
                return false;
            } else {
                readCardThread = new Thread() {

                    @Override
                    public void run() {
                        super.run();
                        // A failed poll only logs, so an empty reader keeps looping quietly every
                        // 500 ms until isOpen is cleared.
                        while (isOpen.get()) {
                            try {
                                readSerialNO(readICCardListener);
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (readICCardListener != null) {
                            handler.post(() -> readICCardListener.onError(AUTO_READ_CLOSE, "自动读卡已关闭"));
                        }
                        // Releases the device and nulls yle280API, which lets a later openICDevice
                        // open it again.
                        close();
                    }
                };
                readCardThread.start();

            }

        }
        Log.i(TAG, "openICDevice: isOpen: " + isOpen);
        ToastUtils.showToast(context, "读卡器已连接");
        // This string is what hasConnectedICCardReader later compares against.
        if (isOpen.get()) {// 打开成功，记录已连接
            PreferencesUtils.putString(context, "ic_vid_pid", IC_VID_PID);
        }
        return isOpen.get();
    }

    public void setReadCardListener(OnReadICCardListener listener) {
        this.readICCardListener = listener;
    }

    /**
     * Turns the beep and both LEDs off before closing the device. Once yle280API is null, a
     * repeated call only clears isOpen again.
     */
    public void close() {
        Log.i(TAG, "close: ");
        if (yle280API != null) {
            yle280API.YLE280_BeepOff();// 蜂鸣器关闭
            Log.i(TAG, "close: BeefOff");
            yle280API.YLE280_GreenLedOff();// 关闭绿灯
            yle280API.YLE280_RedLedOff();// 关闭红灯
            Log.i(TAG, "close: ledOff");
            yle280API.YLE280_Close();// 关闭设备
            yle280API = null;
        }
        isOpen.set(false);
    }

    /**
     * 关闭自动读卡，关闭读卡设备
     */
    public void closeAutoRead() {
        // While the thread runs, only the flag is cleared; the thread itself calls close after its
        // current pass, so the device is released later, on that thread.
        if (readCardThread != null && readCardThread.isAlive()) {// 自动读卡线程还在进行
            isOpen.set(false);
        } else {
            close();
        }

    }

    /**
     * 写数据到IC卡
     *
     * @param cardSerialNo 卡片序列号 4字节
     * @param addr     售货机id 地址  4字节
     * @param balance  卡中余额 8字节
     * @param listener
     */
    public void writeData(int cardSerialNo, int addr, double balance, OnWriteICCardListener listener) {
        // Unlike readData, every listener call here runs directly on the caller's thread rather
        // than being posted to the handler.
        byte[] serialNoBuf = new byte[4];
        if (yle280API == null || yle280API.YLE280_GetSerialNo(serialNoBuf) != 0) {
            Log.e(TAG, "readData: 序列号读取失败");
            failed();
            if (listener != null) {
                listener.onError(GET_SERIAL_NO_ERROR, "序列号读取失败");
            }
            return;
        } else {

            // The serial is compared as a big-endian int. A different card fails with NO_SAME_CARD
            // and, unlike the other failures, without failed()'s red light and beep.
            if (byteArrayToInt(serialNoBuf) != cardSerialNo) {
                Log.e(TAG, "不是同一张卡片");
                if (listener != null) {
                    listener.onError(NO_SAME_CARD, "不是同一张卡");
                }
                return;
            }
        }

        if (yle280API.YLE280_SelectCard(serialNoBuf) != 0) {
            Log.e(TAG, "readData: 选择卡片失败");
            failed();
            if (listener != null) {
                listener.onError(SELECT_CARD_ERROR, "卡片选择失败");
            }
            return;
        }

        // The key is loaded for sectorNO, then authenticated against key block keyBlockNO with
        // mode 0; both must return 0 before the block can be touched.
        if (yle280API.YLE280_TransKey(sectorNO, keyBuf) != 0) {
            failed();
            Log.e(TAG, "readData: 密钥传输失败");
            if (listener != null) {
                listener.onError(TRANS_KEY_ERROR, "密钥传输失败");
            }
            return;
        }

        if (yle280API.YLE280_Authentication(sectorNO, keyBlockNO, 0) != 0) {
            Log.e(TAG, "readData: 密钥校验失败");
            failed();
            if (listener != null) {
                listener.onError(KEY_AUTHEN_ERROR, "密钥认证失败");
            }
            return;
        }

        // 密码正确才能写数据
        byte[] buf = new byte[16];
        // Block layout: bytes 0-3 are addr big-endian, 4-11 are balance in little-endian raw
        // double bits, and 12-15 stay zero. For example, addr 10 is stored as 00 00 00 0A.
        byte[] addrByte = intToByteArray(addr);
        byte[] balanceByte = double2Bytes(balance);
        System.arraycopy(addrByte, 0, buf, 0, addrByte.length);
        System.arraycopy(balanceByte, 0, buf, addrByte.length, balanceByte.length);
        if (yle280API.YLE280_WriteBlock(4, 0, buf) != 0) {
            failed();
            Log.e(TAG, "writeData: 写数据失败");
            if (listener != null) {
                listener.onError(WRITE_DATA_ERROR, "写数据失败");
            }
            return;
        } else {
            Log.i(TAG, "writeData: 写数据成功");
            success();
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    /**
     * 读取IC卡序列号
     *
     * @param listener
     */
    public void readSerialNO(OnReadICCardListener listener) {
        // Called by the polling thread. On success it flashes green and reports the serial with
        // addr and balance as 0, since no block is read. A failed read only logs, with no callback
        // or beep.
        final byte[] serialNoBuf = new byte[4];
        if (yle280API.YLE280_GetSerialNo(serialNoBuf) != 0) {
            Log.e(TAG, "readData: 序列号读取失败");
            return;
        } else {
            final int cardSerialNo = byteArrayToInt(serialNoBuf);
            success();
            if (listener != null) {
                handler.post(() -> listener.onSuccess(cardSerialNo, 0, 0));
            }
        }
    }


    /**
     * 读取IC卡数据
     *
     * @param listener
     */
    public void readData(OnReadICCardListener listener) {
        // Same chain as writeData, but every callback is posted to the main thread. A
        // serial-number failure reports GET_SERIAL_NO_ERROR without calling failed().
        byte[] serialNoBuf = new byte[4];
        final int cardSerialNo;
        if (yle280API == null || yle280API.YLE280_GetSerialNo(serialNoBuf) != 0) {
            Log.e(TAG, "readData: 序列号读取失败");
            if (listener != null) {
                handler.post(() -> listener.onError(GET_SERIAL_NO_ERROR, "序列号读取失败"));
            }
            return;
        } else {
            cardSerialNo = byteArrayToInt(serialNoBuf);
        }

        if (yle280API.YLE280_SelectCard(serialNoBuf) != 0) {
            Log.e(TAG, "readData: 选择卡片失败");
            failed();
            if (listener != null) {
                handler.post(() -> listener.onError(SELECT_CARD_ERROR, "卡片选择失败"));
            }
            return;
        }

        if (yle280API.YLE280_TransKey(sectorNO, keyBuf) != 0) {
            failed();
            Log.e(TAG, "readData: 密钥传输失败");
            if (listener != null) {
                handler.post(() -> listener.onError(TRANS_KEY_ERROR, "密钥传输失败"));
            }
            return;
        }

        if (yle280API.YLE280_Authentication(sectorNO, keyBlockNO, 0) != 0) {
            Log.e(TAG, "readData: 密钥校验失败");
            failed();
            if (listener != null) {
                handler.post(() -> listener.onError(KEY_AUTHEN_ERROR, "密钥认证失败"));
            }
            return;
        }

        // 密码正确才能读数据
        byte[] buf = new byte[16];
        if (yle280API.YLE280_ReadBlock(blockNO, 0, buf) != 0) {
            failed();
            Log.e(TAG, "writeData: 读数据失败");
            if (listener != null) {
                handler.post(() -> listener.onError(READ_DATA_ERROR, "读数据失败"));
            }
            return;
        } else {
            Log.i(TAG, "writeData: 读数据成功");
            // Decoded at the offsets writeData uses; bytes 12-15 are ignored.
            byte[] addrByte = Arrays.copyOfRange(buf, 0, 4);
            byte[] balanceByte = Arrays.copyOfRange(buf, 4, 12);
            final int addr = byteArrayToInt(addrByte);
            final double balance = bytes2Double(balanceByte);
            success();
            if (listener != null) {
                handler.post(() -> listener.onSuccess(cardSerialNo, addr, balance));
            }
        }
    }


    public interface OnWriteICCardListener {
        void onSuccess();

        void onError(int code, String msg);

    }

    public interface OnReadICCardListener {
        void onSuccess(int cardSerialNo, int addr, double balance);

        void onError(int code, String msg);

    }

    /**
     * Big-endian, with bArr[0] as the high byte; needs at least 4 bytes. For example,
     * {00,00,01,02} gives 258, and a first byte of 0x80 or more shifts into the sign bit and gives
     * a negative int.
     */
    public int byteArrayToInt(byte[] bArr) {
        int ret = 0;
        int shift;
        for (int i = 0; i < 4; i++) {
            shift = (4 - 1 - i) * 8;
            ret += (bArr[i] & 0xFF) << shift;
        }
        return ret;
    }

    /**
     * 将int转为高字节在前，低字节在后的byte数组
     * int原始值0xf4a67876
     * 0xf4=244  0xa6=166  0x78=120  0x76=118
     */

    private byte[] intToByteArray(int in) {
        // Round-trips with byteArrayToInt for every int, negatives included.
        byte[] b = new byte[4];
        b[0] = (byte) ((in >> 24) & 0xFF);
        b[1] = (byte) ((in >> 16) & 0xFF);
        b[2] = (byte) ((in >> 8) & 0xFF);
        b[3] = (byte) (in & 0xFF);
        return b;
    }

    private byte[] double2Bytes(double d) {
        // Little-endian, the reverse of intToByteArray's order: 1.0 has raw bits
        // 0x3FF0000000000000 and is stored as 00 00 00 00 00 00 F0 3F.
        long value = Double.doubleToRawLongBits(d);
        byte[] byteRet = new byte[8];
        for (int i = 0; i < 8; i++) {
            byteRet[i] = (byte) ((value >> 8 * i) & 0xff);
        }
        return byteRet;
    }

    private double bytes2Double(byte[] arr) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // Masking with 0xff before widening to long stops a negative byte from sign-extending
            // into the higher bits.
            value |= ((long) (arr[i] & 0xff)) << (8 * i);
        }
        return Double.longBitsToDouble(value);
    }

    /**
     * Red LED and beep, switched off 200 ms later on the main looper.
     */
    public void failed() {
        if (yle280API == null) {
            return;
        }
        yle280API.YLE280_RedLedOn();// 亮红灯
        yle280API.YLE280_BeepOn();// 蜂鸣
        Log.d(TAG, "failed: BeeON");
        handler.postDelayed(() -> {
            // The field is read when the task runs; if close ran in between, it is null and
            // nothing is sent, since close already switched everything off.
            YLE280API api = yle280API;
            if (api == null) {
                return;
            }
            api.YLE280_BeepOff();
            api.YLE280_RedLedOff();
            Log.d(TAG, "failed: BeeOFF");
        }, 200);
    }

    /**
     * Green LED and beep for 50 ms. The polling thread calls this after every successful read, so
     * a card left on the reader signals about every 500 ms.
     */
    public void success() {
        if (yle280API == null) {
            return;
        }
        yle280API.YLE280_GreenLedOn();// 绿色灯亮
        yle280API.YLE280_BeepOn();// 蜂鸣
        Log.i(TAG, "success: beepON");
        handler.postDelayed(() -> {
            YLE280API api = yle280API;
            if (api == null) {
                return;
            }
            Log.i(TAG, "success: beepOFF");
            api.YLE280_BeepOff();
            api.YLE280_GreenLedOff();
        }, 50);
    }

    /**
     * True only when preferences hold exactly IC_VID_PID, which openICDevice writes after a
     * successful open. It is never cleared here, so it reflects a past connection, not a current
     * one.
     */
    public boolean hasConnectedICCardReader() {
        String vidPid = PreferencesUtils.getString(Application.getInstance(), "ic_vid_pid");
        if (vidPid != null) {
            if (vidPid.equals(IC_VID_PID)) {
                KLog.i(TAG, "已经连接过读卡器");
                return true;
            }
        }
        return false;
    }
}
