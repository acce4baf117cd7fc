/*
 * Builds, but does not post, an ongoing notification titled with the app name. Where the platform
 * has channels, it first registers its low-importance "unlock" channel.
 */
package com.mellarel.app.pacific.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.mellarel.app.pacific.R;

/**
 * The notification shown while the Mobile Keys SDK scans for readers in the foreground.
 */
public class UnlockNotification {
    private static final String CHANNEL_ID = "unlock";

    public static Notification create(ReactApplicationContext context) {
        // Channels exist only from API 26; on older systems the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // setOngoing keeps the user from swiping it away, and the caller decides where the built
        // Notification is shown.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_body))
                .setOngoing(true)
                .build();
    }
}
