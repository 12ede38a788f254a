/*
 * Adapts a Bluetooth SPP connection holder, built from the device in the constructor, to the
 * Printer interface. connect records the holder's result as the connected flag and passes it on to
 * the caller. print writes the command bytes through the holder and turns the write result into
 * success or failure callbacks. close shuts the holder and clears the flag.
 */
package cn.valrano.shop.bluetooth.printer;

import android.bluetooth.BluetoothDevice;

import cn.valrano.shop.bluetooth.BluetoothConnectListener;
import cn.valrano.shop.bluetooth.BluetoothConnectSPPHolder;
import cn.valrano.shop.bluetooth.WriteDataListener;
import cn.valrano.shop.utils.StringUtil;

import com.socks.library.KLog;

public class CommonBluetoothPrinter implements Printer {
	
	private final static String TAG = "CommonBluetoothPrinter: ";
	
	private BluetoothConnectSPPHolder holder;
	private boolean isConnect;
	
	public CommonBluetoothPrinter(BluetoothDevice device) {
		holder = new BluetoothConnectSPPHolder(device);
	}
	
	@Override
	public void connect(BluetoothConnectListener listener) {
		if (holder != null) {
			// The listener is called without a null check, so callers must pass one.
			holder.connect((isSuccess, message) -> {
				this.isConnect = isSuccess;
				listener.onResult(isSuccess, message);
			});
		}
	}

	@Override
	public void print(byte[] commands, BluetoothPrinterPrintListener listener) {
		
		// A null command array is reported as a failure with type 0 and nothing is written; the
		// connected flag is not checked before writing.
		if (commands == null) {
			if (listener != null) {
				listener.onFailed(0, "指令为空");
			}
			return;
		}
		
		KLog.i(TAG, "打印数据：\n" + StringUtil.bytesToHexString(commands));
		
		
		holder.writeData(commands, new WriteDataListener() {
			
			@Override
			public void onResult(boolean result, String message) {
				if(listener != null) {
					if (result) {
						// The print type is always reported as 0 here.
						listener.onSuccess(0);
					} else {
						listener.onFailed(0, message);
					}
				}
			}
		});
		
	}

	@Override
	public void close() {
		if (holder != null) {
			holder.close();
		}
		
		isConnect = false;
		
	}

	@Override
	public boolean isConnect() {
		return this.isConnect;
	}

}
