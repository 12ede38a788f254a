/*
 * Forwards the network check to NetStateUtils.hasNetWorkConnection.
 */
package cn.valrano.shop.utils;

import android.content.Context;

public class ApplicationUtils {

    public static boolean isNetworkAvailable(Context context) {
        return NetStateUtils.hasNetWorkConnection(context);
    }
}
