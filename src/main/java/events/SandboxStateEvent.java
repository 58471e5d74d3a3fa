package events;

/**
 * The payload's sandbox mode changed.
 */
public class SandboxStateEvent {
}
