/*
 * Creates the app's default-importance channel when an instance is made, then builds and posts
 * notifications on it. From API 26 it uses the channel-aware builder, and the plain one before
 * that. The id passed to sendNotification decides replacement: posting again with the same id
 * replaces the earlier notification instead of adding one.
 */
package cn.valrano.shop.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import cn.valrano.shop.R;

/**
 * Posts the app's notifications (login, new order).
 */
public class NotificationUtils {

    public static final String CHANNEL_ID = "shop";

    private final Context mContext;
    private final NotificationManager mManager;

    public NotificationUtils(Context context) {
        mContext = context;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so making
            // many instances leaves the channel as it is.
            mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * @param title null for the app's name
     * @param flags Notification.FLAG_* added to the notification
     * @param sound whether it plays the default sound and vibrates
     */
    public void sendNotification(int id, String title, String text, PendingIntent intent, int flags, boolean sound) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title == null ? mContext.getString(R.string.app_name) : title)
                .setContentText(text)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis());
        if (sound) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        Notification notification = builder.build();
        // The flags are ORed in after build, so bits such as FLAG_AUTO_CANCEL or
        // FLAG_ONGOING_EVENT join the ones the builder set instead of replacing them.
        notification.flags |= flags;
        mManager.notify(id, notification);
    }
}
