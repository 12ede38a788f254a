/*
 * Keeps small strings on disk, one file per key, in an ACache folder of the app's cache directory.
 * A single process-wide instance is made on the first get. put and getAsString are synchronized on
 * that instance, so within this process a read never sees a half-written file.
 */
package cn.valrano.shop;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small strings kept on disk, one file a key, in the app's cache folder.
 */
public class ACache {

    private static ACache instance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get(Context context) {
        if (instance == null) {
            instance = new ACache(new File(context.getApplicationContext().getCacheDir(), "ACache"));
        }
        return instance;
    }

    private File file(String key) {
        // The file name is the key's hashCode in decimal, so a null key throws
        // NullPointerException.
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, String value) {
        try (OutputStream out = new FileOutputStream(file(key))) {
            // The file is truncated and rewritten, so the last put for a key wins.
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed write is only logged; the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * @return the value, or null when none was put
     */
    public synchronized String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                // read may return fewer bytes than asked, so the loop runs until the whole file
                // length is filled.
                read += in.read(bytes, read, bytes.length - read);
            }
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
