/*
 * Cancels the notification posted under the given id, using NotificationManagerCompat for the
 * given context.
 */
package app.download;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Removes a posted notification.
 */
public class NotificationCanceller {
    public static void cancelNotification(int notificationId, Context context) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }
}
