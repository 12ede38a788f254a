/*
 * Process-wide Application. On start it records the screen orientation and loads the saved server.
 * It then starts the USB, network and Bluetooth printer services and the Xfj device manager. Its
 * static fields carry the connected printers' names for receipts, and the single instance, reached
 * through getInstance, holds the login fields.
 */
package cn.valrano.shop;

import android.content.Intent;
import android.content.res.Configuration;

import cn.valrano.shop.bluetoothprinter.BluetoothPrintChengbaoService;
import cn.valrano.shop.hardware.xfj.XfjConnectedManager;
import cn.valrano.shop.networkprinter.NetworkPrintChengbaoService;
import cn.valrano.shop.usbprinter.USBPrintHelper;
import cn.valrano.shop.usbprinter.USBPrintService;

/**
 * The app's process-wide state: the login fields the HTTP interceptor sends, the connected
 * printers' names that receipts carry, and the screen form (landscape counter device or phone).
 * onCreate starts the parts that nothing else starts.
 */
public class Application extends android.app.Application {

    /**
     * Broadcast that asks every printer service to look for its printers again.
     */
    public static final String CONNECT_PRINTER_ACTION = "cn.valrano.shop.CONNECT_PRINTER";

    /**
     * true on a landscape (counter) device; the screens pick their land or port layout by it.
     */
    public static boolean isLand = false;
    /**
     * "[USB:sn]" of the connected USB printer, or null.
     */
    public static String USBPrintNumber;
    /**
     * "[BT:name]" of the connected Bluetooth printer, or null.
     */
    public static String BluePrintNumber;

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static Application instance;

    /**
     * Login state is held in memory only, so it starts false and empty on every process start.
     */
    public boolean isLogin = false;
    public String auth_token;
    public String selected_shop_no;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Read once per process, so a later rotation does not change isLand.
        isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Loads the saved server before any printer service is started.
        Constants.init(this);
        USBPrintHelper.getInstance().init(this);
        startService(new Intent(this, USBPrintService.class));
        // the printer services listen for the print/connect broadcasts from here on
        startService(new Intent(this, NetworkPrintChengbaoService.class));
        startService(new Intent(this, BluetoothPrintChengbaoService.class));
        XfjConnectedManager.init(this);
    }
}
