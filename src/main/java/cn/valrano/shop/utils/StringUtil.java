/*
 * Turns bytes into upper-case hex text, two characters per byte, optionally stopping at a count or
 * before trailing zero bytes. It also turns hex text back into bytes.
 */
package cn.valrano.shop.utils;

/**
 * Hex text of bytes (upper case, no separators) and back.
 */
public class StringUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String bytesToHexString(byte[] src) {
        return src == null ? "" : bytesToHexString(src, src.length);
    }

    /**
     * @return the hex text of the first size bytes of src
     */
    public static String bytesToHexString(byte[] src, int size) {
        if (src == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size && i < src.length; i++) {
            // The mask after the shift drops the sign bits of negative bytes: (byte) 0xAB gives
            // HEX[10] then HEX[11], which is "AB".
            sb.append(HEX[(src[i] >> 4) & 0x0F]).append(HEX[src[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @return the hex text of src without its trailing zero bytes
     */
    public static String bytesToHexStringNoEndZero(byte[] src) {
        if (src == null) {
            return "";
        }
        int size = src.length;
        // Example: {0x12, 0x00, 0x34, 0x00, 0x00} shrinks to size 3 and gives "120034". Only zeros
        // at the end are dropped, and an all-zero array gives "".
        while (size > 0 && src[size - 1] == 0) {
            size--;
        }
        return bytesToHexString(src, size);
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Each pair of characters becomes one byte. An odd last character is never read, and a
        // pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
