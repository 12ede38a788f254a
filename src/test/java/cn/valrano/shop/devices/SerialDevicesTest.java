package cn.valrano.shop.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.valrano.shop.bluetooth.scale.CommonScaleManager;

import com.brarezo.xserialprot.guestdispaly.GuestDisplayUtils;
import com.brarezo.xserialprot.scale.ScaleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** J30/J31/J35: serial scales and the pole display, through a pseudo-terminal the test opens. */
@RunWith(RobolectricTestRunner.class)
public class SerialDevicesTest {

    private Pty pty;
    private final ScalePage page = new ScalePage();

    @Before
    public void openPty() throws Exception {
        pty = new Pty();
    }

    @After
    public void close() {
        ScaleManager.close();
        pty.close();
    }

    /** openScale("open", port, type, baud) as the page calls it; the scale opens a second later. */
    private void openScale(String type) {
        CommonScaleManager.open(RuntimeEnvironment.getApplication(), "open", pty.path, type, "9600", page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void send(String frame) throws Exception {
        pty.write(frame.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aclasFramesBecomeWeights() throws Exception {
        openScale("0");
        send("\u0001\u0002S 01.234\u0003\u0004");
        assertEquals("1.234 steady", page.next());
        send("\u0001\u0002S0012.50\u0003");
        assertEquals("12.50 steady", page.next());
        // a third header byte other than S/U is an operation error: the page shows ---
        send("\u0001\u0002X");
        assertEquals("--- unsteady", page.next());
    }

    @Test
    public void daHuaFramesBecomeWeights() throws Exception {
        openScale("1");
        send("\n\r01234");
        assertEquals("01.234 steady", page.next());
        // a read of another size is a DaHua parse error, which the page does not show
        send("\n\r0123");
        Thread.sleep(300);
        // a frame not starting with LF is reported as an error: ---
        send("\r\n01234");
        assertEquals("--- unsteady", page.next());
    }

    @Test
    public void dingHaoFramesAndOverWeight() throws Exception {
        openScale("3");
        send("WS001234\r");
        assertEquals("12.34 steady", page.next());
        send("WS-00123\r");
        assertEquals("-01.23 steady", page.next());
        send("WO");
        assertEquals("--- unsteady", page.next());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已超出支持的最大称重重量", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portThatCannotOpenShowsDashes() throws Exception {
        CommonScaleManager.open(RuntimeEnvironment.getApplication(), "open", pty.path + "-missing", "0", "9600", page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("--- unsteady", page.next());
    }

    /** J31: type 2 reads through ScalesSDK and the stand-in native library. */
    @Test
    public void opoScaleReportsWeightInfo() throws Exception {
        openScale("2");
        send("UnStable,0.480,0.600\n");
        assertEquals("0.480 unsteady", page.next());
        send("Stable,1.250,1.400\n");
        assertEquals("1.250 steady", page.next());
        send("Overload,,\n");
        assertEquals("--- unsteady", page.next());
        CommonScaleManager.setTare();
        CommonScaleManager.setZero();
        // both were written, so neither reports a failure
        assertNull(page.next(0));
        assertEquals("T\nZ\n", new String(pty.read(4, 2000), StandardCharsets.US_ASCII));
    }

    /** J35: initGuestDisplay, then the show calls; the blank init/clear/prefix send nothing. */
    @Test
    public void poleDisplayGetsTheBytesTheCodeBuilds() throws Exception {
        assertFalse(GuestDisplayUtils.init(pty.path + "-missing", "9600"));
        assertTrue(GuestDisplayUtils.init(pty.path, "9600"));
        GuestDisplayUtils.showType("2");
        GuestDisplayUtils.showData("12.50");
        GuestDisplayUtils.clearDisplay();
        GuestDisplayUtils.showLight("1", "0", "1", "2");
        assertEquals("\u001bs2" + "12.50\r" + "1012", new String(pty.read(14, 1000), StandardCharsets.ISO_8859_1));
    }
}
