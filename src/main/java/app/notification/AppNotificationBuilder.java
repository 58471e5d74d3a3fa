/*
 * Builds a tap-to-open notification that shows a message under the app name, honouring the user's
 * enable and vibrate preferences unless forced. Tapping it launches MainActivity carrying the
 * optional module and message ids. buildNotificationForModule is the variant without a message id.
 * It returns null only when notifications are turned off and not forced.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.cyretra.essenzaapp.MainActivity;

import app.download.Logger;

import org.hope.mobileup.R;

public class AppNotificationBuilder {
    private static final String TAG = "Esseza.EssenzaNotificationBuilder";

    @Nullable
    public static Notification buildNotification(final String messageText, final int openModuleId, int messageId, final Context context, boolean ignoreUserPreferenceAndForceNotification) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (ignoreUserPreferenceAndForceNotification)
        {
            Logger.debug(TAG, "ignoreUserPreferenceAndForceNotification is true, ignoring the user preference and building the notification regardless.");
        }
        else if (!prefs.getBoolean(context.getString(R.string.pref_enableNotifications), true)) {
            Logger.debug(TAG, "Notifications are disabled, exiting buildNotification method returning null.");
            return null;
        }

        // Auto-cancel removes the notification once tapped; the message serves as ticker,
        // collapsed text and expanded big text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setTicker(messageText)
                .setAutoCancel(true)
                .setContentText(messageText);


        if (prefs.getBoolean(context.getString(R.string.pref_notificationVibrate), true)) {
            // setDefaults overwrites rather than adds, so this replaces the earlier lights-only
            // default with lights plus vibration.
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            // Passes null to setVibrate when vibration is off.
            builder.setVibrate(null);
        }

        builder.setContentIntent(createContentIntent(openModuleId, messageId, context));

        return builder.build();
    }

    /**
     * Either id may be -1, and then that id is left out of the intent.
     */
    private static PendingIntent createContentIntent(final int openModuleId, final int messageId, final Context context) {
        Intent launchIntent = new Intent(context, MainActivity.class);
        if (openModuleId != -1) {
            launchIntent.putExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", openModuleId);
        }
        if (messageId != -1) {
            launchIntent.putExtra("NOTIFICATION_INTENT_NOTIFICATION_ID_KEY", messageId);
        }
        launchIntent.setAction("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY");
        // messageId is the request code, so notifications with different message ids get separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of one with the same id. For
        // example, every module-only notification uses -1, so they all share one PendingIntent
        // whose extras the latest call overwrites.
        return PendingIntent.getActivity(context, messageId, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Nullable
    public static Notification buildNotificationForModule(final String messageText, final int openModuleId,
                                                          final Context context, boolean ignoreUserPreferenceAndForceNotification) {
        // Passing -1 as messageId omits the notification id extra and makes -1 the request code.
        return buildNotification(messageText, openModuleId, -1, context, ignoreUserPreferenceAndForceNotification);
    }
}
