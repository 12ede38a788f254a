/*
 * Reports whether a write succeeded, plus an error message.
 */
package cn.valrano.shop.bluetooth;

public interface WriteDataListener {
	void onResult(boolean isSuccess, String errmsg);
}
