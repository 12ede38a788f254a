/*
 * Robolectric tests that run a scan end to end. An activity asks for a scan, and the test builds
 * CaptureActivity from the intent that activity started. The test then feeds the shadow camera two
 * synthetic preview frames and hands the scan's result back to whoever asked. setUp gives each
 * test a new shop server and shell activity, and tearDown stops the server. Each test pauses the
 * shell before scanning and resumes it afterwards, as Android would. The page's script call is
 * checked only after that resume and an idle of the main looper.
 */
package cn.valrano.shop.zxing.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;

import cn.valrano.shop.ACache;
import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.R;
import cn.valrano.shop.gprsprinter.GPRSPrintSettingFragment;
import cn.valrano.shop.gprsprinter.GPRSPrinterActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubserver.ShopServer;

/** J9: CaptureActivity decodes a QR code from a camera frame and hands the text to the page and to the GPRS screen. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private ShopServer shop;
    private EmptyActivity shell;

    @Before
    public void setUp() throws Exception {
        AppFixture.freshProcess();
        // Clears the static callback so that a value an earlier test set in the same JVM cannot
        // reach this one.
        GPRSPrintSettingFragment.setCallBack(null);
        shop = AppFixture.startShop();
        shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/orders");
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /** An NV21 preview frame of the camera's size: a white picture with the QR code of text in the middle. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full luma plane followed by interleaved chroma at a quarter resolution per
        // channel, so a 640×480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        // 0x80 is neutral chroma, so the frame has no colour and only the luma plane carries the
        // picture.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 0x80);
        if (text != null) {
            // The code is centred in the preview, which assumes the preview is at least 240 pixels
            // each way; otherwise left or top goes negative and the writes land outside the code's
            // place.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            int left = (size.width - qr.getWidth()) / 2;
            int top = (size.height - qr.getHeight()) / 2;
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        // Only luma is written: row (top + y) of a width-wide plane, column left +
                        // x. With a width of 640, left 200 and top 120, the first module lands at
                        // index 120·640 + 200 = 77000.
                        nv21[(top + y) * size.width + left + x] = 0x10;
                    }
                }
            }
        }
        return nv21;
    }

    /** The scan screen Android starts for a result; a frame without a code, then one holding text. */
    private static CaptureActivity scan(ShadowActivity.IntentForResult started, String text) throws Exception {
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its camera is open. The
        // test then reads the private field named camera, so renaming that field breaks these
        // tests.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // A frame with no code must not end the activity: scanning has to continue until a frame
        // actually decodes.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(camera, text));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return capture;
    }

    /** J9: the page's scanQrCode(id) → the code's text in result_url → window.handleQrCode when the shell is back. */
    @Test
    public void pageScanReachesHandleQrCode() throws Exception {
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        shell.scanQrCode("sticker");
        // scanQrCode must start the capture screen for a result and carry the page's id through as
        // the "id" extra.
        ShadowActivity.IntentForResult started = shadowOf(shell).getNextStartedActivityForResult();
        assertEquals("sticker", started.intent.getStringExtra("id"));
        // Pausing the shell mirrors Android covering it with the capture screen, so the later
        // resume runs the shell's resume path.
        android.callActivityOnPause(shell);
        CaptureActivity capture = scan(started, "STICKER-42");
        assertEquals("STICKER-42", ACache.get(capture).getAsString("result_url"));

        shadowOf(shell).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        android.callActivityOnResume(shell);
        // Runs work posted to the main thread, so any script the resume queued has run before
        // lastJs is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.handleQrCode(\"STICKER-42\")", AppFixture.lastJs());
        // Once handed to the page, the stored text reads back as an empty string rather than
        // STICKER-42.
        assertEquals("", ACache.get(shell).getAsString("result_url"));
    }

    /** J9/J28: the GPRS screen's scan fills the printer number from the returned barCode, and the page gets no handleQrCode. */
    @Test
    public void gprsScanFillsNumber() throws Exception {
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        // Adding a GPRS printer starts its screen with a plain startActivity, not for a result, so
        // the test takes it from getNextStartedActivity.
        shell.newPrinter("gprs");
        android.callActivityOnPause(shell);
        GPRSPrinterActivity screen = Robolectric.buildActivity(GPRSPrinterActivity.class,
                shadowOf(shell).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.iv_scan).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The GPRS scan marks itself with isNormalScan; the page's scan above sends an id instead.
        assertTrue(started.intent.getBooleanExtra("isNormalScan", false));
        CaptureActivity capture = scan(started, "GP001");
        assertEquals("GP001", shadowOf(capture).getResultIntent().getStringExtra("barCode"));

        shadowOf(screen).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("GP001", ((EditText) screen.findViewById(R.id.inputip_edittext)).getText().toString());

        // Resuming the shell after a GPRS scan must not pass the code to the page as well.
        android.callActivityOnResume(shell);
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a null lastJs into "null", so the check holds both when no script
        // ran and when another script ran.
        assertFalse(String.valueOf(AppFixture.lastJs()).contains("handleQrCode"));
    }
}
