/*
 * Reads weights from a BLE scale through a connection holder. getWeight registers a read listener
 * that matches a three-byte header, collects the eight bytes that start with the header's last
 * byte, and turns them into a weight string and a steady flag for the stored ScaleCallback.
 * setZero and setTare write fixed command bytes. connect and close keep the connected flag.
 */
package cn.valrano.shop.bluetooth.scale;

import android.bluetooth.BluetoothDevice;

import cn.valrano.shop.bluetooth.Bluetooth;
import cn.valrano.shop.bluetooth.BluetoothConnectBleHolder;
import cn.valrano.shop.bluetooth.BluetoothConnectListener;
import cn.valrano.shop.bluetooth.ReadDataListener;

import com.brarezo.xserialprot.scale.ErrorType;
import com.brarezo.xserialprot.scale.Scale;
import com.brarezo.xserialprot.scale.ScaleCallback;
import com.brarezo.xserialprot.util.CLog;
import com.brarezo.xserialprot.util.StringUtils;

public class AclasBluetoothScale implements Scale, Bluetooth {
	
	private final static String TAG = "AclasBluetoothScale: ";

	private BluetoothConnectBleHolder holder;
	/**
	 * Set by getWeight and read by every registered read listener, so earlier listeners also
	 * report to the newest callback.
	 */
	private ScaleCallback callback;
	
	private BluetoothDevice device;
	private boolean isConnect;
	private boolean isSteady;
	
	/**
	 * Fixed commands written by setTare and setZero with no result listener.
	 */
	private final byte[] tareBuf = new byte[]{0x3c, 0x54, 0x4b, 0x3e, 0x09};
	private final byte[] zeroBuf = new byte[]{0x3c, 0x5a, 0x4b, 0x3e, 0x09};
	
	public AclasBluetoothScale(BluetoothDevice device) {
		this.device = device;
		holder = new BluetoothConnectBleHolder(device);
	}
	
	
	@Override
	public void getWeight(ScaleCallback scaleCallback) {
		this.callback = scaleCallback;
		
		final byte[] weightBuf = new byte[8];
		byte[] headBuf = new byte[8];
		
		// Single-element arrays let the listener change parser state, which persists across onRead
		// calls so a frame can span several reads.
		final boolean[] isStart = new boolean[]{false};
		CLog.i(TAG, "开始读取电子秤的数据");
		final long startTime = System.currentTimeMillis();
		final int[] index = {0};
		
		final String[] weightStr = new String[1];
		
		holder.readData(new ReadDataListener() {
			
			@Override
			public void onRead(byte[] buf, int length) {
				CLog.i(TAG, "接收到数据： %s   size: %d", StringUtils.bytesToHexString(buf, length), length);
				
				for (int i = 0; i < length; i++) {
					
					// A 0x01 byte anywhere, even inside weight data, resets the parser and
					// restarts header matching.
					if (buf[i] == 0x01) {
						clearBytes(headBuf);
						clearBytes(weightBuf);
						index[0] = 0;
						isStart[0] = false;
					}
					
					
					// Header states: first 1, then 2, then one of two accepted bytes. Other bytes
					// are skipped in the first two states. In the third state they raise
					// OPERATION_ERR, and the return drops the rest of this chunk.
					if (headBuf[0] == (byte) 0) {
						if (buf[i] == (byte) 1) {
							headBuf[0] = buf[i];
						}
					} else if (headBuf[0] == (byte) 1 && headBuf[1] == (byte) 0) {
						if (buf[i] == (byte) 2) {
							headBuf[1] = buf[i];
						}
					} else if (headBuf[0] == (byte) 1 && headBuf[1] == (byte)  2 && headBuf[2] == 0) {
						if (buf[i] == 0x53 || buf[i] == 0x55) {
							headBuf[2] = buf[i];
							isStart[0] = true;
						} else {
							if (callback != null) {
								callback.onError("", ErrorType.OPERATION_ERR);
								return;
							}
						}
					}
					
					// The byte that completes the header is stored as weightBuf[0], so the parsed
					// text begins with it.
					if (isStart[0]) {
						//数据已经全部收到
						if (index[0] >= weightBuf.length) {
							index[0] = 0;
							isStart[0] = false;
							long end = System.currentTimeMillis();
							long cost = end - startTime;
							try {
								weightStr[0] = new String(weightBuf, "UTF-8");
								CLog.i(TAG, "weight: %s", weightStr[0]);
								CLog.i(TAG, "耗时 %s", cost);
								parseWeightData(weightStr[0]);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						weightBuf[index[0]] = buf[i];
						index[0]++;
						CLog.i(TAG, "weight: %s", StringUtils.bytesToHexStringNoEndZero(weightBuf));
					}
				}
				
			}
			
			@Override
			public void onFailed(String msg, int code) {
				
				if (callback != null) {
					callback.onError(msg, code);
				}
			}
		});

		
	}

	private void clearBytes(byte[] buf) {
		if (buf == null) {
			return;
		}
		
		for (int i = 0; i < buf.length; i++) {
			buf[i] =  0x00;
		}
	}
	
	private void parseWeightData(String weightData) {
		weightData = weightData.toLowerCase();
		// The reading is steady when the text starts with s in either case.
		isSteady = weightData.startsWith("s");
		
		if (callback != null) {
			callback.onReceiveWeightData(isSteady, getWeightStr(weightData));
		}
	}
	
	/**
	 * Example: "s001.250" filters to "001.250", the leading "00" becomes "0" giving "01.250", and
	 * that six-character value loses its leading zero, giving "1.250".
	 */
	private String getWeightStr(String weightData) {
		weightData = filterWeightData(weightData);
		
		if (weightData.startsWith("00")) {
			weightData = weightData.replaceFirst("00", "0");
		}
		
		if (weightData.length() == 6) {
			if (weightData.startsWith("0")) {
				weightData = weightData.replaceFirst("0", "");
			}
		}
		
		return weightData;
	}
	
	private String filterWeightData(String weight) {
		
		for (char ch : weight.toCharArray()) {
			// Keeps only digits, '.' and '-'; each rejected character is removed everywhere it
			// occurs, including zero bytes from unfilled slots.
			if ('/' == ch || (ch < '.' && ch != '-' ) || ch > '9') {
				weight = weight.replace(String.valueOf(ch), "");
			}
		}
		
		return weight;
	}
	

	@Override
	public void setZero() {
		if (holder != null) {
			holder.writeData(zeroBuf, null);
		}
	}

	@Override
	public void setTare() {
		if (holder != null) {
			holder.writeData(tareBuf, null);
		}		
	}

	
	@Override
	public void close() {
		if (holder != null) {
			holder.close();
		}
		
		isConnect = false;
	}

	@Override
	public void connect(BluetoothConnectListener listener) {
		if (holder != null) {
			// The listener is called without a null check, so callers must pass one.
			holder.connect((result, message) -> {
				isConnect = result;
				listener.onResult(result, message);
			});
		}
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean isConnected() {
		return this.isConnect;
	}

	@Override
	public BluetoothDevice getBluetoothDevice() {
		return this.device;
	}

}
