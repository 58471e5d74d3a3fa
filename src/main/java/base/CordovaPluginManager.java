package base;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

import java.util.List;

/**
 * The Cordova host of the activity's module WebViews, with the plugin entries and preferences of
 * Cordova's res/xml/config.xml (which registers the Essenza plugin).
 */
public class CordovaPluginManager extends CordovaInterfaceImpl {
    /**
     * One per process: each init replaces it, so it belongs to the activity that last called init.
     */
    private static CordovaPluginManager instance;

    private final List<PluginEntry> pluginEntries;
    private final CordovaPreferences preferences;

    private CordovaPluginManager(AppCompatActivity activity) {
        super(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        // config.xml is read once, when the manager is made.
        parser.parse(activity);
        pluginEntries = parser.getPluginEntries();
        preferences = parser.getPreferences();
    }

    /**
     * Makes the manager of this activity the one that getInstance returns.
     */
    public static void init(AppCompatActivity activity) {
        instance = new CordovaPluginManager(activity);
    }

    /**
     * Null until init has run.
     */
    public static CordovaPluginManager getInstance() {
        return instance;
    }

    public List<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public CordovaPreferences getPreferences() {
        return preferences;
    }
}
