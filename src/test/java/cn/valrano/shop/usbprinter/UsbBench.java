/*
 * Stands in for the USB host and the page's WebView under Robolectric, so printer tests can plug
 * in fake devices and read back what the app did with them. plug and printer register devices with
 * the shadow UsbManager. The Recorder shadow collects every bulk write into SENT, keyed by device
 * name, and tracks connections that claimed an interface in OPEN. The Page shadow keeps every
 * evaluated script in SCRIPTS. freshHelper clears these three static collections and must run at
 * the start of each test; drain, js and lastBroadcast then let a test wait for the helper's
 * worker, the page and the app's broadcasts.
 */
package cn.valrano.shop.usbprinter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.item.PrinterConfigsResult;

import com.alibaba.fastjson.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stubserver.ShopServer;

/**
 * The USB bench of the printer tests: printers plugged into Robolectric's USB host, what each
 * one was sent, and a fresh USBPrintHelper for every test.
 */
final class UsbBench {

    /** bytes bulk-written, by device name */
    static final Map<String, ByteArrayOutputStream> SENT = new HashMap<>();

    private UsbBench() {
    }

    /** Every connection the app opens: bulk writes are kept per device; the serial is the device's. */
    @Implements(UsbDeviceConnection.class)
    public static class Recorder extends ShadowUsbDeviceConnection {
        /**
         * The app's own connection object behind this shadow; it is the key in OPEN and the source
         * of the device read by device().
         */
        @RealObject
        UsbDeviceConnection real;

        /**
         * Appends the first length bytes to the device's stream and reports them all written, so
         * every write succeeds for the app. A job split into several transfers builds up in order
         * in one stream.
         */
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Locked because the helper's worker thread writes here while the test thread reads
            // through sent(), which takes the same lock.
            synchronized (SENT) {
                SENT.computeIfAbsent(device().getDeviceName(), k -> new ByteArrayOutputStream()).write(buffer, 0, length);
            }
            return length;
        }

        /** Connections that claimed an interface and were not closed since. */
        static final Set<UsbDeviceConnection> OPEN = ConcurrentHashMap.newKeySet();

        /**
         * Registers the connection before delegating, so it counts as open as soon as it claims,
         * whatever the superclass returns.
         */
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            OPEN.add(real);
            return super.claimInterface(usbInterface, force);
        }

        /**
         * Only removes the connection from OPEN, which lets droppedConnectionsAreClosed see each
         * connection the helper lets go of.
         */
        @Implementation
        protected void close() {
            OPEN.remove(real);
        }

        /**
         * Answers from the device so the helper reads the same serial that plug was given.
         */
        @Implementation
        protected String getSerial() {
            return device().getSerialNumber();
        }

        /**
         * Read by reflection from the connection's mDevice field.
         */
        private UsbDevice device() {
            return ReflectionHelpers.getField(real, "mDevice");
        }
    }

    /** Plugs in a device with one bulk OUT/IN interface of the given class. */
    static UsbDevice plug(String name, int vid, int pid, int cls, String serial, boolean permitted) {
        // Subclass 1 and protocol 2 end up in the descriptors the service posts;
        // UsbPrinterJobsTest expects them as "Subclass":"1" and "Protocol":"2".
        UsbInterface usbInterface = new UsbInterface(0, 0, "p", cls, 1, 2);
        // By USB's direction bit, 0x01 is an OUT address and 0x82 an IN address; both endpoints
        // are bulk with 64-byte packets.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new UsbInterface[]{usbInterface});
        // The serial goes both into the descriptor and to the serial reader below, so either way
        // of asking returns the same value.
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        // With permitted false the manager reports no permission, which sends the helper down its
        // request-permission path.
        shadowOf(manager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    static UsbDevice printer(String name, int vid, int pid) {
        // Derives the serial from the last three characters of the name, for example
        // "/dev/bus/usb/001/002" gives "SN002"; the name must be at least three characters long.
        return plug(name, vid, pid, UsbConstants.USB_CLASS_PRINTER, "SN" + name.substring(name.length() - 3), true);
    }

    static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns an empty array when nothing was written, so a test can assert length 0 without a
     * null check.
     */
    static byte[] sent(UsbDevice device) {
        synchronized (SENT) {
            ByteArrayOutputStream out = SENT.get(device.getDeviceName());
            return out == null ? new byte[0] : out.toByteArray();
        }
    }

    /** The helper a new process starts (AppFixture.freshProcess), with nothing sent yet. */
    static USBPrintHelper freshHelper() {
        // These static collections are never reset on their own, so one test's writes, connections
        // and scripts would otherwise leak into the next test's assertions.
        SENT.clear();
        Recorder.OPEN.clear();
        Page.SCRIPTS.clear();
        return USBPrintHelper.getInstance();
    }

    /** The page's WebView: keeps every script the app hands it, in order. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Delegates first so the usual shadow behaviour is kept, then records the script.
            super.evaluateJavascript(script, callback);
            SCRIPTS.add(script);
        }
    }

    /** Idles the main looper until the page was handed a script containing part, and returns it. */
    static String js(String part) throws InterruptedException {
        // A one-element array lets the lambda hand its match back out.
        String[] found = new String[1];
        AppFixture.waitFor(() -> {
            // The loop does not stop at the first match, so the last matching script wins when the
            // page was called more than once.
            for (String script : Page.SCRIPTS) {
                if (script.contains(part)) {
                    found[0] = script;
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** The shop server's USB printer configs, cached as the printer manager caches them. */
    static void serverPrinters(ShopServer shop) {
        // Cleared first so that only this shop's configs remain; configs whose printer_type is not
        // "usb" are skipped.
        CacheArrayList.getmServerMap().clear();
        for (Object config : shop.list("printer_configs")) {
            if ("usb".equals(((JSONObject) config).getString("printer_type"))) {
                CacheArrayList.setmServerlistMap(((JSONObject) config).toJavaObject(PrinterConfigsResult.Data.Printers.class));
            }
        }
    }

    /** The last broadcast the app sent with this action, or null. */
    static Intent lastBroadcast(String action) {
        Intent last = null;
        // Walks every broadcast sent so far and keeps overwriting last, so the most recent one
        // with the action is returned.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Waits until the helper's worker has run everything queued so far (opens, prints). */
    static void drain() throws Exception {
        // Reads the helper's private executor. The empty task finishing only shows earlier tasks
        // are done if es runs its tasks one at a time in order; get throws after 30 seconds.
        ExecutorService es = ReflectionHelpers.getField(USBPrintHelper.getInstance(), "es");
        es.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }
}
