/*
 * Keeps one NotificationManagerCompat in a static field, so notify needs init to have run first,
 * as the field is null before init and after reset.
 */
package notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the app's notifications.
 */
public class NotificationHelper {
    private static NotificationManagerCompat notificationManager;

    public static void init(Context context) {
        notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Drops the notification manager when the application ends.
     */
    public static void reset() {
        notificationManager = null;
    }

    /**
     * Posting again with the same id replaces that notification.
     */
    public static void notify(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }
}
