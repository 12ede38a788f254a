/*
 * Runs as a background service that turns broadcasts into USB print jobs and keeps the shared USB
 * printer list in step with the connection state. A print broadcast starts a USBPrintTask, which
 * writes the bytes by bulk transfer to connected printers from USBPrintHelper and reports through
 * printSuccess or printFailed; those post to mToastHandler, which shows a toast and may refresh
 * the device list. Connect, detach and reconnect events end either in updateUsbDevice or in direct
 * edits of the static item list, and both are mirrored into CacheArrayList. Descriptors of
 * connected printers are also uploaded as JSON on a timer thread at creation and on request.
 */
package cn.valrano.shop.usbprinter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.valrano.shop.Application;
import cn.valrano.shop.BaseChengbaoService;
import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.Constants;
import cn.valrano.shop.R;
import cn.valrano.shop.adapter.PrintDeviceAdapter;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintChengbaoService;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.utils.AliyunSDKUtils;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class USBPrintService extends BaseChengbaoService implements HttpPostUtils.CallBack {
    public  static final String ACTION_USB_POST = "action.usb.post";
    public static final String ACTION_USB_PRINT = "action.usb.print";
    public static final String DATA_NAME = "data.name";
    public static final String DATA_NO = "data.orderno";
    public static final String DATA_PRINTER_NO = "data.printerno";
    public static final String DATA_TYPE = "data.type";
    public static final String DATA_SUBORDERNUMBER = "data.suborderNumber";
    public static final String DATA_POS = "data.pos";
    public static final String DATA_TOTALPAY_ID = "data.totalpay.id";
    public static final String DATA_SILENT = "data.silent";
    public static final String DATA_CALLBACK_ACTION = "data.callback.action";
    public static final String PRINTER_SN = "printer.sn";
    public static final String PRINTER_NAME = "printer.name";
    public static final String ACTION_USB_DEVICE_ATTACHED = "com.example.ACTION_USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DEVICE_UNATTACHED = "com.example.ACTION_USB_DEVICE_UNATTACHED";
    /**
     * Public and static so other classes can read it; in this class it is set only by a permission
     * denial in mUsbReceiver.
     */
    public static boolean mHasUsbPrintDevice;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int NOTIFICATION_ID = 1;
    static final int UPDATE_USB_DEVICE = 1;
    private static final String TAG = "USBPrintService";
    /**
     * Bulk transfer timeout in milliseconds, so a stalled printer can hold the worker for up to 20
     * s per printer written.
     */
    private static final int TIMEOUT = 20000;
    /**
     * Static and filled in onCreate; the print task opens devices through it, so printing depends
     * on the service having been created.
     */
    private static UsbManager manager;
    /**
     * Static list shared by updateArrayList and the detach listener; it stays null until an update
     * finds a connection, and both readers check for that.
     */
    private static List<PrintTypeItem> usbPrintTypeItemList; // usb打印机上的设备列表(名称,别名)

    private PendingIntent mPermissionIntent;
    private HttpPostUtils mPrinterUtils;
    private Timer mPrinterTimer;
    /**
     * Handler handed to each HttpPostUtils upload; like mToastHandler, it binds to the looper of
     * the thread that constructs the service.
     */
    private Handler mHandler = new Handler();
    /**
     * Static flag written only by updateUsbDevice and read by updateArrayList and the toast
     * handler, so it reflects the last update rather than live hardware.
     */
    static boolean mIsconnection; //当前打印机是否连接

    /**
     * Receives messages from printSuccess and printFailed, which run on the AsyncTask worker, so
     * toasts and list refreshes happen on this handler's thread instead.
     */
    Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // What 0 carries the toast text under "msg"; after showing it, control falls into
                // the refresh case, so every toast also triggers the refresh check.
                case 0:
                    String message = msg.getData().getString("msg");
                    ToastUtils.showToast(getApplicationContext(), message);
                    // falls through
                case UPDATE_USB_DEVICE:
                    // Refreshes only when the last update found no connection;
                    // updateUsbDevice(false, false) then marks every listed printer offline.
                    if (!mIsconnection) {
                        updateUsbDevice(false, false);
                    }
                    break;
            }
        }
    };

    /**
     * Called on the worker after a bulk transfer that did not return -1. The fragment callback
     * fires only when one is set and the payload is over 2 bytes, so a 2-byte write never reaches
     * it; the refresh message is always sent, the toast only when not silent.
     */
    public void printSuccess(String action, int type, String id, String message, boolean isSilent, byte[] array) {
        if (mConnectinfoPrintFragmentCallback != null && array.length > 2) {
            mConnectinfoPrintFragmentCallback.sendsuccess();
        }
        mToastHandler.sendEmptyMessage(UPDATE_USB_DEVICE);

        if (!isSilent) {
            Message msg = mToastHandler.obtainMessage();
            msg.what = 0;
            Bundle data = new Bundle();
            data.putString("msg", message);
            msg.setData(data);
            mToastHandler.sendMessage(msg);
        }
    }

    /**
     * Reports a failed job: payloads longer than 2 bytes are logged remotely and sent to the
     * fragment callback, and the toast follows the same silent rule as printSuccess. No refresh
     * message is sent here, though a shown toast still runs the refresh case.
     */
    public void printFailed(String action, String message, boolean isSilent, byte[] array, boolean isPush) {
        LogUtils.w("huopu", "usb" + message);
        if (array.length > 2) {
            AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[USB打印机打印失败]" + message, 3);
        }
        if (mConnectinfoPrintFragmentCallback != null && array.length > 2) {
            mConnectinfoPrintFragmentCallback.sendfail();
        }

        if (!isSilent) {
            Message msg = mToastHandler.obtainMessage();
            msg.what = 0;
            Bundle data = new Bundle();
            data.putString("msg", message);
            msg.setData(data);
            mToastHandler.sendMessage(msg);
        }
    }

    private BroadcastReceiver myBroadcastReceiver;

    /**
     * 更新usb打印列表的打印机设备
     */
    private static void updateArrayList() {

        //设备在线时，获取usb打印机设备
        if (mIsconnection) {
            // Connected branch: the list is created lazily, then a new item for each currently
            // connected printer, keyed by its serial, is added and pushed to CacheArrayList. Every
            // call adds fresh items and leaves existing ones as they are.
            if (usbPrintTypeItemList == null) {
                usbPrintTypeItemList = new ArrayList<PrintTypeItem>();
            }
            List<USBPrintHelper.USBPrinter> usbPrinterList = USBPrintHelper.getInstance().getConnectedPrinterList();
            for (USBPrintHelper.USBPrinter usbPrinter : usbPrinterList) {
                PrintTypeItem mUsbPrintItem = new PrintTypeItem();
                mUsbPrintItem.setDevice(USBPrintHelper.getInstance().getUsbPrinterSn(usbPrinter.usbDevice));
                mUsbPrintItem.setIsconnect(true);
                mUsbPrintItem.setType(PrintDeviceAdapter.TYPE_USB_PRINT);
                usbPrintTypeItemList.add(mUsbPrintItem);
                CacheArrayList.updateDeviceList(mUsbPrintItem);
            }
            KLog.i("USBPrintService", "更新了打印机设置，此时打印机状态为已连接");
        } else {

            // Disconnected branch: each item already in the list is marked offline and, when the
            // server map holds an entry for its serial, takes that entry's title as alias before
            // being pushed to the cache.
            if (usbPrintTypeItemList != null) {
                Iterator<PrintTypeItem> iterator = usbPrintTypeItemList.iterator();
                while (iterator.hasNext()) {
                    PrintTypeItem mUsbPrintItem = iterator.next();
                    mUsbPrintItem.setIsconnect(false);
                    KLog.i("USBPrintService", "打印机不是连接状态, mUsbPrintItem.setIsconnect(false);");
                    if (CacheArrayList.getmServerMap().get(mUsbPrintItem.getDevice()) != null) {
                        mUsbPrintItem.setAlias(CacheArrayList.getmServerMap().get(mUsbPrintItem.getDevice()).getTitle()); //设置打印机别名
                    }
                    CacheArrayList.updateDeviceList(mUsbPrintItem);
                }
            }


        }


    }

    /**
     * Recomputes the shared flag and syncs the list. The flag is cleared first and set only when
     * the caller asks to connect and the helper reports a connection; e.g. (true, true) with no
     * printer attached returns false and marks all items offline. isFirst is only logged.
     * Synchronized so the receiver, listener and handler cannot interleave updates.
     */
    public synchronized boolean updateUsbDevice(boolean isconnect, boolean isFirst) {
        KLog.i("USBPrintService", "开始updateUsbDevice  isconnect = " + isconnect + " isFirst " + isFirst);


        mIsconnection = false;

        if (isconnect) {
            if (USBPrintHelper.getInstance().isConnected()) {
                mIsconnection = true;
            } //查找usb是否连接
        } else {
            mIsconnection = false;
        }
        updateArrayList();

        return mIsconnection;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.w(TAG, "printservice oncreate");
        // From Android 12 the mutability must be given; mutable, as the system adds the extras.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Registers mUsbReceiver for the same action that mPermissionIntent broadcasts.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerAppReceiver(mUsbReceiver, filter);
        //UsbManager
        manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        //接收广播
        IntentFilter intentFilter = new IntentFilter();
        // Only the print, post, reconnect and connect-printer actions have a branch in onReceive;
        // the other registered actions arrive and change nothing.
        intentFilter.addAction(ACTION_USB_PRINT);
        intentFilter.addAction("action.print");
        //监听USB插拔事件的广播接收者
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(ACTION_USB_POST);
        intentFilter.addAction("action.disconnect.print");
        intentFilter.addAction("action.resconnect.print");
        intentFilter.addAction("action.delete.print");
        intentFilter.addAction(Application.CONNECT_PRINTER_ACTION);
        myBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                // Both print action names are accepted, but the job runs only when DATA_NAME is
                // "USBPrint" or "Print"; a missing name drops it silently. Defaults: type 3,
                // silent true, isPush false, printerName empty.
                if (ACTION_USB_PRINT.equals(action) || "action.print".equals(action)) {
                    KLog.i("USBPrintService", "usb 打印指令");
                    byte[] pos = intent.getByteArrayExtra(DATA_POS);
                    int type = intent.getIntExtra(DATA_TYPE, 3);
                    String id = intent.getStringExtra(DATA_TOTALPAY_ID);
                    String callbackAction = intent.getStringExtra(DATA_CALLBACK_ACTION);
                    boolean silent = intent.getBooleanExtra(DATA_SILENT, true);
                    boolean isPush = intent.getBooleanExtra("action.push.print", false);
                    String name = intent.getStringExtra(DATA_NAME);
                    String order_no = intent.getStringExtra(DATA_NO);
                    String printer_no = intent.getStringExtra(DATA_PRINTER_NO);
                    String suborder_number = intent.getStringExtra(DATA_SUBORDERNUMBER);
                    String sn = intent.getStringExtra(PRINTER_SN);
                    String printerName = intent.getStringExtra(PRINTER_NAME);
                    if (printerName == null) printerName = "";
                    if (name != null && (name.equals("USBPrint") || name.equals("Print"))) {
                        // execute() queues the task on AsyncTask's serial executor, so jobs reach
                        // the printers one at a time in arrival order.
                        new USBPrintTask(type, id, callbackAction, silent, order_no, printerName, printer_no, sn, suborder_number, isPush).execute(pos);
                    }
                } else if (ACTION_USB_POST.equals(intent.getAction())) {
                    KLog.i("USBPrintService", "ACTION_USB_POST");
                    postUsbPrinterInfo();
                } else if ("action.resconnect.print".equals(action)) {
                    String deviceType = intent.getStringExtra("print.type");
                    String deviceName = intent.getStringExtra("alias");
                    String isShow = intent.getStringExtra("print.show.dialog");
                    boolean isconnect = false;
                    int showDialog = 0;
                    // The dialog callbacks fire only when "print.show.dialog" is exactly the
                    // string "true"; any other or missing value leaves showDialog at 0.
                    if (!TextUtils.isEmpty(isShow) && isShow.equals("true")) {
                        showDialog = 1;
                    }
                    if (deviceName == null) {
                        deviceName = "";
                    }
                    // Only USB reconnect requests are handled; a failed reconnect always shows the
                    // alias toast, while the fragment callback reports the outcome only when the
                    // dialog was asked for.
                    if (deviceType != null && deviceType.equals("USBPrint")) {
                        isconnect = updateUsbDevice(true, true);
                        if (!isconnect) {
                            showToast(deviceName);
                        }
                        if (isconnect) {
                            if (mConnectinfoPrintFragmentCallback != null && showDialog != 0) {
                                mConnectinfoPrintFragmentCallback.reconnectsuccess();
                            }
                        } else {
                            if (mConnectinfoPrintFragmentCallback != null && showDialog != 0) {
                                mConnectinfoPrintFragmentCallback.reconnectfail();
                            }
                        }
                    }
                } else if (Application.CONNECT_PRINTER_ACTION.equals(action)){                               // 有usb插入，重新获取usb打印机
                    //设备在线时，获取usb打印机设备
                    if (USBPrintHelper.getInstance().isConnected()) {
                        // A connected helper needs only the flag and list refreshed here; in the
                        // else branch no refresh happens, only linkedUsb is called.
                        updateUsbDevice(true, true);
                    } else {
                        //未连接的usb打印机
                        USBPrintHelper.getInstance().linkedUsb();
                    }
                }
            }
        };
        registerAppReceiver(myBroadcastReceiver, intentFilter);

        // Helper callbacks keep the list in step with the hardware: a connect runs the full
        // update, a failure is only logged, and a detach edits the matching item directly.
        USBPrintHelper.getInstance().registerPrinterConnectedListener(new USBPrintHelper.OnUsbDevicesConnectedListener() {
            @Override
            public void onFailed(String serialNumber) {
                KLog.e("USBPrintService", "打印机连接失败\n" + serialNumber);
            }

            @Override
            public void onConnected(String sn) {
                KLog.i("USBPrintService", "CONNECT_PRINTER_ACTION");
                updateUsbDevice(true, true);
            }

            @Override
            public void onDeviceDetached(String serialNumber) {
                KLog.i("USBPrintService", "ACTION_USB_DEVICE_DETACHED");
                // 更新设备列表; none yet while no connection has been reported
                if (usbPrintTypeItemList == null) {
                    return;
                }
                Iterator<PrintTypeItem> iterator = usbPrintTypeItemList.iterator();
                while (iterator.hasNext()) {
                    PrintTypeItem mUsbPrintItem = iterator.next();
                    // The break stops the scan at the first item whose serial matches the detached
                    // one.
                    if (mUsbPrintItem.getDevice().equals(serialNumber)) {
                        mUsbPrintItem.setIsconnect(false);
                        KLog.i("USBPrintService", "打印机不是连接状态, mUsbPrintItem.setIsconnect(false);");
                        if (CacheArrayList.getmServerMap().get(mUsbPrintItem.getDevice()) != null) {
                            mUsbPrintItem.setAlias(CacheArrayList.getmServerMap().get(mUsbPrintItem.getDevice()).getTitle()); //设置打印机别名
                        }
                        CacheArrayList.updateDeviceList(mUsbPrintItem);
                        break;
                    }
                }
            }
        });
        // Uploads printer descriptors once at creation, after the listener is in place.
        postUsbPrinterInfo(); //上传USB_ID
    }


    /**
     * Android 13 and later require an export flag for receivers registered at runtime;
     * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, while older versions take the plain
     * call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The upload's timeout, failure and response callbacks are empty, so the post's outcome does
     * not affect the service.
     */
    @Override
    public void setPostTimeoutResponse(String url) {

    }

    @Override
    public void setPostFailedResponse(String url) {

    }

    @Override
    public void setPostResponseData(String response) {

    }


    /**
     * Timer job for one upload: it builds and starts an HttpPostUtils post of the JSON to the
     * unknown-printers URL, with this service as callback. A null payload leaves mPrinter null.
     */
    class PrinterTask extends TimerTask {
        private String mPrinter;


        PrinterTask(String printer) {
            if (printer != null) {
                mPrinter = printer;
            }
        }


        @Override
        public void run() {
            mPrinterUtils = new HttpPostUtils(getApplicationContext(),
                    USBPrintService.this, Constants.UNKNOWN_PRINTERS_URL, mHandler, mPrinter);
            mPrinterUtils.start();
        }
    }


    /**
     * One print job: the fields hold the broadcast's metadata, used only for reporting after the
     * write, and the bytes arrive as the first execute() argument.
     */
    public class USBPrintTask extends AsyncTask<byte[], Integer, String> {
        private int type;
        private String totalpayId;
        private String backAction;
        private boolean isSilent;
        private String order_no;
        private String printerName;
        private String printer_no;
        private String suborder_number;
        private boolean isPush;
        private String sn;

        public USBPrintTask() {
            super();
        }

        public USBPrintTask(int type, String id, String action, boolean silent,
                            String no, String name, String printerno, String sn, String suborder_number, boolean isPush) {
            super();
            this.type = type;
            this.totalpayId = id;
            this.backAction = action;
            this.isSilent = silent;
            this.order_no = no;
            this.printerName = name;
            this.printer_no = printerno;
            this.suborder_number = suborder_number;
            this.isPush = isPush;
            this.sn = sn;
        }

        /**
         * Waits only when the Bluetooth print service reports a connection, so USB-only setups
         * write at once; e.g. sleep(2000) with Bluetooth up adds 2 s before the write.
         */
        private void sleep(int n) throws InterruptedException{
            if(BluetoothPrintChengbaoService.isConnected()){
                Thread.sleep(n);
            }
        }

        @Override
        protected synchronized String doInBackground(byte[]... array) {
            byte[] arrayByte = array[0];
            try {
                sleep(2000);
            } catch (InterruptedException e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
            KLog.i("USBPrintService", "到这里打印机应该可以正常打印了 \n" + arrayByte);
            // With no connected printer the job fails at once; otherwise the printers are written
            // one after another, and a job can report success or failure once for each printer it
            // writes to.
            if (USBPrintHelper.getInstance().hasUsbConnected()) {
                List<USBPrintHelper.USBPrinter> usbPrinterList = USBPrintHelper.getInstance().getConnectedPrinterList();
                for (int index = 0; index < usbPrinterList.size(); index++) {
                    KLog.i("USBPrintService", "调print方法，送数据去打印机打印");
                    USBPrintHelper.USBPrinter usbPrinter = usbPrinterList.get(index);
                    UsbDevice device = usbPrinter.usbDevice;
                    // The data goes to every connected printer with a matching serial, or to every
                    // one when the job names none (as the screens' test page); if none matches,
                    // neither success nor failure is reported.
                    if (sn == null || sn.equals(USBPrintHelper.getInstance().getUsbPrinterSn(device)))
                        print(device, arrayByte);
                }
                // Returns null on every path; results go out through printSuccess and printFailed,
                // not onPostExecute.
                return null;
            } else {
                printFailed(backAction, printerName + "打印失败！无法连接到打印机", isSilent, arrayByte, isPush);
                return null;

            }

        }

        /**
         * Writes through interface 0 only: open the device, claim the interface, pick the bulk OUT
         * endpoint and send the whole buffer in one transfer. Each attempt reports exactly one
         * outcome: no interface, claim refused, no OUT endpoint, or the transfer result.
         */
        private void print(UsbDevice device, byte[] arrayByte) {

            UsbInterface usbInterface = device.getInterface(0);
            if (usbInterface != null) {
                KLog.i("USBPrintService", "Interface0 ！=null");
                UsbDeviceConnection connection = manager.openDevice(device);

                // Forcing the claim lets Android detach a kernel driver bound to the interface so
                // this connection can take it.
                boolean forceClaim = true;

                if (connection.claimInterface(usbInterface, forceClaim)) {
                    KLog.i("USBPrintService", "connection.claimInterface(intf, forceClaim) == true");

                    UsbEndpoint endIn = null;
                    UsbEndpoint endOut = null;
                    // If several bulk endpoints share a direction the last one found wins, and any
                    // bulk endpoint that is not OUT counts as IN.
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint end = usbInterface.getEndpoint(i);
                        /*Find the Bulk transfer endpoint IN and OUT*/
                        if (end.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (end.getDirection() == UsbConstants.USB_DIR_OUT) {
                                endOut = end;
                            } else {
                                endIn = end;
                            }
                        }
                    }
                    if (endOut != null) {
                        KLog.i("USBPrintService", "endOut !=null ");
                        // bulkTransfer returns the byte count or a negative value; only -1 counts
                        // as failure here, so 120 bytes that go through return 120 and report
                        // success.
                        int i = connection.bulkTransfer(endOut, arrayByte, arrayByte.length, TIMEOUT);
                        KLog.i("USBPrintService", "USB打印机打印反馈结果: " + i);
                        if (i != -1) {
                            printSuccess(backAction, type, totalpayId, getString(R.string.print_success), isSilent, arrayByte);
                            // The print_result broadcast goes out only for jobs carrying an order
                            // number, with the printer and sub-order numbers alongside.
                            if (order_no != null) {
                                Intent intent = new Intent("print_result");
                                intent.putExtra(DATA_NO, order_no);
                                intent.putExtra(DATA_PRINTER_NO, printer_no);
                                intent.putExtra(DATA_SUBORDERNUMBER, suborder_number);
                                sendBroadcast(intent);
                            }
                            Log.d(TAG, "usb print success");
                        } else {
                            printFailed(backAction, "不支持的USB打印设备！", isSilent, arrayByte, isPush);
                            Log.d(TAG, "usb print failed");
                            connection.releaseInterface(usbInterface);
                        }
                    } else {
                        printFailed(backAction, "不支持的USB打印设备！", isSilent, arrayByte, isPush);
                        Log.d(TAG, "usb print no support");
                        connection.releaseInterface(usbInterface);
                    }
                    if (endIn != null) {
                        usbInterface.getEndpoint(0);
                    }
                    // The connection is closed on every path after a successful claim, success
                    // included.
                    connection.close();
                } else {
                    printFailed(backAction, "打印机无法独占使用！", isSilent, arrayByte, isPush);
                    connection.close();
                }
            } else {
                printFailed(backAction, "找不到USB打印机！", isSilent, arrayByte, isPush);
            }
        }
    }


    /**
     * 上传usb打印机信息
     */

    private void postUsbPrinterInfo() {

        // Builds one map per connected printer, read from interface 0: VID and PID as decimal
        // strings, interface class, subclass and protocol, and the helper's serial as ProductName;
        // e.g. vendor id 1234 becomes "VID":"1234".
        List<HashMap> mlist = new ArrayList<>();
        try {
            if (USBPrintHelper.getInstance().hasUsbConnected()) {
                List<USBPrintHelper.USBPrinter> usbPrinterList = USBPrintHelper.getInstance().getConnectedPrinterList();
                for (int index = 0; index < usbPrinterList.size(); index++) { //设备

                    HashMap<String, String> deviceInfo = new HashMap<>();
                    UsbDevice device = usbPrinterList.get(index).usbDevice;
                    int vid = device.getVendorId();
                    deviceInfo.put("VID", vid + "");

                    int pid = device.getProductId();
                    deviceInfo.put("PID", pid + "");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        deviceInfo.put("Class", device.getInterface(0).getInterfaceClass() + "");
                        deviceInfo.put("ProductName", USBPrintHelper.getInstance().getUsbPrinterSn(device));
                        // Overwritten for each printer, so with several connected it keeps the
                        // last one as "[USB:serial]".
                        Application.USBPrintNumber = "[USB:" + USBPrintHelper.getInstance().getUsbPrinterSn(device) + "]";
                    }
                    deviceInfo.put("Protocol", device.getInterface(0).getInterfaceProtocol() + "");
                    deviceInfo.put("Subclass", device.getInterface(0).getInterfaceSubclass() + "");
                    mlist.add(deviceInfo);
                }
            }

            // Nothing is sent when no printer is connected; otherwise the body is
            // {"devices":[...]} handed to the timer.
            if (!mlist.isEmpty()) {
                HashMap<String, List<HashMap>> mHashMap = new HashMap();
                mHashMap.put("devices", mlist);
                String json = JsonUtils.beanToJson(mHashMap);
                LogUtils.w(TAG, "上传usb打印机信息：" + json);

                startTimer(json);
            }


        } catch (Exception e) {
            // Any exception while reading descriptors or serialising is reported to Bugly and
            // skips the upload.
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }


    }

    /**
     * usb打印机相关信息发送到服务器
     */

    public void startTimer(String usb) {
        // Cancelling the old timer drops an upload that has not yet run, so only the latest
        // payload is pending; delay 0 runs it at once on the timer's own thread.
        if (mPrinterTimer != null) {
            mPrinterTimer.cancel();
        }
        mPrinterTimer = new Timer();
        mPrinterTimer.schedule(new PrinterTask(usb), 0);
    }

    /**
     * Handles only the USB permission result: a grant is just logged, a denial sets
     * mHasUsbPrintDevice.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            System.out.println("permission ok for device " + device);
                        }
                    } else {
                        System.out.println("permission denied for device " + device);
                        mHasUsbPrintDevice = true;
                    }
                }
            }
        }
    };

    /**
     * Posts to the main looper so it can be called from any thread; the toast text starts with the
     * alias given.
     */
    public void showToast(final String alias) {
        LogUtils.w("pipa","USB");
        new Handler(Looper.getMainLooper()).post(
                () -> {
                    ToastUtils.showToast(getApplicationContext(), alias + "打印机无法连接，请检查设置项或重启USB打印机");
                });
    }

    @Override
    protected String getServiceDesc() {
        return "USB打印服务正在运行";
    }

}
