package requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;

import org.json.JSONObject;

/**
 * The payment request: posts the payment JSON, card fields included, to the API's commerce
 * endpoint and delivers the API's CommerceTransactionResult.
 */
public class CommerceTransactionRequest extends ApiRequest<CommerceTransactionResult> {
    public CommerceTransactionRequest(Response.Listener<CommerceTransactionResult> listener, Response.ErrorListener errorListener, JSONObject payment) {
        // toString makes the body a String, so ApiRequest sends this JSON unchanged instead of
        // running the JSONObject through Gson.
        super(Request.Method.POST, "commerce", payment.toString(), CommerceTransactionResult.class, listener, errorListener);
    }
}
