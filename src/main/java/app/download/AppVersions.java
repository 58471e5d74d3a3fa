/*
 * Reads the app's own version name and code from the package manager. Each getter looks the
 * package info up again, and a failed lookup of the app's own package becomes an unchecked
 * IllegalStateException.
 */
package app.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's version name and code from its package.
 */
public class AppVersions {
    private static PackageInfo getPackageInfo(Context context) {
        try {
            // The flag 0 asks for no optional package details, since only the version fields are
            // read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("The app's own package is not installed", e);
        }
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }
}
