package callbacks;

/**
 * Told when something the app waits for is ready, or failed.
 */
public interface ReadyCallback {
    void onReady();

    /**
     * Called instead of onReady when the awaited work failed.
     */
    void onError(String message, Throwable error);
}
