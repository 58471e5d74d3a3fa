package suppression;

/**
 * How a secondary exception is attached to the one that is thrown.
 */
public abstract class SuppressionStrategy {
    /**
     * Attaches suppressed to main; main is the exception that propagates.
     */
    public abstract void addSuppressed(Throwable main, Throwable suppressed);
}
