package events;

/**
 * A module became runnable or stopped being runnable.
 */
public class ModuleChangeEvent {
}
