/*
 * Launches the app once with the permission prompts left unanswered, then prints the drawer items,
 * home tiles and any showing dialogs, and writes the rendered window to a PNG. NATIVE graphics
 * mode lets Robolectric draw real pixels. The qualifiers give a 360x640 dp screen at xhdpi, which
 * is twice the dp, so the capture is about 720x1280 pixels.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

import java.io.File;
import java.io.FileOutputStream;

import org.hope.mobileup.R;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import support.AppTestCase;

/**
 * The app's start command (see the README): the API stand-in, then MainActivity with
 * EssenzaApplication as a user starts it, run until the home screen has loaded; prints what the
 * screen holds and saves a screenshot to target/screenshots/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp extends AppTestCase {

    @Test
    public void launch() throws Exception {
        // Unlike startApp, this skips answerPrompts, so the first-run dialogs can still appear and
        // are listed below.
        MainActivity activity = startAppWithPrompts();
        File images = new File(activity.getCacheDir(), "images");
        // The home screen can count as loaded before its images arrive, so the test waits
        // separately for the image downloads into the cache directory.
        idleUntil("the images are downloaded", () -> new File(images, "hero.png").isFile() && new File(images, "drawer_header.png").isFile());

        System.out.println("API stand-in: " + server.getBaseUrl());
        System.out.println("Title: " + activity.getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        ListAdapter drawerItems = drawer.getAdapter();
        // ListView wraps its adapter when header views are present, so the loop starts after the
        // headers to reach only NavigationItems.
        for (int position = drawer.getHeaderViewsCount(); position < drawerItems.getCount(); position++) {
            NavigationItem item = (NavigationItem) drawerItems.getItem(position);
            if (item.getName() != null) {
                System.out.println("Drawer item: " + item.getName());
            }
        }
        GridView tiles = (GridView) activity.findViewById(R.id.home_module_grid);
        for (int position = 0; position < tiles.getAdapter().getCount(); position++) {
            System.out.println("Tile: " + ((NavigationItem) tiles.getAdapter().getItem(position)).getName());
        }
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog over the screen: " + org.robolectric.Shadows.shadowOf(dialog).getTitle());
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The downloaded hero image fades in over 1.5 seconds from its first drawing.
        screen.draw(new Canvas(bitmap));
        // Two seconds of looper time outlast the 1.5 second fade, so the second draw captures the
        // image at full opacity.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/screenshots
        // when it is missing.
        File file = new File("target/screenshots/main-screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
