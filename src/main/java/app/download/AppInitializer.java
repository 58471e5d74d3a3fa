package app.download;

import android.app.Activity;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * What the app needs before its session starts.
 */
public class AppInitializer {
    /**
     * Static, so it lasts for the process; later activities skip registering the Font Awesome
     * module again.
     */
    private static boolean initialized;

    /**
     * Registers the Font Awesome icons that IconLoader and the action bar draw; once per process.
     */
    public static void initialize(Activity activity) {
        if (initialized) {
            return;
        }
        Iconify.with(new FontAwesomeModule());
        initialized = true;
    }
}
