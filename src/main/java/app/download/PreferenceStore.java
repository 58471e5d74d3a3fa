package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * The app's default shared preferences, the same file that the settings screen and
 * EssenzaApplication's saved state use.
 */
public class PreferenceStore {
    /**
     * Null until init runs; every method here uses it, so init must come first.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // commit writes synchronously and blocks the calling thread until the value is on disk,
        // unlike apply.
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Null when the key is not set.
     */
    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * The JSON stored under the key read as the given type; null when it is missing or unreadable.
     */
    public static <T> T get(String key, TypeToken<T> type) {
        String json = getString(key);
        if (json == null) {
            return null;
        }
        try {
            // The TypeToken keeps generic types such as a List of some model that a plain Class
            // would lose.
            return new Gson().fromJson(json, type.getType());
        } catch (JsonParseException e) {
            Logger.error("Essenza.PreferenceStore", "Unreadable value for " + key, e);
            return null;
        }
    }
}
