package events;

/**
 * The drawer's header image was downloaded or removed.
 */
public class DrawerHeaderEvent {
}
