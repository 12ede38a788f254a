package cn.valrano.shop.bluetooth;

/**
 * Holds one device's type, name, address and connection state; toString prints all four for logs.
 */
public class BluetoothItem {
    int bluetoothType;
    String bluetoothName;
    String bluetoothAddress;
    int connectState;



    @Override
    public String toString() {
        return "BluetoothItem{" +
                "bluetoothType=" + bluetoothType +
                ", bluetoothName='" + bluetoothName + '\'' +
                ", bluetoothAddress='" + bluetoothAddress + '\'' +
                ", connectState=" + connectState +
                '}';
    }
}
