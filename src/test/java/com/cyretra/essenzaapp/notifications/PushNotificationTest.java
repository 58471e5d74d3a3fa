/*
 * Checks the first-run prompts and push messages. The notification and location prompts are shown
 * once and the choices are kept in preferences; a push becomes a notification unless notifications
 * are turned off; tapping it opens its module once and cancels only that notification. Push
 * intents go straight to the listener service through Robolectric, and notifications are read back
 * from the shadow NotificationManager by their message id.
 */
package com.cyretra.essenzaapp.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cyretra.essenzaapp.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.download.FragmentUtility;
import app.download.PreferenceStore;
import support.AppTestCase;

public class PushNotificationTest extends AppTestCase {

    private NotificationManager notifications() {
        return (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void receivePush(String message, String moduleId, String messageId) {
        // The intent carries the sender, the text, the module id and the message id as string
        // extras; startCommand hands it to the service.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "essenza").putExtra("message", message).putExtra("moduleId", moduleId).putExtra("messageId", messageId);
        Robolectric.buildService(PushNotificationGcmListenerService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void thePromptsAreAskedOnceAndTheChoicesKept() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the push prompt shows", () -> shownDialog("Notifications") != null);
        idleUntil("everything has loaded", () -> application().isReady() && application().areAllAssetsReady());
        // Exactly one Notifications prompt is showing, so starting the app did not stack
        // duplicates.
        assertEquals("one prompt", 1, shownNotificationPrompts());

        shownDialog("Notifications").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the location prompt shows", () -> shownDialog("Location") != null);
        // The positive button stores consent and requests POST_NOTIFICATIONS with request code
        // 8000.
        assertTrue(PreferenceStore.getBoolean("pref_allowPushNotifications", false));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        assertEquals(8000, shadowOf(controller.get()).getLastRequestedPermission().requestCode);

        shownDialog("Location").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("the location choice is kept", () -> PreferenceStore.getBoolean("pref_hasAlreadyPromptedFor_sendLocationToApi", false));
        // The getBoolean default is true, so the check fails unless false was actually stored.
        assertTrue(!PreferenceStore.getBoolean("pref_sendLocationToApi", true));

        shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Kept so that its identity can be compared after the resume below.
        Object lastRequest = shadowOf(controller.get()).getLastRequestedPermission();
        controller.pause().resume();
        idleUntil("resumed", () -> true);
        // The same request object after resuming shows that no new permission request was made.
        assertSame("a granted permission is not asked for again", lastRequest, shadowOf(controller.get()).getLastRequestedPermission());
        assertNull(shownDialog("Notifications"));
        assertNull(shownDialog("Location"));
    }

    private int shownNotificationPrompts() {
        int count = 0;
        // getShownDialogs also returns dismissed dialogs, hence the isShowing check.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog
                    && "Notifications".equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle()))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aPushMessageBecomesANotificationUnlessTheUserTurnedThemOff() {
        receivePush("New article", "101", "55");

        // The notification's id is the message id, 55.
        Notification notification = shadowOf(notifications()).getNotification(55);
        assertEquals("CHANNEL_ID", notification.getChannelId());
        assertEquals("New article", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", tap.getAction());
        // The module id arrives as the string "101" but is passed on as the int 101.
        assertEquals(101, tap.getIntExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", -1));
        assertEquals(55, tap.getIntExtra("NOTIFICATION_INTENT_NOTIFICATION_ID_KEY", -1));

        PreferenceStore.putBoolean("pref_enableNotifications", false);
        receivePush("Another article", "101", "56");
        // With notifications turned off, message 56 produces no notification.
        assertNull(shadowOf(notifications()).getNotification(56));
    }

    @Test
    public void tappingTheNotificationOpensItsModuleOnceEverythingIsReady() {
        receivePush("New article", "101", "55");
        receivePush("A message for you", "103", "56");
        // The tap intent is taken from the notification's pending intent, just as a tap would
        // deliver it.
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(55).contentIntent).getSavedIntent();
        answerPrompts();

        controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Opening from the tap cancels notification 55 only, and 56 stays.
        assertNull("the notification is cancelled", shadowOf(notifications()).getNotification(55));
        assertNotNull("the other one stays", shadowOf(notifications()).getNotification(56));
        idleUntil("the module opens", () -> "Module_Fragment101".equals(FragmentUtility.getCurrentFragmentTag()));

        // Recreating keeps the restored module fragment, and the later asserts check that it is
        // not opened a second time.
        controller.recreate();
        Fragment restored = FragmentUtility.getContentFragment();
        assertNotNull(restored);
        idleUntil("everything is ready again", () -> application().isReady() && application().areAllAssetsReady());
        assertSame("the module on screen is not opened again", restored, FragmentUtility.getContentFragment());
    }
}
