/*
 * A static logger. Each level method funnels into one synchronized log(), which prints to logcat
 * while console logging is on and appends a timestamped line to a file in the app's files folder
 * while saving is on. init must run to set that file, and until then only the console path works.
 * Writing, reading and clearing share the class lock, so they don't interleave.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Lines go to the console while console logging is on, and to a log file while
 * saving logs is on; the debug screen shows and shares that file.
 */
public class Logger {
    private static final String LOG_FILE_NAME = "essenza_log.txt";

    private static File logFile;
    /**
     * Neither flag is stored by this class, so each process starts with console logging on and
     * file saving off.
     */
    private static boolean consoleLoggingEnabled = true;
    private static boolean saveLogsEnabled = false;

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
    }

    public static void verbose(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    private static synchronized void log(int priority, String tag, String message, Throwable throwable) {
        // A throwable's stack trace follows on new lines, so one entry in the file can span
        // several lines.
        String text = throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable);
        if (consoleLoggingEnabled) {
            Log.println(priority, tag, text);
        }
        if (saveLogsEnabled && logFile != null) {
            // FileWriter in append mode creates the file when it is absent. The writer is opened
            // and closed for each entry, so every line is written out before the next one.
            try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                // The letter is picked by the priority's offset from Log.VERBOSE; for example,
                // Log.WARN (5) minus Log.VERBOSE (2) is 3, which picks 'W'.
                writer.println(String.format("%s %s %s: %s", time, "VDIWE".charAt(priority - Log.VERBOSE), tag, text));
            } catch (IOException e) {
                // Uses Log.e directly rather than log(), which would try the same file again.
                Log.e("Essenza.Logger", "Could not write the log file", e);
            }
        }
    }

    /**
     * The saved log, or an empty string when nothing was saved.
     */
    public static synchronized String getLogText() {
        // No file means nothing was saved since the last clear, or init has not run.
        if (logFile == null || !logFile.exists()) {
            return "";
        }
        try {
            // The whole file is read into memory as UTF-8.
            return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("Essenza.Logger", "Could not read the log file", e);
            return "";
        }
    }

    public static File getLogFile() {
        return logFile;
    }

    public static synchronized void clearLog() {
        if (logFile != null) {
            // The result of delete is ignored; the next saved line recreates the file through
            // append mode.
            logFile.delete();
        }
    }

    public static boolean isConsoleLoggingEnabled() {
        return consoleLoggingEnabled;
    }

    public static void setConsoleLoggingEnabled(boolean enabled) {
        consoleLoggingEnabled = enabled;
    }

    public static boolean isSaveLogsEnabled() {
        return saveLogsEnabled;
    }

    public static void setSaveLogsEnabled(boolean enabled) {
        saveLogsEnabled = enabled;
    }
}
