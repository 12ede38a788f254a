/*
 * Holds the chosen printers: names for the Bluetooth, USB and USB label printers, plus a flag for
 * using the built-in printer.
 */
package cn.valrano.shop.item

class PrinterConfig {
    /**
     * 蓝牙打印机名称
     */
    var bluetoothPrinterSN: String? = null

    /**
     * USB打印机名称
     */
    var usbPrinterSN: String? = null

    /**
     * USB标签打印机名称
     */
    var usblabelPrinterSN: String? = null

    /**
     * true: 商米内置打印机，false：usb打印机
     */
    var summiPrinter: Boolean? = false
}
