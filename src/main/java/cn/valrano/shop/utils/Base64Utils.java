/*
 * Turns Base64 text into bytes and inflates zlib bytes into UTF-8 text. A caller decodes first and
 * then passes the bytes to decompress.
 */
package cn.valrano.shop.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * The server sends long print contents zlib-compressed and Base64-encoded.
 */
public class Base64Utils {

    public static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * @return the zlib-compressed data inflated, read as UTF-8
     */
    public static String decompress(byte[] data) throws IOException {
        InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop. Corrupt zlib data makes
        // it throw a ZipException, which is an IOException.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
