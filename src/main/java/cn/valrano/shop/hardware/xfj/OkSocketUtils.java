/*
 * Holds two static helpers for OkSocket server clients: one sends a string to a client, the other
 * decodes a received frame's body.
 */
package cn.valrano.shop.hardware.xfj;

import android.util.Log;

import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClient;

import java.nio.charset.Charset;

public class OkSocketUtils {

    public static final String TAG = "OkSocketUtils";


    public static void sendData(IClient client, String data) {
        if (client != null && data != null) {
            // The string is encoded with the platform default charset; a null client or null data
            // only logs an error.
            client.send(() -> data.getBytes());
        } else {
            Log.e(TAG, "client or data is null !!!");
        }
    }

    public static String getData(OriginalData originalData){
        // Only the body bytes are decoded, with the default charset, so the header bytes are not
        // part of the result.
        return new String(originalData.getBodyBytes(), Charset.defaultCharset());
    }



}
