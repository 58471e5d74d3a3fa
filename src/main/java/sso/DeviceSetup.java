package sso;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.download.Logger;
import config.DefaultSettings;
import requests.ApiRequest;

/**
 * The device's part in single sign-on: module WebViews keep the identity provider's cookies, and
 * when a WebView reaches the API's callback page the user's data is fetched from the API.
 */
public class DeviceSetup {
    private static final String TAG = "Essenza.DeviceSetup";

    private static RequestQueue requestQueue;

    public static void setup(Activity activity) {
        // CookieManager is shared by the whole app, so every WebView keeps the provider's cookies.
        CookieManager.getInstance().setAcceptCookie(true);
        // A queue separate from AppSession's; setup must run before fetchUserData.
        requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
    }

    /**
     * True for the API's sign-on callback page with its code. OpenID and plain OAuth sign-ons
     * both return to that page.
     */
    public static boolean isCallbackUrl(String url, boolean usingOpenId) {
        // A URL on the callback path without a code parameter, such as an error return, is not a
        // callback.
        return url != null && url.startsWith(DefaultSettings.apiUrl + "sso/callback") && Uri.parse(url).getQueryParameter("code") != null;
    }

    /**
     * Trades the callback page's code for the user's data; keyName is the claim that names the
     * user, which the API requires.
     */
    public static void fetchUserData(String url, String keyName, boolean usingOpenId, String euid, final SsoCallback callback) {
        // Uri.encode of a null euid gives null, which becomes the text "null" in the query.
        String path = String.format("sso/userdata?code=%s&euid=%s&key=%s&openId=%s", Uri.encode(Uri.parse(url).getQueryParameter("code")),
                Uri.encode(euid), Uri.encode(keyName), usingOpenId);
        requestQueue.add(new ApiRequest<>(Request.Method.GET, path, null, UserData.class, new Response.Listener<UserData>() {
            @Override
            public void onResponse(UserData userData) {
                // accessInfo is handed over before the user, so the callback already has it when
                // onResult runs.
                callback.onAccessInfo(userData.accessInfo);
                callback.onResult(userData.user);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Could not fetch the user's data", error);
                callback.onError(getErrorMessage(error));
            }
        }));
    }

    /**
     * Prefers the API's own text from a JSON body with an "error" field; otherwise the Volley
     * error's description.
     */
    private static String getErrorMessage(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                ApiError apiError = new Gson().fromJson(new String(error.networkResponse.data, StandardCharsets.UTF_8), ApiError.class);
                if (apiError != null && apiError.error != null) {
                    return apiError.error;
                }
            } catch (JsonParseException e) {
                // A body that is not JSON falls back to the generic message below.
                Logger.warn(TAG, "The API's error is not JSON");
            }
        }
        return "Sign-on failed: " + error;
    }

    /**
     * Gson fills these by field name, so renaming a field changes the JSON name it reads.
     */
    private static class UserData {
        private String accessInfo;
        private Map<String, String> user;
    }

    private static class ApiError {
        private String error;
    }
}
