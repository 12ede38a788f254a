/*
 * Keeps one app-wide holder for the Bluetooth adapter, the lists of discovered and bonded devices,
 * and the printer and scale currently in use. init must run first: it stores the context,
 * registers a broadcast receiver and seeds the device lists from bonded devices. The receiver then
 * routes adapter state, discovery start and finish, and found-device events into handlers that
 * grow the lists and push them through update to whichever settings dialog is showing. The two
 * settings dialogs let the user pick, connect and save a device, whose key is written through
 * GlobalDeviceConfigManager and read back by the two connectSaved methods. Tare, zero and close
 * calls act on whichever scale is current.
 */
package cn.valrano.shop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import cn.valrano.shop.bluetooth.printer.CommonBluetoothPrinter;
import cn.valrano.shop.bluetooth.printer.GlobalDeviceConfigManager;
import cn.valrano.shop.bluetooth.printer.Printer;
import cn.valrano.shop.bluetooth.scale.AclasBluetoothScale;
import cn.valrano.shop.item.PrinterConfig;
import cn.valrano.shop.utils.ToastUtils;

import com.brarezo.xserialprot.scale.Scale;
import com.brarezo.xserialprot.scale.ScaleCallback;
import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CBBluetoothManager {
    private static final String TAG = "CBBluetoothManager: ";
    /**
     * Eagerly created singleton. getInstance returns this same object, so the lists, current
     * devices and dialogs are shared across the whole app.
     */
    public static CBBluetoothManager instance = new CBBluetoothManager();
    /**
     * Context from the first init call. It is used for toasts, starting activities, registering
     * the receiver and reading saved config.
     */
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Once true, later init calls skip all setup, so the context and receiver from the first call
     * stay in use.
     */
    private boolean hasInit;// 是否初始化完成
    /**
     * Saved printer key in the name(address) form the printer dialog returns. getBluetoothDevice
     * resolves it either by matching the device list or, if it is a bare address, through the
     * adapter.
     */
    private String savedBluetoothPrinterSn;
    /**
     * Saved scale key as a bare address, not the name(address) form. It is compared directly
     * against the connected scale's address.
     */
    private String savedBluetoothScaleAddress;
    private BluetoothPrinterSettingsDialog printerSettingsDialog;
    private BluetoothScaleSettingsDialog scaleSettingsDialog;

    private List<String> bondedBluetoothSNList;
    /**
     * bluetoothSNList and bluetoothDeviceList are parallel: entry i of one is the key of entry i
     * of the other. Each add puts an entry in both, and only when the key is new; each clear
     * empties both. The key list therefore also removes duplicate devices.
     */
    private List<String> bluetoothSNList;
    private List<BluetoothDevice> bluetoothDeviceList;

    /**
     * Set true on discovery start and on each found device, false on finish. It stops the STATE_ON
     * handler and the scale dialog from starting a second scan.
     */
    private boolean isDiscovering;// 是否正在搜索蓝牙
    /**
     * Set right after a saved-scale connect is started and cleared in its callback. While it is
     * true, a repeated connectSavedBluetoothScale call returns early.
     */
    private boolean isConnecting;// 是否正在连接蓝牙电子秤
    private BluetoothDeviceListChangedListener bluetoothDeviceListChangedListener;
    private Handler mHandler;
    private Scale lastScale;
    /**
     * Printer connected from the settings dialog. It is closed before the next selection is tried,
     * so at most one dialog-made connection is kept.
     */
    private Printer lastPrinter;
    /**
     * Scale in use. The code casts it to Bluetooth to read its device and connection state, and
     * getConnectedScale casts it to AclasBluetoothScale.
     */
    private Scale curScale;
    /**
     * Printer in use. It is set on a successful connect and cleared only when a dialog connect
     * fails. It must be non-null before the printer dialog's onSave stores a key.
     */
    private Printer curPrinter;
    private BluetoothDeviceDiscoverListener bluetoothDeviceDiscoverListener;

    /**
     * Gets discovery start and finish from the broadcast handlers. stopDiscover also calls
     * onFinish directly.
     */
    public interface BluetoothDeviceDiscoverListener {
        void onStart();
        void onFinish();
    }

    /**
     * Receives the live bluetoothDeviceList after each found device, not a copy.
     */
    public interface BluetoothDeviceListChangedListener {
        void onChanged(List<BluetoothDevice> bluetoothlist);
    }

    public static CBBluetoothManager getInstance() {
        return instance;
    }

    private CBBluetoothManager() {

    }

    /**
     * Setup runs once. The device lists are created before addBondedBluetoothDevices so it has
     * lists to fill. With a null adapter, getBondedBluetoothDevices returns null and nothing is
     * added.
     */
    public void init(Context context) {
        KLog.i(TAG, "hasInit: " + hasInit);
        if (!hasInit) {
            this.context = context;
            // May be null on hardware without Bluetooth. The null branch below still marks init as
            // done, so later calls do not retry.
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            registerBluetoothReceive();// 注册一些蓝牙相关的广播接收器.用来监控蓝牙状态
            initSavedBluetoothDevices();// 初始化之前保存的蓝牙设备
            // Main-looper handler, so delayed work such as the one-second connect after a scale is
            // chosen runs on the UI thread.
            mHandler = new Handler(context.getMainLooper());// 默认的handler
            bluetoothSNList = new ArrayList<>();
            bluetoothDeviceList = new ArrayList<>();
            addBondedBluetoothDevices();// 添加已绑定的蓝牙设备, 有可能某些设备已经绑定, 但是暂未开机, 所以这里添加已绑定的蓝牙设备
            if (bluetoothAdapter == null) {
                ToastUtils.showToast(context, "未发现蓝牙适配器，请检查当前设备是否支持蓝牙功能");
                hasInit = true;
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                KLog.i(TAG, "系统蓝牙功能未打开，主动去打开");
                // Turns the adapter on without asking the user. When it reaches STATE_ON, the
                // receiver reloads the saved keys and starts discovery.
                bluetoothAdapter.enable();
            }
        }
        hasInit = true;
        KLog.i(TAG, "hasInit end: " + hasInit);
    }

    /**
     * 初始化之前保存的蓝牙设备
     */
    private void initSavedBluetoothDevices() {
        KLog.i(TAG, "initSavedBluetoothDevices");
        // Both keys are read only when a printer config exists. With none, the saved scale address
        // is also left unset.
        PrinterConfig printerConfig = GlobalDeviceConfigManager.getPrinterConfig(context);
        if (printerConfig != null) {
            savedBluetoothPrinterSn = printerConfig.getBluetoothPrinterSN();
            savedBluetoothScaleAddress = GlobalDeviceConfigManager.getSavedBluetoothScale(context);
        }
    }

    /**
     * 连接初始化设备配置中的蓝牙打印机
     * @param listener 回调
     */
    public void connectSavedBluetoothPrinter(BluetoothConnectListener listener) {
        KLog.i(TAG, "connectSavedBluetoothPrinter");
        if (!TextUtils.isEmpty(savedBluetoothPrinterSn)) {
            // Matches the saved key against the discovered and bonded list first, then tries it as
            // a bare address. If it resolves to nothing, the method returns without calling the
            // listener.
            final BluetoothDevice bluetoothDevice = getBluetoothDevice(savedBluetoothPrinterSn);
            if (bluetoothDevice != null) {
                Printer printer = new CommonBluetoothPrinter(bluetoothDevice);
                printer.connect((isSuccess, errmsg) -> {
                    if (isSuccess) {
                        // curPrinter is set only on success; a failed connect leaves the previous
                        // printer in place.
                        curPrinter = printer;
                    }
                    if (listener != null) {
                        listener.onResult(isSuccess, errmsg);
                    }
                });
            }
        } else {
            ToastUtils.showToast(context, "尚未设置蓝牙打印机");
            KLog.i(TAG, "尚未设置蓝牙打印机");
        }
    }

    /**
     * 连接初始化设备配置中的蓝牙电子秤
     * @param callback 回调
     */
    public void connectSavedBluetoothScale(ScaleCallback callback) {
        KLog.i(TAG, "connectSavedBluetoothScale");
        // Does nothing unless the auto-connect-scale setting is on.
        if (!GlobalDeviceConfigManager.isDefaultConnectBluetoothScale(context)) {
            KLog.i(TAG, "默认开启应用连接蓝牙秤开关未开启");
            return;
        }

        KLog.i(TAG, "初始化已保存的蓝牙设备地址： " + savedBluetoothScaleAddress);
        if (!TextUtils.isEmpty(savedBluetoothScaleAddress)) {
            // If the saved scale is already connected, it reads a weight instead of reconnecting.
            if ((curScale != null)  && ((Bluetooth) curScale).isConnected() && ((Bluetooth) curScale).getBluetoothDevice().getAddress().equals(savedBluetoothScaleAddress)) {
                KLog.i(TAG, "connectSavedBluetoothScale： 改设备已连接，无需重复连接");
                curScale.getWeight(callback);
                return;
            }
            // A connect is still pending, so this call returns and the callback gets nothing.
            if (isConnecting) {
                return;
            }

            // getRemoteDevice builds a device object from the address without a scan, so a saved
            // scale can be reached before discovery finds it.
            BluetoothDevice savedDevice = bluetoothAdapter.getRemoteDevice(savedBluetoothScaleAddress);
            if (savedDevice == null) {
                KLog.i(TAG, "devices == null");
                return;
            }
            KLog.i(TAG, "获取到已保存的蓝牙设备 " + getBluetoothDevicesSn(savedDevice));
            AclasBluetoothScale scale = new AclasBluetoothScale(savedDevice);
            // The connect callback makes this scale current whatever isSuccess is. Beforehand it
            // closes any other scale that is still connected.
            scale.connect((isSuccess, errmsg) -> {
                KLog.i(TAG, "init connect devices: " + isSuccess);
                isConnecting = false;
                if (curScale != null && ((Bluetooth) curScale).isConnected() && !((Bluetooth) curScale).getBluetoothDevice().getAddress().equals(scale.getBluetoothDevice().getAddress())) {
                    curScale.close();
                }
                curScale = scale;
            });
            // The weight request goes to the new scale straight after connect is called, not from
            // inside the connect callback. Its result goes to the caller's callback.
            scale.getWeight(callback);
            isConnecting = true;
        } else {
            KLog.i(TAG, "尚未设置蓝牙电子秤");
        }
    }

    /**
     * 关闭蓝牙电子秤
     */
    public void closeBluetoothScale() {
        // curScale stays assigned after close.
        if (curScale != null) {
            curScale.close();
        }
    }

    /**
     * 注册一些蓝牙相关的广播接收器.用来监控蓝牙状态
     */
    private void registerBluetoothReceive() {
        KLog.i(TAG, "registerBluetoothReceive");
        // onReceive maps these actions to internal event ids 0 to 5. The two raw STATE_OFF and
        // STATE_ON strings have no case there and fall to default.
        IntentFilter filter = new IntentFilter();
        // 用BroadcastReceiver来取得结果
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 蓝牙开关状态变化
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);// 蓝牙设备连接上
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);// 蓝牙设备断开连接
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");// 关闭蓝牙
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");// 打开蓝牙
        filter.addAction(BluetoothDevice.ACTION_FOUND);// 发现新设备
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);// 开始查找
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);// 结束查找
        context.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                KLog.i(TAG, "onReceive: " + intent.getAction());
                // Two-step dispatch: the action string becomes an event id, then the id picks a
                // handler. Ids 0 and 1, for ACL connect and disconnect, are received but do
                // nothing. -1 covers unmatched actions.
                int eventId = -1;
                String action = intent.getAction();
                // Only ACTION_FOUND uses the device. Other actions may carry none, so it can be
                // null.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        eventId = 2;
                        break;
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        eventId = 0;
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        eventId = 1;
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        eventId = 3;
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        // 搜索
                        eventId = 4;
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        // 搜索结束
                        eventId = 5;
                        break;
                    default:
                        break;
                }

                // 根据蓝牙状态做相应的操作
                switch (eventId) {
                    case 0:
                        // 蓝牙设备连接上
                        break;
                    case 1:
                        // 蓝牙设备断开连接
                        break;
                    case 2:
                        // Defaults to 0 if the extra is missing. 0 matches neither STATE_ON nor
                        // STATE_OFF, so nothing happens.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        onBluetoothAdapterStateChanged(state);
                        break;
                    case 3:
                        deviceFound(device);
                        break;
                    case 4:
                        // 开始搜索蓝牙设备
                        onBluetoothDiscoverStarted();
                        break;
                    case 5:
                        // 搜索蓝牙设备结束
                        onBluetoothDiscoverFinished();
                        break;
                    default:
                        break;
                }
            }

        }, filter);
    }

    private void onBluetoothAdapterStateChanged(int state) {
        KLog.i(TAG, "ACTION_STATE_CHANGED: state：" + state);
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                // 蓝牙打开，重新读取保存的设备并开始搜索
                initSavedBluetoothDevices();
                // Skips starting a scan while one is marked as running.
                if (!isDiscovering) {
                    KLog.i(TAG, "打开了蓝牙，去搜索蓝牙设备.....");
                    bluetoothAdapter.startDiscovery();
                }
                break;
            // 蓝牙关闭，断开打印机
            case BluetoothAdapter.STATE_OFF:
                // Only the printer is closed. The scale is left as it is.
                if (curPrinter != null) {
                    curPrinter.close();
                }
            default:
                break;
        }
    }

    private void deviceFound(BluetoothDevice device) {
        // Any found-device event sets the flag, even without an earlier start event.
        isDiscovering = true;
        if (device != null) {
            String deviceSn = getBluetoothDevicesSn(device);
            KLog.i(TAG, "发现蓝牙设备: " + deviceSn + " 蓝牙设备类型：" +  device.getBluetoothClass().getMajorDeviceClass());
            if (!bluetoothSNList.contains(deviceSn)) {
                bluetoothSNList.add(deviceSn);
                bluetoothDeviceList.add(device);
            }
            // The listener is called for each found device, even for a duplicate that left the
            // list unchanged.
            if (bluetoothDeviceListChangedListener != null) {
                bluetoothDeviceListChangedListener.onChanged(bluetoothDeviceList);
            }
        }
        // update runs even when device is null, and it re-adds bonded devices.
        update();
    }

    /**
     * 搜索结束
     */
    private void onBluetoothDiscoverFinished() {
        isDiscovering = false;
        if (this.scaleSettingsDialog != null) {
            // Scan states used with the dialog: SCAN_START on start, SCAN_END on finish,
            // CONNECTING once a selected device is resolved.
            this.scaleSettingsDialog.updateScanState(BluetoothScaleSettingsDialog.SCAN_END);
        }
        if (bluetoothDeviceDiscoverListener != null) {
            bluetoothDeviceDiscoverListener.onFinish();
        }
    }

    /**
     * 开始搜索
     */
    private void onBluetoothDiscoverStarted() {
        isDiscovering = true;
        if (scaleSettingsDialog != null) {
            scaleSettingsDialog.updateScanState(BluetoothScaleSettingsDialog.SCAN_START);
        }
        if (bluetoothDeviceDiscoverListener != null) {
            bluetoothDeviceDiscoverListener.onStart();
        }
    }

    /**
     * 跳转到系统蓝牙设置
     *
     * @param context 上下文
     */
    public void openSystemBluetoothSettings(Context context) {
        Intent intent = new Intent();
        // Action string of the system Bluetooth settings screen, opened so the user can pair a new
        // device.
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        context.startActivity(intent);
    }

    /**
     * 获取本机已配对的设备列表
     *
     * @return 本机已配对过的蓝牙设备列表
     */
    public Set<BluetoothDevice> getBondedBluetoothDevices() {
        // BluetoothAdapter为本地蓝牙适配器，可以通过它操作本地蓝牙设备。
        if (bluetoothAdapter == null) {
            System.out.println("本机未发现蓝牙设备。");
            return null;
        }

        // If the adapter is off, it asks the user to enable it. It still returns getBondedDevices
        // at once, without waiting for the answer.
        if (!bluetoothAdapter.isEnabled()) {
            // 调用intent启动系统弹窗询问，是否启用蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
        }

        // 获取本地蓝牙适配器中已配对的蓝牙设备
        return bluetoothAdapter.getBondedDevices();
    }

    /**
     * Builds the display key: name(address), or just the address when the name is empty. For
     * example, name N and address A give N(A), while an empty name gives A. Returns null for a
     * null device.
     */
    public String getBluetoothDevicesSn(BluetoothDevice device) {
        if ( device != null) {
            String name = device.getName();
            String address = device.getAddress();
            if (TextUtils.isEmpty(name)) {
                return address;
            }
            return name + "(" + address + ")";
        }
        return null;
    }

    /**
     * Unlike getBluetoothDevicesSn, it always uses the name(address) form, with no address-only
     * fallback. It returns null, not an empty list, when nothing is bonded.
     */
    private List<String> getBondedBluetoothSnList() {
        Set<BluetoothDevice> bondedBluetoothDevices = getBondedBluetoothDevices();
        if (bondedBluetoothDevices == null || bondedBluetoothDevices.size() == 0) {
            return null;
        }

        List<String> snList = new ArrayList<>();
        for (BluetoothDevice device : bondedBluetoothDevices) {
            snList.add(device.getName() + "(" + device.getAddress() + ")");
        }
        return snList;
    }

    /**
     * 根据蓝牙设备编号获取蓝牙设备
     * @param bluetoothPrinterSN 蓝牙设备编号
     */
    private BluetoothDevice getBluetoothDevice(String bluetoothPrinterSN) {
        if (TextUtils.isEmpty(bluetoothPrinterSN)) {
            return null;
        }

        for (BluetoothDevice device : bluetoothDeviceList) {
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();
            if ((deviceName + "(" + deviceAddress + ")").equals(bluetoothPrinterSN)) {
                return device;
            }
        }

        if (BluetoothAdapter.checkBluetoothAddress(bluetoothPrinterSN)) {
            return bluetoothAdapter.getRemoteDevice(bluetoothPrinterSN);
        }

        return null;
    }

    /**
     * 打开蓝牙打印机配置对话框
     * @param context 上下文
     */
    public void openBluetoothPrinterSettings(Context context) {
        // init does nothing after its first call, so the context passed here is stored only if
        // this is the first call. It is still used below for the dialog and toasts.
        init(context);
        // The dialog lists bonded devices only, keyed name(address), and is given the saved
        // printer key.
        printerSettingsDialog = new BluetoothPrinterSettingsDialog(context, "蓝牙打印机设置", getBondedBluetoothSnList(), this.savedBluetoothPrinterSn, BluetoothDeviceType.PRINTER.getType(), new BluetoothPrinterSettingsDialog.DeviceSelectAction() {
            @Override
            public void onTest(String sn) {

            }

            @Override
            public void onSelect(String sn, BluetoothPrinterSettingsDialog dialog) {
                KLog.i(TAG, "select sn: " + sn);
                // Closes the dialog's previous connection before trying the new one. lastPrinter
                // is set again only on success.
                if (lastPrinter != null) {
                    lastPrinter.close();
                    lastPrinter = null;
                }
                BluetoothDevice bluetoothDevice = getBluetoothDevice(sn);

                // If the key does not resolve, nothing happens and no toast appears.
                if (bluetoothDevice != null) {
                    Printer printer = new CommonBluetoothPrinter(bluetoothDevice);

                    printer.connect((isSuccess, errmsg) -> {
                        KLog.i(TAG, "connect :" + sn + " " + isSuccess + " " + errmsg);
                        if (isSuccess) {
                            curPrinter = printer;
                            lastPrinter = curPrinter;
                            ToastUtils.showToast(context, sn + "连接成功");
                        } else {
                            // A failed connect clears curPrinter, and onSave then stores nothing.
                            curPrinter = null;
                            ToastUtils.showToast(context, sn + "连接失败");
                        }
                    });
                }
            }

            @Override
            public void onSave(String sn) {
                // The key is stored only while curPrinter is set.
                if (curPrinter != null) {
                    GlobalDeviceConfigManager.saveBluetoothPrinter(sn);
                    savedBluetoothPrinterSn = sn;
                }
            }

            @Override
            public void onAddClick() {
                openSystemBluetoothSettings(context);
            }
        });
        printerSettingsDialog.showDialog();
    }

    /**
     * 打开蓝牙电子秤设置对话框
     * @param context 上下文
     */
    public void openBluetoothScaleSettings(Context context) {
        init(context);
        // Builds the scale list from bonded devices. The current scale is added at index 0 if it
        // is not among them, so a connected but unbonded scale still shows.
        Bluetooth bluetooth = null;
        if (curScale != null && curScale instanceof Bluetooth) {
            bluetooth = (Bluetooth) curScale;
        }

        List<String> snList = new ArrayList<>();

        if (getBondedBluetoothSnList() != null) {
            snList.addAll(getBondedBluetoothSnList());
        }

        if (bluetooth != null) {
            BluetoothDevice bluetoothDevice = bluetooth.getBluetoothDevice();
            if (bluetoothDevice != null) {
                String deviceSN = getBluetoothDevicesSn(bluetoothDevice);
                if (!snList.contains(deviceSN)) {
                    snList.add(0, deviceSN);
                }
            }
        }

        // The dialog gets the saved scale address, not a name(address) key.
        scaleSettingsDialog = new BluetoothScaleSettingsDialog(context, "蓝牙电子秤设置", snList, savedBluetoothScaleAddress, BluetoothDeviceType.ACLAS_SCALE.getType(), new BluetoothScaleSettingsDialog.ScaleDeviceSelectAction() {
            @Override
            public void onTest(String sn) {

            }

            @Override
            public void onSelect(String sn, BluetoothScaleSettingsDialog dialog) {
                KLog.i(TAG, "select sn: " + sn);
                if (curScale != null) {
                    BluetoothDevice bluetoothDevice = ((Bluetooth) curScale).getBluetoothDevice();
                    String scaleSN = getBluetoothDevicesSn(bluetoothDevice);
                    // contains, not equals, lets either a bare address or the full key match the
                    // current scale. For example, sn A matches scaleSN N(A).
                    if (scaleSN.contains(sn)) {
                        // 选中的就是当前连接的设备，直接返回
                        return;
                    }
                    KLog.i(TAG, "关闭之前连接的电子秤");
                    curScale.close();
                    // Resets the dialog's test text to dashes while no scale is connected.
                    dialog.updateTestText("---");
                    curScale = null;
                }
                // Waits one second on the main thread, then cancels discovery so the scan stops
                // before the connect begins.
                mHandler.postDelayed(() -> {
                    bluetoothAdapter.cancelDiscovery();
                    BluetoothDevice bluetoothDevice = getBluetoothDevice(sn);
                    if (bluetoothDevice != null) {
                        // The result is only logged. curScale is set inside
                        // connectDeviceWithBLEProtocol, and only on success.
                        connectDeviceWithBLEProtocol(sn, (isSuccess, errmsg) -> KLog.i(TAG, "connect " + sn + ": " + isSuccess));

                        // CONNECTING is shown as soon as the connect is started, not when it
                        // finishes.
                        dialog.updateScanState(BluetoothScaleSettingsDialog.CONNECTING);
                    }
                }, 1000L);
            }

            @Override
            public void onSave(String sn) {
                // Saves the connected scale's address rather than sn, so the stored value has the
                // same bare-address form as savedBluetoothScaleAddress.
                if (curScale != null && curScale instanceof Bluetooth) {
                    BluetoothDevice bluetoothDevice = ((Bluetooth) curScale).getBluetoothDevice();
                    String scaleAddress = bluetoothDevice.getAddress();
                    GlobalDeviceConfigManager.saveBluetoothScale(context, scaleAddress);
                    savedBluetoothScaleAddress = scaleAddress;
                } else {
                    ToastUtils.showToast(context, "请先连接蓝牙电子秤");
                }
                // Dropping the reference stops scan events and update from touching this dialog.
                scaleSettingsDialog = null;
            }

            @Override
            public void onAddClick() {
                openSystemBluetoothSettings(context);
            }

            @Override
            public void onScanClick() {
                // Both lists are cleared and update then re-adds bonded devices. The dialog shows
                // only bonded entries until new finds arrive.
                bluetoothSNList.clear();
                bluetoothDeviceList.clear();
                update();
                if (bluetoothAdapter == null) {
                    return;
                }
                // Restarts a scan that is already running rather than leaving it as it is.
                if (isDiscovering) {
                    bluetoothAdapter.cancelDiscovery();
                    KLog.i(TAG, "取消正在进行的搜索");
                }
                bluetoothAdapter.startDiscovery();
            }

            @Override
            public void onCancel() {
                if (curScale != null) {
                    Bluetooth bluetoothScale = (Bluetooth) curScale;
                    // On cancel, the scale is kept only if it is the saved one. Any other
                    // connection made in the dialog is closed.
                    if (!bluetoothScale.getBluetoothDevice().getAddress().equals(savedBluetoothScaleAddress)) {
                        curScale.close();
                    }
                }
                scaleSettingsDialog = null;
            }
        });
        scaleSettingsDialog.showDialog();
        // Starts a scan only if there is an adapter and none is running, because the dialog relies
        // on discovery for its list.
        if (!isDiscovering && bluetoothAdapter != null) {
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * 配置对话框数据更新
     */
    public void update() {
        // The printer dialog gets a freshly built bonded list. The scale dialog gets
        // bluetoothSNList, which also holds discovered devices. Bonded devices are re-added
        // between the two steps, so the scale list includes them even after a clear.
        if (printerSettingsDialog != null && printerSettingsDialog.isShowing()) {
            printerSettingsDialog.refreshSnList(getBondedBluetoothSnList());
        }

        addBondedBluetoothDevices();

        if (scaleSettingsDialog != null && scaleSettingsDialog.isShowing()) {
            scaleSettingsDialog.refreshSnList(bluetoothSNList);
        }
    }

    /**
     * 添加之前已绑定过的蓝牙设备
     */
    private void addBondedBluetoothDevices() {
        Set<BluetoothDevice> bondedBluetoothDevices = getBondedBluetoothDevices();
        if (bondedBluetoothDevices == null || bondedBluetoothDevices.size() == 0) {
            return;
        }

        for (BluetoothDevice device : bondedBluetoothDevices) {
            String deviceSn = getBluetoothDevicesSn(device);
            // Keyed with getBluetoothDevicesSn, the same form deviceFound uses, so a bonded device
            // found again in a scan is not added twice.
            if (!bluetoothSNList.contains(deviceSn)) {
                bluetoothSNList.add(deviceSn);
                bluetoothDeviceList.add(device);
            }
        }
    }

    /**
     * 根据电子秤的蓝牙设备编号(name + address)连接电子秤
     */
    public void connectDeviceWithBLEProtocol(String scaleSN, BluetoothConnectListener listener) {
        // Sets curScale only on success and leaves the previous value on failure. Unlike
        // connectSavedBluetoothScale, it does not close an older scale.
        BluetoothDevice bluetoothDevice = getBluetoothDevice(scaleSN);
        // Reports failure through the listener at once when the key does not resolve.
        if (bluetoothDevice == null && listener != null) {
            listener.onResult(false, "未找到指定蓝牙设备");
            return;
        }

        AclasBluetoothScale scale = new AclasBluetoothScale(bluetoothDevice);
        scale.connect((isSuccess, errmsg) -> {
            if (isSuccess) {
                curScale = scale;
            }
            listener.onResult(isSuccess, errmsg);
        });
    }

    /**
     * 蓝牙电子秤去皮
     */
    public void setTare() {
        // Does nothing when no scale has been set.
        if (curScale != null) {
            curScale.setTare();
        }
    }

    /**
     * 蓝牙电子秤置零
     */
    public void setZero() {
        if (curScale != null) {
            curScale.setZero();
        }
    }

    public void setBluetoothDeviceDiscoverListener(BluetoothDeviceDiscoverListener bluetoothDeviceDiscoverListener) {
        this.bluetoothDeviceDiscoverListener = bluetoothDeviceDiscoverListener;
    }

    /**
     * 取消连接
     * @param scaleSN 蓝牙设备编号
     */
    public void cancelConnect(String scaleSN) {
        // Closes a new AclasBluetoothScale built for the resolved device, not curScale.
        BluetoothDevice bluetoothDevice = getBluetoothDevice(scaleSN);
        if (bluetoothDevice == null) {
            return;
        }
        AclasBluetoothScale scale = new AclasBluetoothScale(bluetoothDevice);
        scale.close();
    }

    public void setBluetoothDeviceListChangedListener(BluetoothDeviceListChangedListener bluetoothDeviceListChangedListener) {
        this.bluetoothDeviceListChangedListener = bluetoothDeviceListChangedListener;
    }

    /**
     * 开始搜索蓝牙
     */
    public void startDiscover() {
        // Clears both lists together so they stay in step. Bonded devices come back on the next
        // update.
        if (bluetoothAdapter != null) {
            bluetoothDeviceList.clear();
            bluetoothSNList.clear();
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * 停止搜索蓝牙
     */
    public void stopDiscover() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
            // onFinish is called here at once, and may be called again when the finished broadcast
            // arrives.
            if (bluetoothDeviceDiscoverListener != null) {
                bluetoothDeviceDiscoverListener.onFinish();
            }
        }
    }

    /**
     * Returns null when no scale is set. Otherwise curScale must be an AclasBluetoothScale for the
     * cast.
     */
    public AclasBluetoothScale getConnectedScale() {
        return (AclasBluetoothScale) curScale;
    }
}
