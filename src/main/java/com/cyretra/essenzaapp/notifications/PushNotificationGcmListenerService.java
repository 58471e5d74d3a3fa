package com.cyretra.essenzaapp.notifications;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import app.download.Logger;
import app.notification.AppNotificationBuilder;
import notification.NotificationHelper;

/**
 * Receives the app's push messages and shows each as a notification, unless the user turned
 * notifications off. A message carries its text, the module to open and its own id.
 */
public class PushNotificationGcmListenerService extends GcmListenerService {
    private static final String TAG = "Essenza.PushNotificationGcmListenerService";

    /**
     * True where posting notifications needs the user's runtime permission (Android 13 and up).
     */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        // Each id falls back to -1 when it is absent or unparsable. For example, "42" gives 42,
        // and "4.2" or " 42" give -1.
        int moduleId = parseId(data.getString("moduleId"));
        int messageId = parseId(data.getString("messageId"));
        Logger.info(TAG, String.format("Push message from %s for module %s, message id %s", from, moduleId, messageId));

        Notification notification = AppNotificationBuilder.buildNotification(message, moduleId, messageId, this, false);
        // A null from the builder means nothing is posted.
        if (notification != null) {
            // Every push without a valid message id reaches notify with the same id, -1.
            NotificationHelper.notify(messageId, notification);
        }
    }

    /**
     * -1 for a missing or malformed id.
     */
    private static int parseId(String id) {
        try {
            return id == null ? -1 : Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
