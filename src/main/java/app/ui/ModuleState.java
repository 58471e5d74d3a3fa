package app.ui;

/**
 * Whether a module has reported that it is loaded, and whether its spinner waits for the next
 * page to finish.
 */
public class ModuleState {
    private boolean loaded;
    /**
     * Both start false, so a fresh module counts as not loaded and not waiting.
     */
    private boolean hidingDelayed;

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isHidingDelayed() {
        return hidingDelayed;
    }

    public void setHidingDelayed(boolean hidingDelayed) {
        this.hidingDelayed = hidingDelayed;
    }
}
