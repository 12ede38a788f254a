/*
 * Drives a customer display over one static SerialPortHolder and writes each command as the bytes
 * of a string. init opens the port, calls closeRead and sends the clear command. Every other
 * method writes through the same holder and does nothing while no holder exists.
 */
package com.brarezo.xserialprot.guestdispaly;

import android.util.Log;

import com.brarezo.xserialprot.SerialPortHolder;
import com.brarezo.xserialprot.util.CLog;

public class GuestDisplayUtils {

    private static SerialPortHolder serialPortHolder;
    private static final String TAG = "GuestDisplayUtils";

    /**
     * The holder is created once and reused on later calls. A non-numeric baudrate throws
     * NumberFormatException instead of returning false.
     */
    public static boolean init(String devicePath, String baudrate) {
        if (serialPortHolder == null) {
            serialPortHolder = new SerialPortHolder();
        }
        boolean opened = serialPortHolder.openSerialPort(devicePath, Integer.parseInt(baudrate));

        if (!opened) {
            CLog.i(TAG, "");
            return false;
        } else {
            CLog.i(TAG, "");
            serialPortHolder.closeRead();
            sendData(new char[]{});
            return true;
        }
    }

    public static void clearDisplay() {
        sendData(new char[]{});
    }

    public static void showType(String type) {
        // The third char is 48 plus the parsed type, so "2" gives char 50. A non-numeric type
        // throws NumberFormatException.
        char[] chars = new char[]{0x1b, 0x73, (char) (48+Integer.valueOf(type))};
        sendData(chars);
    }

    public static void showData(String data) {
        char[] prefix = new char[]{};
        // The text ends with a carriage return and is encoded with the default charset.
        String str = String.valueOf(prefix) + data + String.valueOf('\r');
        Log.i(TAG, str);
        if(serialPortHolder!=null){
            serialPortHolder.sendData(str.getBytes());
        }
    }

    /**
     * Only the first char of each argument is sent, and an empty argument throws
     * StringIndexOutOfBoundsException.
     */
    public static void showLight(String level, String leftGreen, String rightRed,String total) {
        sendData(new char[]{
                level.charAt(0),
                leftGreen.charAt(0),
                rightRed.charAt(0),
                total.charAt(0),
        });
    }

    /**
     * new String(chars).getBytes() uses the default charset, which is UTF-8 on Android, so a char
     * above 0x7F becomes more than one byte.
     */
    private static void sendData(char[] chars) {
        Log.i(TAG, String.valueOf(chars));
        if(serialPortHolder!=null){
            serialPortHolder.sendData(new String(chars).getBytes());
        }

    }
}
