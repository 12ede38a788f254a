package cn.valrano.shop.devices;

import static cn.valrano.shop.devices.ScalePage.expect;
import static cn.valrano.shop.devices.ScalePage.weight;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;

import com.brarezo.xserialprot.guestdispaly.GuestDisplayUtils;
import com.brarezo.xserialprot.scale.ScaleManager;

import ValneVex.ScalesOS.ScalesSDK;
import norlavio.AclasScale2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import stubserver.ShopServer;

/** J30/J31/J35: serial scales and the pole display, driven through the shell's bridge and a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class SerialDevicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Pty pty;
    private ShopServer shop;
    private EmptyActivity shell;

    @Before
    public void openPty() throws Exception {
        AppFixture.freshProcess();
        pty = new Pty();
        shop = AppFixture.startShop();
        shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/dashboard");
    }

    @After
    public void close() {
        ScaleManager.close();
        pty.close();
        shop.stop();
    }

    /** openScale("open", port, type, baud) as the page calls it; the scale opens a second later. */
    private void openScale(String type) {
        shell.openScale("open", pty.path, type, "9600");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void send(String frame) throws Exception {
        pty.write(frame.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** How many of this process's file descriptors are open on the pseudo-terminal. */
    private long portsOpen() throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(pty.path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /** J30: a DingHao scale's weights reach the page; "WO" (over weight) shows "---" and the toast. */
    @Test
    public void pageGetsSerialScaleWeightsAndOverWeight() throws Exception {
        openScale("3");
        send("WS001234\r");
        expect("12.34 steady");
        send("WS-00123\r");
        expect("-01.23 steady");
        send("WO");
        expect("--- unsteady");
        // the toast is posted to the UI thread by the read thread just after the weight
        AppFixture.waitFor(() -> "已超出支持的最大称重重量".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void aclasFramesBecomeWeights() throws Exception {
        openScale("0");
        send("\u0001\u0002S 01.234\u0003\u0004");
        expect("1.234 steady");
        send("\u0001\u0002S0012.50\u0003");
        expect("12.50 steady");
        // a third header byte other than S/U is an operation error: the page shows ---
        send("\u0001\u0002X");
        expect("--- unsteady");
    }

    @Test
    public void daHuaFramesBecomeWeights() throws Exception {
        openScale("1");
        send("\n\r01234");
        expect("01.234 steady");
        // a read of another size is a DaHua parse error, which the page does not show
        send("\n\r0123");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01.234 steady", weight());
        // a frame not starting with LF is reported as an error
        send("\r\n09999");
        expect("--- unsteady");
    }

    /** A second open within the second before the first one runs replaces it: one port, closed by close. */
    @Test
    public void openingTwiceQuicklyOpensOnePort() throws Exception {
        shell.openScale("open", pty.path, "1", "9600");
        openScale("1");
        assertEquals(1, portsOpen());
        ScaleManager.close();
        assertEquals(0, portsOpen());
    }

    /** An Aclas scale's echo of the handshake keyword read after a weight frame still completes the handshake. */
    @Test
    public void aclasHandshakeEchoAfterAWeightFrame() throws Exception {
        AclasScale2 scale = new AclasScale2(new File(pty.path), 9600, 0, AclasScale2.ACLAS_SCALE_PROTOCOL_TYPE.scale_protocol_autoupload);
        Thread tare = new Thread(scale::SetTare);
        tare.start();
        assertEquals("ACLAS", new String(pty.read(5, 2000), StandardCharsets.US_ASCII));
        send("\u0001\u0002S 01.234\u0003\u0004ACLAS");
        // the second keyword is echoed back as it came
        pty.write(pty.read(10, 2000));
        tare.join(5000);
        assertArrayEquals(new byte[]{(byte) 0xFE}, pty.read(1, 2000));
        // the handshake is kept: zero sends its byte without asking again
        scale.SetZero();
        assertArrayEquals(new byte[]{(byte) 0xFD}, pty.read(6, 300));
        scale.close();
    }

    /** A device that does not exist fails to open (nothing is created at its path): the page shows "---". */
    @Test
    public void portThatCannotOpenShowsDashes() throws Exception {
        File missing = new File(tmp.getRoot(), "ttyMISSING");
        shell.openScale("open", missing.getPath(), "0", "9600");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        expect("--- unsteady");
        assertFalse(missing.exists());
    }

    /** J31: type 2 reads through ScalesSDK and the stand-in native library; tare and zero are written. */
    @Test
    public void opoScaleReportsWeightInfo() throws Exception {
        // the SDK first asked for without a listener still reports to the scale's listener
        ScalesSDK.getInstance(shell, null);
        openScale("2");
        send("UnStable,0.480,0.600\n");
        expect("0.480 unsteady");
        send("Stable,1.250,1.400\n");
        expect("1.250 steady");
        shell.setTare();
        shell.setZero();
        assertEquals("T\nZ\n", new String(pty.read(4, 2000), StandardCharsets.US_ASCII));
        // both were written, so neither reported a failure ("---")
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.250 steady", weight());
        send("Overload,,\n");
        expect("--- unsteady");
        // a later call without a context leaves reading on: the scale opened again reads
        ScalesSDK.getInstance(null, null);
        Thread.sleep(2000);
        openScale("2");
        send("Stable,2.000,2.100\n");
        expect("2.000 steady");
    }

    /** J35: initGuestDisplay, then the show calls; the blank init/clear/prefix send nothing. */
    @Test
    public void poleDisplayGetsTheBytesTheCodeBuilds() throws Exception {
        // a display whose port did not open takes the show calls and writes nothing
        ReflectionHelpers.setStaticField(GuestDisplayUtils.class, "serialPortHolder", null);
        shell.initGuestDisplay(new File(tmp.getRoot(), "ttyMISSING").getPath(), "9600");
        shell.showGuestDisplayData("1.00");
        shell.initGuestDisplay(pty.path, "9600");
        shell.showGuestDisplayType("2");
        shell.showGuestDisplayData("12.50");
        shell.clearGuestDisplay();
        shell.showGuestDisplayLight("1", "0", "1", "2");
        assertEquals("\u001bs2" + "12.50\r" + "1012", new String(pty.read(14, 1000), StandardCharsets.ISO_8859_1));
    }
}
