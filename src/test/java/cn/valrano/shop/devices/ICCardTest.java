package cn.valrano.shop.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.valrano.shop.hardware.ic.ICCardManager;
import cn.valrano.shop.utils.ToastUtils;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** J36: the IC card reader (YLE280 behind a CH340 on the USB host). */
@RunWith(RobolectricTestRunner.class)
public class ICCardTest {

    /** the serial as the reader sends it; the app reverses it: 0x12345678 */
    private static final byte[] SERIAL = {0x78, 0x56, 0x34, 0x12};

    private final Context app = RuntimeEnvironment.getApplication();
    private final FakeYle280 reader = new FakeYle280();
    /** the readIc(error, code, data) calls the page gets */
    private final List<String> page = new CopyOnWriteArrayList<>();

    @Before
    public void plugIn() {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader.device, true);
    }

    @After
    public void unplug() {
        reader.stop();
    }

    private void awaitPage(String call) throws InterruptedException {
        for (int i = 0; i < 300 && !page.contains(call); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(page + " lacks " + call, page.contains(call));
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

    /** what EmptyActivity's writeICData shows */
    private final ICCardManager.OnWriteICCardListener writeToast = new ICCardManager.OnWriteICCardListener() {
        @Override
        public void onSuccess() {
            ToastUtils.showToast(app, "写卡成功");
        }

        @Override
        public void onError(int errorCode, String message) {
            ToastUtils.showToast(app, "写卡失败: " + message);
        }
    };

    @Test
    public void readerReportsTheCardAndWritesAndReadsItsBalance() throws Exception {
        ICCardManager ic = ICCardManager.getInstance();
        // the listener EmptyActivity sets: the card number goes to the page's readIc
        ic.setReadCardListener(new ICCardManager.OnReadICCardListener() {
            @Override
            public void onSuccess(int cardNo, int sector, double amount) {
                page.add(cardNo + "|0|");
            }

            @Override
            public void onError(int errorCode, String message) {
                page.add("|" + errorCode + "|" + message);
            }
        });
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).removeUsbDevice(reader.device);
        assertFalse(ic.openICDevice(app));
        assertEquals("[|0|设备打开失败]", page.toString());
        shadowOf(usb).addOrUpdateUsbDevice(reader.device, true);
        reader.card = SERIAL;
        assertTrue(ic.openICDevice(app));
        reader.answer();
        awaitPage("305419896|0|");
        assertTrue(ic.hasConnectedICCardReader());

        // writeICData("305419896", "7", "12.5"), then for another card
        whileAutoReadWaits(() -> ic.writeData(305419896, 7, 12.5, writeToast));
        assertEquals("写卡成功", ShadowToast.getTextOfLatestToast());
        whileAutoReadWaits(() -> ic.writeData(1, 7, 12.5, writeToast));
        assertEquals("写卡失败: 不是同一张卡", ShadowToast.getTextOfLatestToast());

        // readIC
        List<String> read = new CopyOnWriteArrayList<>();
        whileAutoReadWaits(() -> ic.readData(new ICCardManager.OnReadICCardListener() {
            @Override
            public void onSuccess(int cardNo, int sector, double amount) {
                read.add(cardNo + " " + sector + " " + amount);
            }

            @Override
            public void onError(int errorCode, String message) {
                read.add(message);
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[305419896 7 12.5]", read.toString());

        ic.closeAutoRead();
        awaitPage("|8|自动读卡已关闭");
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
