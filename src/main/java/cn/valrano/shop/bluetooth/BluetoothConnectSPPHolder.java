package cn.valrano.shop.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import cn.valrano.shop.utils.StringUtil;

import com.socks.library.KLog;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Classic Bluetooth serial link over an RFCOMM socket. Connect and write run on io threads and
 * report on the main thread; reads run on their own thread and call the listener there.
 */
public class BluetoothConnectSPPHolder {
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    private BluetoothServerSocket bluetoothServerSocket;
    private ReadDataThread readDataThread;

    private OutputStream outputStream;
    private InputStream inputStream;

    private static final String TAG = "BluetoothConnectHolder: ";

    public BluetoothConnectSPPHolder(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }


    @SuppressLint("CheckResult")
    public void connect(BluetoothConnectListener listener) {
        if (bluetoothDevice == null) {
            if (listener != null) {
                listener.onResult(false,"");
            }
            return;
        }
        // Standard Serial Port Profile UUID.
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // socket.connect() blocks, so it runs off the main thread. Any exception reports false,
        // and the fields are set only after a successful connect.
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            boolean isSuccess = false;
            BluetoothSocket bluetoothSocket = null;
            try {
                KLog.i(TAG,"开始连接蓝牙设备 "+bluetoothDevice.getName());
                bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                bluetoothSocket.connect();
                this.bluetoothSocket = bluetoothSocket;
                this.outputStream = bluetoothSocket.getOutputStream();
                this.inputStream = bluetoothSocket.getInputStream();
                KLog.i(TAG,"蓝牙设备连接成功 "+bluetoothDevice.getName());
                isSuccess = true;
            }catch (Exception e) {
                e.printStackTrace();
                // A socket that failed to connect is closed, so its resources are released.
                if (bluetoothSocket != null) {
                    try {
                        bluetoothSocket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
            }finally {
                // finally guarantees exactly one result per call.
                emitter.onNext(isSuccess);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((isConnectSuccess)->{
            if (listener != null) {
                listener.onResult(isConnectSuccess,"");
            }
        });
    }

    @SuppressLint("CheckResult")
    public void writeData(byte[] data, WriteDataListener listener) {
        KLog.i(TAG,"写入数据： "+StringUtil.bytesToHexString(data));
        // No stream means no successful connect, so fail at once on the caller's thread.
        if (outputStream != null) {
            AtomicBoolean isWriteSuccess = new AtomicBoolean(false);
            Observable.create((ObservableOnSubscribe<AtomicBoolean>) emitter -> {
                try {
                    outputStream.write(data);
                    outputStream.flush();
                    isWriteSuccess.set(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    isWriteSuccess.set(false);
                }finally {
                    emitter.onNext(isWriteSuccess);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((isSuccess)->{
                if (listener != null) {
                    listener.onResult(isSuccess.get(),"");
                }
            });
        }else {
            if (listener != null) {
                listener.onResult(false,"蓝牙连接异常");
            }
        }
    }


    /**
     * Stops the read loop before closing the socket. Closing also makes a blocked read() throw,
     * which ends the thread.
     */
    public void close() {
        if (readDataThread != null) {
            readDataThread.stopRead();
            readDataThread = null;
        }

        if (bluetoothSocket != null) {
            // 关闭socket连接之后会自动关闭输入输出流
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void readData(ReadDataListener listener) {
        if (inputStream == null) {
            listener.onFailed("蓝牙设备未连接",0);
            return;
        }
        // The same 64-byte buffer is reused for every read. Only the first len bytes are valid,
        // and the listener must copy anything it keeps before the next read overwrites it.
        readDataThread = new ReadDataThread(new byte[64],listener);
        readDataThread.start();
    }

    class ReadDataThread extends Thread {

        private byte[] buffer;
        private boolean running;
        private ReadDataListener listener;

        public ReadDataThread(byte[] buffer,ReadDataListener listener) {
            this.listener = listener;
            this.buffer = buffer;
            this.running = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                while (running) {
                    if (inputStream != null) {
                        int len = inputStream.read(buffer);
                        // End of stream: the link is gone and every later read returns -1 at once.
                        if (len == -1) {
                            break;
                        }
                        if (len != -1 && listener != null) {
                            listener.onRead(buffer,len);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only clears the flag. A thread blocked in read() exits when the socket closes.
         */
        public void stopRead() {
            running = false;
        }
    }
}
