package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.download.FragmentUtility;
import app.download.PreferenceStore;
import app.ui.ModuleRegistry;
import config.DefaultSettings;
import de.greenrobot.event.EventBus;
import events.WalkthroughCompletedEvent;
import server.ApiServer;
import session.AppSession;
import session.ModuleManager;

/**
 * Runs each test against a fresh API stand-in on this machine and starts the app as its users
 * do: MainActivity, whose main looper is idled until what the test waits for has happened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() {
        // Port 0 lets the system pick a free port, so no two runs contend for one.
        server = ApiServer.start(0);
        // Set for each test because the port differs each time.
        DefaultSettings.apiUrl = server.getBaseUrl() + "api/";
        // Robolectric, like an emulator, has no Google Play services.
        DefaultSettings.isEmulator = true;
    }

    @After
    public void stopAppAndServer() throws Exception {
        if (controller != null) {
            // Runs the activity through the rest of its lifecycle so that it does not outlive the
            // test.
            controller.pause().stop().destroy();
        }
        server.stop();
        ModuleRegistry.clear();
        WalkthroughCompletedEvent.completed = false;
        // The next test's application gets a new bus and location manager.
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(Class.forName("com.cyretra.essenzaapp.location.GeofenceManager"), "instance", null);
    }

    /**
     * Only static fields can be set this way, since the target object is null.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected EssenzaApplication application() {
        return (EssenzaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts MainActivity and waits for the home grid; the prompts are taken as already answered
     * (push allowed, location refused) so that no dialog stands in front.
     */
    protected MainActivity startApp() {
        answerPrompts();
        return startAppWithPrompts();
    }

    protected static void answerPrompts() {
        PreferenceStore.putBoolean("pref_hasAlreadyPromptedFor_pushNotifications", true);
        PreferenceStore.putBoolean("pref_hasAlreadyPromptedFor_sendLocationToApi", true);
    }

    /**
     * The showing alert dialog with that title, or null.
     */
    protected static android.app.AlertDialog shownDialog(String title) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle()))) {
                return (android.app.AlertDialog) dialog;
            }
        }
        return null;
    }

    protected MainActivity startAppWithPrompts() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the home screen has loaded", () -> ModuleManager.allRunnable() && application().areAllAssetsReady() && application().isReady()
                && FragmentUtility.getHomeFragment() != null && homeGridCount() > 0);
        return controller.get();
    }

    protected int homeGridCount() {
        android.widget.GridView grid = controller.get().findViewById(org.hope.mobileup.R.id.home_module_grid);
        // Counts 0 while the grid is not yet inflated or has no adapter, so idleUntil keeps
        // waiting instead of failing on null.
        return grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // Wall-clock time, so the 20 seconds include the sleeps and the work done while idling.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting until " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs what was posted while the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts JSON to the API stand-in as another client of the API would (the portal, a module).
     */
    protected void postToApi(String path, String json) throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + "api/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // getResponseCode sends the request; any status but 200 fails with the path and that
        // status.
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(path + " answered " + connection.getResponseCode());
        }
        connection.disconnect();
    }
}
