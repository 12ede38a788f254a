/*
 * Finds, opens and writes to USB printers, and hands a card reader with a fixed vendor and product
 * ID to ICCardManager. Devices reach it three ways: attach broadcasts caught by the receiver from
 * registerReceiver, a full rescan through linkedUsb, or a pick by "VID:… PID:…" key. Each device
 * first goes through checkUsbPermission, which asks the system for permission and waits for the
 * reply broadcast, or else opens it at once. TaskOpen then runs openDevice on a single-thread
 * executor and adds the result to connectedPrinters. pendingOpenCount tracks how many opens are
 * still outstanding, and listeners hear onConnected on the handler thread when it reaches zero.
 */
package cn.valrano.shop.usbprinter;

import android.annotation.SuppressLint;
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
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.valrano.shop.Application;
import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.hardware.ic.ICCardManager;

import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used as a process-wide singleton through getInstance. init must run before any other method,
 * because connectedPrinters and mUsbManager stay null until then.
 */
public class USBPrintHelper {
    private static final String TAG = "USBPrintHelper: ";
    public static final String USB_REQUEST_PERMISSION_ACTION = "com.chengbao.usb";
    public static USBPrintHelper instance = new USBPrintHelper();
    /**
     * Open tasks and print tasks share this one thread, so they run strictly in submit order. Each
     * TaskOpen sleeps one second at its end, which holds back whatever is queued after it.
     */
    private ExecutorService es = Executors.newSingleThreadExecutor();
    private List<UsbDevice> deviceList;
    private Context context;
    private List<USBPrinter> connectedPrinters;
    private List<OnUsbDevicesConnectedListener> listeners;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the singleton. Delayed permission requests and every listener notification are
     * posted here.
     */
    private Handler handler = new Handler();
    private UsbManager mUsbManager;
    private boolean isConnected = false;
    /**
     * When false, only devices whose key is in CacheArrayList's server map pass the attach check
     * and getDeviceList.
     */
    private boolean enableConnectPrinter;
    /**
     * Counts the devices of the current round whose open has not finished. linkedUsb sets it, an
     * attach adds one, and TaskOpen or a denied permission takes one away; reaching zero fires
     * onConnected.
     */
    private AtomicInteger pendingOpenCount = new AtomicInteger(0);
    /**
     * Integer failure codes of the kind PrintResultCallback.onFailed takes.
     */
    public final static int PRINT_FAILED_TYPE_FAILED = 1;//	打印失败
    public final static int PRINT_FAILED_TYPE_UNSUPPORT = 2;//	打印指令不支持
    public final static int PRINT_FAILED_TYPE_CAN_NOT_CLAIM = 3;//	无法打开打印机
    public final static int PRINT_FAILED_TYPE_NOT_FOUND = 4;//	未指定打印机

    private USBPrintHelper() {
    }

    /**
     * 注册监听打印设备插拔动作的广播接收器.
     */
    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(USB_REQUEST_PERMISSION_ACTION);
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                final String action = intent.getAction();
                // The same extra name is read for attach, detach and the permission reply, since
                // the system puts the device in all three.
                final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                switch (action) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:  //监听到有USB设备插入
                        //第一步检查是否IC的是就跳过本步骤

                        /**
                         * 其他设备插入
                         */
                        if (skipNonPrinterDevice(usbDevice)) {
                            return;
                        }
                        // Outside the add-printer mode, a device that is not already saved on the
                        // server is ignored. This check runs before the count is raised, so an
                        // ignored device never holds up the round.
                        if (!enableConnectPrinter) {
                            if (!isServerUsbPrinter(usbDevice)) {
                                KLog.i(TAG, "当前插入设备不在服务端已保存的设备列表中或者当前页面不是打印机添加页面");
                                return;
                            }
                        }
                        // Raised before the permission step so that the later decrement, from
                        // TaskOpen or a denial, evens it out. For example, when idle the count
                        // goes 0 → 1 → 0, and the final step sends onConnected.
                        pendingOpenCount.incrementAndGet();
                        onUsbDeviceAttached(usbDevice);
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED: //监听到有USB设备拔出
                        /**
                         * ic设备
                         */
                        if (isICCardReader(usbDevice)){
                            //停止刷卡
                            ICCardManager.getInstance().closeAutoRead();
                        }
                        onUsbDeviceDetached(usbDevice);
                        break;

                    // There is no break here, but the case falls into default, which only breaks.
                    case USB_REQUEST_PERMISSION_ACTION:
                        boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        // The request was sent with this same action, so the device here is the
                        // one permission was asked for.
                        onUsbPermissionResult(usbDevice, hasPermission);
                    default:
                        break;

                }

            }
        };
        // Registered on the Application object rather than on the context passed to init.
        Application.getInstance().registerReceiver(broadcastReceiver, intentFilter);

    }

    /**
     * This is called only for attach events. An IC reader is handed off to the permission flow
     * here, as a side effect of the check.
     */
    private boolean skipNonPrinterDevice(UsbDevice usbDevice){
        if (isICCardReader(usbDevice)){
            //连接并打开ic刷卡设备
            checkUsbPermission(usbDevice,0);
            return true;
        }
        return notPrinterDevices(usbDevice);
    }

    /**
     * 是否IC刷卡器
     * @param usbDevice
     * @return
     */
    private boolean isICCardReader(UsbDevice usbDevice){
        // Identifies the card reader by this one vendor and product pair only.
        return usbDevice != null && usbDevice.getVendorId() == 6790 && usbDevice.getProductId() == 29987;
    }

    /**
     * 获得权限的回调
     * @param usbDevice
     * @param hasPermission
     */
    private void onUsbPermissionResult(UsbDevice usbDevice, boolean hasPermission) {
        KLog.i(TAG,"Thread: " + Thread.currentThread());
        // A denied permission opens nothing, but a printer counted for this round is counted back
        // down as a failed open would be, so listeners still hear when the round ends.
        if (hasPermission) {
            // Once granted, a printer follows the same route as one that already had permission,
            // and its TaskOpen later decrements the count.
            Log.i(TAG, usbDevice.getDeviceName() + "申请权限成功\n" + usbDevice);
            if (isICCardReader(usbDevice)){
                //监听ic卡
                ICCardManager.getInstance().openICDevice(context);
            }else {
                submitOpenTask(usbDevice);
            }

        } else if (!isICCardReader(usbDevice) && pendingOpenCount.decrementAndGet() == 0) {
            handler.post(() -> {
                if (listeners != null) {
                    for (OnUsbDevicesConnectedListener listener : listeners) {
                        // The key sent to listeners is that of the device that was denied.
                        listener.onConnected(getUsbPrinterSn(usbDevice));
                    }
                }
            });
        }
    }

    /**
     * 启用后可以搜索添加任意打印机
     * @param enableConnectPrinter
     */
    public void enableConnectPrinter(boolean enableConnectPrinter) {
        this.enableConnectPrinter = enableConnectPrinter;
    }

    /**
     * 判断此打印机是否已经连接
     * @param device
     * @return
     */
    private boolean usbDevicesHasConnected(UsbDevice device) {
        // Matches by VID/PID key, so a second printer of the same model counts as already
        // connected.
        if (device == null) {
            return false;
        }
        for (USBPrinter printer : connectedPrinters) {
            if (getUsbPrinterSn(printer.usbDevice).equals(getUsbPrinterSn(device))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注册连接状态监听
     * @param listener
     */
    public void registerPrinterConnectedListener(OnUsbDevicesConnectedListener listener) {
        // Created lazily, so listeners stays null until the first registration. Adding the same
        // listener twice makes it get called twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void unRegisterPrinterConnectedListener(OnUsbDevicesConnectedListener listener) {
        if (listener == null) return;
        if (listeners != null && listeners.contains(listener)) {
            // remove drops only the first occurrence.
            listeners.remove(listener);
        }
    }


    /**
     * 当USB设备被拔出时调用
     *
     * @param usbDevice
     */
    private void onUsbDeviceDetached(UsbDevice usbDevice) {
        KLog.i(TAG, "onUsbDeviceDetached: " + usbDevice.getDeviceName() + " " + usbDevice.getVendorId() + " " + usbDevice.getProductId());
        // Detach finds the first connected printer with the same key, then releases, closes and
        // removes it.
        String sn = getUsbPrinterSn(usbDevice);
        for (USBPrinter usbPrinter : connectedPrinters) {
            if (!getUsbPrinterSn(usbPrinter.usbDevice).equals(sn)) {
                continue;
            }
            // This is safe inside the for-each only because the loop breaks right after. Going on
            // to the next iteration would throw ConcurrentModificationException.
            connectedPrinters.remove(usbPrinter);
            if (usbPrinter.usbInterface != null) {
                usbPrinter.connection.releaseInterface(usbPrinter.usbInterface);
                KLog.i(TAG, "");
            }
            if (usbPrinter.connection != null) {
                usbPrinter.connection.close();
            }
            // The flag clears only when the last printer leaves.
            if (connectedPrinters.size() == 0) {
                isConnected = false;
            }
            // Listeners are told only when a connected printer matched. Detaching a device that
            // was never opened notifies nobody.
            if (listeners != null) {
                for (OnUsbDevicesConnectedListener listener : listeners) {
                    listener.onDeviceDetached(sn);
                }
            }
            break;
        }

    }

    /**
     * 判断打印设备是否在服务端已经保存的设备列表中
     * @param usbDevice
     * @return
     */
    private boolean isServerUsbPrinter(UsbDevice usbDevice){
        String sn = getUsbPrinterSn(usbDevice);
        // The key is empty only for a null device, since getUsbPrinterSn returns null only then.
        return !TextUtils.isEmpty(sn) && CacheArrayList.getmServerMap().containsKey(sn);
    }

    /**
     * 非打印设备过滤
     * @param usbDevice
     */
    private boolean notPrinterDevices(UsbDevice usbDevice){
        // Only interface 0 is looked at, so a composite device with a printer interface after it
        // is still filtered out when interface 0 is HID or storage.
        if (getUsbDeviceInterfaceClass(usbDevice)==3 || getUsbDeviceInterfaceClass(usbDevice)==8){
            //hid 和 usbstorage
            KLog.i(TAG, usbDevice.getDeviceName()+"非打印设备");
            return true;
        }
        return  false;
    }

    /**
     * 当USB设备被插入时调用
     *
     * @param usbDevice
     */
    private void onUsbDeviceAttached(UsbDevice usbDevice) {
        KLog.i(TAG, "onUsbDeviceAttached: " + usbDevice.getDeviceName() + " " + usbDevice.getVendorId() + " " + usbDevice.getProductId());
        // Sent with no delay, because an attach concerns a single device and needs no staggering.
        checkUsbPermission(usbDevice,0);
    }


    /**
     * 简单的判断一个 USBDevice 是否是打印机
     *
     * @param usbDevice
     * @return
     */
    public static boolean isUSBPrinter(UsbDevice usbDevice) {
        // Only the first interface is checked. hasUsbPrinter relies on this test.
        if (usbDevice == null || usbDevice.getInterfaceCount() <= 0) {
            return false;
        }
        UsbInterface usbInterface = usbDevice.getInterface(0);
        return usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER;
    }


    public static USBPrintHelper getInstance() {
        return instance;
    }


    public boolean hasUsbConnected() {
        return connectedPrinters != null && connectedPrinters.size() > 0;
    }

    public String getUsbPrinterSn(UsbDevice usbDevice) {
        if (usbDevice == null) return null;
        // For example, vendor 1234 and product 5678 give "VID:1234 PID:5678". Two units of the
        // same model get the same key.
        String sn = "VID:" + usbDevice.getVendorId() + " PID:" + usbDevice.getProductId();
        return sn;
    }

    /**
     * 初始化USB设备，在应用的入口处进行调用该方法
     *
     * @param context
     */
    @SuppressLint("WrongConstant")
    public void init(Context context) {
        // The context is replaced on every call, but the manager, receiver and list are set up
        // only by the first call.
        this.context = context;
        if (mUsbManager != null) {
            return;
        }
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        registerReceiver(); // 注册监听打印设备插拔动作的广播接收器
        connectedPrinters = new ArrayList<>();
    }

    /**
     * 提交打开任务
     *
     * @param usbDevice
     */
    private void submitOpenTask(UsbDevice usbDevice) {
        KLog.i(TAG + " es " + es + " mUsbManager " + mUsbManager);
        // Filtered again because permission replies reach here without having passed the attach
        // filter.
        if (!notPrinterDevices(usbDevice)) {//键盘、鼠标、存储设备过滤
            if (es != null && mUsbManager != null) {
                es.submit(new TaskOpen(mUsbManager, usbDevice, context));
            }
        }
    }


    public String linkedUsb() {
        KLog.i(TAG, "linkedUsb");
        // Releases and closes every connected printer before rescanning. The counter is then reset
        // to the number of candidates, so the completion callback waits for all of them.
        for (USBPrinter usbPrinter : connectedPrinters) {
            usbPrinter.connection.releaseInterface(usbPrinter.usbInterface);
            usbPrinter.connection.close();
        }
        connectedPrinters.clear();
        this.deviceList = getDeviceList();
        // The count is set before any request goes out, so no open can finish and reach zero
        // before it is set.
        pendingOpenCount.set(deviceList.size());
        if (deviceList != null && deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                UsbDevice usbDevice = deviceList.get(i);
                // Permission prompts are spaced 500 ms apart by index: for example 0, 500 and 1000
                // ms for three devices. A device that already has permission is queued at once
                // with no delay.
                checkUsbPermission(usbDevice, i * 500);
            }
        }
        // The result is always null; callers learn the outcome through the listeners.
        return null;
    }

    /**
     * 根据usb设备sn 缓存指定使用打印机
     * @param sns
     */
    public void linkedUsb(List<String> sns) {
        KLog.i(TAG, "linkedUsb");
        // An empty or null list returns before the counter is touched.
        if (sns == null||sns.size() == 0) return;
        this.deviceList = getDeviceList();
        // sns are compared against the "VID:... PID:..." keys from getUsbPrinterSn. Only the
        // matching devices are asked for, so only they are counted.
        int matched = 0;
        // The first pass only counts, so the counter is final before the second pass can start any
        // open that decrements it.
        for (UsbDevice usbDevice : deviceList) {
            if (sns.contains(getUsbPrinterSn(usbDevice))) matched++;
        }
        pendingOpenCount.set(matched);
        if (deviceList != null && deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                UsbDevice usbDevice = deviceList.get(i);
                if (sns.contains(getUsbPrinterSn(usbDevice))) {
                    // The delay uses the index in the whole filtered list, so matches at positions
                    // 0 and 3 wait 0 and 1500 ms.
                    checkUsbPermission(usbDevice, i * 500);
                }
            }
        }
    }

    public void connectUsb(UsbDevice usbDevice) {
        KLog.i(TAG, "linkedUsb");
        if (usbDevice == null) return;
        // Nothing is counted here, so this opens a single device outside any counted round.
        checkUsbPermission(usbDevice,0);
    }

    /**
     * Returns the index in the last scanned deviceList of the first device whose interface 0 is
     * printer class, or -1 if there is none.
     */
    private int hasUsbPrinter() {
        if (deviceList != null && deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                UsbDevice usbDevice = deviceList.get(i);
                if (isUSBPrinter(usbDevice)) {
                    return i;
                }
            }
        }
        return -1;
    }


    public List<USBPrinter> getConnectedPrinterList() {
        // The live list is returned and the background thread changes it, so callers see additions
        // and removals.
        return connectedPrinters;
    }

    /**
     * 申请权限
     * @param usbDevice
     */
    private void checkUsbPermission(UsbDevice usbDevice,long delayMillis) {
        // Without permission, the request is posted to the handler after the delay and the result
        // arrives as a broadcast. With permission, the open is queued at once on the calling
        // thread.
        if (!mUsbManager.hasPermission(usbDevice)) {
            handler.postDelayed(() -> {
                KLog.i(TAG, usbDevice.getDeviceName() + "没有权限，开始申请权限...");
                // The system adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to this broadcast, and
                // the receiver reads them under USB_REQUEST_PERMISSION_ACTION.
                // From Android 12 the mutability must be given; mutable, as the system adds the extras.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(USB_REQUEST_PERMISSION_ACTION),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                mUsbManager.requestPermission(usbDevice, pi);
                KLog.i(TAG, usbDevice.getDeviceName() + "已经去申请权限了");
            },delayMillis);
        } else {
            KLog.i(TAG, usbDevice.getDeviceName() + "已有权限，无需申请" +"  \n" + usbDevice);
            if (isICCardReader(usbDevice)){
                //监听ic卡
                ICCardManager.getInstance().openICDevice(context);
            }else {
                submitOpenTask(usbDevice);
            }

        }
    }

    /**
     * 根据设备号连接usb设备
     * @param serialNumber
     */
    public void linkUsb(String serialNumber){
        if (TextUtils.isEmpty(serialNumber)) {return;}
        // This searches every attached device without the filters of getDeviceList and stops at
        // the first key match.
        Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            KLog.i(TAG, getUsbPrinterSn(device));
            if (getUsbPrinterSn(device).equals(serialNumber)){
                checkUsbPermission(device,0);
                return;
            }
        }
    }

    /**
     * 获取打印设备列表
     * @return
     */
    public List<UsbDevice> getDeviceList() {
        // The card reader, HID and storage devices are left out. Other devices are kept if the
        // server knows their key, or all of them when enableConnectPrinter is on.
        List<UsbDevice> deviceList = new ArrayList<>();
        // mUsbManager.getDevice-List(): Returns a HashMap containing all USB devices currently attached. USB device name is the key for the returned HashMap. The result will be empty if no devices are attached, or if USB host mode is inactive or unsupported.
        //只返回当前连接的usb设备
        Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            if (isICCardReader(device)){ //ic卡
                continue;
            }
            if (notPrinterDevices(device)) { //非打印机设备
                continue;
            }
            if (CacheArrayList.getmServerMap().containsKey(getUsbPrinterSn(device)) || enableConnectPrinter) {
                deviceList.add(device);
            } else {
                iterator.remove();
            }
        }
        return deviceList;
    }


    /**
     * 打开已经连接的钱箱
     */
    public void openPrinterCashBox() {
        byte[] cmd = new byte[6];// 1b 70 m t1 t2 - 开启钱箱命令
        cmd[0] = 0x1b;
        cmd[1] = 0x70;
        cmd[2] = 0x00;
        cmd[3] = 0x1e;
        cmd[4] = (byte) 0xff;
        cmd[5] = 0x00;
        // Each printer gets its own queued PrintTask, addressed by its key.
        if (connectedPrinters!=null&&connectedPrinters.size()>0){
            for (USBPrinter usbPrinter:connectedPrinters){
                print(getUsbPrinterSn(usbPrinter.usbDevice),cmd);
            }
        }
    }

    public void closeUsb() {
        Log.i(TAG, "关闭连接");
        // The flag is cleared before the connections are closed.
        isConnected = false;
        for (USBPrinter usbPrinter : connectedPrinters) {
            usbPrinter.connection.releaseInterface(usbPrinter.usbInterface);
            usbPrinter.connection.close();
        }
        connectedPrinters.clear();
        // Also drops delayed permission requests and any pending onConnected post. Tasks already
        // on the executor still run.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 保留当前连接的打印机，和服务端打印机 释放多余的打印机，
     * @param pConnectedSn 当前请求的打印机sn
     */
    public void releaseUnnecessaryUSBDevices(String pConnectedSn){
        if (connectedPrinters==null||connectedPrinters.size()==0) return;
        // An explicit iterator is used because its remove is the one that allows removal mid-loop.
        Iterator<USBPrinter> iterator = connectedPrinters.iterator();
        while (iterator.hasNext()) {
            USBPrinter usbPrinter = iterator.next();
            String sn = getUsbPrinterSn(usbPrinter.usbDevice);
            //保留当前请求的连接，和服务端已经保存的其他的打印机
            if (!sn.equals(pConnectedSn)&&!CacheArrayList.getmServerMap().containsKey(sn)){
                usbPrinter.connection.releaseInterface(usbPrinter.usbInterface);
                usbPrinter.connection.close();
                usbPrinter.endpoint = null;
                iterator.remove();
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public int getUsbDeviceInterfaceClass(UsbDevice usbDevice){
        if (usbDevice != null) {
            // Reads only the first interface. A null device gives 0, which matches neither
            // filtered class.
            return usbDevice.getInterface(0).getInterfaceClass();
        }else {
            return 0;
        }
    }

    /**
     * openDevice fills this holder: the claimed interface, the bulk OUT endpoint used for writing,
     * the device and its open connection.
     */
    public static class USBPrinter {
        UsbInterface usbInterface;
        UsbEndpoint endpoint;
        UsbDevice usbDevice;
        UsbDeviceConnection connection;


    }

    public interface PrintResultCallback {
        void onSuccess();

        void onFailed(int failedType);
    }

    /**
     * Listeners are called on the handler thread for onConnected, and on the broadcast receiver's
     * thread for onDeviceDetached.
     */
    public interface OnUsbDevicesConnectedListener {
        /**
         * 连接成功
         * @param serialNumber 设备序列号
         */
        void onConnected(String serialNumber);

        /**
         * 连接失败
         * @param serialNumber 设备序列号
         */
        void onFailed(String serialNumber);

        /**
         * 设备移除
         * @param serialNumber 设备序列号
         */
        void onDeviceDetached(String serialNumber);
    }

    /**
     * 执行打印任务的run
     */
    class PrintTask implements Runnable {
        private String deviceId;
        private byte[] data;

        public PrintTask(String deviceId, byte[] data) {
            this.deviceId = deviceId;
            this.data = data;
        }

        @Override
        public void run() {
            // Runs on the executor, behind any open tasks queued earlier.
            print(data);
        }

        public void print(byte[] bytes) {
            USBPrinter targetPrinter = null;
            // A null deviceId, or a key no connected printer has, means nothing is sent and nobody
            // is told.
            if (deviceId != null) {
                //有指定使用的打印机,就使用指定的打印机
                KLog.i(TAG, "要去匹配打印的deviceId");
                for (USBPrinter usbPrinter : connectedPrinters) {
                    if (getUsbPrinterSn(usbPrinter.usbDevice).equals(deviceId)) {
                        targetPrinter = usbPrinter;
                        KLog.i(TAG, deviceId + "开始准备打印");
                        break;
                    }
                }
            }
            if (targetPrinter == null) {
                return;
            }
            // Waits up to 10 seconds. The result is the number of bytes sent, or negative on
            // failure, and only a success is logged.
            int result = targetPrinter.connection
                    .bulkTransfer(targetPrinter.endpoint, bytes, bytes.length, 10000);
            if (result > 0) {
                //说明发送成功
                KLog.i(TAG,"打印成功");
            }
        }
    }

    /**
     * Runs on the executor thread. It opens one device, records it, counts down the round and
     * announces the end of the round.
     */
    private class TaskOpen implements Runnable {
        UsbManager usbManager = null;
        UsbDevice usbDevice = null;
        Context context = null;


        public TaskOpen(UsbManager usbManager, UsbDevice usbDevice, Context context) {
            this.usbManager = usbManager;
            this.usbDevice = usbDevice;
            this.context = context;
        }

        @Override
        public void run() {
            //如果设备对应的 USB 接口已被占用，或者打开失败，会返回 null.
            KLog.i(TAG, usbDevice.getDeviceName() + " 开始尝试连接...");
            USBPrinter usbPrinter = openDevice(usbDevice);
            if (usbPrinter != null) {
                Log.i(TAG, usbDevice.getDeviceName() + "usbDevice连接成功");
                isConnected = true;
                boolean alreadyConnected = false;
                for (USBPrinter printer : connectedPrinters) {
                    // Duplicates are checked by device name, not by key, so two printers of the
                    // same model can both be kept.
                    if (printer.usbDevice.getDeviceName().equals(usbDevice.getDeviceName())) { //已经再连接队列中
                        alreadyConnected = true;
                        break;
                    }
                }
                if (!alreadyConnected) {
                    connectedPrinters.add(usbPrinter);
                } else {
                    // A second open of an already-listed device is released and closed straight
                    // away, so the connection does not stay open.
                    usbPrinter.connection.releaseInterface(usbPrinter.usbInterface);
                    usbPrinter.connection.close();
                }
            } else {
                Log.i(TAG, usbDevice.getDeviceName() + "usbDevice打开失败");
            }
            pendingOpenCount.decrementAndGet();
            KLog.i(TAG,"pendingOpenCount: "+ pendingOpenCount.intValue());
            if (pendingOpenCount.intValue() == 0) {
                // Posted so that listeners run on the handler thread rather than on the executor.
                handler.post(() -> { //切回 handler 线程通知监听者
                    KLog.i(TAG, "打印机自动搜索完毕，已连接打印机数量: " + connectedPrinters.size() + "\n");
                    KLog.i(TAG, "连接的打印机: " + "\n");
                    for (USBPrinter printer : connectedPrinters) {
                        KLog.i(TAG, printer.usbDevice);
                    }
                    if (listeners != null) {
                        for (final Iterator<OnUsbDevicesConnectedListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                            OnUsbDevicesConnectedListener listener = iterator.next();
                            // Each listener gets only the key of the device whose task finished
                            // last, not the whole list.
                            listener.onConnected(getUsbPrinterSn(usbDevice));
                        }
                    }
                });
            }
            try {
                // This one-second pause blocks the single executor, delaying the next queued open
                // or print.
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开一个设备，检查其接口合法性，如果通过将返回一个 UsbDeviceConnection
     *
     * @param usbDevice
     * @return
     */
    private USBPrinter openDevice(UsbDevice usbDevice) {
        UsbInterface usbInterface = null;
        UsbEndpoint usbEndpointWrite = null;
        UsbEndpoint usbEndpointRead = null;
        // The endpoint variables are reset for each interface, so one interface must carry both a
        // bulk OUT and a bulk IN. If interface 0 has only OUT and interface 1 has both, interface
        // 1 is chosen.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface anInterface = usbDevice.getInterface(i);
            usbEndpointWrite = null;
            usbEndpointRead = null;
            //查找有效通道
            for (int j = 0; j < anInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(j);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    //写
                    usbEndpointWrite = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    //读
                    usbEndpointRead = endpoint;
                }
                // Stops at the first interface that has both endpoints.
                if (usbEndpointWrite != null && usbEndpointRead != null) {//写和读通道都有,才算有效接口
                    usbInterface = anInterface;
                    break;
                }
            }
            //找到有效接口
            if (usbInterface != null && usbEndpointWrite != null && usbEndpointRead != null) {
                break;
            }
        }
        if (usbInterface == null || usbEndpointWrite == null || usbEndpointRead == null) {
            KLog.i(TAG, "No Endpoint");
            return null;
        }
        // Opened only after a suitable interface is found, so a device without one never gets a
        // connection.
        UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
        if (connection != null) {
            // Reading the serial number needs an open connection, which is why this check comes
            // after openDevice.
            String serial = connection.getSerial();//USB设备的通一序列号码
            KLog.i(TAG, "devices 序列号： " + serial);
            // Any device whose serial number contains "00000" is refused, closed and treated like a
            // failed open.
            if (!TextUtils.isEmpty(serial) && serial.contains("00000")) {
                connection.close();
                return null;
            }
        }

        if (connection == null) {
            KLog.i(TAG, "Open Device Failed");
            return null;
        }
        // With force set to true, any kernel driver bound to the interface is detached first. On
        // failure the connection is closed before returning null.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            KLog.i(TAG, "ClaimInterface Failed");
            return null;
        }
        USBPrinter usbPrinter = new USBPrinter();
        usbPrinter.usbInterface = usbInterface;
        usbPrinter.usbDevice = usbDevice;
        usbPrinter.connection = connection;
        // Only the write endpoint is kept. The read endpoint served only to qualify the interface.
        usbPrinter.endpoint = usbEndpointWrite;
        return usbPrinter;
    }


    /**
     * 提交打印任务
     *
     * @param deviceId
     * @param command
     */
    public void print(String deviceId, byte[] command) {
            // The command is queued, so it runs after any pending opens, including their
            // one-second pauses.
            es.submit(new PrintTask(deviceId, command));
    }


}
