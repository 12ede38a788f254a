/*
 * Keeps one RFCOMM serial socket open to a paired Bluetooth printer and writes raw print bytes to
 * it. A broadcast receiver registered in onCreate turns adapter changes and the app's connect,
 * reconnect, delete and print actions into calls to connectBluetoothDevice, disconnect and send.
 * The socket, stream, connection flag and connectIdle guard are static, so every instance shares
 * them. connectBluetoothDevice allows one attempt at a time and runs the blocking connect loop on
 * a new thread. Each status change goes through updateBluetoothViewStatus, which notifies the
 * static CallBack, broadcasts "printer_link_status" and stores the value.
 */
package cn.valrano.shop.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.valrano.shop.Application;
import cn.valrano.shop.BaseChengbaoService;
import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.R;
import cn.valrano.shop.adapter.PrintDeviceAdapter;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.utils.AliyunSDKUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrintChengbaoService extends BaseChengbaoService {
    private final String TAG = "BluetoothPrintChengbaoService";
    public static final String ACTION_BLUETOOTH_PRINT = "action.bluetooth.print";
    public static String UPDATE_ACTION = "bluetoothprint.update";
    /**
     * Written only by updateBluetoothViewStatus, so it always holds whichever of the four
     * constants below was reported last.
     */
    public static int BT_CONNECTED_STATUS = 1;//1：未连接，2：连接中，3：已连接，4：连接失败
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // 串口服务(SPP)的UUID
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 获得默认的蓝牙适配器
    /**
     * Static with the stream and flag below: connect replaces them, disconnect closes and nulls
     * them, and send writes through them.
     */
    private static BluetoothSocket mBluetoothSocket; // 获得一个BluetoothSocket
    private static OutputStream mOutputStream; // 输出流
    /**
     * Cleared and refilled from the adapter's bonded set on every connectBluetoothDevice call,
     * then read by the worker thread that call starts.
     */
    private ArrayList<BluetoothDevice> mBondDevices = new ArrayList<BluetoothDevice>();//已配对的蓝牙设备集合
    private static boolean mIsConnection = false; // 是否连接上蓝牙设备
    /**
     * True while no connect attempt is running. connectBluetoothDevice sets it false on entry and
     * sets it back on every exit path, including the end of its worker thread.
     */
    static boolean connectIdle = true;
    public FileOutputStyle mFileOutputStyle;//数据类型class

    /**
     * Status codes passed to updateBluetoothViewStatus, and from there to the callback and the
     * "printer_link_status" broadcast.
     */
    final int UNCONNECTED = 0x01;
    final int CONNECTING = 0x02;
    final int CONNECTED = 0x03;
    final int CONNECTED_FAIL = 0x04;
    /**
     * Static listener, so it reaches the screen that registered it from any instance. When it is
     * null, only the broadcast reports status.
     */
    static CallBack mCallBack; //回调接口
    /**
     * One reusable record of the current printer. It is created lazily by the connect thread or
     * the delete action, and disconnect marks it as not connected.
     */
    PrintTypeItem mBluetoothPrintItem = null;


    /***
     * 蓝牙连接状态回调
     * 在BluetoothPrinterActivity中setCallBack(this)
     * 当蓝牙连接状态改变的时候，由updateBluetoothViewStatus()方法调用
     */
    public interface CallBack {
        void updateBluetoothConnectionView(int value);
    }

    /**
     * Replaces the listener. Passing null, as the activity does when destroyed, stops callbacks
     * but not the status broadcast.
     */
    public static void setCallBack(CallBack callBack) {
        mCallBack = callBack;
        LogUtils.w("BluetoothPrintChengbaoService", "setCallBack mCallback:" + mCallBack);
    }


    /**
     * Reads the shared flag, which connect and the worker thread set and disconnect clears.
     */
    public static boolean isConnected() {
        return mIsConnection;
    }


    /**
     * Builds one filter covering every action the receiver handles, so adding a new action needs
     * both a line here and a branch in onReceive.
     */
    private void initIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // 搜索设备时，取得设备的MAC地址
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        //蓝牙设备状态改变
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //蓝牙设备配对状态
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        //蓝牙打印机连接状态改变
        intentFilter.addAction(UPDATE_ACTION);
        //打印
        intentFilter.addAction(ACTION_BLUETOOTH_PRINT);
        intentFilter.addAction("action.print");

        //断开蓝牙打印机
        intentFilter.addAction("action.disconnect.print");
        //断开重连蓝牙打印机
        intentFilter.addAction("action.resconnect.print");

        //删除蓝牙打印机
        intentFilter.addAction("action.delete.print");
        //连接打印机
        intentFilter.addAction(Application.CONNECT_PRINTER_ACTION);
        // From API 33 a runtime receiver must declare its export state. RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No Bluetooth hardware: every action, printing included, is ignored.
            if (mBluetoothAdapter == null) {
                return;
            }

            // All three system actions lead to a fresh read of the adapter state. In intermediate
            // states such as turning on or off, nothing is done. The alias "STATE_ON" makes
            // showToast stay silent on this automatic reconnect.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) || BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    mIsConnection = false;
                    disconnect();
                    updateBluetoothViewStatus(UNCONNECTED);
                } else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    connectBluetoothDevice(false, false, "STATE_ON", true);
                }
            } else if (UPDATE_ACTION.equals(action)) {
                // "new" sets isfirst, so every bonded device is tried. On success the setup bytes
                // are sent and "add.new.printer" is broadcast. Any other type only reconnects
                // printers already in the server map.
                String devicetype = intent.getStringExtra("type");
                if (devicetype != null && devicetype.equals("new")) {
                    connectBluetoothDevice(false, true, "", true);
                } else {
                    connectBluetoothDevice(false, false, "", true);
                }
            } else if (ACTION_BLUETOOTH_PRINT.equals(action)) {//蓝牙打印机打印
                Log.w("huopu", "蓝牙接受空指令");
                // The job is forwarded only when bytes are present and the name is "BluePrint" or
                // "Print". Missing silent defaults to true, which means no toast.
                byte[] opsData = intent.getByteArrayExtra("data.pos");
                boolean silentmode = intent.getBooleanExtra("data.silent", true);
                boolean push = intent.getBooleanExtra("action.push.print", false);
                String type = intent.getStringExtra("data.name");
                String orderno = intent.getStringExtra("data.orderno");
                String printerno = intent.getStringExtra("data.printerno");
                String suborderNumber = intent.getStringExtra("data.suborderNumber");
                String devicename = intent.getStringExtra("printer.name");
                devicename = devicename == null ? "" : devicename;
                if (opsData != null && type != null) {
                    if (type.equals("BluePrint") || type.equals("Print")) {
                        send(opsData, silentmode, orderno, devicename, printerno, suborderNumber, push);
                    }
                }
            } else if ("action.print".equals(action)) {
                // Same handling as the branch above, except push is always false.
                byte[] opsData = intent.getByteArrayExtra("data.pos");
                boolean silentmode = intent.getBooleanExtra("data.silent", true);
                String type = intent.getStringExtra("data.name");
                String orderno = intent.getStringExtra("data.orderno");
                String printerno = intent.getStringExtra("data.printerno");
                String suborderNumber = intent.getStringExtra("data.suborderNumber");
                String devicename = intent.getStringExtra("printer.name");
                devicename = devicename == null ? "" : devicename;
                if (opsData != null && type != null) {
                    if (type.equals("BluePrint") || type.equals("Print")) {
                        send(opsData, silentmode, orderno, devicename, printerno, suborderNumber, false);
                    }
                }
            } else if ("action.resconnect.print".equals(action)) {
                // showcallback is true here, so the fragment callback learns the outcome. The
                // alias is the name shown in the failure toast.
                String type = intent.getStringExtra("print.type");
                String device = intent.getStringExtra("alias");
                device = device == null ? "" : device;
                if (type != null && type.equals("BluePrint")) {
                    connectBluetoothDevice(true, false, device, true);

                }
            } else if (Application.CONNECT_PRINTER_ACTION.equals(action)) {
                LogUtils.w("pzh", "A");
                // isconnect false: a failed attempt from this action shows no toast.
                connectBluetoothDevice(false, false, "", false);

            } else if ("action.delete.print".equals(action)) {
                // The record is rebuilt from the extras first. That way disconnect marks this
                // printer as not connected in the device list before it is removed from both
                // cached lists.
                String type = intent.getStringExtra("print.type");
                String device = intent.getStringExtra("alias");
                String printdevice = intent.getStringExtra("device");
                if (type != null && type.equals("BluePrint")) {
                    if (mBluetoothPrintItem == null) {
                        mBluetoothPrintItem = new PrintTypeItem();
                    }
                    mBluetoothPrintItem.setType(PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT);
                    mBluetoothPrintItem.setDevice(printdevice);
                    mBluetoothPrintItem.setAlias(device);
                    disconnect();
                    CacheArrayList.removeConnectedList(mBluetoothPrintItem);
                    CacheArrayList.removeDisconnectedList(mBluetoothPrintItem);
                }
            }
        }
    };

    /**
     * showcallback reports the result to mConnectinfoPrintFragmentCallback. isfirst tries every
     * bonded device and sends setup bytes. alias names the printer in the failure toast. isconnect
     * allows that toast, which also needs isfirst to be false.
     */
    public void connectBluetoothDevice(boolean showcallback, final boolean isfirst, final String alias, final boolean isconnect) {

        LogUtils.w(TAG, "connectBluetoothDevice .connectIdle:" + connectIdle);
        // While another attempt runs, a second request only re-reports CONNECTING and is dropped.
        // It is not queued.
        if (!connectIdle) {
            updateBluetoothViewStatus(CONNECTING);
        }
        if (!connectIdle) {
            return;
        }
        connectIdle = false;

        mBondDevices.clear();
        if (mBluetoothAdapter != null) {
            // Adapter off: the guard is released and no status is reported.
            if (!mBluetoothAdapter.isEnabled()) {
                connectIdle = true;
                return;
            }
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();

            LogUtils.w(TAG, "devices.length:" + devices.size());
            for (BluetoothDevice device : devices) {
                if (!mBondDevices.contains(device)) {
                    mBondDevices.add(device);
                    LogUtils.w(TAG, "bluetoothDevice name:" + device.getName());
                }
            }
        }
        // No adapter or no bonded devices: state is torn down and reported as unconnected on the
        // calling thread, with no worker started.
        if (mBluetoothAdapter == null || mBondDevices.size() == 0) {
            mIsConnection = false;
            disconnect();
            updateBluetoothViewStatus(UNCONNECTED);
            if (!isfirst && isconnect) {
                showToast(alias);
            }
            connectIdle = true;
            return;
        }
        // Socket connect blocks, so the attempt runs off the caller's thread. Status updates and
        // toasts from here therefore come from this worker.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mBondDevices.size() > 0) {
                    updateBluetoothViewStatus(CONNECTING);
                    for (BluetoothDevice device : mBondDevices) {
                        LogUtils.w(TAG, "Bluetoothdevice name:" + device.getName());

                        // When reconnecting, a device is skipped unless its name is a key in the
                        // server map. Only saved printers are tried.
                        if (!isfirst) {
                            if (CacheArrayList.getmServerMap().get(device.getName()) == null) {

                                continue;
                            }
                        }

                        // connect returns true at once when mIsConnection is already set. In that
                        // case the first device that passes the filter is recorded as connected
                        // without opening a new socket.
                        boolean connected = connect(device);
                        LogUtils.w(TAG, "isconnect:" + connected);

                        if (connected) {
                            mIsConnection = true;
                            if (isfirst) {
                                // The setup bytes from setOutputStream(1, name) are written before
                                // the broadcast, so listeners hear of the new printer only after
                                // it has been sent them.
                                if (mFileOutputStyle == null) {
                                    mFileOutputStyle = FileOutputStyle.getInstance(getApplicationContext());
                                }
                                sendConnect(mFileOutputStyle.setOutputStream(1, device.getName()));
                                Intent intent = new Intent("add.new.printer");
                                intent.putExtra("print.sn", device.getName());
                                intent.putExtra("print.type", "bluetooth");
                                sendBroadcast(intent);
                            }
                            // The record gets the device name, the connected flag and, when the
                            // server map has an entry, its title as alias. It is then pushed into
                            // the cached device list. The break keeps the first success.
                            if (mBluetoothPrintItem == null) {
                                mBluetoothPrintItem = new PrintTypeItem();
                            }
                            mBluetoothPrintItem.setType(PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT);
                            mBluetoothPrintItem.setDevice(device.getName());
                            mBluetoothPrintItem.setIsconnect(true);
                            if (CacheArrayList.getmServerMap().get(device.getName()) != null) {
                                mBluetoothPrintItem.setAlias(CacheArrayList.getmServerMap().get(device.getName()).getTitle());
                            }
                            CacheArrayList.updateDeviceList(mBluetoothPrintItem);
                            break;
                        }
                    }
                }

                // The shared flag is checked rather than a local result, so a connection that
                // existed before this call also counts as success.
                if (mIsConnection) {
                    updateBluetoothViewStatus(CONNECTED);

                } else {
                    if (!isfirst && isconnect) {
                        showToast(alias);
                    }
                    updateBluetoothViewStatus(CONNECTED_FAIL);
                }
                if (showcallback) {
                    if (mIsConnection && mConnectinfoPrintFragmentCallback != null) {
                        mConnectinfoPrintFragmentCallback.reconnectsuccess();
                    } else if (!mIsConnection && mConnectinfoPrintFragmentCallback != null) {
                        mConnectinfoPrintFragmentCallback.reconnectfail();
                    }
                }
                // Released last, after all status and callback reporting, so no new attempt can
                // start while results are still being delivered.
                connectIdle = true;
            }
        }).start();

    }

    /**
     * 连接蓝牙设备
     */
    public synchronized boolean connect(BluetoothDevice bluetoothDevice) {
        // The method is synchronized on the service, so two connects cannot interleave on the
        // shared socket fields. An ongoing discovery is cancelled first because discovery slows a
        // Bluetooth connect.
        if (mBluetoothAdapter.isDiscovering()) {
            System.out.println("关闭适配器！");
            // 关闭适配器
            mBluetoothAdapter.cancelDiscovery();
        }
        LogUtils.w("BluetoothPrinterActivity", "mIsConnection before:" + mIsConnection);
        // A new socket is opened only when not already connected. On success it publishes the
        // stream, sets Application.BluePrintNumber to "[BT:<name>]" and raises the flag.
        if (!mIsConnection) {
            try {
                // 获取该蓝牙设备下的RFCOMM协议的BluetoothSocket
                mBluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                mBluetoothSocket.connect();
                // 获得输出流
                mOutputStream = mBluetoothSocket.getOutputStream();
                Application.BluePrintNumber = "[BT:" + bluetoothDevice.getName() + "]";
                mIsConnection = true;

            } catch (Exception e) {
                // On failure: log at level 3, report to Bugly, close the half-open socket and
                // return false, leaving mIsConnection unchanged.
                AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[蓝牙打印机连接失败]" + bluetoothDevice.getName() + "|" + e.toString(), 3);
                CrashReport.postCatchedException(e);
                e.printStackTrace();
                try {
                    if (mBluetoothSocket != null) mBluetoothSocket.close();
                } catch (IOException closeFailed) {
                    closeFailed.printStackTrace();
                }
                LogUtils.w("BluetoothPrinterActivity", "Bluetoothdevice name return false");
                return false;
            }
            LogUtils.w("BluetoothPrinterActivity", "Bluetoothdevice name return true:" + bluetoothDevice.getName());
            AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[蓝牙打印机连接成功]" + bluetoothDevice.getName(), 2);
            return true;
        }
        return true;

    }

    /**
     * 断开蓝牙设备间的连接
     */
    public void disconnect() {
        // Releases the socket and stream, nulls both and marks the current record as disconnected
        // in the cached list. An IOException skips the remaining steps in the try, but the flag is
        // still cleared at the end.
        System.out.println("断开蓝牙设备连接");
        try {
            // blueSocket关闭则对应的输入输出流自动关闭
            if (mBluetoothSocket != null) {
                mBluetoothSocket.close();
                mBluetoothSocket = null;
            }
            // 关闭输出流
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }

            if (mBluetoothPrintItem != null) {
                mBluetoothPrintItem.setIsconnect(false);
                CacheArrayList.updateDeviceList(mBluetoothPrintItem);
            }

        } catch (IOException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
        mIsConnection = false;
    }


    /**
     * Returns null, so the service cannot be bound and is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The receiver is registered before super.onCreate runs.
        initIntentFilter();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The connection is dropped before unregistering, so the cached list shows the printer as
        // disconnected once the service stops.
        disconnect();
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 发送数据
     */
    public void send(byte[] opsData, boolean silentmode, String orderno, String devicename, String printerNo, String subOrderNo, boolean push) {
        // The whole array is written in one call. On success: a toast unless silent, a
        // "print_result" broadcast only when an order number is given, and sendsuccess. Payloads
        // of two bytes or fewer are left out of the callbacks and failure logging.
        if (mIsConnection) {
            System.out.println("开始打印！！");
            try {
                mOutputStream.write(opsData, 0, opsData.length);
                if (!silentmode) {
                    ToastUtils.showToast(this, devicename + getString(R.string.print_success));
                }
                if (orderno != null) {
                    Intent iprintstatus = new Intent("print_result");
                    iprintstatus.putExtra("data.orderno", orderno);
                    iprintstatus.putExtra("data.printerno", printerNo);
                    iprintstatus.putExtra("data.suborderNumber", subOrderNo);
                    sendBroadcast(iprintstatus);
                }
                if (mConnectinfoPrintFragmentCallback != null && opsData.length > 2) {
                    mConnectinfoPrintFragmentCallback.sendsuccess();
                }
            } catch (IOException e) {
                // A write failure is logged and reported. Then disconnect clears the flag, so
                // later jobs take the not-connected branch until a reconnect succeeds.
                if (opsData.length > 2) {
                    AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[蓝牙打印机打印失败]" + e.toString(), 3);
                }
                CrashReport.postCatchedException(e);
                if (!silentmode) {
                    ToastUtils.showToast(this, devicename + "打印失败，无法连接到打印机！");
                }

                if (mConnectinfoPrintFragmentCallback != null && opsData.length > 2) {
                    mConnectinfoPrintFragmentCallback.sendfail();
                }
                e.printStackTrace();
                disconnect();
            }
        } else {
            // Not connected: the job is dropped. There is no queue and no retry, only a log entry
            // and an optional toast.
            if (opsData.length > 2) {
                AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[蓝牙打印机打印失败]无法连接到打印机！", 3);
            }
            if (!silentmode) {
                ToastUtils.showToast(this, devicename + "打印失败，无法连接到打印机！");
            }
        }
    }

    /**
     * Writes setup bytes and swallows any exception. It is called only from the connect thread
     * after connect returned true.
     */
    public void sendConnect(byte[] bt) {
        try {
            mOutputStream.write(bt, 0, bt.length);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }

    }

    /***
     * 根据蓝牙连接状态，更新界面图标
     */
    public void updateBluetoothViewStatus(int value) {
        // This can run on the connect thread, so the callback may be invoked off the main thread.
        // The activity's implementation posts to its own handler.
        LogUtils.w(TAG, "value:" + value);
        if (mCallBack != null) {
            mCallBack.updateBluetoothConnectionView(value);
        }
        Intent intent = new Intent();
        intent.setAction("printer_link_status");
        intent.putExtra("type", "bluetooth_printer_status");
        intent.putExtra("status", value);
        sendBroadcast(intent);
        BT_CONNECTED_STATUS = value;
    }

    /**
     * "STATE_ON" marks the automatic reconnect after Bluetooth turns on, and that case shows no
     * toast. Others are posted to the main looper because callers may be on the worker thread.
     */
    public void showToast(final String alias) {
        LogUtils.w("pipa", "BLUE");
        if (alias != null && alias.equals("STATE_ON")) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), alias + "打印机无法连接，请检查设置项或重启蓝牙打印机");
            }
        });
    }

    @Override
    protected String getServiceDesc() {
        return "蓝牙打印服务正在运行";
    }
}
