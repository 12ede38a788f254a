/*
 * Drives a printer on the USB host port through Android's UsbManager. getPrinterList names each
 * attached device, setsDevice stores one of those names, and Open turns that name back into a
 * device. Open then takes the first interface holding a bulk OUT endpoint, opens the device and
 * claims that interface. WriteData and ReadData move bytes over that interface's bulk endpoints
 * until Close releases it. Open expects USB permission to be granted already: it returns false
 * instead of asking for it.
 */
package ValneVex.Printer;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A printer on the USB host port. Devices are listed as "Vid_<vid>Pid_<pid>&<device name>";
 * setsDevice picks one, Open claims its first interface with a bulk OUT endpoint.
 */
public class BaseUsbPrinter {

    private final UsbManager usbManager;
    /**
     * One entry of getPrinterList; Open reads only the text after its first '&'.
     */
    private String sDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    /**
     * Bulk IN endpoint of the same interface as endpointOut, or null when that interface has none;
     * ReadData needs it.
     */
    private UsbEndpoint endpointIn;

    public BaseUsbPrinter(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public String[] getPrinterList() {
        List<String> list = new ArrayList<>();
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // The device name after '&' is the key of getDeviceList, so Open can look the
                // device up again; the ids are decimal, e.g. vendor 1 and product 2 give
                // "Vid_1Pid_2&" followed by the name.
                list.add("Vid_" + device.getVendorId() + "Pid_" + device.getProductId() + "&" + device.getDeviceName());
            }
        }
        return list.toArray(new String[0]);
    }

    public void setsDevice(String device) {
        sDevice = device;
    }

    public boolean Open() {
        if (sDevice == null || usbManager == null) {
            return false;
        }
        // With no '&' indexOf gives -1, so the whole string is taken as the device name.
        String name = sDevice.substring(sDevice.indexOf('&') + 1);
        UsbDevice device = usbManager.getDeviceList().get(name);
        if (device == null || !usbManager.hasPermission(device)) {
            return false;
        }
        // Stops at the first interface that has a bulk OUT endpoint; usbInterface is left on that
        // interface for claimInterface and Close.
        for (int i = 0; i < device.getInterfaceCount() && endpointOut == null; i++) {
            usbInterface = device.getInterface(i);
            // Cleared for each interface, so an IN endpoint from an earlier interface is never
            // paired with this one's OUT.
            endpointIn = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint ep = usbInterface.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) endpointOut = ep;
                else endpointIn = ep;
            }
        }
        if (endpointOut == null) {
            return false;
        }
        connection = usbManager.openDevice(device);
        // force=true detaches a kernel driver that holds the interface; a failed open or claim
        // goes through Close so no half-open connection is kept.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            Close();
            return false;
        }
        return true;
    }

    public void Close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        // With connection null, WriteData and ReadData return at once until Open succeeds again.
        connection = null;
        endpointOut = null;
        endpointIn = null;
    }

    public synchronized boolean WriteData(byte[] data, int timeout) {
        if (connection == null || data == null) {
            return false;
        }
        // bulkTransfer may send fewer bytes than asked, so the offset moves by each result: 100
        // bytes sent as 64 then 36 end with off at 100. An empty array sends nothing and returns
        // true.
        for (int off = 0; off < data.length; ) {
            int n = connection.bulkTransfer(endpointOut, data, off, data.length - off, timeout);
            // A zero or negative result (error or timeout) ends the write; bytes already sent stay
            // sent.
            if (n <= 0) {
                return false;
            }
            off += n;
        }
        return true;
    }

    /**
     * Reads up to byteCount bytes (waiting at most 1 s); null when nothing came.
     */
    public synchronized byte[] ReadData(int byteCount) {
        if (connection == null || endpointIn == null) {
            return null;
        }
        byte[] buf = new byte[byteCount];
        int n = connection.bulkTransfer(endpointIn, buf, byteCount, 1000);
        // The buffer is cut to the count received, e.g. 3 bytes into a 64-byte buffer give a
        // 3-byte array; a timeout or error gives null.
        return n > 0 ? Arrays.copyOf(buf, n) : null;
    }
}
