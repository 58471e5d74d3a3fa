package events;

/**
 * The home screen's hero image was downloaded or removed.
 */
public class HeroImageEvent {
}
