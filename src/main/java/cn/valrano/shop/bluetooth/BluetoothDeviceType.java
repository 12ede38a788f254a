/*
 * Kinds of Bluetooth device, each with the numeric tag it carries: printer 0, scale 1.
 */
package cn.valrano.shop.bluetooth;

/**
 * Kinds of Bluetooth device the settings dialogs and lists show. Scale rows are tagged 1.
 */
public enum BluetoothDeviceType {
    PRINTER(0),
    ACLAS_SCALE(1);

    private final int type;

    BluetoothDeviceType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
