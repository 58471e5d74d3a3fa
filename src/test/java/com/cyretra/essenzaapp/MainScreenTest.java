/*
 * Drives the main activity under Robolectric and checks the home screen, drawer, dialogs, menu
 * items and loading states as the payload, the user's roles and the API server's answers change.
 * Each test starts the app through inherited helpers, acts through views, menu items or posts to
 * the server, and then waits with idleUntil for asynchronous work before asserting. The private
 * helpers read the drawer and grid adapters directly. Drawer row 0 is a header, so item rows start
 * at position 1.
 */
package com.cyretra.essenzaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hope.mobileup.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import app.download.FragmentUtility;
import app.ui.ModuleRegistry;
import config.DefaultSettings;
import server.ApiServer;
import session.AppSession;
import support.AppTestCase;

public class MainScreenTest extends AppTestCase {
    /**
     * Set by each test, usually from startApp(), and read by the view helpers below.
     */
    private MainActivity activity;

    private ListView drawer() {
        return activity.findViewById(R.id.navigation_drawer);
    }

    /**
     * Starts at 1 to skip the header row, and leaves out rows whose item has no name.
     */
    private List<String> drawerNames() {
        List<String> names = new ArrayList<>();
        for (int position = 1; position < drawer().getAdapter().getCount(); position++) {
            String name = ((NavigationItem) drawer().getAdapter().getItem(position)).getName();
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Clicks the first row with a matching name. A fresh row view from the adapter is passed
     * because performItemClick takes a view argument.
     */
    private void selectDrawerItem(String name) {
        for (int position = 1; position < drawer().getAdapter().getCount(); position++) {
            if (name.equals(((NavigationItem) drawer().getAdapter().getItem(position)).getName())) {
                drawer().performItemClick(drawer().getAdapter().getView(position, null, drawer()), position, position);
                return;
            }
        }
        // Fails loudly when no row has the name, rather than letting the test continue without a
        // click.
        throw new AssertionError("No drawer item " + name);
    }

    private GridView grid() {
        return activity.findViewById(R.id.home_module_grid);
    }

    private View tile(int position) {
        return grid().getAdapter().getView(position, null, grid());
    }

    /**
     * The drawer counts as enabled only when it is unlocked. Several tests wait on this to know
     * that a load, logout or sandbox change has finished.
     */
    private boolean drawerEnabled() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(activity.findViewById(R.id.navigation_drawer_container))
                == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    @Test
    public void startShowsTheHomeGridAndTheDrawerOfTheModulesTheUserMaySee() {
        activity = startApp();

        assertEquals("Home", activity.getTitle().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.home_hero_image)).getDrawable());
        // Three tiles, one for each module the starting user may see, all marked new and none
        // loading.
        assertEquals(3, grid().getAdapter().getCount());
        String[] names = {"News", "Login", "Members"};
        for (int position = 0; position < names.length; position++) {
            assertEquals(names[position], ((TextView) tile(position).findViewById(R.id.home_module_grid_item_name)).getText().toString());
            assertEquals(View.VISIBLE, tile(position).findViewById(R.id.home_module_grid_item_new_badge).getVisibility());
            assertEquals(View.GONE, tile(position).findViewById(R.id.home_module_grid_item_loading).getVisibility());
        }
        // Home comes first, then the modules in grid order, then the fixed items.
        assertEquals(Arrays.asList("Home", "News", "Login", "Members", "Refresh", "Settings", "Help", "About"), drawerNames());
        assertTrue(drawerEnabled());
        // Row 1 is Home because row 0 is the header.
        assertEquals("Home is selected", 1, drawer().getCheckedItemPosition());
        // The header image arrives asynchronously, so the test waits for it instead of asserting
        // at once.
        idleUntil("the drawer's header image shows", () -> ((ImageView) drawer().getAdapter().getView(0, null, drawer())).getDrawable() != null);
    }

    @Test
    public void aTileAndADrawerItemOpenTheirModuleAndBackReturnsHome() throws InterruptedException {
        activity = startApp();

        grid().performItemClick(tile(0), 0, 0);
        // The fragment tag carries the module id, here 101 for News.
        idleUntil("the module opens", () -> "Module_Fragment101".equals(FragmentUtility.getCurrentFragmentTag()));
        assertEquals("News", activity.getTitle().toString());
        // News is item 1 (Home is item 0), and adding the header row gives row 2.
        assertEquals("the drawer row is the item's index plus the header", 2, drawer().getCheckedItemPosition());

        activity.onBackPressed();
        idleUntil("home is back", FragmentUtility::isHomeShowing);
        assertEquals("Home", activity.getTitle().toString());
        // Once News has been opened, its tile loses the new badge.
        assertEquals("visited", View.GONE, tile(0).findViewById(R.id.home_module_grid_item_new_badge).getVisibility());

        selectDrawerItem("Login");
        idleUntil("the login module opens", () -> "Module_Fragment102".equals(FragmentUtility.getCurrentFragmentTag()));
        selectDrawerItem("Home");
        idleUntil("home is back", FragmentUtility::isHomeShowing);

        // The app is closed while the grid is being loaded again.
        FragmentUtility.getHomeFragment().loadModules();
        // Gives the reload time to start before the activity is torn down during it.
        Thread.sleep(300);
        controller.pause().stop().destroy();
        // Cleared because the activity it drives has already been destroyed.
        controller = null;
        // The condition is true at once; what matters is that the load finishing after destruction
        // does not throw.
        idleUntil("the load has ended", () -> true);
    }

    @Test
    public void theAboutDialogShowsTheBuildAndALongPressTogglesTheDebugItem() {
        activity = startApp();

        selectDrawerItem("About");
        AlertDialog about = shownDialog("About");
        TextView message = about.findViewById(android.R.id.message);
        String text = message.getText().toString();
        // The message opens with the build, the version, the device's euid and the user's role,
        // one per line.
        assertTrue(text, text.startsWith("Build 1\nVersion 1.0r\n" + AppSession.getEuid() + "\nUnknown"));
        assertFalse(drawerNames().contains("Debug"));

        // Each long press flips the hidden Debug item, so two presses bring the drawer back to
        // where it started.
        message.performLongClick();
        assertTrue(drawerNames().contains("Debug"));
        message.performLongClick();
        assertFalse(drawerNames().contains("Debug"));
    }

    @Test
    public void refreshReloadsThePayloadBehindTheLoadingState() {
        activity = startApp();
        MobileAppPayload before = AppSession.getCurrentPayload();
        // Share text is set first so the test can see refresh clear it.
        ModuleRegistry.setShareText(101, "shared");

        selectDrawerItem("Refresh");
        // These checks run before any idling, so they see the state that Refresh sets at once:
        // loading shown, drawer locked, share text cleared.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_loading).getVisibility());
        assertFalse(drawerEnabled());
        assertNull(ModuleRegistry.getShareText(101));

        idleUntil("the new payload is shown", () -> AppSession.isSessionActive() && drawerEnabled()
                && activity.findViewById(R.id.home_loading).getVisibility() == View.GONE);
        // Refresh replaces the payload with a new object rather than updating the old one.
        assertNotSame(before, AppSession.getCurrentPayload());
        assertEquals(View.VISIBLE, grid().getVisibility());
    }

    @Test
    public void shareOffersTheDefaultShareText() {
        activity = startApp();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        View drawerContainer = activity.findViewById(R.id.navigation_drawer_container);
        // Opened without animation so that the drawer's state changes immediately.
        drawerLayout.openDrawer(drawerContainer, false);
        idleUntil("the menu is redrawn", () -> true);
        assertFalse("share hides over the open drawer", shadowOf(activity).getOptionsMenu().findItem(R.id.action_share).isVisible());
        drawerLayout.closeDrawer(drawerContainer, false);
        idleUntil("share shows again", () -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_share).isVisible());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The default share text is used because no module has set its own.
        assertEquals("Try the Hope Mobile Up app!", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theBellShowsTheUnreadCountOfTheDevice() throws Exception {
        activity = startApp();
        // The server is told that this device has 3 unread notifications.
        postToApi("device/unread", "{\"euid\": \"" + AppSession.getEuid() + "\", \"count\": 3}");

        // The pause and resume make the app refresh the device, which picks up the new count.
        controller.pause().resume();
        idleUntil("the device is refreshed", () -> !AppSession.isRefreshingDevice()
                && AppSession.getCurrentPayload().getDevice().getUnreadNotificationCount() == 3);
        // The menu is rebuilt so that the bell badge is drawn with the new count.
        activity.invalidateOptionsMenu();
        idleUntil("the menu is redrawn", () -> true);

        View bell = shadowOf(activity).getOptionsMenu().findItem(R.id.action_notification_history).getActionView();
        assertEquals("3", ((TextView) bell.findViewById(R.id.actionbar_notification_history_badge)).getText().toString());
        assertEquals(View.VISIBLE, bell.findViewById(R.id.actionbar_notification_history_badge_container).getVisibility());
        assertEquals(View.GONE, bell.findViewById(R.id.actionbar_notification_history_loading).getVisibility());
    }

    @Test
    public void thePayloadErrorDialogRetriesAndExits() {
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:(\\d+)/", "$1"));
        // With the server down, the first payload load fails and the error dialog appears.
        server.stop();
        answerPrompts();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntil("the error dialog shows", () -> shownDialog("Something went wrong") != null);

        // Restarted on the same port so that the retry reaches it at the address the app already
        // uses.
        server = ApiServer.start(port);
        shownDialog("Something went wrong").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the home grid shows", () -> AppSession.isSessionActive() && drawerEnabled() && grid().getAdapter() != null);

        server.stop();
        selectDrawerItem("Refresh");
        idleUntil("the error dialog shows again", () -> shownDialog("Something went wrong") != null);
        // The negative button ends the app, which the next wait checks through isFinishing.
        shownDialog("Something went wrong").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("the activity finishes", activity::isFinishing);
        // Restarted on the same port so the server is running again when the test ends.
        server = ApiServer.start(port);
    }

    @Test
    public void leavingTheSandboxRemovesItsItemAndAFailureShowsItsDialog() throws Exception {
        activity = startApp();
        // The server now flags the device as a sandbox, and Refresh fetches a payload that shows
        // it.
        postToApi("device/sandbox", "{\"euid\": \"" + AppSession.getEuid() + "\", \"sandbox\": true}");
        selectDrawerItem("Refresh");
        idleUntil("the sandbox item shows", () -> drawerEnabled() && drawerNames().contains("Leave Sandbox"));
        assertTrue(AppSession.isSandboxMode());

        selectDrawerItem("Leave Sandbox");
        idleUntil("the sandbox is left", () -> !AppSession.isSandboxMode() && drawerEnabled() && !drawerNames().contains("Leave Sandbox"));
        // Once the sandbox is left, the partner client's name no longer contains "Sandbox".
        assertFalse(AppSession.getCurrentPayload().getPartnerClient().getName().contains("Sandbox"));

        postToApi("device/sandbox", "{\"euid\": \"" + AppSession.getEuid() + "\", \"sandbox\": true}");
        selectDrawerItem("Refresh");
        idleUntil("the sandbox item shows", () -> drawerEnabled() && drawerNames().contains("Leave Sandbox"));
        // With the server down, leaving the sandbox fails and the app shows its error dialog.
        server.stop();
        selectDrawerItem("Leave Sandbox");
        idleUntil("the sandbox error dialog shows", () -> shownDialog("Something went wrong") != null);
        assertEquals("The sandbox could not be changed. You stay in the app as it is.",
                ((TextView) shownDialog("Something went wrong").findViewById(android.R.id.message)).getText().toString());
        shownDialog("Something went wrong").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the drawer is enabled again", this::drawerEnabled);
        // After the failure the app stays in sandbox mode.
        assertTrue(AppSession.isSandboxMode());
    }

    @Test
    public void logoutWaitsForTheApiWithTheDrawerDisabled() {
        activity = startApp();
        // The user is given the Staff role so that the test can see logout bring the roles back to
        // Unknown.
        application().changeUserRoles(Arrays.asList("Staff"), null, true, null);

        activity.onNavigationItemSelected(NavigationItemType.LOGOUT);
        assertFalse(drawerEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_loading).getVisibility());
        idleUntil("the logout is answered", this::drawerEnabled);
        assertEquals(Arrays.asList("Unknown"), application().getCurrentUser().getRoleList());
    }

    @Test
    public void aHomePageModuleReplacesTheSystemHomeForItsUsers() {
        activity = startApp();

        // A Member user gets module 105 as a home page, shown in place of the system home while
        // the title stays "Home".
        application().changeUserRoles(Arrays.asList("Member"), Arrays.asList("Unknown"), false, null);
        idleUntil("the member's home page shows", () -> "Module_Fragment105".equals(FragmentUtility.getCurrentFragmentTag()));
        assertEquals("Home", activity.getTitle().toString());
        assertTrue(FragmentUtility.isHomePageShowing());

        activity.onNavigationItemSelected(NavigationItemType.LOGOUT);
        // While logging out, the system home is back with the loading view over it.
        assertTrue("system home shows while logging out", FragmentUtility.isHomeShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_loading).getVisibility());
        idleUntil("the logout is answered", this::drawerEnabled);
    }

    @Test
    public void aDeviceWithoutGooglePlayServicesOffersToGetThem() {
        // With the emulator flag off, starting the app leads to the Google Play services dialog
        // that the test checks.
        DefaultSettings.isEmulator = false;
        activity = startApp();

        TextView message = shownDialog("").findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Google Play services"));
    }

    @Test
    public void tilesTakeTheirModulesColoursAndThePayloadsForEmptyOnes() {
        activity = startApp();

        TextView news = tile(0).findViewById(R.id.home_module_grid_item_name);
        // News has its own colours: white by default, and 0xFFC8E6C9 when pressed.
        assertEquals(0xFFFFFFFF, news.getTextColors().getDefaultColor());
        assertEquals(0xFFC8E6C9, news.getTextColors().getColorForState(new int[]{android.R.attr.state_pressed}, 0));
        TextView login = tile(1).findViewById(R.id.home_module_grid_item_name);
        // Login has no colours of its own, so its tile uses the payload's colours.
        assertEquals(0xFF263238, login.getTextColors().getDefaultColor());
        assertEquals(0xFFFFFFFF, login.getTextColors().getColorForState(new int[]{android.R.attr.state_pressed}, 0));
    }
}
