/*
 * Label-printer variant: test prints always use the label routine, and the selection dialog gets
 * printer type 1.
 */
package cn.valrano.shop.usbprinter;

public class UsbTagPrintSettingActivity extends UsbPrintSettingActivity {
    @Override
    protected void printTest() {
        mFileOutputStyle.tagPrinterTest(mDeviceId);
    }

    @Override
    protected int getUsbPrinterType() {
        return 1;
    }

}
