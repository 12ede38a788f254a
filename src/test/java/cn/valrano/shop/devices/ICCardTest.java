package cn.valrano.shop.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.hardware.ic.ICCardManager;
import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.example.yle280_demo.MyApp;
import com.example.yle280_demo.YLE280API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import stubserver.ShopServer;

/** J36: the IC card reader (YLE280 behind a CH340 on the USB host). */
@RunWith(RobolectricTestRunner.class)
public class ICCardTest {

    /** the serial as the reader sends it; the app reverses it: 0x12345678 */
    private static final byte[] SERIAL = {0x78, 0x56, 0x34, 0x12};

    private final Context app = RuntimeEnvironment.getApplication();
    private final FakeYle280 reader = new FakeYle280();
    private ShopServer shop;

    @Before
    public void plugIn() {
        AppFixture.freshProcess();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader.device, true);
    }

    @After
    public void unplug() {
        reader.stop();
        if (shop != null) shop.stop();
    }

    /**
     * The auto-read and the page's own calls share the reader. Runs the call while the auto-read
     * is held at its "no card" log line (its read done, nothing in flight).
     */
    private void whileAutoReadWaits(Runnable call) throws InterruptedException {
        Thread caller = Thread.currentThread();
        CountDownLatch release = new CountDownLatch(1);
        Semaphore held = new Semaphore(0);
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (Thread.currentThread() != caller && line.contains("序列号读取失败")) {
                    held.release();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        reader.card = null;
        try {
            assertTrue(held.tryAcquire(3, TimeUnit.SECONDS));
            ShadowLog.stream = log;
            reader.card = SERIAL;
            call.run();
        } finally {
            ShadowLog.stream = log;
            release.countDown();
        }
    }

    private static void awaitPage(String js) throws InterruptedException {
        try {
            AppFixture.waitFor(() -> js.equals(AppFixture.lastJs()), 5000);
        } catch (AssertionError e) {
            assertEquals(js, AppFixture.lastJs());
        }
    }

    /** J36: the page opens the reader, gets the card's serial, writes its balance and reads it. */
    @Test
    public void readerReportsTheCardAndWritesAndReadsItsBalance() throws Exception {
        shop = AppFixture.startShop();
        EmptyActivity shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/dashboard");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).removeUsbDevice(reader.device);
        shell.initICDevice();
        awaitPage("App.merchant.readIc(\"\",\"0\",\"设备打开失败\")");
        // with no reader open, writing and reading fail with a message
        shell.writeICData("305419896", "7", "12.5");
        assertEquals("写卡失败: 序列号读取失败", ShadowToast.getTextOfLatestToast());
        shell.readIC();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("读卡失败: 序列号读取失败", ShadowToast.getTextOfLatestToast());
        shadowOf(usb).addOrUpdateUsbDevice(reader.device, true);
        reader.card = SERIAL;
        shell.initICDevice();
        reader.answer();
        awaitPage("App.merchant.readIc(\"305419896\",\"0\",\"\")");
        assertTrue(ICCardManager.getInstance().hasConnectedICCardReader());

        whileAutoReadWaits(() -> shell.writeICData("305419896", "7", "12.5"));
        assertEquals("写卡成功", ShadowToast.getTextOfLatestToast());
        // the card's block 4: the address, then the balance as a little-endian double
        assertEquals(7, ByteBuffer.wrap(reader.block).getInt());
        assertEquals(12.5, ByteBuffer.wrap(reader.block, 4, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble(), 0);
        whileAutoReadWaits(() -> shell.writeICData("1", "7", "12.5"));
        assertEquals("写卡失败: 不是同一张卡", ShadowToast.getTextOfLatestToast());

        // readIC reads block 4; a good read shows nothing (only failures are toasted)
        reader.frames.clear();
        whileAutoReadWaits(shell::readIC);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.frames.stream().anyMatch(f -> f.startsWith("\u000252")));
        assertEquals("写卡失败: 不是同一张卡", ShadowToast.getTextOfLatestToast());

        // no card on the reader, a failed block write or read: each is reported
        whileAutoReadWaits(() -> {
            reader.card = null;
            shell.writeICData("305419896", "7", "1");
        });
        assertEquals("写卡失败: 序列号读取失败", ShadowToast.getTextOfLatestToast());
        reader.failing = 'W';
        whileAutoReadWaits(() -> shell.writeICData("305419896", "7", "1"));
        assertEquals("写卡失败: 写数据失败", ShadowToast.getTextOfLatestToast());
        reader.failing = 'R';
        whileAutoReadWaits(shell::readIC);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("读卡失败: 读数据失败", ShadowToast.getTextOfLatestToast());
        reader.failing = 0;

        ICCardManager.getInstance().closeAutoRead();
        awaitPage("App.merchant.readIc(\"\",\"8\",\"自动读卡已关闭\")");
        reader.awaitClosed();
    }

    /** YLE280's frames: STX, hex of command + XOR, ETX out; status byte and XOR checked in. */
    @Test
    public void yle280FramesAndReplyChecks() throws Exception {
        MyApp.uartDriver = new CH34xUARTDriver((UsbManager) app.getSystemService(Context.USB_SERVICE), app, "usb");
        YLE280API api = new YLE280API();
        assertEquals(-11, api.YLE280_GetSerialNo(new byte[4]));
        assertEquals(0, api.YLE280_Open());
        reader.answer();
        reader.card = SERIAL;
        byte[] sn = new byte[4];
        assertEquals(0, api.YLE280_GetSerialNo(sn));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, sn);
        assertEquals("\u00024747\u0003", reader.frames.poll());
        assertEquals(0, api.YLE280_SelectCard(sn));
        assertEquals("\u000253123456785B\u0003", reader.frames.poll());
        // authentication of block 3 with the key kept for sector 1, key type A
        assertEquals(0, api.YLE280_Authentication(1, 3, 0));
        assertEquals("\u0002590001035B\u0003", reader.frames.poll());

        byte[] block = new byte[16];
        reader.block[15] = 9;
        assertEquals(0, api.YLE280_ReadBlock(4, 0, block));
        assertEquals(9, block[15]);
        byte[] badXor = FakeYle280.data((byte) 'G', SERIAL);
        badXor[badXor.length - 2] ^= 1;
        reader.nextReply = badXor;
        assertEquals(-1, api.YLE280_GetSerialNo(sn));
        reader.nextReply = new byte[]{0x02, 0x41, 0x03};
        assertEquals(-20, api.YLE280_Halt());
        reader.nextReply = new byte[]{0x02, 0x46, 0x03};
        assertEquals(-25, api.YLE280_Halt());
        reader.nextReply = new byte[]{0x02, 0x39, 0x03};
        assertEquals(-26, api.YLE280_Halt());
        api.YLE280_Close();
        assertEquals(-1, api.YLE280_OpenStatus());
    }
}
