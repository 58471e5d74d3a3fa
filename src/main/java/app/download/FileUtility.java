/*
 * Small java.io.File helpers for the app's cache folder, for making folders and for testing
 * whether a folder has entries.
 */
package app.download;

import android.content.Context;

import java.io.File;

/**
 * The app's cache folder and the folders made in it.
 */
public class FileUtility {
    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    public static void createDirectory(String path) {
        File directory = new File(path);
        // mkdirs runs only when the path is not already a directory, and a failure is logged, not
        // thrown.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Logger.error("Essenza.FileUtility", "Could not create the directory " + path);
        }
    }

    public static boolean hasFiles(String path) {
        // list() gives null for a missing or unreadable folder, which counts here as having no
        // files.
        String[] names = new File(path).list();
        return names != null && names.length > 0;
    }
}
