// Stand-in for the WCH CH34x USB-to-serial driver library (cn.wch.ch34xuartdriver), which is not
// served: only the members YLE280API and ICCardManager call, doing the transfers over android.hardware.usb.
package cn.wch.ch34xuartdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class CH34xUARTDriver {

    private static final int VENDOR_ID = 0x1a86;
    private static final int CLOCK = 12000000;
    private static final int TIMEOUT = 500;

    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private UsbRequest request;
    private volatile boolean reading;
    /** bytes received and not yet taken by ReadData */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public CH34xUARTDriver(UsbManager manager, Context context, String action) {
        this.usbManager = manager;
        this.context = context;
        this.permissionAction = action;
    }

    /**
     * Opens the first CH340/CH341 (VID 0x1a86, PID 0x7523/0x5523) and starts receiving.
     * 0: opened; -1: none attached or it cannot be opened; -2: no permission yet (it is requested
     * with the action given to the constructor).
     */
    public int ResumeUsbList() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != VENDOR_ID || (device.getProductId() != 0x7523 && device.getProductId() != 0x5523)) {
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
                return -2;
            }
            return open(device) ? 0 : -1;
        }
        return -1;
    }

    private boolean open(UsbDevice device) {
        usbInterface = device.getInterface(0);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = ep;
            else endpointOut = ep;
        }
        connection = usbManager.openDevice(device);
        if (connection == null || endpointIn == null || endpointOut == null || !connection.claimInterface(usbInterface, true)) {
            CloseDevice();
            return false;
        }
        request = new UsbRequest();
        request.initialize(connection, endpointIn);
        reading = true;
        new Thread(this::receive, "CH34x-read").start();
        return true;
    }

    private void receive() {
        ByteBuffer buf = ByteBuffer.allocate(endpointIn.getMaxPacketSize());
        try {
            while (reading) {
                buf.clear();
                if (!request.queue(buf) || connection.requestWait() == null) break;
                synchronized (received) {
                    received.write(buf.array(), 0, buf.position());
                }
            }
        } catch (RuntimeException e) {
            // the device was closed while waiting
        }
    }

    public void CloseDevice() {
        reading = false;
        if (request != null) request.close();
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        request = null;
        connection = null;
    }

    /**
     * Sets the line: the baud divisor (12 MHz clock, prescaler 1/8/64/512) and the line control
     * byte are written with vendor request 0x9A.
     */
    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        if (connection == null || baudRate <= 0) return false;
        int factor = 1, prescaler = 3;
        while (prescaler > 0 && CLOCK / (factor * baudRate) > 255) {
            factor *= 8;
            prescaler--;
        }
        int divisor = 256 - CLOCK / (factor * baudRate);
        int lcr = 0xC0 | (dataBit - 5) | (stopBit == 2 ? 0x04 : 0) | (parity != 0 ? 0x08 | ((parity - 1) << 4) : 0);
        return connection.controlTransfer(0x40, 0x9A, 0x1312, (divisor << 8) | prescaler, null, 0, TIMEOUT) >= 0
                && connection.controlTransfer(0x40, 0x9A, 0x2518, lcr, null, 0, TIMEOUT) >= 0;
    }

    /** Bytes sent, or -1. */
    public int WriteData(byte[] buf, int length) {
        if (connection == null) return -1;
        return connection.bulkTransfer(endpointOut, buf, length, TIMEOUT);
    }

    /** Copies what has been received so far (at most length bytes) and returns the count. */
    public int ReadData(byte[] buf, int length) {
        synchronized (received) {
            byte[] all = received.toByteArray();
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, buf, 0, n);
            received.reset();
            received.write(all, n, all.length - n);
            return n;
        }
    }
}
