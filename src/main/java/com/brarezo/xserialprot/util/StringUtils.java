/*
 * Turns byte arrays into hex text for logging; both methods return null for a null or empty array.
 */
package com.brarezo.xserialprot.util;

public class StringUtils {
    /**
     * Shows at most 30 bytes, and len must not exceed the array length. Example: {0x0A, 0xFF} with
     * len 2 gives "0a ff ", lowercase with a trailing space.
     */
    public static String bytesToHexString(byte[] bArray, int len) {
        StringBuilder sb = new StringBuilder("");
        if (bArray != null && bArray.length > 0) {
            int readSize = len > 30 ? 30 : len;
            for (int i = 0; i < readSize; i++) {
                String sTemp = Integer.toHexString(0xFF & bArray[i]);
                if (sTemp.length() < 2) {
                    sb.append(0);
                }
                sb.append(sTemp);
                sb.append(" ");
            }
        } else {
            return null;
        }
        return sb.toString();
    }
    /**
     * Writes pairs with no separator and drops only a trailing run of zero bytes. Example: {0x01,
     * 0x00, 0x02, 0x00, 0x00} gives "010002": the first zero stays because 0x02 follows it, and
     * the second ends the loop.
     */
    public static String bytesToHexStringNoEndZero(byte[] bArray) {
        StringBuilder sb = new StringBuilder("");
        if (bArray != null && bArray.length > 0) {
            boolean onlyZerosFollow = false;
            for (int i = 0; i < bArray.length; i++) {
                if (bArray[i] == '\0') {
                    // stop only when every following byte is zero as well
                    for (int j = i + 1; j < bArray.length; j++) {
                        if (bArray[j] != '\0') {
                            onlyZerosFollow = false;
                            break;
                        } else {
                            onlyZerosFollow = true;
                        }
                    }
                    if (i == bArray.length - 1) {
                        onlyZerosFollow = true;
                    }
                    if (onlyZerosFollow) {
                        break;
                    }
                }
                String sTemp = Integer.toHexString(0xFF & bArray[i]);
                if (sTemp.length() < 2) {
                    sb.append(0);
                }
                sb.append(sTemp);
            }
        } else {
            return null;
        }
        return sb.toString();
    }
}
