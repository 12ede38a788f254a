package cn.valrano.shop.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth link: connect with a result callback, then query the device and its connection
 * state.
 */
public interface Bluetooth {

    void connect(BluetoothConnectListener connectListener);

    BluetoothDevice getBluetoothDevice();

    boolean isConnected();
}
