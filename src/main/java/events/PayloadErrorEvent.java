/*
 * Immutable event carrying a failure's message and cause; AppSession posts it with the Volley
 * error when loading the payload fails.
 */
package events;

/**
 * Loading the payload from the API failed.
 */
public class PayloadErrorEvent {
    private final String message;
    private final Throwable throwable;

    public PayloadErrorEvent(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
