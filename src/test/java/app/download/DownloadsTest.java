/*
 * Exercises the app's download pass against the test server. A first start fills the cache with
 * each module's unpacked files, the shared assets, the tutorial and the images. Later passes are
 * started by invalidating the session payload. They are checked for fetching nothing when nothing
 * changed, for replacing a module directory when its version rises, and for restoring a deleted
 * file. downloadEverything must complete a full first pass before downloadAgain installs fresh
 * listeners and invalidates the payload. The last test drives a failed module download up to the
 * error dialog and through Retry.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import callbacks.ReadyCallback;
import com.cyretra.essenzaapp.MainActivity;
import crash.CrashReporter;
import events.WalkthroughCompletedEvent;
import session.AppSession;
import session.ModuleManager;
import support.AppTestCase;

public class DownloadsTest extends AppTestCase {

    /**
     * Resolves a path inside the app's cache directory, so every assertion can name the layout
     * relative to it; cache("images/hero.png") is the hero image under that directory.
     */
    private File cache(String path) {
        return new File(FileUtility.getCacheDirectory(application()), path);
    }

    @Test
    public void aStartedAppDownloadsModulesAssetsTutorialAndImagesIntoTheCache() {
        startApp();

        // Checks ids 11 to 14 one by one. Each must be ready at version 1 and live in
        // runnableModules/<id>-v<version>, so id 11 gives runnableModules/11-v1.
        for (int moduleId = 11; moduleId <= 14; moduleId++) {
            assertTrue(ModuleManager.isModuleReady(moduleId));
            assertEquals(1, ModuleManager.getModuleVersion(moduleId));
            assertEquals(cache("runnableModules/" + moduleId + "-v1").getPath(), new File(ModuleManager.getModuleDirectory(moduleId)).getPath());
        }
        assertTrue(cache("runnableModules/11-v1/index.html").isFile());
        assertTrue(cache("runnableModules/11-v1/app.js").isFile());
        // Only the unpacked files stay: the zip and the staging directory under
        // modulesBeingDownloaded are expected to be gone once the module is ready.
        assertFalse("the zip is not kept", cache("runnableModules/11-v1/news.zip").exists());
        assertFalse(cache("modulesBeingDownloaded/11-v1").exists());

        assertTrue(cache("assets/global/essenza.css").isFile());
        assertTrue(cache("assets/client/theme.css").isFile());
        assertFalse("cordova.js is skipped", cache("assets/global/cordova.js").exists());

        // The tutorial and the images may finish after the modules, so the test idles on the
        // walkthrough flag and both image files instead of asserting at once.
        idleUntil("the tutorial and the images are saved", () -> WalkthroughCompletedEvent.completed
                && cache("images/hero.png").isFile() && cache("images/drawer_header.png").isFile());
        assertTrue(cache("tutorial/1_welcome.html").isFile());
        assertTrue(cache("tutorial/3_menu.html").isFile());
    }

    /**
     * Counts the ready calls of a download pass and keeps its first error.
     */
    static class PassListener implements ReadyCallback {
        /**
         * Raised once per onReady call; the second-pass test waits for four on the module listener
         * and at least one on the asset listener.
         */
        int ready;
        String error;

        @Override
        public void onReady() {
            ready++;
        }

        @Override
        public void onError(String message, Throwable cause) {
            // Each call stores the message it receives; null means no error was reported during
            // the pass.
            error = message;
        }
    }

    /**
     * Runs a full first pass: it starts the session and the update, then idles until all modules
     * are runnable, all assets are ready and the application is ready.
     */
    private void downloadEverything() {
        AppSession.initialize();
        application().startUpdate();
        idleUntil("everything is downloaded", () -> ModuleManager.allRunnable() && application().areAllAssetsReady() && application().isReady());
    }

    /**
     * Registers two new listeners, modules first and assets second, and only then invalidates the
     * payload to start another pass. This order lets both listeners see the whole pass. The
     * returned array keeps the same order.
     */
    private PassListener[] downloadAgain() {
        PassListener modules = new PassListener();
        PassListener assets = new PassListener();
        application().setCallbacks(modules, assets);
        AppSession.invalidatePayload();
        return new PassListener[]{modules, assets};
    }

    @Test
    public void aSecondPassWithNothingChangedDownloadsNothing() {
        downloadEverything();
        // Makes the server fail every module zip, asset, tutorial and image path, so any fetch in
        // the next pass would fail. A null module error afterwards means none of them was
        // requested.
        for (String path : new String[]{"modules/news/news.zip", "modules/login/login.zip", "modules/notifications/notifications.zip",
                "modules/members/members.zip", "assets/global/essenza.css", "assets/client/theme.css", "tutorial/help.zip",
                "images/hero.png", "images/menu_header.png"}) {
            server.failPath(path);
        }

        PassListener[] pass = downloadAgain();
        // Four module ready calls, one per module id 11 to 14, plus at least one asset ready call
        // mark the pass as checked.
        idleUntil("the second pass has checked every module and the assets", () -> pass[0].ready >= 4 && pass[1].ready >= 1);

        assertNull(pass[0].error);
        assertTrue(ModuleManager.allRunnable());
    }

    @Test
    public void aNewModuleVersionReplacesTheOldDirectory() {
        downloadEverything();
        // Raises module 11 to version 2 on the test server before the next pass runs.
        server.setModuleVersion(11, 2);

        downloadAgain();
        idleUntil("version 2 runs", () -> ModuleManager.getModuleVersion(11) == 2 && ModuleManager.isModuleReady(11));

        assertTrue(cache("runnableModules/11-v2/index.html").isFile());
        // The old version's directory must be removed, not left beside 11-v2.
        assertFalse(cache("runnableModules/11-v1").exists());
        assertTrue(ModuleManager.getModuleDirectory(11).endsWith("/runnableModules/11-v2"));
    }

    @Test
    public void aMissingModuleFileIsDownloadedAgain() {
        downloadEverything();
        File appJs = cache("runnableModules/12-v1/app.js");
        // Deleting one unpacked file of module 12 leaves its version unchanged; the next pass is
        // still expected to bring the file back.
        assertTrue(appJs.delete());

        downloadAgain();
        idleUntil("the module's file is back", appJs::isFile);
        idleUntil("the module runs again", () -> ModuleManager.isModuleReady(12));
    }

    @Test
    public void aFailedDownloadReachesTheErrorDialog() {
        // Clears exceptions logged earlier so the anyMatch below only sees this run's.
        CrashReporter.getLoggedExceptions().clear();
        // With news.zip failing, module 11 cannot be downloaded on the first start.
        server.failPath("modules/news/news.zip");

        answerPrompts();
        // Builds MainActivity directly after answering prompts, then waits for the error dialog
        // rather than for a finished start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the error dialog shows", () -> shownDialog("Something went wrong") != null);

        assertFalse(ModuleManager.isModuleReady(11));
        assertFalse(ModuleManager.allRunnable());
        assertTrue(CrashReporter.getLoggedExceptions().stream().anyMatch(e -> "Error downloading module files.".equals(e.getMessage())));
        assertEquals("r", CrashReporter.getKeys().get("VersionSuffix"));

        // Served again, Retry downloads the module and brings the home grid back.
        server.failPath(null);
        // Pressing the dialog's positive button must download module 11 and bring the home grid
        // back; the idle waits on all four conditions together.
        shownDialog("Something went wrong").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the module is runnable after Retry", () -> ModuleManager.isModuleReady(11) && ModuleManager.allRunnable()
                && application().isReady() && homeGridCount() > 0);
    }
}
