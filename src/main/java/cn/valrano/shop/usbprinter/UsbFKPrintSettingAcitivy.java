/*
 * USB printer settings screen built on PrintSettingActivity. updateConnectionStatus scans the
 * attached USB devices for the first one this app has permission for. When one is found it asks
 * for a reconnect by broadcast and, when type is "new", announces it as a new printer and has
 * USBPrintConnect write FileOutputStyle's output to it on a background thread. Either way, the
 * result goes to the status view and to a "printer_link_status" broadcast. The base class's
 * mBroadcastReceiver is registered in onCreate and unregistered in onDestroy.
 */
package cn.valrano.shop.usbprinter;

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
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

import cn.valrano.shop.Application;
import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.PrintSettingActivity;
import cn.valrano.shop.R;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintChengbaoService;
import cn.valrano.shop.utils.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class UsbFKPrintSettingAcitivy extends PrintSettingActivity {

    protected CustomDialog mCustomDialog;

    private UsbManager manager;

    public FileOutputStyle mFileOutputStyle;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These three actions reach mBroadcastReceiver, including "action.usb.post", which
        // callPhone sends from this same activity.
        IntentFilter iFilter = new IntentFilter("com.usbprint.call");
        iFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        iFilter.addAction("action.usb.post");
        registerReceiver(mBroadcastReceiver, iFilter);

        // Shared with USBPrintConnect, which reads it on its worker thread; it must be set before
        // any task runs.
        manager = (UsbManager) getSystemService(Context.USB_SERVICE);


        initView();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void updateConnectionStatus() {

        // The loop ends at the first device the app has USB permission for, so isUSBPrint ends
        // true only then. Example: device A without permission and device B with it gives true,
        // with B used. No attached devices leaves it false.
        boolean isUSBPrint = false;
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usblist = usbManager.getDeviceList();
        Iterator<String> iterator = usblist.keySet().iterator();
        UsbDevice device = null;
        while (iterator.hasNext()) {
            String usbname = iterator.next();
            device = usblist.get(usbname);
            if (isUSBPrint || usbManager.hasPermission(device)) {
                isUSBPrint = true;
            } else {
                isUSBPrint = false;
            }
            if (isUSBPrint) {
                Intent resHelp = new Intent("action.resconnect.print");
                resHelp.putExtra("print.type", "USBPrint");
                resHelp.putExtra("print.show.dialog", "false");
                // type comes from the base screen; "new" also triggers registration and a write
                // below.
                resHelp.putExtra("type", type);
                sendBroadcast(resHelp);
                if (mFileOutputStyle == null) {
                    // Fetched once and reused on later status updates.
                    mFileOutputStyle = FileOutputStyle.getInstance(getApplicationContext());
                }
                if (type.equals("new")) {
                    Intent intentPrinter = new Intent("add.new.printer");

                    // On Lollipop and later the printer is identified by the serial from
                    // USBPrintHelper, otherwise by the device name. The same identifier goes into
                    // both the "print.sn" extra and setOutputStream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intentPrinter.putExtra("print.sn", USBPrintHelper.getInstance().getUsbPrinterSn(device));
                        // The byte array returned by setOutputStream(2, id) is the buffer the task
                        // writes to the printer.
                        new USBPrintConnect()
                                .execute(mFileOutputStyle
                                        .setOutputStream(2, USBPrintHelper.getInstance().getUsbPrinterSn(device)));
                    } else {
                        new USBPrintConnect()
                                .execute(mFileOutputStyle
                                        .setOutputStream(2, device.getDeviceName()));
                        intentPrinter.putExtra("print.sn", device.getDeviceName());
                    }
                    intentPrinter.putExtra("print.type", "usb");
                    sendBroadcast(intentPrinter);
                }
                // Only the first permitted device is handled; any others are ignored.
                break;
            }
        }
        // The status broadcast is sent even when no usable device was found, so listeners always
        // learn the outcome.
        Intent intent = new Intent();
        intent.setAction("printer_link_status");
        intent.putExtra("type", "usb_printer_status");
        if (isUSBPrint) {
            updateConnectionStatusView(CONNECTED);
            intent.putExtra("status", CONNECTED);
        } else {
            updateConnectionStatusView(UNCONNECTED);
            intent.putExtra("status", UNCONNECTED);
        }
        sendBroadcast(intent);
    }

    @Override
    public void initView() {
        super.initView();

        printSettingTitleBarView.setTitleBar( getString(R.string.usb_print),true);

        mConnectionInfo.setText(R.string.connection_info);

        mCustomDialog = new CustomDialog(UsbFKPrintSettingAcitivy.this);
        if (Application.isLand){
            mConnectionInfo.setText(getString(R.string.connection_info_device));
        }else {
            mConnectionInfo.setText(getString(R.string.connection_info));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        setPrintName("USBPrint");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Writes one byte buffer to a USB printer off the main thread. It picks the printer by
     * scanning manager itself, not by receiving the device from the caller.
     */
    private class USBPrintConnect extends AsyncTask<byte[], Integer, String> {

        /**
         * Waits only while the Bluetooth print service reports a connection; otherwise it returns
         * at once.
         */
        private void sleep(int sleepTime) throws InterruptedException {
            if (BluetoothPrintChengbaoService.isConnected()) {
                Thread.sleep(sleepTime);
            }
        }

        @Override
        protected synchronized String doInBackground(byte[]... params) {
            byte[] bytes = params[0];
            try {
                // An interrupt is only logged, and the write goes ahead anyway.
                sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            Collection<UsbDevice> values = deviceList.values();
            // The first device in the map with permission gets the bytes; without any, only a
            // warning is logged.
            for (UsbDevice device : values) {
                if (manager.hasPermission(device)) {
                    print(device, bytes);
                    return null;
                }
            }
            LogUtils.w("PrintSettingActivity", "\u627e\u4e0d\u5230\u53ef\u4ee5\u652f\u6301\u7684USB\u6253\u5370\u673a\uff01");
            return null;
        }

        // 连接usb打印机的写操作，在子线程里面进行写操作
        private void print(UsbDevice device, byte[] bytes) {
            // Only interface 0 is used, so the printer's bulk endpoints must be on that interface.
            UsbInterface usbInterface = device.getInterface(0);
            if (usbInterface != null) {
                UsbDeviceConnection deviceConnection = manager.openDevice(device);
                // The second argument, true, forces the kernel driver to detach so this app can
                // claim the interface.
                if (deviceConnection.claimInterface(usbInterface, true)) {
                    UsbEndpoint endpointIn = null;
                    UsbEndpoint endpointOut = null;
                    // If several bulk endpoints share a direction, the last one found is kept.
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
                        if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                endpointOut = usbEndpoint;
                            } else endpointIn = usbEndpoint;
                        }
                    }

                    if (endpointOut != null) {
                        // Timeout 0 means the call waits with no limit. A -1 result is only
                        // logged; a short write is not detected or retried.
                        int result = deviceConnection.bulkTransfer(endpointOut, bytes, bytes.length, 0);
                        if (result == -1) Log.d("PrintSettingActivity","usb print failed");
                    } else Log.d("PrintSettingActivity","usb print no support");

                    if (endpointIn != null) {
                        usbInterface.getEndpoint(0);
                    }
                    // The connection is closed after every write, so each print opens the device
                    // again.
                    deviceConnection.close();
                } else {
                    // Also closed when claiming fails, so the opened connection is not left
                    // behind.
                    deviceConnection.close();
                }
            }
        }
    }

    @Override
    public void callPhone() {
        // Also delivered to this activity's own receiver, since "action.usb.post" is in its
        // filter.
        Intent intent = new Intent("action.usb.post");
        sendBroadcast(intent);
        jumpURL();
    }

    public void jumpURL() {
        // Skips the dialog while the activity is finishing, so it is not shown on a closing
        // window.
        if (isFinishing()) {
            return;
        }
        mCustomDialog.showDialog();
    }
}
