/*
 * Two static Android helpers. One makes a running service a foreground service with a
 * low-importance notification on a shared channel. The other hides the soft keyboard of an
 * activity. The only state is a notification id counter, which only grows.
 */
package cn.valrano.shop.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.valrano.shop.R;

public class AndroidUtils {

    public static final String SERVICE_CHANNEL_ID = "shop_service";
    /**
     * Incremented before each use, so the first foreground notification gets id 1001 and every
     * later call in the process gets a new id.
     */
    private static int foregroundId = 1000;

    /**
     * Runs service in the foreground, so the system keeps the printer services alive; the
     * notification shows desc.
     */
    public static void serviceOnCreateStartForeground(Service service, String desc) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 a notification needs a channel. Creating a channel whose id already
            // exists only updates its name, so every service reuses this one channel, named after
            // the latest desc.
            manager.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL_ID, desc, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, SERVICE_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(desc);
        service.startForeground(++foregroundId, builder.build());
    }

    public static void hideInputMethod(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token still identifies the activity's
        // window, so the keyboard can still be hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
