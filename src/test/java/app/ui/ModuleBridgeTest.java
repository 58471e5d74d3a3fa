/*
 * Calls the app's Cordova plugin from the side of a module page and checks what reaches the
 * activity, the fragment stack, the session and the user. A test opens a tile on the home grid,
 * finds the module fragment's WebView, and sends plugin actions through call the way the Cordova
 * bridge would. The tests cover the loading spinner, title and share text, navigation by alias and
 * id with back, exit handling, the login redirect of a view-only module, user data and roles, and
 * the notification history. One test runs a single sign-on through the test server's authorize
 * endpoint. open must run before webView, spinnerShows or call, since they read the current module
 * fragment.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.plugins.EssenzaCordovaPlugin;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.hope.mobileup.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import app.download.FragmentUtility;
import session.AppSession;
import session.ModuleManager;
import support.AppTestCase;

public class ModuleBridgeTest extends AppTestCase {
    /**
     * Set by each test from startApp; the helpers use it to reach the grid, the menu and back
     * handling.
     */
    private MainActivity activity;

    /**
     * Builds the tile's view from the adapter so performItemClick has a real view, then idles
     * until a module or notification fragment shows.
     */
    private void open(int tile) {
        GridView grid = activity.findViewById(R.id.home_module_grid);
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
        idleUntil("a module shows", FragmentUtility::isModuleOrNotificationShowing);
    }

    private SystemWebView webView() {
        ViewGroup placeholder = FragmentUtility.getCurrentModuleFragment().getView().findViewById(R.id.moduleWebViewPlaceholder);
        // The module's Cordova WebView is the first child of the fragment's placeholder.
        return (SystemWebView) placeholder.getChildAt(0);
    }

    private boolean spinnerShows() {
        // True while the module fragment's loading indicator is visible.
        return FragmentUtility.getCurrentModuleFragment().getView().findViewById(R.id.module_loading).getVisibility() == View.VISIBLE;
    }

    /**
     * Calls the Essenza plugin of the module on screen as Cordova's bridge does; returns what the
     * plugin answered.
     */
    private PluginResult call(String action, Object... args) throws Exception {
        EssenzaCordovaPlugin plugin = (EssenzaCordovaPlugin) webView().getCordovaWebView().getPluginManager().getPlugin("Essenza");
        // A one-element array lets the anonymous callback store the answer; the plugin may answer
        // after execute returns, hence the idle.
        final PluginResult[] answer = new PluginResult[1];
        // The arguments go into the JSONArray in the order given. A false return means an unknown
        // action, which the assertion reports under the action's name.
        boolean known = plugin.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("Essenza1", webView().getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result;
            }
        });
        assertTrue(action, known);
        idleUntil("the plugin answers", () -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void aModuleLoadsItsMainFileBehindTheSpinnerUntilItIsReady() throws Exception {
        activity = startApp();
        // Tile 0 opens module 11 under the tag Module_Fragment101 and loads index.html from that
        // module's directory.
        open(0);

        assertEquals("Module_Fragment101", FragmentUtility.getCurrentFragmentTag());
        assertEquals("file:///" + ModuleManager.getModuleDirectory(11) + "/index.html", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(spinnerShows());
        // Pausing and resuming while the module still loads must resume its WebView.
        controller.pause().resume();
        assertTrue("a module still loading runs on after a pause", shadowOf(webView()).wasOnResumeCalled());

        // ready alone leaves the spinner up; it is hidden only after the following onPageFinished.
        call("ready", true);
        assertTrue("hiding waits for the next page", spinnerShows());
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "file:///index.html");
        assertTrue(!spinnerShows());

        // The loading action shows and hides the spinner at once, with no page load in between.
        call("loading", true);
        assertTrue(spinnerShows());
        call("loading", false);
        assertTrue(!spinnerShows());
    }

    @Test
    public void titleShareTextAndStateReachTheActivity() throws Exception {
        activity = startApp();
        open(0);
        call("ready", false);

        call("setTitle", "Today's news");
        assertEquals("Today's news", activity.getTitle().toString());

        call("setShareText", "Read this");
        // Stores share text for an id no open module has. stateUpdated is expected to drop it, so
        // getShareText(999) returns null.
        ModuleRegistry.setShareText(999, "a module that is gone");
        call("stateUpdated");
        assertNull(ModuleRegistry.getShareText(999));
        call("refreshMenu");
        call("licenses");
        assertNotNull(shownDialog("Licenses"));
        // The Share menu item starts a chooser whose wrapped intent carries the text set through
        // setShareText.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read this", share.getStringExtra(Intent.EXTRA_TEXT));

        call("share", "A photo", "http://example.com/a.png");
        Intent photo = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", photo.getType());
        assertEquals("A photo", photo.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void navigationByAliasAndIdIsWalkedBackInReverse() throws Exception {
        activity = startApp();
        open(0);

        // The alias login reaches Module_Fragment102, and the id 101 returns to news. Back then
        // walks that stack in reverse: 102, then 101, then home.
        call("navigateByAlias", "login");
        idleUntil("the login module shows", () -> "Module_Fragment102".equals(FragmentUtility.getCurrentFragmentTag()));
        call("navigateById", 101);
        idleUntil("news shows", () -> "Module_Fragment101".equals(FragmentUtility.getCurrentFragmentTag()));

        activity.onBackPressed();
        idleUntil("back to login", () -> "Module_Fragment102".equals(FragmentUtility.getCurrentFragmentTag()));
        activity.onBackPressed();
        idleUntil("back to news", () -> "Module_Fragment101".equals(FragmentUtility.getCurrentFragmentTag()));
        activity.onBackPressed();
        idleUntil("back home", FragmentUtility::isHomeShowing);
    }

    @Test
    public void exitShowsTheMessageGoesHomeAndRefreshes() throws Exception {
        activity = startApp();
        open(0);
        EssenzaCordovaPlugin news = (EssenzaCordovaPlugin) webView().getCordovaWebView().getPluginManager().getPlugin("Essenza");

        // An exit is acted on only when the plugin's partner id matches the module on screen; 102
        // does not, so news stays.
        news.setPartnerClientModuleId(102);
        call("exit", "Stale", "not on screen", false);
        assertEquals("an exit from another module changes nothing", "Module_Fragment101", FragmentUtility.getCurrentFragmentTag());

        news.setPartnerClientModuleId(101);
        // Kept to compare identity: once the session is active again, the payload must be a
        // different object.
        Object payload = AppSession.getCurrentPayload();
        SystemWebView newsView = webView();
        // With the matching id, the exit goes home, destroys the closed module's WebView, shows a
        // dialog with the given title and message, and reloads the payload.
        call("exit", "Done", "Thanks for reading", true);
        assertTrue(FragmentUtility.isHomeShowing());
        assertTrue("the closed module's WebView is destroyed", shadowOf(newsView).wasDestroyCalled());
        TextView message = shownDialog("Done").findViewById(android.R.id.message);
        assertEquals("Thanks for reading", message.getText().toString());
        idleUntil("the payload is reloaded", () -> AppSession.isSessionActive() && AppSession.getCurrentPayload() != payload);
    }

    @Test
    public void aViewOnlyModuleSendsTheUserToLoginAndThenOpensOnce() throws Exception {
        activity = startApp();
        // Tile 2 is view-only for this user: opening it shows Login Required and the login module,
        // 102, instead.
        open(2);

        assertNotNull(shownDialog("Login Required"));
        assertEquals("Module_Fragment102", FragmentUtility.getCurrentFragmentTag());
        // addRole answers only once the role is on the current user, so the check needs no idle.
        call("addRole", "Member");
        assertTrue("answered once the role is there", application().getCurrentUser().getRoleList().contains("Member"));
        // The first exit from login follows the stored redirect to module 104. The second exit,
        // with the redirect used up, lands on the home page of module 105.
        call("exit", "", "", false);
        idleUntil("the module asked for opens", () -> "Module_Fragment104".equals(FragmentUtility.getCurrentFragmentTag()));

        call("exit", "", "", false);
        idleUntil("the redirect is used up: the member's home page", () -> FragmentUtility.isHomePageShowing()
                && FragmentUtility.getCurrentModuleFragment().getPartnerClientModule().getID() == 105);
    }

    @Test
    public void aModuleTheUserMayNotViewDoesNotOpen() {
        activity = startApp();
        // Sets roles under which tile 2 may not be viewed, so tapping it leaves the home screen in
        // place.
        application().changeUserRoles(Arrays.asList("Guest"), Arrays.asList("Unknown"), true, null);

        GridView grid = activity.findViewById(R.id.home_module_grid);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        // An always-true condition only lets the queued tap be processed before the check.
        idleUntil("the tap is handled", () -> true);
        assertTrue(FragmentUtility.isHomeShowing());
    }

    @Test
    public void theUsersDataRolesAndVisitedIdsReachTheApplication() throws Exception {
        activity = startApp();
        open(0);

        // The name, the id and a data entry are read back through getUser as one JSON object with
        // name, id and a data map.
        call("setUserName", "Alice");
        call("setUserId", "A-1");
        call("setUserData", "favourite", "news");
        JSONObject user = new JSONObject(call("getUser").getMessage());
        assertEquals("Alice", user.getString("name"));
        assertEquals("A-1", user.getString("id"));
        assertEquals("news", user.getJSONObject("data").getString("favourite"));
        // getVisitedIds lists only 101, the one module this test opened.
        assertEquals("[101]", call("getVisitedIds").getMessage());

        // Unlike the view-only test, this one idles until each role change reaches the user.
        call("addRole", "Member");
        idleUntil("the role is added", () -> application().getCurrentUser().getRoleList().contains("Member"));
        call("removeRole", "Member");
        idleUntil("the role is removed", () -> !application().getCurrentUser().getRoleList().contains("Member"));
    }

    @Test
    public void theBellOpensTheNotificationHistoryAndBackReturns() {
        activity = startApp();

        // The bell item opens the notification history as module 103 titled Notifications; back
        // restores the Home title.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_notification_history));
        idleUntil("the history shows", FragmentUtility::isNotificationHistoryShowing);
        assertEquals("Notifications", activity.getTitle().toString());
        assertEquals(103, FragmentUtility.getCurrentModuleFragment().getPartnerClientModule().getID());

        activity.onBackPressed();
        idleUntil("home is back", FragmentUtility::isHomeShowing);
        assertEquals("Home", activity.getTitle().toString());
    }

    /**
     * Calls the server's authorize endpoint without following redirects and returns the Location
     * of its 302, the URL the WebView would load next.
     */
    private String signOnCallbackUrl(String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "api/sso/authorize?user=" + user).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void singleSignOnStoresTheUsersDataAndAnErrorIsReported() throws Exception {
        activity = startApp();
        open(0);
        // sso takes the success message and an "oauth" argument. Feeding the callback URL to
        // onPageStarted then completes the sign-on as if the WebView had navigated there.
        call("sso", "You are signed in", "oauth");

        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), signOnCallbackUrl("alice"), null);
        // The success dialog has an empty title and shows the message given to sso; dismissing it
        // reloads home.
        idleUntil("the sign-on ends", () -> shownDialog("") != null);
        assertEquals("You are signed in", ((TextView) shownDialog("").findViewById(android.R.id.message)).getText().toString());
        shownDialog("").dismiss();
        idleUntil("home is loaded again", () -> AppSession.isSessionActive() && FragmentUtility.isHomeShowing());

        open(0);
        // After the module is reopened, the user data holds the sign-on's claims and a
        // 32-character SSO.Access.Info value.
        JSONObject data = new JSONObject(call("getUser").getMessage()).getJSONObject("data");
        assertEquals("alice@example.com", data.getString("email"));
        assertEquals("Alice Example", data.getString("name"));
        assertEquals(32, data.getString("SSO.Access.Info").length());

        // A second sign-on as another user is expected to fail, with "claim email missing" in the
        // Error dialog.
        call("sso", "You are signed in", "oauth");
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), signOnCallbackUrl("bob"), null);
        idleUntil("the error shows", () -> shownDialog("Error") != null);
        assertEquals("claim email missing", ((TextView) shownDialog("Error").findViewById(android.R.id.message)).getText().toString());
    }
}
