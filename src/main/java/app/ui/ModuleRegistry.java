package app.ui;

import org.apache.cordova.CordovaWebViewImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-module state kept across module fragments, by partner-client module id: the module's state,
 * its cached WebView and the share text it set. Used on the main thread.
 */
public class ModuleRegistry {
    /**
     * Plain HashMaps with no locking, so every call must come from the main thread.
     */
    private static final Map<Integer, ModuleState> states = new HashMap<>();
    private static final Map<Integer, CordovaWebViewImpl> webViews = new HashMap<>();
    private static final Map<Integer, String> shareTexts = new HashMap<>();

    /**
     * The module's state, created on first use.
     */
    public static ModuleState getState(int pcmid) {
        // Never returns null: a missing state is made and stored, so later calls get the same
        // object.
        ModuleState state = states.get(pcmid);
        if (state == null) {
            state = new ModuleState();
            states.put(pcmid, state);
        }
        return state;
    }

    /**
     * Null when no WebView is cached for the module.
     */
    public static CordovaWebViewImpl getCachedWebView(int pcmid) {
        return webViews.get(pcmid);
    }

    public static void cacheWebView(int pcmid, CordovaWebViewImpl webView) {
        // Any earlier WebView of the module is only dropped from the map.
        webViews.put(pcmid, webView);
    }

    public static void removeCachedWebView(int pcmid) {
        webViews.remove(pcmid);
    }

    public static String getShareText(int pcmid) {
        return shareTexts.get(pcmid);
    }

    public static void setShareText(int pcmid, String text) {
        shareTexts.put(pcmid, text);
    }

    /**
     * Forgets everything about the module.
     */
    public static void clearModule(int pcmid) {
        // Removing only drops the references; the WebView itself is not destroyed here.
        states.remove(pcmid);
        webViews.remove(pcmid);
        shareTexts.remove(pcmid);
    }

    /**
     * Keeps only the module on screen.
     */
    public static void setActiveModule(int pcmid) {
        // Retaining a one-element set removes every other module from each map; the active module
        // keeps what it had and gets no new entry.
        states.keySet().retainAll(Collections.singleton(pcmid));
        webViews.keySet().retainAll(Collections.singleton(pcmid));
        shareTexts.keySet().retainAll(Collections.singleton(pcmid));
    }

    public static void clear() {
        states.clear();
        webViews.clear();
        shareTexts.clear();
    }
}
