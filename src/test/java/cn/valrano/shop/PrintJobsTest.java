/*
 * Runs print flows against a local shop server and checks their results as broadcast intents,
 * toasts, JavaScript calls and records the server keeps. Flows start on demand from the page, from
 * the JSPrint interface, from push messages and from the Bluetooth printer screen. Each test runs
 * on a fresh process with its own server from setUp, and tearDown stops the server and clears
 * process state again. Most flows need loggedInMainDevice to run first, so that the server knows
 * this device's uuid as the main printing device. The static deliver, get and broadcasts helpers
 * hold no state and can be called from other tests.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.valrano.shop.bluetoothprinter.BluetoothPrinterActivity;
import cn.valrano.shop.usbprinter.USBPrintService;
import cn.valrano.shop.utils.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    private android.app.Application app;
    /**
     * The local shop server. Its state JSON is changed under its own lock, and the list method
     * reads back what the app posted to it.
     */
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The process is reset before the server starts, so no uuid or cached rows from an earlier
        // test shape the run.
        AppFixture.freshProcess();
        shop = AppFixture.startShop();
    }

    @After
    public void tearDown() throws Exception {
        shop.stop();
        // leave no signed-in rows, uuid or caches behind for other tests
        AppFixture.freshProcess();
    }

    /** J16: the page's print(order, printers, suborder) ends in the printers' jobs; print_result → order_printed + printed POST. */
    @Test
    public void printOrderOnDemand() throws Exception {
        EmptyActivity shell = loggedInMainDevice();
        // The USB print service must be running to take the print broadcasts. Without an attached
        // printer it ends with the failure toast awaited below.
        Robolectric.setupService(USBPrintService.class);
        // Cleared so the job list below holds only broadcasts from this print.
        shadowOf(app).clearBroadcastIntents();

        // The arguments are the order number, a comma-separated list of printer config numbers and
        // the suborder number.
        shell.print("O1001", "P1,P3", "2");
        // the USB print service takes both jobs; no USB printer is attached here, so it says so
        AppFixture.waitFor(() -> "标签打印失败！无法连接到打印机".equals(ShadowToast.getTextOfLatestToast()), 20000);

        // Broadcasts come back in the order they were sent: P1's text job first, then P3's label
        // job.
        List<Intent> jobs = broadcasts("action.usb.print");
        Intent text = jobs.get(0), label = jobs.get(1);
        assertEquals("VID:1155 PID:22304", text.getStringExtra("printer.sn"));
        // a text job: its charset name is blanked, so it carries nothing
        assertEquals(0, text.getByteArrayExtra("data.pos").length);
        assertEquals("VID:1155 PID:22305", label.getStringExtra("printer.sn"));
        // The label job carries raw bytes along with the order and printer numbers that
        // print_result echoes back later.
        assertArrayEquals(new byte[]{0x1b, 0x40}, label.getByteArrayExtra("data.pos"));
        assertEquals("O1001", label.getStringExtra("data.orderno"));
        assertEquals("P3", label.getStringExtra("data.printerno"));
        assertEquals(2, jobs.size());

        // both printers' services report their jobs printed at once, as they do after writing them to the printers
        for (String printer : new String[]{"P1", "P3"}) {
            // One print_result per printer, each carrying the same order and suborder, stands for
            // the services' reports.
            app.sendBroadcast(new Intent("print_result").putExtra("data.orderno", "O1001")
                    .putExtra("data.printerno", printer).putExtra("data.suborderNumber", "2"));
        }
        // Each print_result leads to one printed POST, so the server ends with exactly two
        // records.
        AppFixture.waitFor(() -> shop.list("printed").size() == 2, 20000);
        // The page is told about each printed job, so the last JavaScript call belongs to P3, the
        // second report.
        assertEquals("App.merchant.order_printed(\"O1001\",\"P3\",\"2\")", AppFixture.lastJs());
        Set<String> reported = new HashSet<>();
        for (Object o : shop.list("printed")) {
            JSONObject printed = (JSONObject) o;
            reported.add(printed.getString("printer_config_no"));
            assertEquals("2", printed.getString("suborder_number"));
            // The shop number reported is the one bound in loggedInMainDevice.
            assertEquals("S001", printed.getString("selected_shop_no"));
        }
        assertEquals(new HashSet<>(Arrays.asList("P1", "P3")), reported);
    }

    /** J16: the page's JSPrint asks for a second order before the first one's contents are back: each prints as its own order. */
    @Test
    public void twoPrintRequestsInARowKeepTheirOrders() throws Exception {
        loggedInMainDevice();
        // Locked because the server's threads read the same state while answering.
        synchronized (shop) {
            // O2001's content differs from O1001's label bytes, so the two orders' jobs can be
            // told apart by payload.
            shop.state.getJSONObject("orders").put("O2001",
                    JSON.parseObject("{\"contents\":[{\"printer_config_no\":\"P3\",\"content\":\"1B4041\",\"label_mode\":true}]}"));
        }
        JSPrintInterface page = (JSPrintInterface) shadowOf(AppFixture.webView()).getJavascriptInterface("JSPrint");
        shadowOf(app).clearBroadcastIntents();
        page.printNo("O1001", "P3", "");
        // the first request is under way (its answer waits on the main looper)
        long end = System.currentTimeMillis() + 20000;
        // Polls the interface's private request field for up to 20 s, so the second call is made
        // while the first is still under way.
        while (ReflectionHelpers.getField(page, "mPrintNoUtils") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        page.printNo("O2001", "P3", "");
        AppFixture.waitFor(() -> broadcasts("action.usb.print").size() == 2, 20000);
        for (Intent job : broadcasts("action.usb.print")) {
            // A job carrying O1001's two label bytes belongs to O1001, and any other job belongs
            // to O2001; each must keep its own order number.
            String order = Arrays.equals(new byte[]{0x1b, 0x40}, job.getByteArrayExtra("data.pos")) ? "O1001" : "O2001";
            assertEquals(order, job.getStringExtra("data.orderno"));
        }
    }

    /** J17: pushed orders reach setDataThree: inline contents print, remote ones are fetched and print; print_result shows. */
    @Test
    public void printPushedOrder() throws Exception {
        loggedInMainDevice();
        shadowOf(app).clearBroadcastIntents();

        // With inline=true the server's push message already carries the contents, so the two jobs
        // print without a fetch.
        deliver(get(shop, "/stub/push/O1001?inline=true"));
        AppFixture.waitFor(() -> broadcasts("action.usb.print").size() == 2, 20000);
        assertArrayEquals(new byte[]{0x1b, 0x40}, broadcasts("action.usb.print").get(1).getByteArrayExtra("data.pos"));
        // a paid order: its amount is spoken
        assertEquals("36.50", broadcasts("play.voice").get(0).getStringExtra("order.payment.total"));

        // Without inline contents the app fetches them from the server, which adds jobs three and
        // four.
        deliver(get(shop, "/stub/push/O1001"));
        AppFixture.waitFor(() -> broadcasts("action.usb.print").size() == 4, 20000);
        Intent fetched = broadcasts("action.usb.print").get(3);
        assertEquals("VID:1155 PID:22305", fetched.getStringExtra("printer.sn"));
        assertArrayEquals(new byte[]{0x1b, 0x40}, fetched.getByteArrayExtra("data.pos"));

        // A print_result message names this device's uuid as the main printing device, so it is
        // shown as a toast.
        deliver("{\"version\":\"v1\",\"type\":\"print_result\",\"state\":\"success\",\"printer_name\":\"标签\","
                + "\"main_printing_device_uuid\":\"" + FileUtils.readUUID() + "\"}");
        AppFixture.waitFor(() -> "标签打印成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    /** J19: a printer screen (here the Bluetooth one the page opens) shows states 1-4 and test-prints assets/ep.txt. */
    @Test
    public void printerScreenStatusAndTestPrint() throws Exception {
        EmptyActivity shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/setting");
        // The setting page asks for a new Bluetooth printer, and the screen is built from the
        // intent the shell started.
        shell.newPrinter("bluetooth");
        BluetoothPrinterActivity screen = Robolectric.buildActivity(BluetoothPrinterActivity.class,
                shadowOf(shell).getNextStartedActivity()).setup().get();
        TextView status = screen.findViewById(R.id.con_status_text);
        View testPrint = screen.findViewById(R.id.print_test);
        View hint = screen.findViewById(R.id.unconnection_hint);

        // the states as the Bluetooth print service reports them
        screen.updateBluetoothConnectionView(2);
        // The view update is checked only after the static status has reached the new value.
        AppFixture.waitFor(() -> PrintSettingActivity.USB_CONNECTED_STATUS == 2, 20000);
        assertEquals(screen.getString(R.string.loading), status.getText().toString());
        assertEquals(View.GONE, testPrint.getVisibility());
        // State 4 shows the failure text and the hint, and state 1 hides the hint again.
        screen.updateBluetoothConnectionView(4);
        AppFixture.waitFor(() -> PrintSettingActivity.USB_CONNECTED_STATUS == 4, 20000);
        assertEquals(screen.getString(R.string.connected_fail), status.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        screen.updateBluetoothConnectionView(1);
        AppFixture.waitFor(() -> PrintSettingActivity.USB_CONNECTED_STATUS == 1, 20000);
        assertEquals(screen.getString(R.string.unconnected), status.getText().toString());
        assertEquals(View.GONE, hint.getVisibility());
        // Only state 3, connected, shows the test-print button.
        screen.updateBluetoothConnectionView(3);
        AppFixture.waitFor(() -> PrintSettingActivity.USB_CONNECTED_STATUS == 3, 20000);
        assertEquals(screen.getString(R.string.connected), status.getText().toString());
        assertEquals(View.VISIBLE, testPrint.getVisibility());

        shadowOf(app).clearBroadcastIntents();
        // The test print broadcasts action.print with the bytes of assets/ep.txt under the name
        // BluePrint.
        testPrint.performClick();
        Intent page = broadcasts("action.print").get(0);
        assertEquals("BluePrint", page.getStringExtra("data.name"));
        try (InputStream in = app.getAssets().open("ep.txt")) {
            assertArrayEquals(in.readAllBytes(), page.getByteArrayExtra("data.pos"));
        }
    }

    /** Delivers a push message through the Getui stand-in to the message service it starts. */
    static void deliver(String payload) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Started services are cleared so the next started service is the one this message starts.
        shadowOf(app).clearStartedServices();
        PushManager.getInstance().sendMessage(payload);
        // The message service is built from that intent and run at once on the test thread, so its
        // work is done when deliver returns.
        Robolectric.buildIntentService(DemoIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    /**
     * Reads a path from the shop server over plain HTTP and decodes the body as UTF-8.
     */
    static String get(ShopServer shop, String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + shop.port() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The shell started and registered (uuid from the server), the page signed in, and this
     * device made the main printing device on the server.
     */
    private EmptyActivity loggedInMainDevice() throws Exception {
        EmptyActivity shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/orders");
        // The shell gets its uuid from the server in the background, so sign-in waits until the
        // uuid is stored.
        AppFixture.waitFor(() -> FileUtils.readUUID() != null, 20000);
        shell.userLogin("token-S001");
        shell.pushBind("alias-1", "S001");
        synchronized (shop) {
            // Sets this device's uuid as the server's main printing device, which the push flows
            // check before printing.
            shop.state.getJSONObject("setting").put("main_printing_device_uuid", FileUtils.readUUID());
        }
        return shell;
    }

    /**
     * Keeps the application's recorded broadcasts with the given action, in the order they were
     * sent.
     */
    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
