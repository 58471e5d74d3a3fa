package events;

/**
 * The help tutorial's pages are in place in the cache.
 */
public class WalkthroughCompletedEvent {
    /**
     * Whether the tutorial is ready; cleared while a new one downloads.
     */
    public static boolean completed;
}
