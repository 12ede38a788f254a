package cn.valrano.shop.bluetooth;

/**
 * Connect outcome: a success flag and a message that may be empty.
 */
public interface BluetoothConnectListener {
    void onResult(boolean isSuccess,String msg);
}
