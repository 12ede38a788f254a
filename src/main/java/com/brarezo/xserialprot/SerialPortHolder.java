/*
 * Owns one serial port and its two streams, writes outgoing bytes to it and hands incoming bytes
 * to a single listener that can be replaced at any time. Callers open the port first, then call
 * readData to start a reader thread, which starts its own watchdog thread on entry. The reader
 * stamps lastGetDataTime after each chunk it delivers. The watchdog compares that stamp with the
 * clock and reports a timeout through the same listener when no chunk arrived within CHECKTIME
 * milliseconds. Both threads read the listener field again on each pass, so a newly set listener
 * receives the next chunk or timeout.
 */
package com.brarezo.xserialprot;

import android.text.TextUtils;
import android.util.Log;

import com.brarezo.xserialprot.scale.ErrorType;
import com.brarezo.xserialprot.util.CLog;
import com.brarezo.xserialprot.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SerialPortHolder，串口对象，负责对象的创建和拥有，负责数据的读取和获取
 *
 */
public class SerialPortHolder {
    private final String TAG = "SerialPortHolder";

    private SerialPort mSerialPort;
    private DataReadThread dataReadThread;
    /**
     * Shared by the reader and watchdog threads and read again on every loop pass, not captured
     * when a thread starts.
     */
    private SerialPortDataReadListener serialPortDataReadListener;
    /**
     * Assigned only by openSerialPort; the reader thread returns as soon as it finds this null.
     */
    public InputStream inputStream = null;
    public OutputStream outputStream = null;

    /**
     * The listener is stored before opening, so it stays set even when opening fails.
     */
    public boolean openSerialPort(String devicePath, int baudrate, SerialPortDataReadListener serialPortDataReadListener) {
        this.serialPortDataReadListener = serialPortDataReadListener;
        return openSerialPort(devicePath, baudrate);
    }

    /**
     * Returns true only when both streams were obtained. An empty path, an IOException or a
     * SecurityException gives false instead of throwing.
     */
    public boolean openSerialPort(String devicePath, int baudrate) {
        if (TextUtils.isEmpty(devicePath)) {
            return false;
        }
        try {
            mSerialPort = new SerialPort(new File(devicePath), baudrate, 0);
            if (mSerialPort == null) {
                Log.e(TAG, String.format("mSerialPort is null ,can not found device with devicePath %s,baudrate %s", devicePath, baudrate));
                return false;
            }
            //如果输入和输出流都不为空就标识初始化成功
            inputStream = mSerialPort.getInputStream();
            outputStream = mSerialPort.getOutputStream();
            return inputStream != null && outputStream != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    public void setSerialPortDataReadListener(SerialPortDataReadListener serialPortDataReadListener) {
        this.serialPortDataReadListener = serialPortDataReadListener;
    }

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        // The port is closed first, then the reader flag is cleared, then both streams are closed;
        // an IOException from either close is only printed.
        if (mSerialPort != null) {
            mSerialPort.close();
        }
        // Stopping is by flag only, so the reader leaves its loop after its current read returns
        // and its 50 ms sleep ends.
        if (dataReadThread != null) {
            dataReadThread.stopRead();
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null)
                outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless readData has run. It closes only the input stream, so the port and
     * output stream stay open and sendData keeps working. The finally block clears the reader flag
     * even if close throws. When inputStream is null, the flag is left unchanged.
     */
    public void closeRead() {
        Log.d(TAG, "closeRead: "+dataReadThread);
        if (dataReadThread != null) {
            CLog.i(TAG, "", mSerialPort);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    dataReadThread.stopRead();
                }
            }
        }
    }

    /**
     * Each call starts a new thread and replaces the field, so only the most recent reader can be
     * stopped by closeRead or closeSerialPort.
     */
    public void readData() {
        dataReadThread = new DataReadThread();
        dataReadThread.start();
    }

    /**
     * Returns false for a null or empty array, when no output stream was obtained, or when write
     * throws. True only means that write returned.
     */
    public boolean sendData(byte[] data) {
        if (data != null && data.length != 0) {
            CLog.d(TAG, "%s sendData start:%s ",  mSerialPort, StringUtils.bytesToHexString(data, data.length));
            try {
                if (outputStream == null) {
                    return false;
                }
                outputStream.write(data);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            Log.e(TAG, "the data is null or data.length == 0");
            return false;
        }

    }

    /**
     * 类似于监听Activity中声明周期操作一样，获取串口中状态
     */
    public interface SerialPortDataReadListener {
        /**
         * Runs on the reader thread with the single 64-byte buffer. Only the first size bytes are
         * new, and the next read overwrites them, so an implementation must copy whatever it
         * keeps.
         */
        void onRead(byte[] data, int size);

        /**
         * Called from the reader thread with code 0 on a read error, and from the watchdog thread
         * with ErrorType.TIMEOUT, so it can run on either thread.
         */
        void onFailed(String msg, int errorCode);
    }

    /**
     * Loops read, deliver, then sleep 50 ms until stopped, and owns the watchdog thread it starts
     * at the top of run.
     */
    class DataReadThread extends Thread {
        private boolean running;
        private int repetTimes = 10;
        private DataCheckThread dataCheckThread;

        @Override
        public void run() {
            super.run();
            running = true;
            // One buffer is reused for every read, so each read returns at most 64 bytes.
            byte[] buf = new byte[64];
            CLog.i(TAG, "%s data read thread start:  %s", mSerialPort, getName());
            dataCheckThread = new DataCheckThread();
            dataCheckThread.start();
            while (running) {
                try {
                    if (inputStream == null) {
                        dataCheckThread.stopCheck();
                        return;
                    }
                    // A return of -1 is skipped and the loop goes on rather than ending.
                    int size = inputStream.read(buf);

                    if (size != -1) {
                        if (serialPortDataReadListener != null) {
                            serialPortDataReadListener.onRead(buf, size);
                            // The stamp moves only when a listener received the chunk. Chunks read
                            // while no listener is set leave it stale, so a listener set later can
                            // get a timeout at the watchdog's next check.
                            lastGetDataTime.set(System.currentTimeMillis());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    CLog.i(TAG, "%s IOException.. %s", mSerialPort, e.getCause());
                    if (serialPortDataReadListener != null) {
                        serialPortDataReadListener.onFailed("read data error", 0);
                    }
                   // Any read error ends the loop after one onFailed call, and the code after the
                   // loop then stops the watchdog.
                   break;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            CLog.d(TAG, "%s data read thread close:  %s", mSerialPort, getName());
            if(dataCheckThread != null){
                dataCheckThread.stopCheck();
            }
        }

        public void stopRead() {
            running = false;
        }
    }

    /**
     * 数据获取的超时检测,超时后会进行状态的回调
     */
    private static final long CHECKTIME = 3000;
    /**
     * Wall-clock time of the last delivered chunk, written by the reader and read by the watchdog;
     * AtomicLong gives both threads a consistent value without a lock.
     */
    private AtomicLong lastGetDataTime = new AtomicLong();

    /**
     * Wakes every CHECKTIME (3000) ms. Example: the start stamp is 10000 and no data arrives; the
     * check at about 13000 finds 3000 >= 3000 and calls onFailed, and it does so again at every
     * later check until data resumes.
     */
    class DataCheckThread extends Thread {
        private boolean running;

        @Override
        public void run() {
            running = true;
            CLog.i(TAG, "超时读取检查线程开启");
            // Stamping at start makes the first check measure from thread start rather than from
            // zero.
            lastGetDataTime.set(System.currentTimeMillis());
            while (running) {
                try {
                    Thread.sleep(CHECKTIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the loop only after stopCheck has run; otherwise the code
                    // falls through to an early check.
                    if (!running) {
                        break;
                    }
                }
                CLog.i(TAG, "上次获取数据时间： " + lastGetDataTime.get());
                long now = System.currentTimeMillis();
                CLog.i(TAG, "当前检测时间 " + now);
                CLog.i(TAG, "距离上次获取数据时间 " + (now - lastGetDataTime.get()));
                // No timeout is reported while no listener is set.
                if ((now - lastGetDataTime.get()) >= CHECKTIME && serialPortDataReadListener != null) {
                    CLog.i(TAG, "串口数据读取超时");
                    serialPortDataReadListener.onFailed("read timeout", ErrorType.TIMEOUT);
                }
            }
            CLog.i(TAG, "");
        }

        /**
         * The loop ends only after the current sleep, so the thread can live up to CHECKTIME ms
         * longer and still run one last check, which can call onFailed.
         */
        public void stopCheck() {
            running = false;
        }
    }

}
