/*
 * Covers screens reached from the navigation drawer: settings with the location preference and the
 * ringtone picker, the debug screen's log and switch buttons, and the walkthrough shown on the
 * first run and from Help. State is checked through PreferenceStore, which both the ringtone
 * result and the tutorial download write. The last test writes a tutorial path by hand and
 * invalidates the payload, so the next pass restores the bundled tutorial. Each test starts the
 * app, or fails its start on purpose, before opening any screen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import java.io.File;
import java.util.Arrays;

import org.hope.mobileup.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.download.FileUtility;
import app.download.FragmentUtility;
import app.download.Logger;
import app.download.PreferenceStore;
import session.AppSession;
import support.AppTestCase;

public class SettingsDebugHelpTest extends AppTestCase {
    private MainActivity activity;

    private PreferenceFragmentCompat openSettings() {
        // Selects Settings from the drawer, waits for it and returns the preference fragment shown
        // as content.
        activity.onNavigationItemSelected(NavigationItemType.SETTINGS);
        idleUntil("the settings show", FragmentUtility::isSettingsShowing);
        return (PreferenceFragmentCompat) FragmentUtility.getContentFragment();
    }

    @Test
    public void settingsShowLocationOnlyWithAPayloadThatAllowsItAndSaveThePickedRingtone() {
        activity = startApp();
        PreferenceFragmentCompat settings = openSettings();
        assertEquals("Settings", activity.getTitle().toString());
        // With a loaded payload the location preference is present; the next test shows it missing
        // when the payload fails.
        assertNotNull(settings.findPreference("pref_sendLocationToApi"));
        Preference ringtone = settings.findPreference("pref_notificationRingtone");
        // No ringtone is stored yet, so the summary reads Silent and the picker gets no existing
        // URI.
        assertEquals("Silent", ringtone.getSummary().toString());

        settings.onPreferenceTreeClick(ringtone);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertNull(picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The device's media: a sound Robolectric's media player can open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The picked URI is stored as its string, and the summary changes from Silent to the value
        // asserted next.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), PreferenceStore.getString("pref_notificationRingtone"));
        assertEquals("7", ringtone.getSummary().toString());

        settings.onPreferenceTreeClick(ringtone);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // The second picker is handed the saved URI as the existing one.
        assertEquals(tone, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // A result without a picked URI stores an empty string and the summary returns to Silent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals("", PreferenceStore.getString("pref_notificationRingtone"));
        assertEquals("Silent", ringtone.getSummary().toString());

        activity.onBackPressed();
        idleUntil("home is back", FragmentUtility::isHomeShowing);
    }

    @Test
    public void settingsWithoutASessionLeaveLocationOut() {
        // Stopping the server makes the payload fail. The activity is therefore built directly and
        // awaited until the error dialog shows.
        server.stop();
        answerPrompts();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntil("the payload has failed", () -> shownDialog("Something went wrong") != null);

        assertNull(openSettings().findPreference("pref_sendLocationToApi"));
    }

    private Button button(int id) {
        // Looked up afresh on every use, since labels are read again after each click.
        return FragmentUtility.getContentFragment().getView().findViewById(id);
    }

    @Test
    public void theDebugScreenShowsSharesAndClearsTheLogAndTogglesItsSwitches() {
        activity = startApp();
        // Enables the debug view before its drawer item is selected.
        NavigationItem.setEnableDebugView(true);
        activity.onNavigationItemSelected(NavigationItemType.DEBUG);
        idleUntil("the debug screen shows", () -> FragmentUtility.isFragmentShowing("Debug_Fragment"));
        TextView output = FragmentUtility.getContentFragment().getView().findViewById(R.id.debug_output);

        assertEquals("Enable Save Logs For Debug", button(R.id.toggle_save_logs_button).getText().toString());
        // Save Logs flips between its Enable and Disable labels. While saving is on, a logged line
        // shows on refresh as "tag: message".
        button(R.id.toggle_save_logs_button).performClick();
        assertEquals("Disable Save Logs For Debug", button(R.id.toggle_save_logs_button).getText().toString());
        Logger.info("Essenza.Test", "a line to keep");
        button(R.id.refresh_debug_log_button).performClick();
        assertTrue(output.getText().toString().contains("Essenza.Test: a line to keep"));

        // Share sends the log file as the intent's stream.
        button(R.id.share_debug_log_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(Logger.getLogFile()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Clear empties the output. With saving turned off again, a new line no longer appears on
        // refresh.
        button(R.id.clear_debug_log_button).performClick();
        assertEquals("", output.getText().toString());
        button(R.id.toggle_save_logs_button).performClick();
        Logger.info("Essenza.Test", "a line not kept");
        button(R.id.refresh_debug_log_button).performClick();
        assertEquals("", output.getText().toString());

        // The labels after one click show console logs start on and WebView debugging starts off;
        // each is clicked back.
        button(R.id.toggle_console_logs_button).performClick();
        assertEquals("Enable Console Logs", button(R.id.toggle_console_logs_button).getText().toString());
        button(R.id.toggle_console_logs_button).performClick();
        button(R.id.toggle_webview_debugging_button).performClick();
        assertEquals("Disable Webview Debugging", button(R.id.toggle_webview_debugging_button).getText().toString());
        button(R.id.toggle_webview_debugging_button).performClick();

        // The controls toggle hides the container of debug controls.
        button(R.id.toggle_controls_button).performClick();
        assertEquals(View.GONE, FragmentUtility.getContentFragment().getView().findViewById(R.id.debug_controls_container).getVisibility());

        application().setUserName("Alice");
        // Clearing user auth removes the current user's name.
        button(R.id.clear_user_auth_button).performClick();
        assertNull(application().getCurrentUser().getName());
    }

    private String[] walkthroughPages() {
        Fragment walkthrough = activity.getSupportFragmentManager().findFragmentByTag("Walkthrough_Fragment");
        // Reads the pages argument of the walkthrough fragment; null while no walkthrough is
        // shown.
        return walkthrough == null ? null : walkthrough.getArguments().getStringArrayList("pages").toArray(new String[0]);
    }

    @Test
    public void theWalkthroughShowsTheTutorialOnTheFirstRunAndFromHelp() {
        activity = startApp();
        idleUntil("the walkthrough shows", () -> walkthroughPages() != null);

        assertEquals(Arrays.asList("1_welcome.html", "2_modules.html", "3_menu.html"), Arrays.asList(walkthroughPages()));
        Fragment walkthrough = activity.getSupportFragmentManager().findFragmentByTag("Walkthrough_Fragment");
        Fragment firstPage = walkthrough.getChildFragmentManager().getFragments().get(0);
        String url = shadowOf((android.webkit.WebView) firstPage.getView().findViewById(R.id.walkthrough_item_webview)).getLastLoadedUrl();
        assertEquals(new File(FileUtility.getCacheDirectory(activity), "tutorial/1_welcome.html"), new File(url.substring("file://".length())));
        ((androidx.fragment.app.DialogFragment) walkthrough).dismiss();
        idleUntil("the walkthrough is closed", () -> walkthroughPages() == null);

        // Help opens the walkthrough again after it was dismissed.
        activity.onNavigationItemSelected(NavigationItemType.HELP);
        idleUntil("the walkthrough shows again", () -> walkthroughPages() != null);
    }

    @Test
    public void theBundledTutorialComesBackWhenThePayloadsTutorialIsTheInitialOne() {
        activity = startApp();
        idleUntil("the tutorial is downloaded", () -> new File(FileUtility.getCacheDirectory(activity), "tutorial/3_menu.html").isFile());
        // As after a sandbox whose tutorial was another one.
        PreferenceStore.putString("TUTORIAL_ZIP_PATH_CURRENTLY_DOWNLOADED", "tutorial/sandbox.zip");

        // The next pass is expected to replace the cached tutorial with the bundled one: exactly
        // 1_welcome.html and 2_help.html. The list is sorted because File.list has no set order.
        AppSession.invalidatePayload();
        File tutorial = new File(FileUtility.getCacheDirectory(activity), "tutorial");
        idleUntil("the bundled tutorial is back", () -> new File(tutorial, "2_help.html").isFile());
        String[] files = tutorial.list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("1_welcome.html", "2_help.html"), Arrays.asList(files));
        // The pass must also store tutorial/help.zip as the downloaded path, so a later start
        // leaves the tutorial as it is.
        idleUntil("the bundled tutorial's path is kept, so the next start leaves it", () -> "tutorial/help.zip".equals(PreferenceStore.getString("TUTORIAL_ZIP_PATH_CURRENTLY_DOWNLOADED")));
    }
}
