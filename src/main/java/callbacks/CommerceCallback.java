/*
 * Listener for one payment form: it is told when the transaction starts, then of success or
 * failure with the API's result, or of cancellation.
 */
package callbacks;

import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;

/**
 * Told how a payment form ends.
 */
public interface CommerceCallback {
    void onTransactionStarted();

    void onSuccess(CommerceTransactionResult result);

    void onFailure(CommerceTransactionResult result);

    void onCancel();
}
