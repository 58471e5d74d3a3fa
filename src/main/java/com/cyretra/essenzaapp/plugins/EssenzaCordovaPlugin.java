/*
 * Receives calls from a module's JavaScript and runs them on the main thread against the hosting
 * activity or the application. execute reads every argument first, then either builds one Runnable
 * that a shared tail runs before answering success, or, for role changes and queries, posts its
 * own work that answers the callback itself. The module id set through setPartnerClientModuleId
 * tells the host which module made the call.
 */
package com.cyretra.essenzaapp.plugins;

import com.cyretra.essenzaapp.EssenzaApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

import app.download.Logger;
import app.ui.ModuleRegistry;
import host.ModuleHostCallbacks;
import util.JsonUtils;

/**
 * The "Essenza" Cordova plugin: how a module's JavaScript reaches the app. Each action is passed
 * on, on the main thread, to the hosting activity's ModuleHostCallbacks or to the application's
 * user, with the id of the module whose WebView made the call.
 */
public class EssenzaCordovaPlugin extends CordovaPlugin {
    private static final String TAG = "Essenza.EssenzaCordovaPlugin";

    /**
     * Stays 0 until the hosting code calls setPartnerClientModuleId for this WebView's plugin
     * instance.
     */
    private int partnerClientModuleId;

    public void setPartnerClientModuleId(int partnerClientModuleId) {
        this.partnerClientModuleId = partnerClientModuleId;
    }

    /**
     * Returns false for an unknown action; arguments are read before anything runs, so bad
     * arguments fail the call with a JSONException.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Logger.debug(TAG, String.format("execute %s %s, PCMID: %s", action, args, partnerClientModuleId));

        // The hosting activity must implement ModuleHostCallbacks. Otherwise this cast throws for
        // every action, unknown ones included.
        final ModuleHostCallbacks host = (ModuleHostCallbacks) cordova.getActivity();
        final EssenzaApplication application = (EssenzaApplication) cordova.getActivity().getApplication();
        // Copied into a final local so each posted lambda uses the id as it was when execute ran.
        final int pcmid = partnerClientModuleId;
        // Set by every case that falls through to the shared tail below. Cases that return early
        // never assign it.
        final Runnable call;

        switch (action) {
            case "ready":
                // A missing first argument gives false instead of failing the call.
                final boolean delayHiding = args.optBoolean(0, false);
                call = () -> host.onModuleReady(pcmid, delayHiding);
                break;
            case "loading":
                // A missing or non-boolean argument throws JSONException here, so nothing is
                // posted and Cordova receives the error.
                final boolean show = args.getBoolean(0);
                call = () -> host.showHideLoadingIndicator(pcmid, show);
                break;
            case "setTitle":
                final String title = args.getString(0);
                call = () -> host.setActionBarTitle(title);
                break;
            case "setShareText":
                final String shareText = args.getString(0);
                call = () -> ModuleRegistry.setShareText(pcmid, shareText);
                break;
            case "share":
                final String text = args.getString(0);
                // isNull is also true when index 1 is absent, so a one-argument call shares text
                // with a null url.
                final String url = args.isNull(1) ? null : args.getString(1);
                call = () -> host.shareContent(text, url);
                break;
            case "exit":
                // All three exit arguments are optional: a missing title or message becomes "" and
                // a missing refresh becomes false.
                final String exitTitle = args.optString(0, "");
                final String message = args.optString(1, "");
                final boolean refresh = args.optBoolean(2, false);
                call = () -> host.exitModule(pcmid, exitTitle, message, refresh);
                break;
            case "navigateByAlias":
                final String alias = args.getString(0);
                call = () -> host.navigateToModuleByAlias(alias);
                break;
            case "navigateById":
                final int targetPcmid = args.getInt(0);
                call = () -> host.navigateToModuleById(targetPcmid);
                break;
            case "refreshMenu":
                call = host::refreshOptionsMenu;
                break;
            case "stateUpdated":
                call = host::onModuleStateUpdated;
                break;
            case "payment":
                final JSONObject payment = args.getJSONObject(0);
                call = () -> host.showCommerceTransaction(payment);
                break;
            case "sso":
                final String ssoUrl = args.getString(0);
                final String ssoType = args.getString(1);
                call = () -> host.forwardSsoParams(ssoUrl, ssoType);
                break;
            case "licenses":
                call = host::showLicenses;
                break;
            case "setUserName":
                final String userName = args.getString(0);
                call = () -> application.setUserName(userName);
                break;
            case "setUserId":
                final String userId = args.getString(0);
                call = () -> application.setUserId(userId);
                break;
            case "setUserData":
                final String key = args.getString(0);
                // As with share, a JSON null or an absent second argument is passed on as null.
                final String value = args.isNull(1) ? null : args.getString(1);
                call = () -> application.setUserData(key, value);
                break;
            case "addRole":
                // Role changes are answered once the API has them.
                final List<String> addedRole = Collections.singletonList(args.getString(0));
                // Returns before the shared tail, so the generic success below is not sent.
                // callbackContext::success is handed to changeUserRoles to answer the call.
                cordova.getActivity().runOnUiThread(() -> application.changeUserRoles(addedRole, null, false, callbackContext::success));
                return true;
            case "removeRole":
                final List<String> removedRole = Collections.singletonList(args.getString(0));
                cordova.getActivity().runOnUiThread(() -> application.changeUserRoles(null, removedRole, false, callbackContext::success));
                return true;
            case "getUser":
                // The user is turned into a JSON string and parsed back into a JSONObject. If the
                // parse fails, the call receives the exception message as an error instead of
                // success.
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        callbackContext.success(new JSONObject(JsonUtils.toJson(application.getCurrentUser())));
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                });
                return true;
            case "getVisitedIds":
                // The visited ids are sent back as a JSON array.
                cordova.getActivity().runOnUiThread(() -> callbackContext.success(new JSONArray(application.getVisitedPcmIds())));
                return true;
            default:
                // false tells Cordova the action is unknown. Nothing is posted.
                return false;
        }

        // success is sent only after the call has run on the main thread, so the JavaScript
        // callback fires once the host has acted.
        cordova.getActivity().runOnUiThread(() -> {
            call.run();
            callbackContext.success();
        });
        return true;
    }
}
