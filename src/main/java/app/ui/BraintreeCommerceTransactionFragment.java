/*
 * Collects card details for a payment, shows the amount to pay and submits both through a Volley
 * request, reporting each stage to a CommerceCallback. newInstance stores the payment arguments as
 * a JSON string plus the parsed amount in the fragment's Bundle, and onCreateView binds the views,
 * formats the amount and wires both buttons. A confirm tap runs submitPayment, which swaps the
 * form for the loading view and calls onTransactionStarted. It then merges the encoded card fields
 * into a fresh copy of the stored arguments and queues the request. The two inner listeners turn
 * the server result or a transport error into onSuccess or onFailure.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;

import callbacks.CommerceCallback;

import session.AppSession;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.hope.mobileup.R;
import org.json.JSONException;
import org.json.JSONObject;

import requests.CommerceTransactionRequest;

import util.FieldEncoder;
import app.download.IconLoader;
import app.download.InputMethodHelper;
import app.download.Logger;

public class BraintreeCommerceTransactionFragment extends Fragment {

    /**
     * Receives onTransactionStarted, onCancel, onSuccess and onFailure; it is assigned by
     * newInstance through setListener and is not kept in the argument Bundle.
     */
    private CommerceCallback listener;

    // request queue for our API requests
    private RequestQueue requestQueue;

    private TextView cardHeaderView;
    private TextView amountLabel;

    private EditText cardNumberInput;
    private EditText monthInput;
    private EditText yearInput;
    private EditText cvcInput;
    private EditText zipInput;

    private Button confirmButton;
    private Button cancelButton;

    private View loadingView;
    private View formContainer;

    /**
     * Set by submitPayment and read by cancelIfIncomplete, so an external cancel is ignored once a
     * payment has been sent.
     */
    private boolean isSubmitting = false;

    /* Factory Methods */

    public static BraintreeCommerceTransactionFragment newInstance(JSONObject paymentArguments, CommerceCallback listener) {
        BraintreeCommerceTransactionFragment fragment = new BraintreeCommerceTransactionFragment();

        fragment.setListener(listener);

        Bundle args = new Bundle();
        args.putString("Payment_Args", paymentArguments.toString());
        // The amount is parsed once at creation; if "amount" is missing or not numeric, getAmount
        // returns 0 and the label shows zero in currency form.
        args.putDouble("Amount", getAmount(paymentArguments));
        fragment.setArguments(args);

        return fragment;
    }

    /* UI */

    private void setDefaultButtonText() {
        String buttonText = AppSession.getCurrentPayload().getAppSettings().getDefaultCommerceButtonText();
        // Only a non-empty configured text replaces the layout's button label; null or "" keeps
        // the default.
        if(buttonText != null && !buttonText.isEmpty()) {
            confirmButton.setText(buttonText);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(
                R.layout.fragment_braintree_commerce_transaction,
                container,
                false
        );

        cardHeaderView = (TextView) v.findViewById(R.id.ic_commerce_header_card);
        amountLabel = (TextView) v.findViewById(R.id.commerce_payment_amount_label);
        cardNumberInput = (EditText) v.findViewById(R.id.txtCreditCard);
        monthInput = (EditText) v.findViewById(R.id.txtMonth);
        yearInput = (EditText) v.findViewById(R.id.txtYear);
        cvcInput = (EditText) v.findViewById(R.id.txtCvc);
        zipInput = (EditText) v.findViewById(R.id.txtZip);
        confirmButton = (Button) v.findViewById(R.id.confirm_commerce_transaction_button);
        cancelButton = (Button) v.findViewById(R.id.cancel_commerce_transaction_button);
        loadingView = v.findViewById(R.id.commerce_transaction_loading);
        formContainer = v.findViewById(R.id.commerce_form_container);

        IconLoader.load(getActivity(), cardHeaderView, "fa-credit-card");
        setDefaultButtonText();
        showAmount();
        bindConfirmButton();
        bindCancelButton();

        return v;
    }

    /* View Actions */

    private BigDecimal getAmountValue() {
        double amountValue = getArguments().getDouble("Amount");
        // BigDecimal.valueOf goes through the double's shortest string form, so 19.99 stays 19.99
        // rather than its long binary expansion.
        return BigDecimal.valueOf(amountValue);
    }

    private String getPaymentArgs() {
        return getArguments().getString("Payment_Args");
    }

    private void showAmount() {
        // Uses the device's default locale, so 19.99 shows as "$19.99" under a US locale.
        String amount = NumberFormat.getCurrencyInstance().format(getAmountValue());
        amountLabel.setText(amount);
    }

    private void bindCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
    }

    private void bindConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitPayment(); 
            }
        });

    }


    private void submitPayment() {

        isSubmitting = true;

        // Disabling clicks stops a second tap from building and queuing a duplicate request while
        // the first is pending.
        confirmButton.setClickable(false);
        loadingView.setVisibility(View.VISIBLE);
        formContainer.setVisibility(View.GONE);

        listener.onTransactionStarted();

        String cardNumber = cardNumberInput.getText().toString();
        String cvc = cvcInput.getText().toString();
        String zipcode = zipInput.getText().toString();

        String month = monthInput.getText().toString();
        String year = yearInput.getText().toString();

        try {
            // Re-parsing the stored string gives each submission a fresh object; put replaces any
            // argument key that has the same name as a card field.
            JSONObject payload = new JSONObject(getPaymentArgs());

            payload.put("card_number", FieldEncoder.encode(cardNumber));
            payload.put("cvv", FieldEncoder.encode(cvc));
            payload.put("expiration_month", FieldEncoder.encode(month));
            payload.put("expiration_year", FieldEncoder.encode(year));
            payload.put("zipcode", FieldEncoder.encode(zipcode));

            sendPaymentRequest(payload);

        } catch(JSONException err) {
            // A JSON failure while parsing or adding fields ends the attempt with the generic
            // error result instead of sending a request.
            Logger.error("Essenza.BraintreeCommerceTransactionFragment", "Error parsing JSON from module", err);

            listener.onFailure(CommerceTransactionResult.getGenericErrorResult());
        }
    }


    /* API Requests */

    private static double getAmount(JSONObject args) {
        // Stays 0 when the key is absent or cannot be read as a number.
        double amount = 0;

        try {
            amount = args.getDouble("amount");
        } catch(JSONException err) {
            Logger.error("Essenza.BraintreeCommerceTransactionFragment", "Error parsing JSON object to get amount!", err);
        }

        return amount;
    }

    private void sendPaymentRequest(JSONObject payload) {
        // The queue is created on the first submission and reused for later ones.
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        CommerceTransactionRequest apiRequest = new CommerceTransactionRequest(
                new TransactionResponseListener(),
                new TransactionErrorListener(),
                payload
        );

        // The outcome arrives asynchronously through TransactionResponseListener or
        // TransactionErrorListener.
        requestQueue.add(apiRequest);
    }

    /* Lifecycle */

    @Override
    public void onPause() {
        super.onPause();

        // While the form is on screen, onResume sets pan mode so the keyboard slides the form
        // rather than resizing it; pausing restores resize mode and hides the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        InputMethodHelper.hideKeyboard(getActivity());

        if(requestQueue != null) {
            // Cancels queued requests tagged with this fragment, then stops the queue's dispatch
            // threads.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /* Helper Methods */

    public void cancelIfIncomplete() {
        // Lets a host dismiss the form and report onCancel, but only before a payment has been
        // submitted.
        if(isSubmitting) {
            // a payment request is already in progress, so don't cancel
            return;
        }

        listener.onCancel();
    }


    /* Setters */

    public void setListener(CommerceCallback listener) {
        this.listener = listener;
    }


    /* Interfaces */

    private class TransactionResponseListener implements Response.Listener<CommerceTransactionResult> {

        @Override
        public void onResponse(CommerceTransactionResult result) {
            Logger.verbose("TransactionListener", String.format("onResponse. success: %s, result json: %s", result.isSuccess(), result.toJsonString()));

            // The server's success flag, not the HTTP response itself, decides between failure and
            // success.
            if(!result.isSuccess()) {
                listener.onFailure(result);
            } else{
                listener.onSuccess(result);
            }
        }
    }

    private class TransactionErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError err) {
            Logger.error("TransactionErrorListener", "Error making commeerce transaction request to our API. Message: " + err.getMessage(), err.getCause());

            // Transport or HTTP errors carry no server result, so the generic error result is
            // reported instead.
            listener.onFailure(CommerceTransactionResult.getGenericErrorResult());
        }
    }

}
