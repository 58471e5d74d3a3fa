package util;

import com.google.gson.Gson;

/**
 * JSON for the state the app keeps in its preferences.
 */
public class JsonUtils {
    /**
     * One shared instance; Gson is thread-safe, so every caller reuses it.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
