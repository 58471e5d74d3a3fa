/*
 * Sends one call to the app's API with Volley: the path is appended to DefaultSettings.apiUrl,
 * caching is off, and the answer is parsed on Volley's worker thread before deliverResponse gives
 * it to the listener.
 */
package requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import config.DefaultSettings;

/**
 * A call of the app's API: the body, if any, is sent as JSON (a String body as it is) and the
 * answer is read as the given type (Void delivers null).
 */
public class ApiRequest<T> extends Request<T> {
    private static final Gson GSON = new Gson();

    private final Object body;
    private final Type responseType;
    private final Response.Listener<T> listener;

    public ApiRequest(int method, String path, Object body, Type responseType, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, DefaultSettings.apiUrl + path, errorListener);
        this.body = body;
        this.responseType = responseType;
        this.listener = listener;
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        if (body == null) {
            return null;
        }
        // A String is sent unchanged, so ready-made JSON such as the payment text is not quoted
        // again; any other object goes through Gson, e.g. a Map holding euid x becomes
        // {"euid":"x"}.
        return (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        if (responseType == Void.class) {
            // Void calls skip the body, so an empty or non-JSON answer still counts as success and
            // the listener gets null.
            return Response.success(null, null);
        }
        try {
            T value = GSON.fromJson(new String(response.data, StandardCharsets.UTF_8), responseType);
            return Response.success(value, null);
        } catch (JsonParseException e) {
            // Malformed JSON becomes a ParseError, which Volley passes to the error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
