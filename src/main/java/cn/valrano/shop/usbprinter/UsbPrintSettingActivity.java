/*
 * USB printer settings screen that relies on the USBPrintHelper singleton to track devices.
 * onCreate registers a listener and turns connecting on. When a connection is reported,
 * showPrinters picks a printer: with one connected it takes that printer's serial directly, with
 * several it opens USBDeviceSelectDialog and waits for the user's choice. The chosen serial is
 * kept in mDeviceId and used by the test print, by addNewPrinter and on destroy.
 * showUsbPrinterInH5Page pushes the helper's connected state to the status view and to a
 * "printer_link_status" broadcast.
 */
package cn.valrano.shop.usbprinter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import cn.valrano.shop.Application;
import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.PrintSettingActivity;
import cn.valrano.shop.R;
import cn.valrano.shop.item.PrintTypeItem;

import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;

public class UsbPrintSettingActivity extends PrintSettingActivity {
    protected CustomDialog mCustomDialog;
    /**
     * Kept so onDestroy can unregister the same instance it registered.
     */
    private USBPrintHelper.OnUsbDevicesConnectedListener onUsbDevicesConnectedListener;
    private UsbManager manager;

    public FileOutputStyle mFileOutputStyle;
    private boolean mIsLabelPrinter;
    private USBDeviceSelectDialog usbDeviceSelectDialog;
    /**
     * Serial of the chosen printer. While it is null, addNewPrinter does nothing.
     */
    protected String mDeviceId;

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter iFilter = new IntentFilter("com.usbprint.call");
        iFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        iFilter.addAction("action.usb.post");
        registerReceiver(mBroadcastReceiver, iFilter);

        manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        initView();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        onUsbDevicesConnectedListener = new USBPrintHelper.OnUsbDevicesConnectedListener() {
            @Override
            public void onConnected(String deviceId) {
                KLog.i("PrintSettingActivity", "\u6253\u5370\u673a\u5df2\u8fde\u63a5.....");
                showPrinters();
            }

            @Override
            public void onFailed(String device) {
            }

            @Override
            public void onDeviceDetached(String device) {
                // On detach, acts only if the selection dialog is open. It closes the dialog and
                // rebuilds the choice from the printers still connected.
                if (usbDeviceSelectDialog!=null&&usbDeviceSelectDialog.isShowing()){
                    usbDeviceSelectDialog.dismiss();
                    showPrinters();
                }
            }
        };
        USBPrintHelper.getInstance().registerPrinterConnectedListener(onUsbDevicesConnectedListener);
        USBPrintHelper.getInstance().enableConnectPrinter(true);
        USBPrintHelper.getInstance().linkedUsb();
        if (mFileOutputStyle ==null){
            mFileOutputStyle = FileOutputStyle.getInstance(getApplicationContext());
        }
    }

    /**
     * 显示当前连接的打印机列表
     */
    private void showPrinters() {

        // Status is pushed first; the one-printer path pushes it again at the end.
        showUsbPrinterInH5Page();

        List<USBPrintHelper.USBPrinter> printerList = USBPrintHelper.getInstance().getConnectedPrinterList();

        // Example: two connected printers open the selection dialog, one is taken automatically,
        // and zero resets the screen and stops.
        if (printerList.size() > 1) {
            llReselectPrinter.setVisibility(View.VISIBLE);
            // The reselect row lets the user reopen the same dialog after closing it.
            llReselectPrinter.setOnClickListener(v -> {
                if (usbDeviceSelectDialog != null) {
                    usbDeviceSelectDialog.show();
                }
            });
            KLog.i("PrintSettingActivity", "\u5f53\u524d\u5df2\u8fde\u63a5\u6253\u5370\u673a\u6570\u91cf\u5927\u4e8e1\uff0c\u5f39\u51fa\u6253\u5370\u673a\u9009\u62e9\u6846");
            // Created once and reused; its printer type comes from getUsbPrinterType, 0 here and 1
            // in the tag subclass.
            if (usbDeviceSelectDialog == null) {
                usbDeviceSelectDialog = new USBDeviceSelectDialog(this, getUsbPrinterType());
                usbDeviceSelectDialog.setCanceledOnTouchOutside(false);
            }
            if (!usbDeviceSelectDialog.isShowing()) {
                usbDeviceSelectDialog.show();
            }

            List<PrintTypeItem> datas = new ArrayList<>();

            //获取已经连接的打印机列表
            for (USBPrintHelper.USBPrinter ub : printerList) {
                final PrintTypeItem item = new PrintTypeItem();
                item.setIsconnect(true);
                item.setDevice(USBPrintHelper.getInstance().getUsbPrinterSn(ub.usbDevice));
                // The alias is copied from the first cached connected entry with the same serial;
                // with no match, the item keeps no alias.
                for (int j = 0; j < CacheArrayList.getmConnectedlist().size(); j++) {
                    if (CacheArrayList.getmConnectedlist().get(j).getDevice().equals(item.getDevice()) ){
                        item.setAlias(CacheArrayList.getmConnectedlist().get(j).getAlias());
                        break;
                    }
                }
                datas.add(item);
            }
            KLog.i("PrintSettingActivity", "\u53ef\u4f9b\u9009\u62e9\u7684\u6253\u5370\u673a\u6570\u91cf\uff1a " + datas.size());
            // The lambda parameters share the field names, so this. is needed to store the user's
            // choice into the fields.
            usbDeviceSelectDialog.setPrintTypeItemList(datas, (mDeviceId, mIsLabelPrinter) -> {
                KLog.i("PrintSettingActivity", "\u9009\u62e9\u4e86\u6253\u5370\u673a\uff1a" + mDeviceId + "\n type:  " + (mIsLabelPrinter ? "\u6807\u7b7e\u6253\u5370\u673a" : "\u975e\u6807\u7b7e\u6253\u5370\u673a"));
                this.mDeviceId = mDeviceId;
                this.mIsLabelPrinter = mIsLabelPrinter;
                addNewPrinter();
            });
        } else {
            // Clears the label flag, the checkbox and any earlier choice before acting on one or
            // zero printers.
            resetPrinterStatus();

            //没有已连接的打印机时不再处理
            if(USBPrintHelper.getInstance().getConnectedPrinterList().size()==0){
                return;
            }

            KLog.i("PrintSettingActivity", "\u5f53\u524d\u5df2\u8fde\u63a5\u6253\u5370\u673a\u6570\u91cf\u4e3a1\uff0c\u4e0d\u5f39\u51fa\u6253\u5370\u673a\u9009\u62e9\u6846");
            // With exactly one printer, its serial becomes the choice without asking the user.
            mDeviceId = USBPrintHelper.getInstance().getUsbPrinterSn(USBPrintHelper.getInstance().getConnectedPrinterList().get(0).usbDevice);
            KLog.i("PrintSettingActivity","mDeviceId: "+mDeviceId);
            // Announced as a new printer only for type "new" while the helper reports a
            // connection.
            if (type.equals("new") && USBPrintHelper.getInstance().isConnected() ) {
                addNewPrinter();
            }
            showUsbPrinterInH5Page();
        }
    }

    private void resetPrinterStatus() {
        KLog.i("PrintSettingActivity", "\u91cd\u7f6e\u6d4b\u8bd5\u9875\u53c2\u6570");
        isLabel = false;
        cbTAG.setChecked(false);
        mDeviceId = null;
        if (usbDeviceSelectDialog != null && usbDeviceSelectDialog.isShowing()) {
            usbDeviceSelectDialog.dismiss();
        }
        llReselectPrinter.setVisibility(View.GONE);
    }


    @Override
    protected void printTest() {
        // isLabel is the base class's flag behind the tag checkbox; resetPrinterStatus sets it
        // back to false.
        if (isLabel){
            mFileOutputStyle.tagPrinterTest(mDeviceId);
        }else {
            mFileOutputStyle.usbPrinterTest(mDeviceId);
        }
    }

    /**
     * Printer type passed to the selection dialog; subclasses return another value.
     */
    protected int getUsbPrinterType() {
        return 0;
    }

    @Override
    public void updateConnectionStatus() {
        KLog.i("PrintSettingActivity","updateConnectionStatus");
        // When not yet connected, it checks once more after 3000 ms on a Handler tied to the
        // calling thread's looper. There is no further retry.
        if (USBPrintHelper.getInstance().isConnected()){
            updateStates();
        }else {
            new Handler().postDelayed(() -> {
                updateStates();
            }, 3000);
        }
    }

    private void updateStates() {
        Intent resHelp = new Intent("action.resconnect.print");
        resHelp.putExtra("print.type", "USBPrint");
        resHelp.putExtra("print.show.dialog", "false");
        resHelp.putExtra("type", type);
        sendBroadcast(resHelp);
        if (type.equals("new") && USBPrintHelper.getInstance().isConnected()) {
            addNewPrinter();
        }
        showUsbPrinterInH5Page();
    }

    private void addNewPrinter() {
        // Without a chosen serial, nothing is announced.
        if (mDeviceId ==null){
            return;
        }
        Intent intentPrinter = new Intent("add.new.printer");
        intentPrinter.putExtra("print.sn", mDeviceId);
        KLog.i("PrintSettingActivity","addNewPrinter: "+ mDeviceId);
        intentPrinter.putExtra("print.type", "usb");
        sendBroadcast(intentPrinter);
    }

    private void showUsbPrinterInH5Page() {
        Intent intent = new Intent();
        intent.setAction("printer_link_status");
        intent.putExtra("type", "usb_printer_status");
        if (USBPrintHelper.getInstance().isConnected()) {
            // The status view and the broadcast get the same code.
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

        // The dialog is created here, so jumpURL must not run before initView.
        mCustomDialog = new CustomDialog(UsbPrintSettingActivity.this);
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
        // Removes the listener before connecting is turned off, so no callback reaches this
        // closing activity.
        if (onUsbDevicesConnectedListener!=null){
            USBPrintHelper.getInstance().unRegisterPrinterConnectedListener(onUsbDevicesConnectedListener);
        }
        super.onDestroy();
        USBPrintHelper.getInstance().enableConnectPrinter(false);
        // Passes the chosen serial, or null if none was chosen, to releaseUnnecessaryUSBDevices.
        USBPrintHelper.getInstance().releaseUnnecessaryUSBDevices(mDeviceId);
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
        if (isFinishing()) {
            return;
        }
        mCustomDialog.showDialog();
    }

    @Override
    protected boolean showTagPrinterCheckBox() {
        return true;
    }
}
