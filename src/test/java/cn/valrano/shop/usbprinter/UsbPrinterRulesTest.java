/*
 * Pins down USBPrintHelper's choice of which plugged devices become printers, and the branches of
 * the settings screen, the select dialog and the print service. Each test starts from a fresh
 * process, a stub shop and a fresh helper, with the shop's USB configs cached, so only those
 * configs' keys count as saved printers. system() plays the platform's part: it broadcasts a USB
 * event, then idles the main looper, drains the helper's worker and idles again, so callbacks the
 * worker posts back also run. connected() and rounds() turn the helper's state and its listener
 * calls into device names and keys that tests compare.
 */
package cn.valrano.shop.usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.BaseActivity;
import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.R;
import cn.valrano.shop.item.PrintTypeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.ShopServer;

/** USBPrintHelper's rules for which devices become printers, and the screen's and service's branches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbBench.Recorder.class, UsbBench.Page.class})
public class UsbPrinterRulesTest {

    private Application app;
    private USBPrintHelper helper;
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        AppFixture.freshProcess();
        app = RuntimeEnvironment.getApplication();
        shop = AppFixture.startShop();
        helper = UsbBench.freshHelper();
        // The helper decides what to open from this cache, so it is filled before any test plugs a
        // device in.
        UsbBench.serverPrinters(shop);
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    // The first idle delivers the broadcast. The drain lets the worker finish what the broadcast
    // queued. The second idle runs whatever the worker posted back to the main thread.
    private void system(String action, UsbDevice device) throws Exception {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        UsbBench.drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> connected() {
        List<String> names = new ArrayList<>();
        for (USBPrintHelper.USBPrinter printer : helper.getConnectedPrinterList()) {
            // Turns the printers into device names so a test can compare them with List.of.
            names.add(printer.usbDevice.getDeviceName());
        }
        return names;
    }

    @Test
    public void plugInOutsideAddModeOpensOnlyPrintersSavedOnTheServer() throws Exception {
        // Only 22304's key is among the shop's configs here; the other two are an unknown printer
        // and a class 3 device.
        UsbDevice saved = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        UsbDevice unknown = UsbBench.printer("/dev/bus/usb/001/003", 1155, 9999);
        UsbDevice keyboard = UsbBench.plug("/dev/bus/usb/001/004", 1155, 22305, 3, "K1", true);
        // The saved printer is attached last, so the two refusals before it must leave the helper
        // able to open it.
        for (UsbDevice device : new UsbDevice[]{unknown, keyboard, saved}) {
            system(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        }
        assertEquals(List.of(saved.getDeviceName()), connected());
        // The key is built as "VID:<vid> PID:<pid>" from the device's IDs.
        assertEquals("VID:1155 PID:22304", helper.getUsbPrinterSn(saved));
    }

    @Test
    public void addModeOffersAnyPrinterButNoHidStorageOrCardReader() {
        UsbDevice unknown = UsbBench.printer("/dev/bus/usb/001/003", 1155, 9999);
        UsbBench.plug("/dev/bus/usb/001/004", 1155, 22304, UsbConstants.USB_CLASS_HID, "K1", true);
        UsbBench.plug("/dev/bus/usb/001/005", 1155, 22305, UsbConstants.USB_CLASS_MASS_STORAGE, "D1", true);
        UsbBench.plug("/dev/bus/usb/001/006", 6790, 29987, UsbConstants.USB_CLASS_VENDOR_SPEC, "C1", true);
        // Outside add mode nothing is offered, not even a printer-class device.
        assertTrue(helper.getDeviceList().isEmpty());
        helper.enableConnectPrinter(true);
        // In add mode only the printer-class device is offered; the HID, mass-storage and
        // vendor-specific devices are left out whatever their IDs.
        assertEquals(List.of(unknown), helper.getDeviceList());
    }

    /** Registers a listener; the keys it hears onConnected with, one for each round that ends. */
    private List<String> rounds() {
        // Records the key each onConnected call passes; the other two callbacks are ignored.
        List<String> rounds = new ArrayList<>();
        helper.registerPrinterConnectedListener(new USBPrintHelper.OnUsbDevicesConnectedListener() {
            public void onConnected(String sn) {
                rounds.add(sn);
            }

            public void onFailed(String sn) {
            }

            public void onDeviceDetached(String sn) {
            }
        });
        return rounds;
    }

    @Test
    public void printerWithoutPermissionIsAskedAndOpensOnlyOnceGranted() throws Exception {
        // Plugged without permission.
        UsbDevice printer = UsbBench.plug("/dev/bus/usb/001/002", 1155, 22304, UsbConstants.USB_CLASS_PRINTER, "P1", false);
        List<String> rounds = rounds();
        helper.linkedUsb();
        shadowOf(Looper.getMainLooper()).idle();
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result shows the
        // helper asked with this action and request code 0.
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent(USBPrintHelper.USB_REQUEST_PERMISSION_ACTION), PendingIntent.FLAG_NO_CREATE));
        // The broadcast carries no EXTRA_PERMISSION_GRANTED, and the test expects it to count as a
        // denial.
        system(USBPrintHelper.USB_REQUEST_PERMISSION_ACTION, printer);
        assertTrue(connected().isEmpty());
        // the denied printer was the round's last: the listeners hear that it ended
        assertEquals(List.of("VID:1155 PID:22304"), rounds);
        // The same device with the extra set to true should now be opened.
        app.sendBroadcast(new Intent(USBPrintHelper.USB_REQUEST_PERMISSION_ACTION)
                .putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppFixture.waitFor(() -> connected().size() == 1, 10000);
    }

    @Test
    public void sameDeviceCountsOnceSameModelTwiceAndUnplugReleasesOne() throws Exception {
        UsbDevice first = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        // A second device with the same IDs shares the first one's key but has its own name.
        UsbBench.printer("/dev/bus/usb/001/003", 1155, 22304);
        List<String> detached = new ArrayList<>();
        helper.registerPrinterConnectedListener(new USBPrintHelper.OnUsbDevicesConnectedListener() {
            public void onConnected(String sn) {
            }

            public void onFailed(String sn) {
            }

            public void onDeviceDetached(String sn) {
                detached.add(sn);
            }
        });
        helper.linkedUsb();
        // Attaching an already linked device must not add it twice: the count stays at 2, not 3.
        system(UsbManager.ACTION_USB_DEVICE_ATTACHED, first);
        assertEquals(2, connected().size());
        // Detaching frees only that device's entry. Listeners hear its key once, and the helper
        // stays connected through the other device.
        system(UsbManager.ACTION_USB_DEVICE_DETACHED, first);
        assertEquals(1, connected().size());
        assertEquals(List.of("VID:1155 PID:22304"), detached);
        assertTrue(helper.isConnected());
    }

    /** Linking by key asks for the matching printer only, and its round ends for the listeners. */
    @Test
    public void linkingByKeyEndsItsRound() throws Exception {
        UsbDevice front = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        UsbBench.printer("/dev/bus/usb/001/003", 1155, 22305);
        List<String> rounds = rounds();
        // Only devices whose key is in the list are asked for.
        helper.linkedUsb(List.of("VID:1155 PID:22304"));
        UsbBench.drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(front.getDeviceName()), connected());
        assertEquals(List.of("VID:1155 PID:22304"), rounds);
    }

    /** A printer unplugged while its round still waits for another printer's permission: the service has listed none yet. */
    @Test
    public void unplugBeforeTheServiceListedAnyPrinter() throws Exception {
        // Clears the service's static list so the service has listed no printer yet.
        ReflectionHelpers.setStaticField(USBPrintService.class, "usbPrintTypeItemList", null);
        Robolectric.setupService(USBPrintService.class);
        UsbDevice printer = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        // Plugged without permission, so the round stays open, waiting on it, while the first
        // printer is unplugged.
        UsbBench.plug("/dev/bus/usb/001/003", 1155, 22305, UsbConstants.USB_CLASS_PRINTER, "P3", false);
        helper.linkedUsb();
        UsbBench.drain();
        system(UsbManager.ACTION_USB_DEVICE_DETACHED, printer);
        // The unplug must go through while the round still waits, leaving nothing connected.
        assertTrue(connected().isEmpty());
    }

    /** Each connection the helper lets go of is closed: a second open of a connected printer, a relink, closeUsb. */
    @Test
    public void droppedConnectionsAreClosed() throws Exception {
        UsbDevice printer = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        helper.linkedUsb();
        UsbBench.drain();
        // One connection is open after the first link.
        assertEquals(1, UsbBench.Recorder.OPEN.size());
        // Opening an already connected printer again must close the old connection, so the count
        // stays at 1.
        helper.connectUsb(printer);
        UsbBench.drain();
        assertEquals(1, UsbBench.Recorder.OPEN.size());
        // A relink must also close what it replaces.
        helper.linkedUsb();
        UsbBench.drain();
        assertEquals(1, UsbBench.Recorder.OPEN.size());
        // closeUsb closes everything without a drain, so the set is empty right away.
        helper.closeUsb();
        assertTrue(UsbBench.Recorder.OPEN.isEmpty());
    }

    @Test
    public void deviceWhoseSerialHasFiveZerosIsRefused() throws Exception {
        // The serial "A000001" contains five zeros in a row.
        UsbDevice clone = UsbBench.plug("/dev/bus/usb/001/002", 1155, 22304, UsbConstants.USB_CLASS_PRINTER, "A000001", true);
        system(UsbManager.ACTION_USB_DEVICE_ATTACHED, clone);
        assertTrue(connected().isEmpty());
        assertFalse(helper.isConnected());
    }

    /** J21 with two printers: the select dialog lists both, refuses one already in use, tests and announces the other. */
    @Test
    public void twoPrintersOpenSelectDialog() throws Exception {
        UsbDevice front = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        UsbDevice other = UsbBench.printer("/dev/bus/usb/001/003", 1155, 9999);
        // Marks the 22304 key as in use and connected in the cache, which the dialog shows as a
        // label after the key.
        PrintTypeItem inUse = new PrintTypeItem();
        inUse.setDevice("VID:1155 PID:22304");
        inUse.setIsconnect(true);
        CacheArrayList.updateDeviceList(inUse);
        // A page left from an earlier test would stop the shell from loading its url, as noted in
        // UsbPrinterJobsTest's setUp.
        BaseActivity.activity = null;
        EmptyActivity shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/orders");
        // Editing with printer number "P1" and two printers plugged makes the screen open the
        // select dialog.
        shell.editPrinter("usb", "", "", "P1");
        UsbPrintSettingActivity screen = Robolectric.buildActivity(UsbPrintSettingActivity.class,
                shadowOf(shell).getNextStartedActivity()).setup().get();
        AppFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof USBDeviceSelectDialog, 10000);
        USBDeviceSelectDialog dialog = (USBDeviceSelectDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.print_reselect).getVisibility());

        // Items read "<key>(<label>)" when the key is in use, and the bare key otherwise.
        pick(dialog, "VID:1155 PID:22304(前台USB)");
        // Confirming a printer already in use shows the alert and leaves the dialog open.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(app.getString(R.string.usb_select_alter, "前台USB"), ((TextView) dialog.findViewById(R.id.tv_alert)).getText().toString());
        pick(dialog, "VID:1155 PID:9999");
        // The test page must go only to the picked printer.
        dialog.findViewById(R.id.tv_print_test).performClick();
        UsbBench.drain();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/ep.txt")), UsbBench.sent(other));
        assertEquals(0, UsbBench.sent(front).length);
        // Confirming a free printer closes the dialog and announces its key to the page.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("App.merchant.androidNewPrinterCallback( \"usb\",\"VID:1155 PID:9999\",\"\",\"\")",
                UsbBench.js("androidNewPrinterCallback"));
    }

    // Opens the spinner's list and clicks the item whose text equals label exactly. It throws if
    // no item matches, so a label that is never offered fails the test.
    private void pick(USBDeviceSelectDialog dialog, String label) {
        dialog.findViewById(R.id.nice_spinner).performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(list).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(list).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** J23's error path: a job while no USB printer is connected only says so. */
    @Test
    public void printWithNoPrinterConnectedReportsFailure() throws Exception {
        // Sent with a literal action and DATA_SILENT false, so the failure is reported to the
        // user.
        Robolectric.setupService(USBPrintService.class);
        app.sendBroadcast(new Intent("action.print").putExtra(USBPrintService.DATA_NAME, "Print")
                .putExtra(USBPrintService.DATA_POS, new byte[]{0x1b, 0x40, 0x0a}).putExtra(USBPrintService.PRINTER_SN, "VID:1155 PID:22304")
                .putExtra(USBPrintService.PRINTER_NAME, "前台").putExtra(USBPrintService.DATA_SILENT, false));
        // The expected toast names the printer given in PRINTER_NAME.
        AppFixture.waitFor(() -> "前台打印失败！无法连接到打印机".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }
}
