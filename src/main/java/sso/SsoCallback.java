package sso;

/**
 * Told the outcome of fetching the user's data after a single sign-on.
 */
public interface SsoCallback {
    /**
     * Called when fetching the user's data fails; error is its message.
     */
    void onError(String error);

    /**
     * The user's data, a map of string keys to string values.
     */
    void onResult(Object result);

    /**
     * The access information of the sign-on; comes before onResult.
     */
    void onAccessInfo(String value);
}
