/*
 * Immutable success-or-failure value built only through the three static factories, since the
 * constructor is private.
 */
package results;

/**
 * The outcome of a step that can fail, with the message and cause of a failure.
 */
public class Result {
    private final boolean success;
    private final String message;
    private final Throwable cause;

    private Result(boolean success, String message, Throwable cause) {
        this.success = success;
        this.message = message;
        this.cause = cause;
    }

    /**
     * A success has neither message nor cause, so both getters return null for it.
     */
    public static Result success() {
        return new Result(true, null, null);
    }

    public static Result failure(String message) {
        return new Result(false, message, null);
    }

    /**
     * The only factory that keeps a cause; failure leaves getCause null.
     */
    public static Result failureWithException(String message, Throwable cause) {
        return new Result(false, message, cause);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }
}
