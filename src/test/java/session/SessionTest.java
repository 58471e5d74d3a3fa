package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.data.models.core.User;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import callbacks.ReadyCallback;
import config.DefaultSettings;
import de.greenrobot.event.EventBus;
import events.PayloadErrorEvent;
import support.AppTestCase;

public class SessionTest extends AppTestCase {

    @Test
    public void theSessionLoadsThePayloadAndTheApplicationStartsTheDownloads() {
        AppSession.initialize();
        application().startUpdate();
        // idleUntil fails the test if the session is not active within 20 seconds.
        idleUntil("the session is active", AppSession::isSessionActive);

        assertTrue(AppSession.isLoggedIn());
        assertEquals(7, AppSession.getCurrentPayload().getPartnerClient().getID());
        String euid = AppSession.getEuid();
        assertNotNull(server.getDevice(euid));
        // The application heard SessionReadyEvent: it took the device's roles and loaded the modules.
        assertEquals(Collections.singletonList("Unknown"), application().getCurrentUser().getRoleList());
        // The session turning active does not mean the modules are in place, so the test waits a
        // second time until every module is runnable and the application is ready.
        idleUntil("every module is runnable", () -> ModuleManager.allRunnable() && application().isReady());

        // The device keeps its id when the payload is loaded again.
        AppSession.invalidatePayload();
        assertTrue(AppSession.isPayloadRefreshNeeded());
        idleUntil("the payload is loaded again", AppSession::isSessionActive);
        assertEquals(euid, AppSession.getEuid());
        assertFalse(AppSession.isPayloadRefreshNeeded());
    }

    /**
     * greenrobot EventBus delivers to methods named onEventMainThread on the main thread, so heard
     * is set while idleUntil runs that looper.
     */
    public static class PayloadErrorListener {
        PayloadErrorEvent heard;

        public void onEventMainThread(PayloadErrorEvent event) {
            heard = event;
        }
    }

    @Test
    public void anApiThatDoesNotAnswerPostsPayloadErrorEvent() {
        final PayloadErrorListener listener = new PayloadErrorListener();
        // The listener is registered before initialize so it cannot miss the event. AppTestCase
        // clears the default bus after each test, so this registration does not carry over to the
        // next one.
        EventBus.getDefault().register(listener);
        server.stop();
        DefaultSettings.apiUrl = "http://127.0.0.1:1/api/";

        AppSession.initialize();
        idleUntil("PayloadErrorEvent is posted", () -> listener.heard != null);

        assertNotNull(listener.heard.getThrowable());
        assertFalse(AppSession.isSessionActive());
        assertFalse(AppSession.isInitializing());
        assertNull(AppSession.getCurrentPayload());
    }

    @Test
    public void rolesGrantDenyAndLetViewersSeeAModule() {
        User user = User.getDefaultUser();
        List<String> unknown = Collections.singletonList("Unknown");
        List<String> member = Collections.singletonList("Member");

        // isInRoles takes the granted, denied and viewer role lists in that order. The first two
        // checks show that the default user holds Unknown but not Member.
        assertTrue(user.isInRoles(Arrays.asList("Unknown", "Member"), null, null));
        assertFalse(user.isInRoles(member, null, null));
        assertTrue("a view role shows the module", user.isInRoles(member, null, unknown));
        assertFalse("deny wins over grant", user.isInRoles(unknown, unknown, null));
        assertFalse("deny wins over view", user.isInRoles(member, unknown, unknown));
        assertFalse("no roles listed grant nothing", user.isInRoles(Collections.<String>emptyList(), null, null));

        // The roles to add come first and the roles to remove second, which leaves exactly
        // [Member]. Because the user no longer holds Unknown, the Unknown deny list then no longer
        // matches.
        user.addRemoveUserRoles(member, unknown);
        assertEquals(member, user.getRoleList());
        assertTrue(user.isInRoles(member, unknown, null));
    }

    @Test
    public void roleChangesReachTheApiAndComeBackAsTheUsersRoles() {
        AppSession.initialize();
        application().startUpdate();
        idleUntil("the session is active", AppSession::isSessionActive);

        // This is kept only for the identity check below. A reload is detected by
        // getCurrentPayload returning a different object, not by any field changing.
        Object payload = AppSession.getCurrentPayload();
        application().addRole("Member");
        idleUntil("the user holds the new role", () -> application().getCurrentUser().getRoleList().contains("Member"));
        idleUntil("the payload is loaded again", () -> AppSession.isSessionActive() && AppSession.getCurrentPayload() != payload);
        assertEquals("[\"Unknown\",\"Member\"]", server.getDevice(AppSession.getEuid()).get("roles").toString());

        // A one-element array lets the lambda set the flag, because a captured local must be
        // effectively final.
        final boolean[] loggedOut = {false};
        application().logout(() -> loggedOut[0] = true);
        idleUntil("the logout is answered", () -> loggedOut[0]);
        assertEquals(Collections.singletonList("Unknown"), application().getCurrentUser().getRoleList());
    }

    @Test
    public void theSavedUserAssetVersionsAndVisitedIdsComeBackAfterARestart() {
        AppSession.initialize();
        application().startUpdate();
        // The first run must finish every download so that the saved asset versions exist before
        // the restart.
        idleUntil("every module and asset is downloaded", () -> ModuleManager.allRunnable() && application().areAllAssetsReady());
        application().setUserName("Alice");
        application().addVisitedPcmId(101);

        // A new application on the same storage; the assets can no longer be downloaded, so they
        // are ready only if their saved versions came back.
        EventBus.getDefault().unregister(application());
        // attachBaseContext is protected on ContextWrapper, so it is called reflectively to give
        // the new application the first one's base context.
        EssenzaApplication restarted = new EssenzaApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, application().getBaseContext()));
        restarted.onCreate();
        // A setter that runs before the saved state is read back leaves that state in place.
        restarted.setUserName("Alice");
        server.failPath("assets/global/essenza.css");
        server.failPath("assets/client/theme.css");
        final String[] error = new String[1];
        // Only onError does anything: it records the message so the test can assert that nothing
        // failed.
        restarted.setCallbacks(new ReadyCallback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onError(String message, Throwable cause) {
                error[0] = message;
            }
        }, null);
        AppSession.initialize();
        restarted.startUpdate();
        // areAllAssetsReady can only hold here if the failing assets were accepted from their
        // saved versions.
        idleUntil("the restarted application is ready", () -> restarted.areAllAssetsReady() && ModuleManager.allRunnable() && restarted.isReady());

        assertNull(error[0]);
        assertEquals("Alice", restarted.getCurrentUser().getName());
        // Only 101 was added, and that was in the first run, so this singleton set shows that the
        // restart read it back.
        assertEquals(Collections.singleton(101), restarted.getVisitedPcmIds());
        assertTrue(ModuleManager.getModuleDirectory(11).endsWith("/runnableModules/11-v1"));
    }
}
