package app.download;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the activity that shows the app and the tag of what it shows: a module's id, or -2 for
 * the system home.
 */
public class NotificationCenter {
    private static final NotificationCenter instance = new NotificationCenter();

    /**
     * Weak, so this process-wide singleton does not keep a destroyed activity from being
     * collected.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private String currentTag;

    public static NotificationCenter getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        // Registering again replaces the earlier activity.
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Logged at debug level each time the shown screen changes.
     */
    public void setCurrentTag(String tag) {
        Logger.debug("Essenza.NotificationCenter", "Current tag: " + tag);
        currentTag = tag;
    }
}
