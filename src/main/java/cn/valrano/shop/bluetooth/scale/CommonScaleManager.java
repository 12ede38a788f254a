/*
 * Routes scale open and close requests. A numeric scaleType of 100 or more goes to the Bluetooth
 * scale through CBBluetoothManager; anything else goes to the serial ScaleManager. Tare and zero
 * are sent to both.
 */
package cn.valrano.shop.bluetooth.scale;

import android.content.Context;
import android.text.TextUtils;

import cn.valrano.shop.bluetooth.CBBluetoothManager;

import com.brarezo.xserialprot.scale.ScaleCallback;
import com.brarezo.xserialprot.scale.ScaleManager;
import com.socks.library.KLog;

public class CommonScaleManager {
	
	private static final String TAG = "CommonScaleManager: ";

	public static void open(Context context, String action, String port, String scaleType, String baudrate, ScaleCallback scaleCallback) {
		// A numeric scaleType value of 100 or more selects the Bluetooth scale. Non-numeric text
		// throws NumberFormatException here.
		if (!TextUtils.isEmpty(scaleType) && Integer.valueOf(scaleType) >= 100) {
			connectBluetoothScale(context, action, scaleType, scaleCallback);
		} else {
			
			if (!TextUtils.isEmpty(action)) {
				// On the serial path only "open" does anything; any other action only logs and
				// does not close a serial scale.
				if (action.equals("open")) {
					KLog.i(TAG, "openScale");
					// All three values are required because baudrate and scaleType are parsed as
					// integers.
					if (TextUtils.isEmpty(port) || TextUtils.isEmpty(scaleType) || TextUtils.isEmpty(baudrate))
						return;
					ScaleManager.openScale(context, port, Integer.parseInt(baudrate), Integer.parseInt(scaleType), scaleCallback);
				} else {
					KLog.i(TAG, "close Scale");
				}
			}
		}
	
	}
	
	/**
	 * 根据客户端配置信息连接蓝牙电子秤
	 */
	private static void connectBluetoothScale(Context context, String action, String scaleType, ScaleCallback callback) {
		KLog.i(TAG, "打开蓝牙电子秤");
		
		// The manager is initialised on every call, before either connecting or closing.
		CBBluetoothManager.getInstance().init(context);
		
		// Any action other than "open", null included, closes the Bluetooth scale.
		if (!TextUtils.isEmpty(action) && action.equals("open")) {
			CBBluetoothManager.getInstance().connectSavedBluetoothScale(callback);
		} else {
			KLog.i(TAG, "close Scale");
			CBBluetoothManager.getInstance().closeBluetoothScale();
		}
	}
	
	public static void setTare() {
		// Both backends get the command whichever scale is actually in use.
		ScaleManager.setTare();
		CBBluetoothManager.getInstance().setTare();
	}

	public static void setZero() {
		ScaleManager.setZero();
		CBBluetoothManager.getInstance().setZero();
	}
	
}
