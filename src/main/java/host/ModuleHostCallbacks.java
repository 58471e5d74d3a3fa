package host;

import org.json.JSONObject;

/**
 * What a module's JavaScript may ask of the screen that hosts it, through the Essenza plugin.
 * Calls carry the id of the partner-client module that made them.
 */
public interface ModuleHostCallbacks {
    void onModuleReady(int pcmid, boolean shouldDelayHidingLoading);

    void showHideLoadingIndicator(int pcmid, boolean show);

    void showCommerceTransaction(JSONObject paymentArguments);

    void forwardSsoParams(String url, String type);

    void exitModule(int pcmid, String title, String message, boolean forceRefresh);

    void navigateToModuleByAlias(String alias);

    /**
     * Takes the same partner-client module id as the pcmid arguments; navigateToModuleByAlias
     * takes the module's alias instead.
     */
    void navigateToModuleById(int pcmid);

    void shareContent(String text, String url);

    void setActionBarTitle(String title);

    void refreshOptionsMenu();

    void onModuleStateUpdated();

    void showLicenses();
}
