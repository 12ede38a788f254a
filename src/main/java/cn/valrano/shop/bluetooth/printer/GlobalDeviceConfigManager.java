/*
 * Stores device settings in preferences. Printer settings live as one JSON-serialized
 * PrinterConfig under a single key, and each printer save reads that object, changes one field and
 * writes the whole object back. The Bluetooth scale address and the auto-connect flag use separate
 * keys. saveLabelPrinter and saveSummiPrinter only log their argument.
 */
package cn.valrano.shop.bluetooth.printer;

import android.content.Context;
import android.text.TextUtils;

import cn.valrano.shop.Application;
import cn.valrano.shop.item.PrinterConfig;
import cn.valrano.shop.utils.PreferencesUtils;

import com.alibaba.fastjson.JSON;
import com.socks.library.KLog;

public class GlobalDeviceConfigManager {
	
	private static final String TAG = "PrinterConfigManager: ";
	
	
	/**
	 * 保存USB打印机
	 */
	public static void saveUsbPrinter(Context context, String sn) {
		KLog.i(TAG, "saveUsbPrinter : " + sn);
		// The config is read before changing one field, so the other printer settings already
		// stored are kept when it is written back.
		PrinterConfig config = getPrinterConfig(context);
		config.setUsbPrinterSN(sn);
		savePrinterConfig(context, config);
	}
	
	
	
	
	/**
	 * 保存蓝牙打印机地址
	 */
	public static void saveBluetoothPrinter(String address) {
		KLog.i(TAG, "saveBluetoothPrinter: " + address);
		// Uses the application instance as the context, so callers need not supply one.
		PrinterConfig config = getPrinterConfig(Application.getInstance());
		config.setBluetoothPrinterSN(address);
		savePrinterConfig(Application.getInstance(), config);
	}
	
	
	/**
	 * 保存标签打印机地址
	 */
	public static void saveLabelPrinter(String address) {
		KLog.i(TAG, "saveLabelPrinter: " + address);
		
	}
	
	/**
	 * 保存数米打印机
	 */
	public static void saveSummiPrinter(boolean isOpenSummiPrinter) {
		KLog.i(TAG, "saveSummiPrinter: " + isOpenSummiPrinter);
	}
	
	public static PrinterConfig getPrinterConfig(Context context) {
		String printerJson = PreferencesUtils.getString(context, "printer_config");
		
		// A missing or empty stored value yields a new default PrinterConfig rather than a parse
		// attempt.
		if (!TextUtils.isEmpty(printerJson)) {
			return JSON.parseObject(printerJson, PrinterConfig.class);
		} else {
			return new PrinterConfig();
		}
	}
	
	public static void savePrinterConfig(Context context, PrinterConfig config) {
		PreferencesUtils.putString(context, "printer_config", JSON.toJSONString(config));
	}
	
	
	/**
	 * 保存蓝牙电子秤地址
	 */
	public static void saveBluetoothScale(Context context, String address) {
		// An empty or null address is ignored, leaving any previously saved address in place.
		if (TextUtils.isEmpty(address)) {
			return;
		}
		PreferencesUtils.putString(context, "bluetooth_scale_address", address);
	}
	
	/**
	 * 获取已经保存的蓝牙秤地址
	 */
	public static String getSavedBluetoothScale(Context context) {
		return PreferencesUtils.getString(context, "bluetooth_scale_address");
	}
	
	
	/**
	 * 是否设置进入程序自动连接蓝牙电子秤
	 */
	public static void saveConnectBluetoothScaleWithAppStart(Context context, boolean isConnectWithAppStart) {
		PreferencesUtils.putBoolean(context, "bluetooth_scale_default_connect_with_app_start", isConnectWithAppStart);
	}
	
	/**
	 * Reads the flag written by saveConnectBluetoothScaleWithAppStart.
	 */
	public static boolean isDefaultConnectBluetoothScale(Context context) {
		return PreferencesUtils.getBoolean(context, "bluetooth_scale_default_connect_with_app_start");
	}
}
