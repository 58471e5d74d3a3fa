package sdk;

import android.content.Context;

import crash.CrashReporter;

/**
 * Stand-in for the crash-reporting SDK's start-up: it tags the reports of the given reporter with
 * the application's package instead of connecting to a crash service.
 */
public class SdkInitializer {
    public static void initialize(Context context, CrashReporter crashReporter) {
        CrashReporter.setString("PackageName", context.getPackageName());
    }
}
