package cn.valrano.shop.devices;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;
import android.os.SystemClock;

import com.example.yle280_demo.MyApp;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A CH340 on Robolectric's USB host with a YLE280 card reader behind it. Each command frame
 * (0x02, ASCII hex of command + XOR, 0x03) is answered at once: 0x02 0x30 0x03 for plain
 * success, 0x02 0x31 hex(command, data, XOR) 0x03 with data, 0x02 0x41 0x03 when no card is on it.
 */
final class FakeYle280 {

    final UsbDevice device;
    /** the card's serial as the reader sends it (null: no card) */
    volatile byte[] card;
    /** the card's block 4 */
    final byte[] block = new byte[16];
    /** the command the reader fails (0x41) while set, e.g. 'W' */
    volatile char failing;
    /** the raw reply for the next frame instead of the reader's own, when set */
    volatile byte[] nextReply;
    /** each command frame received, as written (0x02 ... 0x03) */
    final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private volatile boolean running;

    FakeYle280() {
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
        UsbInterface itf = new UsbInterface(0, 0, null, 0xff, 1, 2);
        itf.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, null, 0x80, 49);
        cfg.setInterfaces(new Parcelable[]{itf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0xff, 0, 0, null, "USB Serial", "2.64",
                new UsbConfiguration[]{cfg}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Starts answering on the connection the stand-in driver opened. Robolectric's USB pipes never
     * wake a waiting reader (a piped stream only polls each second), so commands are polled and
     * the driver's waiting request is woken after each reply.
     */
    void answer() throws Exception {
        UsbDeviceConnection connection = (UsbDeviceConnection) field(MyApp.uartDriver, "connection");
        Object replies = field(Shadow.extract(field(MyApp.uartDriver, "request")), "incomingDataPipedInputStream");
        InputStream commands = shadowOf(connection).getOutgoingDataStream();
        running = true;
        new Thread(() -> {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            while (running) {
                try {
                    if (commands.available() == 0) {
                        SystemClock.sleep(1);
                        continue;
                    }
                    int b = commands.read();
                    if (b == 0x02) frame.reset();
                    frame.write(b);
                    if (b != 0x03) continue;
                    byte[] reply = nextReply != null ? nextReply : reply(frame.toByteArray());
                    nextReply = null;
                    frames.add(new String(frame.toByteArray(), StandardCharsets.ISO_8859_1));
                    shadowOf(connection).writeIncomingData(reply);
                    synchronized (replies) {
                        replies.notifyAll();
                    }
                } catch (IOException | RuntimeException e) {
                    // the driver closed: keep listening until stopped
                    SystemClock.sleep(10);
                }
            }
        }).start();
    }

    /** Waits until the driver has closed the device. */
    void awaitClosed() throws Exception {
        for (int i = 0; i < 300 && field(MyApp.uartDriver, "connection") != null; i++) SystemClock.sleep(10);
    }

    void stop() {
        running = false;
    }

    private byte[] reply(byte[] frame) {
        byte[] cmd = new byte[(frame.length - 2) / 2];
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = (byte) Integer.parseInt(new String(frame, 1 + 2 * i, 2, StandardCharsets.US_ASCII), 16);
        }
        byte[] c = card;
        if (cmd[0] == failing) return new byte[]{0x02, 0x41, 0x03};
        switch (cmd[0]) {
            case 'G':
                if (c == null) return new byte[]{0x02, 0x41, 0x03};
                return data(cmd[0], c);
            case 'R':
                return data(cmd[0], block);
            case 'W':
                System.arraycopy(cmd, 2, block, 0, 16);
                return new byte[]{0x02, 0x30, 0x03};
            default:
                return new byte[]{0x02, 0x30, 0x03};
        }
    }

    static byte[] data(byte command, byte[] data) {
        StringBuilder hex = new StringBuilder(String.format("%02X", command));
        byte chk = command;
        for (byte b : data) {
            hex.append(String.format("%02X", b));
            chk ^= b;
        }
        hex.append(String.format("%02X", chk));
        return ("\u0002\u0031" + hex + "\u0003").getBytes(StandardCharsets.US_ASCII);
    }
}
