package cn.valrano.shop.bluetooth.printer;

import cn.valrano.shop.bluetooth.BluetoothConnectListener;

/**
 * A printer connection that sends raw command bytes. close() releases it and isConnect() reports
 * the current state.
 */
public interface Printer {
	
	/**
	 * 与打印机连接
	 */
	void connect(BluetoothConnectListener listener);
	
	/**
	 * 发送打印指令
	 */
	void print(byte[] commands, BluetoothPrinterPrintListener listener);
	
	
	/**
	 * 关闭与打印机的连接
	 */
	void close();
	
	/**
	 * 判断是否已经与打印机连接
	 */
	boolean isConnect();
	
	
	interface BluetoothPrinterPrintListener {	
		/** 打印成功， {@code printType}: 打印指令类型 */
		void onSuccess(int printType);
		/** 打印失败， {@code printType}: 打印指令类型 {@code message}： 失败原因  */
		void onFailed(int printType, String message);
	}
}
