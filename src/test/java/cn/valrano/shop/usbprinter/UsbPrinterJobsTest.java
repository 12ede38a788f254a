/*
 * Runs each USB printer job end to end from its entry point: the page shell asking for a new
 * printer, print and post broadcasts to USBPrintService, the manager and start screens, and the
 * cash-box call. Every test starts from a fresh process, a running stub shop server and a fresh
 * helper. It then plugs in fake printers through UsbBench, acts, and waits with drain, js or
 * waitFor. Finally it compares what UsbBench recorded with the expected bytes, scripts and
 * broadcasts. The shop server is stopped after each test so the next one can start its own.
 */
package cn.valrano.shop.usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.BaseActivity;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.R;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import stubserver.ShopServer;

/** The USB printer jobs, each from where the program starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbBench.Recorder.class, UsbBench.Page.class})
public class UsbPrinterJobsTest {

    private Application app;
    private ShopServer shop;
    private USBPrintHelper helper;

    // The process is reset before freshHelper runs, so the helper returned belongs to the new
    // process.
    @Before
    public void setUp() throws Exception {
        AppFixture.freshProcess();
        app = RuntimeEnvironment.getApplication();
        shop = AppFixture.startShop();
        helper = UsbBench.freshHelper();
        // a page left for a printer screen in an earlier test would keep the next shell from loading its url
        BaseActivity.activity = null;
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    // Loads the shell on the merchant orders page under the current Constants server.
    private EmptyActivity shell() {
        return AppFixture.startShell(Constants.getSERVER() + "/merchant/orders");
    }

    /** J21: the page adds a USB printer: it is opened, shown connected, announced, and prints ep.txt. */
    @Test
    public void newUsbPrinterIsAnnouncedAndPrintsTestPage() throws Exception {
        // The key the app builds from this device is "VID:1155 PID:22304", as the expected
        // callback below shows.
        UsbDevice printer = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        EmptyActivity shell = shell();
        // The page's request only starts the settings screen; the next line builds that screen
        // from the intent the shell started.
        shell.newPrinter("usb");
        UsbPrintSettingActivity screen = Robolectric.buildActivity(UsbPrintSettingActivity.class,
                shadowOf(shell).getNextStartedActivity()).setup().get();
        // The callback carries the type "usb", the device key and two empty strings.
        assertEquals("App.merchant.androidNewPrinterCallback( \"usb\",\"VID:1155 PID:22304\",\"\",\"\")",
                UsbBench.js("androidNewPrinterCallback"));
        assertEquals(app.getString(R.string.connected), ((TextView) screen.findViewById(R.id.con_status_text)).getText().toString());
        screen.findViewById(R.id.print_test).performClick();
        // The test page is written on the helper's worker, so it must be drained before the sent
        // bytes are read.
        UsbBench.drain();
        // The whole stream sent to the printer must equal the asset file byte for byte, with
        // nothing before or after it.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/ep.txt")), UsbBench.sent(printer));
    }

    /** J22: the label screen does the same; its tag test stops at its blank charset and sends nothing. */
    @Test
    public void newUsbLabelPrinterIsAnnouncedAndTagTestStopsAtItsBlankCharset() throws Exception {
        // The PID differs from J21's printer, so this printer's key ends in 22305.
        UsbDevice printer = UsbBench.printer("/dev/bus/usb/001/003", 1155, 22305);
        EmptyActivity shell = shell();
        shell.newPrinter("usb_tag");
        UsbTagPrintSettingActivity screen = Robolectric.buildActivity(UsbTagPrintSettingActivity.class,
                shadowOf(shell).getNextStartedActivity()).setup().get();
        assertEquals("App.merchant.androidNewPrinterCallback( \"usb\",\"VID:1155 PID:22305\",\"\",\"\")",
                UsbBench.js("androidNewPrinterCallback"));
        // Only the label screen shows the tag check row.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_tag_check).getVisibility());
        screen.findViewById(R.id.print_test).performClick();
        // Draining first means a late write on the worker would still show up as a nonzero length.
        UsbBench.drain();
        assertEquals(0, UsbBench.sent(printer).length);
    }

    /** J23: a print broadcast reaches the plugged-in printer with that key, reports its order; the descriptors are posted. */
    @Test
    public void printBroadcastReachesPrinterAndDescriptorsArePosted() throws Exception {
        // Two printers with different keys; the job below targets only the first printer's key.
        UsbDevice printer = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        UsbDevice label = UsbBench.printer("/dev/bus/usb/001/003", 1155, 22305);
        // Caches the shop's USB configs, because outside add mode only printers saved on the
        // server are opened on attach.
        UsbBench.serverPrinters(shop);
        Robolectric.setupService(USBPrintService.class);
        // Plays the system's attach broadcast for each device.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, label));
        // Both printers must be open before the job is sent, or it could find no printer with that
        // key.
        AppFixture.waitFor(() -> helper.getConnectedPrinterList().size() == 2, 10000);
        byte[] job = "ORDER O1\n".getBytes(StandardCharsets.US_ASCII);
        // The job is routed by PRINTER_SN. The DATA_PRINTER_NO value "P1" should come back on the
        // print_result broadcast.
        app.sendBroadcast(new Intent(USBPrintService.ACTION_USB_PRINT).putExtra(USBPrintService.DATA_NAME, "USBPrint")
                .putExtra(USBPrintService.DATA_POS, job).putExtra(USBPrintService.PRINTER_SN, "VID:1155 PID:22304")
                .putExtra(USBPrintService.DATA_NO, "O1").putExtra(USBPrintService.DATA_PRINTER_NO, "P1"));
        AppFixture.waitFor(() -> UsbBench.lastBroadcast("print_result") != null, 10000);
        assertEquals("P1", UsbBench.lastBroadcast("print_result").getStringExtra(USBPrintService.DATA_PRINTER_NO));
        // The job's bytes must go, unchanged, only to the printer whose key matched.
        assertArrayEquals(job, UsbBench.sent(printer));
        assertEquals(0, UsbBench.sent(label).length);
        // Asks the service to post the plugged devices' descriptors to the shop, which files them
        // under unknown_printers.
        app.sendBroadcast(new Intent(USBPrintService.ACTION_USB_POST));
        AppFixture.waitFor(() -> shop.list("unknown_printers").size() == 2, 10000);
        // ProductName carries the same key as PRINTER_SN, and Class 7 is the printer class that
        // UsbBench.printer sets.
        assertTrue(shop.list("unknown_printers").contains(JSON.parseObject("{\"VID\":\"1155\",\"PID\":\"22304\",\"Class\":\"7\",\"Subclass\":\"1\","
                + "\"Protocol\":\"2\",\"ProductName\":\"VID:1155 PID:22304\"}")));
    }

    /** J24: the FK screen finds the permitted printer, shows it connected and announces it; its test page goes through the print service. */
    @Test
    public void fkScreenFindsPermittedPrinterAndAnnouncesIt() throws Exception {
        UsbDevice printer = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        EmptyActivity shell = shell();
        shell.newPrinter("fk_usb");
        // The class name is used as it stands in the app.
        UsbFKPrintSettingAcitivy screen = Robolectric.buildActivity(UsbFKPrintSettingAcitivy.class,
                shadowOf(shell).getNextStartedActivity()).setup().get();
        assertEquals("App.merchant.androidNewPrinterCallback( \"usb\",\"VID:1155 PID:22304\",\"\",\"\")",
                UsbBench.js("androidNewPrinterCallback"));
        assertEquals(app.getString(R.string.connected), ((TextView) screen.findViewById(R.id.con_status_text)).getText().toString());

        // the test page names no printer: it goes to the printers the service holds
        UsbBench.serverPrinters(shop);
        Robolectric.setupService(USBPrintService.class);
        // Links and drains so the service holds the open printer before the test page is clicked.
        helper.linkedUsb();
        UsbBench.drain();
        screen.findViewById(R.id.print_test).performClick();
        byte[] testPage = Files.readAllBytes(Paths.get("src/main/assets/ep.txt"));
        // Only the tail of the stream is compared, since bytes sent earlier may come before the
        // test page; the wait ends once the last testPage.length bytes match.
        AppFixture.waitFor(() -> {
            byte[] sent = UsbBench.sent(printer);
            return sent.length >= testPage.length
                    && Arrays.equals(testPage, Arrays.copyOfRange(sent, sent.length - testPage.length, sent.length));
        }, 10000);
    }

    /** J24: the manager's two buttons open their screens; a plugged-in device starts the print service. */
    @Test
    public void managerButtonsOpenScreensAndStartActivityStartsService() {
        // The "USB-1" value in this extra must come back under "devicename" on the FK screen's
        // intent.
        USBPrintfActivityManger manager = Robolectric.buildActivity(USBPrintfActivityManger.class,
                new Intent().putExtra("deivceName", "USB-1")).setup().get();
        manager.findViewById(R.id.btn_printmanger_normalprint).performClick();
        assertEquals(UsbPrintSettingActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes the next click once the frame is done
        // The second button's intent must also carry "new_edit" set to "new".
        manager.findViewById(R.id.btn_printmanger_fukuiprint).performClick();
        Intent fk = shadowOf(manager).getNextStartedActivity();
        assertEquals(UsbFKPrintSettingAcitivy.class.getName(), fk.getComponent().getClassName());
        assertEquals("new", fk.getStringExtra("new_edit"));
        assertEquals("USB-1", fk.getStringExtra("devicename"));

        // The printer is plugged only now, so the manager screens above ran with no device
        // present.
        UsbDevice printer = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        // Cleared so that the next started service can only be the one USBStartActivity starts.
        shadowOf(app).clearStartedServices();
        ActivityController<USBStartActivity> start = Robolectric.buildActivity(USBStartActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer)).setup();
        assertEquals(USBPrintService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The start screen passes the same device on, in a broadcast under its own action.
        assertEquals(printer, UsbBench.lastBroadcast(USBStartActivity.ACTION_USB_DEVICE_ATTACHED).getParcelableExtra(UsbManager.EXTRA_DEVICE));
        // The start screen has no work left once it has started the service and broadcast, so it
        // is expected to finish.
        assertTrue(start.get().isFinishing());
    }

    /** J12: the page opens the cash box: the CASHBOX broadcast, and the drawer pulse to every connected printer. */
    @Test
    public void cashBoxBroadcastAndDrawerPulseToEveryPrinter() throws Exception {
        // Two printers, so the pulse has to reach both and not just the first.
        UsbDevice front = UsbBench.printer("/dev/bus/usb/001/002", 1155, 22304);
        UsbDevice label = UsbBench.printer("/dev/bus/usb/001/003", 1155, 22305);
        UsbBench.serverPrinters(shop);
        EmptyActivity shell = shell();
        helper.linkedUsb();
        // The cash box goes only to connected printers, so both must be open first.
        AppFixture.waitFor(() -> helper.getConnectedPrinterList().size() == 2, 10000);
        shell.openCashBox();
        // The extra defaults to false here, so the assertion passes only if the broadcast really
        // set cashbox_open.
        assertTrue(UsbBench.lastBroadcast("android.intent.action.CASHBOX").getBooleanExtra("cashbox_open", false));
        UsbBench.drain();
        // Each printer's whole stream must be exactly these six bytes, so nothing else may have
        // been sent to either.
        byte[] pulse = {0x1b, 0x70, 0x00, 0x1e, (byte) 0xff, 0x00};
        assertArrayEquals(pulse, UsbBench.sent(front));
        assertArrayEquals(pulse, UsbBench.sent(label));
    }
}
