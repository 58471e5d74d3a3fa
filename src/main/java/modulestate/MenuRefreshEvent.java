package modulestate;

/**
 * The options menu shows state that changed, such as the device refresh spinner.
 */
public class MenuRefreshEvent {
}
