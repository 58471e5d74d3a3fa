package app.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import base.CordovaPluginManager;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.plugins.EssenzaCordovaPlugin;

import config.DefaultSettings;

import session.AppSession;
import session.ModuleManager;

import java.util.Map;
import java.util.Set;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.hope.mobileup.R;

import sso.DeviceSetup;
import sso.SsoCallback;

import app.download.AppVersions;
import app.download.HomeTileColors;
import app.download.InputMethodHelper;
import app.download.Logger;

/**
 * Hosts one partner-client module inside a Cordova WebView. The WebView is built only once the
 * application payload is ready, and ModuleRegistry can keep it across fragment instances when
 * caching is on.
 */
public class CordovaModuleFragment extends Fragment {

    /* Configurations */

    private static boolean debugWebViewEnabled = DefaultSettings.WEBVIEW_DEBUGGING_ENABLED;

    /* Instance Variables */

    private PartnerClientModule partnerClientModule;

    private CordovaWebViewImpl webView;

    private FrameLayout webViewContainer;
    private ProgressBar loadingSpinner;

    private String ssoType;
    private String ssoUrl;
    /* Factory Method */

    public static CordovaModuleFragment newInstance(int partnerClientModuleId, boolean shouldCacheWebView) {
        CordovaModuleFragment fragment = new CordovaModuleFragment();

        // arguments
        Bundle args = new Bundle();
        args.putInt("PartnerClientModuleId", partnerClientModuleId);
        // This always stores false, whatever shouldCacheWebView was passed, so
        // shouldCacheWebView() returns false and no WebView is ever taken from or put into the
        // cache by this fragment.
        args.putBoolean("ShouldCacheWebView", false);

        fragment.setArguments(args);

        return(fragment);
    }

    /* Constructor & Initialization */

    public CordovaModuleFragment() {
        super();

        // Runs in the constructor, so a debugging toggle only takes effect for fragments created
        // after the flag changes. WebView.setWebContentsDebuggingEnabled is process-wide, and this
        // code only ever turns it on.
        enableDebugging();
    }

    private CordovaWebViewImpl createWebView() {
        SystemWebViewEngine engine = createEngine();
        SystemWebView systemWebView = (SystemWebView) engine.getView();

        CordovaWebViewImpl cordovaWebView = new CordovaWebViewImpl(engine);
        cordovaWebView.init(
                CordovaPluginManager.getInstance(),
                CordovaPluginManager.getInstance().getPluginEntries(),
                CordovaPluginManager.getInstance().getPreferences()
        );
        // Clears the WebView cache every time a new WebView is created, so module files are read
        // fresh each time.
        cordovaWebView.clearCache();

        // set our web chrome client
        systemWebView.setWebChromeClient(new SystemWebChromeClient(engine) {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Logger.debug("Essenza.CordovaModuleFragmentCordovaWebView.onConsoleMessage PCMID:" + getPartnerClientModule().getID(), String.format("line %s, sourceID %s: %s", lineNumber, sourceID, message));
            }


            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String formattedMessage = String.format("%s from %s line %s. LogLevel: %s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.messageLevel().name());
                if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR || consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    Logger.warn("Essenza.CordovaModuleFragmentCordovaWebView.onConsoleMessage PCMID:" + getPartnerClientModule().getID(), formattedMessage);
                } else {
                    Logger.debug("Essenza.CordovaModuleFragmentCordovaWebView.onConsoleMessage PCMID:" + getPartnerClientModule().getID(), formattedMessage);
                }
                return true;
            }
        });

        // set our web view client
        systemWebView.setWebViewClient(new SystemWebViewClient(engine) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                ModuleState moduleState = ModuleRegistry.getState(getPartnerClientModule().getID());
                // Covers onModuleReady(true): the spinner stays up until a page finishes after the
                // module has reported it is loaded, and the flag is cleared so this happens once.
                if (moduleState.isHidingDelayed() && moduleState.isLoaded()) {
                    Logger.info("Essenza.CordovaModuleFragment", "Finished delayed hiding spinner");
                    moduleState.setHidingDelayed(false);
                    showWebView();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Handles callback pages once SSO is set up. onAccessInfo may arrive before
                // onResult; its value is stored as "SSO.Access.Info" only if one was given. Every
                // key and value of the result is cast to String, so a value of any other type
                // throws ClassCastException.
                SsoCallback userDataHandler = new SsoCallback() {
                    private String accessInfo = null;
                    @Override
                    public void onError(String error) {
                        ((MainActivity) CordovaPluginManager.getInstance().getActivity()).exitModule(getPartnerClientModule().getID(), "Error", error, true);
                    }

                    @Override
                    public void onResult(Object result) {
                        Map info = (Map) result;

                        for(Map.Entry entry : (Set<Map.Entry>) info.entrySet()) {
                            String key = (String) entry.getKey();
                            String value = (String) entry.getValue();

                            getEssenzaApplication().setUserData(key,value);

                        }
                        if(accessInfo != null){
                            getEssenzaApplication().setUserData("SSO.Access.Info",accessInfo);
                        }
                        ((MainActivity) CordovaPluginManager.getInstance().getActivity()).exitModule(getPartnerClientModule().getID(), "", ssoUrl, true);
                    }

                    @Override
                    public void onAccessInfo(String value) {
                        accessInfo = value;
                    }
                };

                String openIdUrl = AppSession.getCurrentPayload().getPartnerClient().getSettingValue("SSO.OAuth.With.OpenId");
                // A missing setting counts as true, so OpenID is used unless the setting holds a
                // value other than "true".
                boolean usingOpenId = openIdUrl == null || "true".equals(openIdUrl);

                // For SAML the user-name key is fixed as "cognito:username". For OAuth the key
                // comes from a setting, and when that setting is empty nothing is fetched and the
                // page loads as normal.
                if("saml".equals(ssoType) && DeviceSetup.isCallbackUrl(url, usingOpenId)) {
                    showSpinner();
                    DeviceSetup.fetchUserData(url,"cognito:username", usingOpenId, AppSession.getCurrentPayload().getDevice().getEssenzaUniqueId(), userDataHandler);
                }else if("oauth".equals(ssoType) && DeviceSetup.isCallbackUrl(url, usingOpenId)) {
                    String keyName = AppSession.getCurrentPayload().getPartnerClient().getSettingValue("SSO.OAuth.key.name");
                    if(keyName != null && !keyName.isEmpty()){
                        showSpinner();
                        DeviceSetup.fetchUserData(url, keyName, usingOpenId, AppSession.getCurrentPayload().getDevice().getEssenzaUniqueId(), userDataHandler);
                    }

                }
            }
        });

        // configure the WebView
        systemWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Appends the app marker and version to the default user agent, e.g. "<default UA>
        // CyreTraApp/3.2", so the user agent stays recognisable to web content.
        systemWebView.getSettings().setUserAgentString(String.format("%s CyreTraApp/%s", systemWebView.getSettings().getUserAgentString(), AppVersions.getVersionName(getActivity())));

        // figure out the main JS file, and start up the web view
        cordovaWebView.loadUrl(String.format(
                "file:///%s/%s",
                ModuleManager.getModuleDirectory(getPartnerClientModule().getModuleID()),
                getPartnerClientModule().getManifestObject().getMain()
        ));

        return cordovaWebView;
    }

    private void showWebView() {
        // show the web view to the user
        loadingSpinner.setVisibility(View.GONE);
        webViewContainer.setVisibility(View.VISIBLE);
    }

    private void showSpinner() {
        loadingSpinner.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(View.GONE);
    }

    private void initWebView() {
        Logger.debug("Essenza.CordovaModuleFragment", "In initWebView: module manifest 'main file': " + getPartnerClientModule().getManifestObject().getMain());

        // initialize the cordova WebView

        // first, try to get a cached WebView
        if(shouldCacheWebView()) {
            // On a cache hit the content is already loaded, so the page-load path does not run
            // again; the spinner is hidden here only if the registry already marks the module as
            // loaded.
            webView = ModuleRegistry.getCachedWebView(getPartnerClientModule().getID());
        }

        // if there wasn't one cached...
        if(webView == null) {
            Logger.debug("Essenza.CordovaModuleFragment", "webView is null, getting a new one.");

            // create a new WebView
            webView = createWebView();
        } else {
            // else, use the existing, cached, WebView

            Logger.debug("Essenza.CordovaModuleFragment", "webView found in RAM, using it");

            // A cached WebView whose module has not reported ready keeps the spinner up until
            // onModuleReady.
            if(ModuleRegistry.getState(getPartnerClientModule().getID()).isLoaded()) {
                // only show the webview if it is already finished loading the content
                showWebView();

            }
        }

        // get the WebView
        SystemWebView systemWebView = (SystemWebView) webView.getEngine().getView();


        // setup the WebView for our activity
        // first, remove the webView from its parent
        if(systemWebView.getParent() != null) {
            ((ViewGroup) systemWebView.getParent()).removeAllViews();
        }

        // attach the webview to the placeholder that was inflated via
        // the onCreateView method.
        webViewContainer.addView(systemWebView);

        // if pinch zoom is allowed for this module, then let's turn it on
        if(getPartnerClientModule() != null && getPartnerClientModule().isAllowPinchZoom()) {
            WebSettings webSettings = systemWebView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(true);
        }

        // give the webView control over 'keyDown' events and
        // other related events
        systemWebView.requestFocus();
        // pass the module ID to the Essenza Cordova plugin
        EssenzaCordovaPlugin plugin = (EssenzaCordovaPlugin) webView.getPluginManager().getPlugin("Essenza");
        // The "Essenza" plugin is assumed to be registered; if it is not, this line throws a
        // NullPointerException.
        plugin.setPartnerClientModuleId(getPartnerClientModule().getID());

        // pass the back button events from the machine to
        // our webView
        systemWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so each back press acts once. Back goes to the
                // activity only when there is no WebView history left; otherwise the WebView
                // navigates back itself.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // If we are at the beginning of the webView history when we receive a back button
                        // press event, then let the activity handle that back button event.
                        if (!webView.canGoBack()) {
                            Logger.debug("Essenza.CordovaModuleFragment", "Back button pressed. Start of webView history, passing the back button event to the activity.");
                            getActivity().onBackPressed();
                            return true; // don't let the webView handle the back button event; we handled it.
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Enables debugging of web contents (HTML / CSS / JavaScript)
     * loaded into any WebViews of this application when the
     * WebView debugging flag is set.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableDebugging() {
        if(debugWebViewEnabled) {
            // note that this method is static, so it only needs to be called
            // once at the beginning of the application life cycle
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Each stage of the engine and view chain may be missing after release or before init, so any
     * null turns this into a no-op.
     */
    private void setWebViewPaused(boolean paused) {
        if(webView == null) {
            return;
        }

        if(webView.getEngine() == null) {
            return;
        }

        if(webView.getEngine().getView() == null) {
            return;
        }

        if(paused) {
            SystemWebView systemWebView = ((SystemWebView) webView.getEngine().getView());
            systemWebView.onPause();
        } else {
            SystemWebView systemWebView = ((SystemWebView) webView.getEngine().getView());
            systemWebView.onResume();
        }
    }

    private void releaseWebView() {
        // The WebView is cached only when the module has finished loading and caching was asked
        // for. Otherwise any earlier cached entry is dropped, so a half-loaded WebView is never
        // reused.
        boolean isWebViewCached = ModuleRegistry.getState(getPartnerClientModule().getID()).isLoaded();

        // verify that we have a webview and the module indicated that it wanted to cache it
        if(webView != null && isWebViewCached && shouldCacheWebView()) {
            // we were asked to cache this WebView, so let's do that
            ModuleRegistry.cacheWebView(getPartnerClientModule().getID(), webView);
        } else {
            // cached webview is not allowed, release it from our cache
            ModuleRegistry.removeCachedWebView(getPartnerClientModule().getID());
        }

        // clean up this fragment's references to it.
        webView = null;

        if(webViewContainer != null) {
            webViewContainer.removeAllViews();
        }
    }

    /* Lifecycle */

    @Override
    public void onPause() {
        super.onPause();

        // pause the cordova web view and WebKit if they exist
        if(webView != null) {
            webView.handlePause(true);
            setWebViewPaused(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // only return to the webview if the payload is ready
        if(!getEssenzaApplication().isReady()) {
            // but not ready
            Logger.debug("Essenza.CordovaModuleFragment", "In onResume but payload is not ready yet. Only showing the spinner and waiting for the onReady.");

            showSpinner();

            return;
        }

        // The WebView is resumed even while its module is loading, so its scripts can report
        // ready; until then it stays behind the spinner.
        if(webView != null) {
            // resume the cordova web view and WebKit
            webView.handleResume(true);
            setWebViewPaused(false);
        }
        if(webView == null || !ModuleRegistry.getState(getPartnerClientModule().getID()).isLoaded()) {

            showSpinner();
        }
    }

    public void closeModule() {
        InputMethodHelper.hideKeyboard(getActivity());

        // The WebView and its plugins are destroyed here, since onDestroy finds the field
        // cleared. Clearing it before releaseWebView runs makes releaseWebView take the
        // remove-from-cache branch, so this WebView is never cached.
        if(webView != null) {
            webView.handleDestroy();
        }
        webView = null;
        ModuleRegistry.removeCachedWebView(getPartnerClientModule().getID());

        releaseWebView();
    }

    /* Getters & Setters */

    public PartnerClientModule getPartnerClientModule() {

        // Loaded lazily from the id in the arguments and kept for the fragment's life; it is null
        // if the partner client has no module with that id.
        if(partnerClientModule == null) {
            // fetch the module details for the module that we just loaded
            int partnerClientModuleId = getArguments().getInt("PartnerClientModuleId");
            partnerClientModule = AppSession.getCurrentPayload().getPartnerClient().getPartnerClientModuleById(partnerClientModuleId);
        }

        return(partnerClientModule);
    }

    /* Public Methods */

    public void onModuleReady(boolean shouldDelayHidingLoading) {
        Logger.debug("Essenza.CordovaModuleFragment", String.format("in onModuleReady, hiding loading and showing the webview. PCMID: %s", getPartnerClientModule().getID()));

        ModuleState moduleState = ModuleRegistry.getState(getPartnerClientModule().getID());
        moduleState.setLoaded(true);

        // now that this module is finished loading, cache the webview
        if(shouldCacheWebView()) {
            ModuleRegistry.cacheWebView(getPartnerClientModule().getID(), webView);
        }

        moduleState.setHidingDelayed(shouldDelayHidingLoading);
        if(!shouldDelayHidingLoading){
            showWebView();
        }else{
            Logger.info("Essenza.CordovaModuleFragment", "Delaying hiding the spinner");
        }
    }

    public void onPayloadAndFilesReady() {
        // The WebView field is the guard that stops initWebView from running a second time, for
        // example after onCreateView has already built it.
        if(webView != null) {
            // we've already initialized the webview, so we don't need to do that stuff
            // again
            Logger.debug("Essenza.CordovaModuleFragment", "in onPayloadAndFilesReady, not calling initWebView because the webview is already initialized.");
            return;
        }

        Logger.debug("Essenza.CordovaModuleFragment", "in onPayloadAndFilesReady, about to call initWebView now that we have a payload.");

        // now that the payload is ready, initialize the webview
        initWebView();
    }

    public void evaluateJavascript(String javascript) {
        // The check ignores case, so "JavaScript:" is kept as it is, while "alert(1)" becomes
        // "javascript:alert(1)". This throws if it is called after the WebView is released.
        if(!javascript.toLowerCase().startsWith("javascript:")) {
            javascript = String.format("javascript:%s", javascript);
        }
        Logger.debug("Essenza.CordovaModuleFragment", String.format("Sending javascript to the webview: %s", javascript));
        webView.loadUrl(javascript);
    }

    public void setLoading(boolean isLoading) {
        if(isLoading) {
            showSpinner();
        } else {
            showWebView();
        }
    }

    public void setSsoParams(String url, String type){
        this.ssoType = type;
        this.ssoUrl = url;

    }

    /* Lifecycle Methods */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the fragment layout, which includes our WebView within it
        View v = inflater.inflate(
                R.layout.fragment_cordova_module,
                container,
                false
        );

        // okay, now that the fragment layout is inflated, let's fill in our WebView with the app content
        webViewContainer = (FrameLayout) v.findViewById(R.id.moduleWebViewPlaceholder);
        loadingSpinner = (ProgressBar) v.findViewById(R.id.module_loading);
        loadingSpinner.getIndeterminateDrawable().setColorFilter(HomeTileColors.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        if(getEssenzaApplication().isReady()) {
            // do some one-time stuff
            getEssenzaApplication().setUserData("ES.CDVPlugin.version", "6");

            // and the webView

            initWebView();

        } else {
            // keep showing the loading spinner and wait

            Logger.debug("Essenza.CordovaModuleFragment", "In onCreateView but payload is not ready yet. Only showing the spinner and waiting for the onReady.");

            showSpinner();
        }


        return v;
    }

    @Override
    public void onDestroy() {
        Logger.debug("Essenza.CordovaModuleFragment", "onDestroy()");
        super.onDestroy();

        // set ourselves up for garbage collection, :)
        if(webView != null) {
            // Fires Cordova's destroy channel before the page is blanked, so module scripts can
            // clean up. Since the WebView is destroyed first, releaseWebView then finds it null
            // and removes it from the cache.
            webView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
            webView.loadUrl("about:blank");
            webView.handleDestroy();
        }

        releaseWebView();
    }


    /* Helper Methods */

    private EssenzaApplication getEssenzaApplication() {
        return (EssenzaApplication) getActivity().getApplication();
    }

    private SystemWebViewEngine createEngine() {
        return new SystemWebViewEngine(getActivity(), CordovaPluginManager.getInstance().getPreferences());
    }

    /* Static Getters & Setters */

    public static boolean isWebViewDebuggingEnabled() {
        return(CordovaModuleFragment.debugWebViewEnabled);
    }

    public static void setWebViewDebuggingEnabled(boolean debugWebViewEnabled) {
        CordovaModuleFragment.debugWebViewEnabled = debugWebViewEnabled;
    }

    private boolean shouldCacheWebView() {
        return getArguments().getBoolean("ShouldCacheWebView");
    }

}
