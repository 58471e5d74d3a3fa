package config;

/**
 * The app's build-time settings.
 */
public class DefaultSettings {
    /**
     * The API's address, ending in a slash. The system property essenza.api.url sets it; by default
     * it is the API stand-in on this machine.
     */
    public static String apiUrl = System.getProperty("essenza.api.url", "http://127.0.0.1:8080/api/");

    /**
     * Not final, so it can be switched off at run time, unlike the two final flags here.
     */
    public static boolean crashReportingEnabled = true;

    /**
     * A compile-time constant, so javac copies its value into every place that reads it.
     */
    public static final boolean WEBVIEW_DEBUGGING_ENABLED = false;

    /**
     * Set on an emulator, where Google Play services are not required, so their error dialog is not shown.
     */
    public static boolean isEmulator = false;

    public static final boolean ENABLE_DEBUG_VIEW_DEFAULT = false;
}
