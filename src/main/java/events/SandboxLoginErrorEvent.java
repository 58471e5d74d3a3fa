package events;

/**
 * Leaving or entering the sandbox failed at the API.
 */
public class SandboxLoginErrorEvent {
    private final String message;
    private final Throwable throwable;

    /**
     * AppSession passes the VolleyError as throwable; the message already contains that error's
     * text too.
     */
    public SandboxLoginErrorEvent(String message, Throwable throwable) {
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
