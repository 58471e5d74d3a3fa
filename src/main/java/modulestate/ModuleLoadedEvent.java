package modulestate;

/**
 * The device was refreshed from the API, so its roles and the module state may have changed.
 */
public class ModuleLoadedEvent {
}
