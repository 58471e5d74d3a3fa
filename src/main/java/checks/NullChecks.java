package checks;

/**
 * Argument checks shared by the utility classes.
 */
public class NullChecks {
    /**
     * Throws a NullPointerException naming the parameter when the value is null.
     */
    public static void checkParameterNotNull(Object value, String parameterName) {
        // Throws at once, so the caller stops at the first null argument and the message names it.
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + parameterName);
        }
    }
}
