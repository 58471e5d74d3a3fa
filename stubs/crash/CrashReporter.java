package crash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the crash-reporting SDK's reporter: it keeps the custom keys, the user identifier
 * and the logged exceptions in memory instead of sending them.
 */
public class CrashReporter {
    private static final Map<String, Object> keys = new ConcurrentHashMap<>();
    private static final List<Throwable> loggedExceptions = Collections.synchronizedList(new ArrayList<Throwable>());

    public static void setString(String key, String value) {
        setValue(key, value == null ? "" : value);
    }

    public static void setValue(String key, Object value) {
        keys.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        setValue("UserIdentifier", identifier);
    }

    public static void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }

    public static Map<String, Object> getKeys() {
        return keys;
    }

    public static List<Throwable> getLoggedExceptions() {
        return loggedExceptions;
    }
}
