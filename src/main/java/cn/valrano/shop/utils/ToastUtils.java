/*
 * Shows a short toast through the application context, so a finishing activity passed in is not
 * kept.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
