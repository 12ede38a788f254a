/*
 * Reports a read's bytes and count, or a failure message and code.
 */
package cn.valrano.shop.bluetooth;

public interface ReadDataListener {

	public abstract void onRead(byte[] response, int readBytes);

	public abstract void onFailed(String message, int errorCode);

}
