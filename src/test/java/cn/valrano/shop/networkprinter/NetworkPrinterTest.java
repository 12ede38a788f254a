/*
 * Tests the network printer screen and NetworkPrintChengbaoService against a ReceiptPrinter
 * listening on a local port. It also holds the static helpers open and shownDialog that
 * GprsPrinterTest imports. setUp resets the process, clears the service's static IP map and
 * callbacks, and starts the service from the intent the application recorded; tearDown clears the
 * same statics plus mPortMap and stops the server and printer. Tests either type an IP into the
 * screen or broadcast straight to the service. They then poll the printer's connection count and
 * received jobs, the last JavaScript call, toasts and broadcasts.
 */
package cn.valrano.shop.networkprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Application;
import cn.valrano.shop.BaseChengbaoService;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.R;
import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.item.PrinterConfigsResult;
import cn.valrano.shop.print.PrintTypeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import stubserver.ReceiptPrinter;
import stubserver.ShopServer;

/** J26, J27: the network printer screen and the network print service, against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterTest {

    private ShopServer shop;
    private ReceiptPrinter printer;

    @Before
    public void setUp() throws Exception {
        AppFixture.freshProcess();
        // The IP map is static. An entry left behind would make the screen answer that the IP is
        // already bound, which is what ipCheck provokes on purpose.
        NetworkPrintChengbaoService.mConnectedIpMap.clear();
        NetworkPrintChengbaoService.setCallBack(null);
        BaseChengbaoService.setConnectinfoPrintFragmentCallback(null);
        // The start intent is looked up among those the application recorded, so this runs after
        // freshProcess and before any test sends the service a broadcast.
        startedByApp(NetworkPrintChengbaoService.class);
        shop = AppFixture.startShop();
    }

    @After
    public void tearDown() throws Exception {
        // the service's statics outlive the test: no printer stays bound for later tests
        NetworkPrintChengbaoService.mConnectedIpMap.clear();
        NetworkPrintChengbaoService.setCallBack(null);
        BaseChengbaoService.setConnectinfoPrintFragmentCallback(null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(NetworkPrintChengbaoService.class, "mPortMap")).clear();
        shop.stop();
        // Tests that never start a printer leave this null.
        if (printer != null) {
            printer.stop();
        }
    }

    /** The service as Application.onCreate started it (Robolectric only records the start). */
    public static <T extends android.app.Service> T startedByApp(Class<T> service) {
        // The first recorded start intent whose component class matches is taken; get() throws if
        // the application never started that service, which fails the test at once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> service.getName().equals(i.getComponent().getClassName())).findFirst().get();
        // create and startCommand run onCreate and then onStartCommand with the recorded intent,
        // flags 0 and start id 1, as a real start would.
        return Robolectric.buildService(service, started).create().startCommand(0, 1).get();
    }

    /** The stand-in printer on 127.0.0.1:9100, the port the service sends to (waits while another run holds it). */
    static ReceiptPrinter startPrinter() throws Exception {
        return startPrinter(9100);
    }

    /** The stand-in printer on 127.0.0.1:port, for a printer added as ip:port. */
    static ReceiptPrinter startPrinter(int port) throws Exception {
        // Attempts to bind the port, and after each IOException sleeps 200 ms and tries again;
        // once 60 s have passed, the last IOException is rethrown. The return ends the loop, so
        // the sleep runs only after a failed attempt.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                return new ReceiptPrinter(null).start(port);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** The page asks for a new (or edited) printer; the screen Android starts for it. */
    public static <T extends android.app.Activity> T open(Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so successive calls yield
        // successive screens; checking the class fails fast when the page started a different
        // screen.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The text of the screen's status dialog now showing, or null. */
    public static String shownDialog() {
        // Scans every dialog shown so far and returns the text of the first one still showing that
        // has a tipTextView. Dialogs without that view are skipped, and null means no status
        // dialog is up.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView tip = d.findViewById(R.id.tipTextView);
            if (d.isShowing() && tip != null) {
                return tip.getText().toString();
            }
        }
        return null;
    }

    private static void enterIp(NetworkPrintActivity screen, String ip) {
        ((EditText) screen.findViewById(R.id.inputip_edittext)).setText(ip);
        screen.findViewById(R.id.nextstep).performClick();
    }

    private static byte[] testPage() throws IOException {
        // The ep.txt asset is read whole and compared byte for byte with what the printer receives
        // for a test print.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ep.txt")) {
            return in.readAllBytes();
        }
    }

    /** J26: newPrinter("network"), 127.0.0.1 with the printer listening: slip, connected, page told, test page printed. */
    @Test
    public void newNetworkPrinterConnects() throws Exception {
        EmptyActivity shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/setting");
        // The printer listens before the IP is typed, so the service's probe finds it.
        printer = startPrinter();
        shell.newPrinter("network");
        NetworkPrintActivity screen = open(NetworkPrintActivity.class);

        enterIp(screen, "127.0.0.1");
        AppFixture.waitFor(() -> screen.mNetworkPrintStatusFragment != null
                && screen.mNetworkPrintStatusFragment.isVisible(), 20000);
        TextView status = screen.mNetworkPrintStatusFragment.getView().findViewById(R.id.con_status_text);
        assertEquals(screen.getString(R.string.connected), status.getText().toString());
        assertNull(shownDialog());
        // lastJs may still be null before the page is called, hence the null check inside the
        // poll.
        AppFixture.waitFor(() -> AppFixture.lastJs() != null && AppFixture.lastJs().contains("androidNewPrinterCallback"), 20000);
        assertEquals("App.merchant.androidNewPrinterCallback( \"network\",\"127.0.0.1\",\"127.0.0.1\",\"\")", AppFixture.lastJs());
        // the probe and the connection slip; the slip's text is cut by the blanked charset, so it carries the printer's init only
        AppFixture.waitFor(() -> printer.connections() == 2 && printer.jobs().size() == 1, 20000);
        // The first job is exactly these two bytes, so nothing of the slip's text got through.
        assertArrayEquals(new byte[]{0x1b, 0x40}, printer.jobs().get(0));

        // The test print is the second job on the same printer, after the connection slip.
        screen.mNetworkPrintStatusFragment.getView().findViewById(R.id.print_test).performClick();
        AppFixture.waitFor(() -> printer.jobs().size() == 2, 20000);
        assertArrayEquals(testPage(), printer.jobs().get(1));
    }

    /** J26: the screen is turned while the status shows: the system re-creates the screen and its status fragment. */
    @Test
    public void statusSurvivesRotation() throws Exception {
        printer = startPrinter();
        AppFixture.startShell(Constants.getSERVER() + "/merchant/setting").newPrinter("network");
        // The controller is built directly instead of through open, because it is needed later to
        // recreate the activity.
        ActivityController<NetworkPrintActivity> screen = Robolectric.buildActivity(NetworkPrintActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        enterIp(screen.get(), "127.0.0.1");
        AppFixture.waitFor(() -> screen.get().mNetworkPrintStatusFragment != null
                && screen.get().mNetworkPrintStatusFragment.isVisible(), 20000);
        // recreate destroys the activity and builds a new one from saved state; the fragment must
        // then be found by its class-name tag in the new activity's manager.
        screen.recreate();
        assertTrue(screen.get().getSupportFragmentManager()
                .findFragmentByTag(NetworkPrintStatusFragment.class.getName()) instanceof NetworkPrintStatusFragment);
    }

    /** J26: with nothing listening the status shows failed, then the dialog closes after 3 s. */
    @Test
    public void nothingListeningFails() throws Exception {
        AppFixture.startShell(Constants.getSERVER() + "/merchant/setting").newPrinter("network");
        NetworkPrintActivity screen = open(NetworkPrintActivity.class);
        // Nothing listens on port 1, so the connection is refused; the wait is longer than
        // elsewhere to allow for the failure to be reported.
        enterIp(screen, "127.0.0.1:1");
        AppFixture.waitFor(() -> screen.getString(R.string.network_connected_fail).equals(shownDialog()), 30000);
        // Advancing looper time by 3 s runs the delayed dismiss of the failure dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNull(shownDialog());
        assertTrue(screen.mNetworkPrintSettingFragment.isVisible());
    }

    /** J27: an order's hex job for a network printer reaches the printer as the same bytes; print_result follows. */
    @Test
    public void networkPrintJobReachesPrinter() throws Exception {
        printer = startPrinter();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The broadcast goes straight to the service and bypasses the screen; with no port extra,
        // the service uses 9100, where the printer listens.
        app.sendBroadcast(new Intent(NetworkPrintChengbaoService.ACTION_CONNECT_PRINT).putExtra("ip", "127.0.0.1"));
        // the probe and the connection slip (the printer's init only)
        AppFixture.waitFor(() -> printer.connections() == 2 && printer.jobs().size() == 1, 20000);

        // "P2" is the printer number that the print_result broadcast checked below must carry in
        // data.printerno; the hex string is sent as the job.
        FileOutputStyle.getInstance(app).PrintTask("1b40e8aea2e58d950a1d5601", "127.0.0.1", PrintTypeFragment.PRINTER_ETH,
                true, "127.0.0.1", true, "O1001", "后厨网络", "P2", null);
        AppFixture.waitFor(() -> printer.jobs().size() == 2, 20000);
        // The job must equal the decoded hex exactly: nothing is added or dropped on the way to
        // the printer.
        assertArrayEquals(FileOutputStyle.hexStringToBytes("1b40e8aea2e58d950a1d5601"), printer.jobs().get(1));
        AppFixture.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "print_result".equals(i.getAction()) && "P2".equals(i.getStringExtra("data.printerno"))), 20000);
    }

    /** The IP/port check of the setting screen: empty and malformed input refused; ip:port passed on; a bound IP refused. */
    @Test
    public void ipCheck() throws Exception {
        AppFixture.startShell(Constants.getSERVER() + "/merchant/setting").newPrinter("network");
        NetworkPrintActivity screen = open(NetworkPrintActivity.class);
        android.app.Application app = RuntimeEnvironment.getApplication();

        // Input of spaces only counts as empty, so input is trimmed before the check.
        enterIp(screen, "  ");
        assertEquals("IP地址不能为空", ShadowToast.getTextOfLatestToast());
        // Each input breaks one rule: an octet above 255, only three parts, a first octet of 0,
        // trailing junk, or letters before a port; the input is the assertion message.
        for (String bad : new String[]{"256.1.1.1", "127.0.0", "0.0.0.1", "127.0.0.1x", "a.b.c.d:9100"}) {
            enterIp(screen, bad);
            assertEquals(bad, "IP格式输入错误", ShadowToast.getTextOfLatestToast());
        }
        // None of the refused inputs may reach the service as a connect broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> NetworkPrintChengbaoService.ACTION_CONNECT_PRINT.equals(i.getAction())));

        // Marking the IP as bound beforehand makes the service answer with the bound refusal.
        NetworkPrintChengbaoService.mConnectedIpMap.put("127.0.0.1", true);
        // The surrounding spaces are trimmed, and ip:port is split into separate ip and port
        // extras; the broadcast is still sent even though the IP is bound.
        enterIp(screen, " 127.0.0.1:9101 ");
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> NetworkPrintChengbaoService.ACTION_CONNECT_PRINT.equals(i.getAction())).findFirst().get();
        assertEquals("127.0.0.1", sent.getStringExtra("ip"));
        assertEquals("9101", sent.getStringExtra("port"));
        // The bound toast arrives only after the looper runs, so the refusal is reported back
        // after the broadcast.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("IP已绑定", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());
    }

    /** J27: a printer added as ip:port gets its connection slip and its jobs on that port. */
    @Test
    public void customPortPrinterGetsItsJobs() throws Exception {
        printer = startPrinter(9101);
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(NetworkPrintChengbaoService.ACTION_CONNECT_PRINT).putExtra("ip", "127.0.0.1").putExtra("port", "9101"));
        // Only the connection count is awaited here, the probe and the slip, both arriving on
        // 9101.
        AppFixture.waitFor(() -> printer.connections() == 2, 20000);

        FileOutputStyle.getInstance(app).PrintTask("1b40e8aea2e58d950a", "127.0.0.1", PrintTypeFragment.PRINTER_ETH,
                true, "127.0.0.1", true, "O1001", "后厨网络", "P2", null);
        byte[] job = FileOutputStyle.hexStringToBytes("1b40e8aea2e58d950a");
        // The order job is matched anywhere in the received jobs rather than at a fixed index, so
        // the slip's jobs do not shift it.
        AppFixture.waitFor(() -> printer.jobs().stream().anyMatch(j -> java.util.Arrays.equals(job, j)), 20000);
    }

    /** Reconnect-all connects the saved printers at once: each is recorded by its own result, whatever the other does meanwhile. */
    @Test
    public void reconnectAllRecordsEachPrinterByItsOwnResult() throws Exception {
        printer = startPrinter();
        for (String ip : new String[]{"127.0.0.1", "127.0.0.2"}) {
            // Each saved printer is parsed from JSON into the cached server list that
            // reconnect-all reads.
            CacheArrayList.setmServerlistMap(JSON.parseObject("{\"printer_type\":\"network\",\"ip_address\":\"" + ip
                    + "\",\"title\":\"" + ip + "\"}", PrinterConfigsResult.Data.Printers.class));
        }
        // the printer that answers is recorded only once the one that does not (nothing on 127.0.0.2) has failed
        CountDownLatch failed = new CountDownLatch(1);
        // The success report blocks until the failure has been reported, or until 20 s pass,
        // forcing success to be recorded after the failure; the assertions then show that the
        // failure did not displace it.
        NetworkPrintChengbaoService.setCallBack((status, ip) -> {
            if (status == PrintActivity.NET_CONNECTED_FAIL) {
                failed.countDown();
            } else if (status == PrintActivity.NET_CONNECTED) {
                try {
                    failed.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Counts down once per printer, on either reconnect success or reconnect failure, so it
        // reaches zero when both saved printers have reported.
        CountDownLatch done = new CountDownLatch(2);
        BaseChengbaoService.setConnectinfoPrintFragmentCallback(new BaseChengbaoService.ConnectinfoPrintFragmentCallback() {
            public void disconnectsuccess() {
            }

            public void reconnectsuccess() {
                done.countDown();
            }

            public void reconnectfail() {
                done.countDown();
            }

            public void sendsuccess() {
            }

            public void sendfail() {
            }
        });
        // This application broadcast starts reconnect-all for every saved printer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Application.CONNECT_PRINTER_ACTION));
        AppFixture.waitFor(() -> done.getCount() == 0, 30000);
        // Only the printer that answered is in the connected list, recorded under its own IP.
        assertEquals(1, CacheArrayList.getmConnectedlist().size());
        assertEquals("127.0.0.1", CacheArrayList.getmConnectedlist().get(0).getDevice());
    }
}
