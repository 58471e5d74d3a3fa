package com.cyretra.essenzaapp.data.models.core;

import util.JsonUtils;

/**
 * The API's answer to a payment, handed to the module's JavaScript as JSON.
 */
public class CommerceTransactionResult {
    private boolean success;
    private String message;
    private String transactionId;
    private double amount;

    /**
     * The failure reported when the API gave no usable answer.
     */
    public static CommerceTransactionResult getGenericErrorResult() {
        // success stays false, the transaction id null and the amount 0; only the message is set.
        CommerceTransactionResult result = new CommerceTransactionResult();
        result.message = "The payment could not be completed. Please try again.";
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String toJsonString() {
        // All four fields go into the JSON that the module's JavaScript reads.
        return JsonUtils.toJson(this);
    }
}
