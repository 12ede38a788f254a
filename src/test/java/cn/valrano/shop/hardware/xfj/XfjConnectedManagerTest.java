/*
 * Tests the XFJ socket server through its settings screen and through XfjConnectedManager's static
 * API. Clients send fixed 256-byte frames, and each test checks which frames come back, which
 * reach the registered listener, and when clients enter and leave the connected list. The
 * manager's state is static and outlives a test, so tearDown always unregisters and closes it.
 * waitFor idles the main looper while polling, which lets work the server posts to the UI thread
 * run.
 */
package cn.valrano.shop.hardware.xfj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Application;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.R;
import cn.valrano.shop.utils.PreferencesUtils;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class XfjConnectedManagerTest {

    /**
     * The server, its client list and its listener are static, so without this teardown a later
     * test would find the port still bound or a stale listener.
     */
    @After
    public void tearDown() {
        XfjConnectedManager.unregisterXFJReceiveDataListener();
        XfjConnectedManager.close();
    }

    /** J41: openXFJ's screen: the switch opens the server on 8008, a client is listed, its F:3 frame comes back; off closes it. */
    @Test
    public void switchOpensServerListsClientEchoesF3AndCloses() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1401A8C0;
        // Robolectric's WifiManager shadow hands this DhcpInfo to any lookup the app makes, so the
        // screen's IP line does not depend on the host's network.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ShopServer shop = AppFixture.startShop();
        EmptyActivity shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/setting");
        // The shop server is needed only to load the shell's page; openXFJ works without it.
        shop.stop();
        shell.openXFJ();
        // openXFJ only starts an intent, so the test builds the settings activity itself from that
        // intent.
        Intent opened = shadowOf(shell).getNextStartedActivity();
        ActivityController<XfjSettingActivity> screen = Robolectric.buildActivity(XfjSettingActivity.class, opened).setup();
        SwitchButton open = screen.get().findViewById(R.id.sb_open_xfj);
        LinearLayout list = screen.get().findViewById(R.id.ll_connected_container);
        assertEquals("本机IP：192.168.1.20", ((TextView) screen.get().findViewById(R.id.tv_ip)).getText().toString());

        // The switch may finish opening the server off the main thread, so the test waits for the
        // checked state rather than asserting it at once.
        open.performClick();
        waitFor(open::isChecked);
        assertTrue(XfjConnectedManager.isServiceOpened());
        // port is the manager's constant, which the title gives as 8008.
        try (Socket xfj = new Socket("127.0.0.1", XfjConnectedManager.port)) {
            xfj.setSoTimeout(5000);
            waitFor(() -> list.getChildCount() == 1);
            assertEquals("127.0.0.1:" + xfj.getLocalPort(), ((TextView) list.getChildAt(0)).getText().toString());

            // Sends one full 256-byte frame, and the test reads back only its first 8 bytes, the
            // text before the NUL padding.
            xfj.getOutputStream().write(frame("F:3,", "0012"));
            byte[] echo = new byte[8];
            new DataInputStream(xfj.getInputStream()).readFully(echo);
            assertEquals("F:3,0012", new String(echo, StandardCharsets.UTF_8));
        }
        // Closing the socket makes the server drop the client, which the list shows by losing its
        // row.
        waitFor(() -> list.getChildCount() == 0);

        open.performClick();
        waitFor(() -> !open.isChecked());
        assertFalse(XfjConnectedManager.isServiceOpened());
        // Once the switch is off, nothing is bound to the port, so a connect is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", XfjConnectedManager.port).close());
        screen.destroy();
    }

    @Test
    public void streamIsCutInto256ByteFramesAndOnlyOtherFFramesReachTheListener() throws Exception {
        // CopyOnWriteArrayList lets the server's thread add while the test thread reads.
        List<String> received = new CopyOnWriteArrayList<>();
        XfjConnectedManager.registerOnReceivedClientData(received::add);
        XfjConnectedManager.openService();
        try (Socket xfj = new Socket("127.0.0.1", XfjConnectedManager.port)) {
            // Two whole frames plus the first 100 bytes of a third go in one write, so the server
            // must split the frames and hold back the partial third.
            byte[] two = concat(frame("F:1,", "A1"), frame("X:9,", "B2"));
            byte[] third = frame("F:2,", "C3");
            xfj.getOutputStream().write(concat(two, java.util.Arrays.copyOf(third, 100)));
            waitFor(() -> received.size() == 1);
            // Gives the X frame and the partial third time to show up wrongly before asserting
            // that only F:1 arrived; the NUL padding is not in the delivered text.
            Thread.sleep(100);
            assertEquals(List.of("F:1,A1"), received);
            // The remaining 156 bytes complete the third frame, which only now reaches the
            // listener.
            xfj.getOutputStream().write(java.util.Arrays.copyOfRange(third, 100, 256));
            waitFor(() -> received.size() == 2);
            assertEquals("F:2,C3", received.get(1));
            // F:1 and F:2 frames send nothing back, unlike F:3 in the first test.
            assertEquals(0, xfj.getInputStream().available());
        }
    }

    @Test
    public void serverLeftOpenIsReopenedAtStart() throws Exception {
        // The saved switch state is what init checks to reopen the server without the screen.
        PreferencesUtils.putBoolean(RuntimeEnvironment.getApplication(), "xfj_setting_config", true);
        XfjConnectedManager.init(RuntimeEnvironment.getApplication());
        try (Socket xfj = new Socket("127.0.0.1", XfjConnectedManager.port)) {
            // (listed before it leaves, so no late accept outlives the shutdown in the static client list)
            waitFor(() -> XfjConnectedManager.getConnectedXFJList().size() == 1);
        }
        // Leaving the try closes the socket, and the server removes it from the static list.
        waitFor(() -> XfjConnectedManager.getConnectedXFJList().isEmpty());
    }

    /** a 4-byte head and a 252-byte body padded with NULs */
    private static byte[] frame(String head, String body) {
        // Bytes past the text stay 0; text longer than 256 bytes would make arraycopy throw.
        byte[] frame = new byte[256];
        byte[] text = (head + body).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, frame, 0, text.length);
        return frame;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros up to the joint length, and b's bytes then overwrite that tail.
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Polls every 20 ms for at most 5 s of real time, idling the main looper each round so UI
     * posts run, then asserts so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
