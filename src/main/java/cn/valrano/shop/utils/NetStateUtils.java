/*
 * Reads the active network from ConnectivityManager to tell whether the device is online and
 * whether that link is Wi-Fi. Both checks answer false when there is no manager or no active
 * network.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public class NetStateUtils {

    /**
     * @return whether any network is connected
     */
    public static boolean hasNetWorkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return whether the connected network is Wi-Fi
     */
    public static boolean hasWifiConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A connected mobile or Ethernet link gives false here, while hasNetWorkConnection gives
        // true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
