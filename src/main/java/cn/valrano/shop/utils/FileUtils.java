/*
 * Keeps two single-line text values, a UUID and a printer address, in plain files under a "shop"
 * folder at the root of external storage, and resolves per-app directories on external or internal
 * storage. The read methods create the shop folder when absent and return only the file's first
 * line, or null when the file is missing or reading throws. The write methods replace the whole
 * content. getCacheDirectory tries external storage first and falls back to internal storage.
 * Failures are logged or printed instead of thrown, so null or non-existent results reach callers.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Evaluated once when the class loads; the trailing slash lets file names be appended
     * directly, as in filePath + uuidfileName.
     */
    public static final String filePath = Environment.getExternalStorageDirectory().getPath() + "/shop/";
    public static final String uuidfileName = "uuid.txt";
    public static final String printerIPfileName = "url.txt";

    /**
     * A non-empty child name makes getExternalCacheDirectory use getExternalFilesDir("video"), not
     * the cache directory.
     */
    public static String getSecondDisplayVideoDirectory(Context mContext) {
        return getExternalCacheDirectory(mContext, "video").getAbsolutePath();
    }

    public static String getSecondDisplayImageDirectory(Context mContext) {
        return getExternalCacheDirectory(mContext, "image").getAbsolutePath();
    }

    /**
     * An empty file also yields null, because readLine returns null at end of stream; a file
     * holding "abc\ndef" yields "abc".
     */
    public static String readUUID() {
        String result = null;
        File document = new File(filePath);
        // Reading has the side effect of creating the shop folder.
        if (!document.exists()) {
            document.mkdirs();
        }
        File file = new File(filePath + uuidfileName);
        try {
            if (file.exists()) {
                InputStreamReader streamReader = new InputStreamReader(new FileInputStream(file));
                BufferedReader reader = new BufferedReader(streamReader);
                result = reader.readLine();
                streamReader.close();
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void writeUUID(String s) {
        File document = new File(filePath);
        if (!document.exists()) {
            document.mkdirs();
        }
        File file = new File(filePath + uuidfileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Mode "rwd" writes each content update synchronously to the storage device before
            // write returns.
            RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
            randomFile.seek(0);
            // getBytes encodes with the platform default charset.
            randomFile.write(s.getBytes());
            // Cuts the file to the bytes just written, so a shorter value leaves no tail of an
            // older one: old "abcdef", new "xy" gives pointer 2 and length 2, so the file holds
            // "xy".
            randomFile.setLength(randomFile.getFilePointer());
            randomFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result of delete is ignored, and the folder is not created here.
     */
    public static void deleteUUID() {
        File file = new File(filePath + uuidfileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Same steps as readUUID, applied to url.txt, plus a log of the value read.
     */
    public static String readIP() {
        String result = null;
        File document = new File(filePath);
        if (!document.exists()) {
            document.mkdirs();
        }
        File file = new File(filePath + printerIPfileName);
        try {
            if (file.exists()) {
                InputStreamReader streamReader = new InputStreamReader(new FileInputStream(file));
                BufferedReader reader = new BufferedReader(streamReader);
                result = reader.readLine();
                streamReader.close();
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.w(TAG, "read:" + result);
        return result;
    }


    public static void writeIP(String s) {

        LogUtils.w(TAG, "write:" + s);

        File document = new File(filePath);
        if (!document.exists()) {
            document.mkdirs();
        }
        File file = new File(filePath + printerIPfileName);
        try {
            // Deleting and recreating empties the file first, so unlike writeUUID no setLength
            // call is needed to drop an older, longer value.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
            randomFile.seek(0);
            randomFile.write(s.getBytes());
            randomFile.close();
            // Rereads the file only so that readIP logs what was stored; the returned value is
            // discarded.
            readIP();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The final existence check and mkdirs also cover the internal fallback, and a failed mkdirs
     * is only logged, so the returned File may not exist.
     */
    public static File getCacheDirectory(Context mContext, String childDir) {
        File file;
        file = getExternalCacheDirectory(mContext, childDir);
        if (file == null) {
            file = getInternalCacheDirectory(mContext, childDir);
        }

        if (file == null) {
            Log.e("getCacheDirectory", "getCacheDirectory fail ,the reason is mobile phone unknown exception !");
        } else {
            if (!file.exists() && !file.mkdirs()) {
                Log.e("getCacheDirectory", "getCacheDirectory fail ,the reason is make directory fail !");
            }
        }
        return file;
    }

    /**
     * 创建应用外部缓存路径
     */
    public static File getExternalCacheDirectory(Context mContext, String childDir) {
        File file = null;
        // Without mounted external storage the method returns null, which is what makes
        // getCacheDirectory fall back to internal storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // An empty name means the app's external cache directory; a named child goes under the
            // external files directory.
            if (TextUtils.isEmpty(childDir)) {
                file = mContext.getExternalCacheDir();
            } else {
                file = mContext.getExternalFilesDir(childDir);
            }
            if (file == null) {
                // Builds the path by hand when the platform gives none: for package "a.b" and
                // child "video" the result is <external root>/Android/data/a.b/cache/video.
                file = new File(Environment.getExternalStorageDirectory(), "Android/data/" + mContext.getPackageName() + "/cache/" + childDir);
            }
            if (file == null) {
                Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard unknown exception !");
            } else {
                // A failed mkdirs is only logged; the File is returned anyway.
                if (!file.exists() && !file.mkdirs()) {
                    Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is make directory fail !");
                }
            }
        } else {
            Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard nonexistence or sdCard mount fail !");
        }
        return file;
    }



    /**
     * 创建应用内部缓存路径
     */
    public static File getInternalCacheDirectory(Context mContext, String childDir) {
        File file = null;
        // An empty name returns the internal cache directory; otherwise the child is placed under
        // the internal files directory.
        if (TextUtils.isEmpty(childDir)) {
            file = mContext.getCacheDir();
        } else {
            file = new File(mContext.getFilesDir(), childDir);
        }
        if (!file.exists() && !file.mkdirs()) {
            Log.e("getInternalDirectory", "getInternalDirectory fail ,the reason is make directory fail !");
        }
        return file;
    }

    /**
     * 写缓存文件
     */
    public static void save(String path, String content) {
        BufferedWriter bw = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            bw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(path, false), "UTF-8"));
            bw.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the BufferedWriter; without it buffered text could be lost.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
