/*
 * Reads barcodes and QR codes straight from camera preview frames with zxing. onResume opens the
 * camera and onPause releases it, while the surface callbacks track whether the preview surface
 * exists; whichever of the two is ready second starts the preview. A one-shot preview callback
 * delivers one frame at a time to onPreviewFrame. It asks for another frame after each frame it
 * cannot read, and finishes with the text once a frame decodes.
 */
package cn.valrano.shop.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.valrano.shop.ACache;
import cn.valrano.shop.Application;
import cn.valrano.shop.R;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描二维码/条码：从相机预览帧中识别，识别到的文字存入 ACache 的 "result_url"（网页扫码用；
 * 带 "isNormalScan" 启动的不存），并作为 "barCode" 放在返回的 Intent 里（打印机编号扫码用），然后关闭。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    public static final String RESULT_URL = "result_url";
    public static final String BAR_CODE = "barCode";
    public static final String IS_NORMAL_SCAN = "isNormalScan";

    private static final List<BarcodeFormat> FORMATS = Arrays.asList(
            BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF);

    private Camera camera;
    private SurfaceHolder holder;
    private boolean hasSurface;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);
        // CHARACTER_SET tells zxing to read byte-mode QR data as UTF-8 when the code does not name
        // its own charset.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
        holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() opens the first back-facing camera and returns null on a device
            // without one. The null then fails in the lines below and ends in the catch.
            camera = Camera.open();
            if (!Application.isLand) {
                // This turns only the on-screen preview. Frame data stays in sensor orientation,
                // which is why onPreviewFrame also tries a rotated frame.
                camera.setDisplayOrientation(90);
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setOneShotPreviewCallback(this);
            // surfaceCreated starts the preview only when the camera is open, so when the surface
            // came first the start happens here.
            if (hasSurface) {
                startPreview();
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "open camera: " + e);
            // Any failure here, including a camera that cannot be opened, shows a toast and closes
            // the screen with the default RESULT_CANCELED.
            ToastUtils.showToast(this, getString(R.string.capture_camera_fail));
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // Clearing the callback before release stops a pending one-shot frame from arriving
            // for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            LogUtils.w(TAG, "start preview: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    /**
     * 一帧 NV21 预览图：先按原方向识别，识别不到再转 90 度（竖屏拿着条码时）识别；都没有就等下一帧。
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Preview frames are NV21 by default, and the decoder reads their first width*height bytes
        // as the luminance plane.
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text == null) {
            // The rotated plane is height wide and width tall, so the sizes are passed in swapped.
            text = decode(rotate(data, size.width, size.height), size.height, size.width);
        }
        if (text == null) {
            cam.setOneShotPreviewCallback(this);
            return;
        }
        LogUtils.w(TAG, "扫码结果：" + text);
        if (!getIntent().getBooleanExtra(IS_NORMAL_SCAN, false)) {
            ACache.get(this).put(RESULT_URL, text);
        }
        Intent result = new Intent();
        result.putExtra(BAR_CODE, text);
        setResult(RESULT_OK, result);
        finish();
    }

    private String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // decodeWithState keeps the hints set in onCreate, whereas MultiFormatReader.decode
            // would clear them on every call.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // reset runs whether decoding succeeded or threw, so the rotated attempt and the next
            // frame start without leftover state.
            reader.reset();
        }
    }

    /**
     * 亮度平面顺时针转 90 度（只用得到 NV21 的前 width*height 个字节）
     */
    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Clockwise: source pixel (x, y) lands in row x at column height-1-y. With width 4
                // and height 2, the top-left pixel goes to index 1, the top-right corner of the
                // 2-wide result.
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }
}
