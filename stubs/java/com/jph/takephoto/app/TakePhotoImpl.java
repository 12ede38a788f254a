package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the TakePhoto library's picker. The picked image is copied into the app's cache,
 * then (with a CompressConfig) scaled so that its longer side is at most maxPixel and saved as a
 * JPEG whose quality is lowered until the file is at most maxSize bytes.
 */
public class TakePhotoImpl implements TakePhoto {

    public static final int REQUEST_PICK = 1004;

    private final Activity activity;
    private final TakeResultListener listener;
    private CompressConfig compressConfig;
    private TakePhotoOptions options;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(new TResult(), "没有找到相册应用");
        }
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        // In this stub the options are stored but never read, so every pick goes through the
        // system picker whatever they say.
        this.options = options;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            listener.takeFail(new TResult(), "没有获取到图片");
            return;
        }
        try {
            File original = copy(uri);
            TImage image = new TImage(original.getPath());
            if (compressConfig == null) {
                image.setCompressPath(original.getPath());
            } else {
                image.setCompressPath(compress(original).getPath());
                if (!compressConfig.isEnableReserveRaw()) {
                    original.delete();
                }
            }
            TResult result = new TResult();
            result.getImages().add(image);
            listener.takeSuccess(result);
        } catch (IOException e) {
            listener.takeFail(new TResult(), e.getMessage());
        }
    }

    private File dir() {
        File base = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        File dir = new File(base, "takephoto");
        dir.mkdirs();
        return dir;
    }

    private File copy(Uri uri) throws IOException {
        File file = new File(dir(), System.currentTimeMillis() + ".jpg");
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("无法读取图片 " + uri);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return file;
    }

    private File compress(File original) throws IOException {
        int maxPixel = compressConfig.getMaxPixel();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(original, bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (maxPixel > 0 && longest / (decode.inSampleSize * 2) >= maxPixel) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(original, decode);
        if (bitmap == null) {
            throw new IOException("无法解码图片");
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (maxPixel > 0 && Math.max(w, h) > maxPixel) {
            float scale = maxPixel / (float) Math.max(w, h);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (compressConfig.getMaxSize() > 0 && bytes.size() > compressConfig.getMaxSize() && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        String name = original.getName();
        File file = new File(original.getParentFile(), name.substring(0, name.lastIndexOf('.')) + "_compress.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bytes.writeTo(out);
        }
        return file;
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
