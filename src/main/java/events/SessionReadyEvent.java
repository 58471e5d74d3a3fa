package events;

/**
 * The session has loaded a payload from the API.
 */
public class SessionReadyEvent {
}
