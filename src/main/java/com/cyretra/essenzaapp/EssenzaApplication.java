/*
 * Runs the app-wide startup and the persisted user and download state for the app. onCreate
 * initializes logging, preferences, the session, modules, a Volley queue and a notification
 * channel, and registers for EventBus events. startUpdate loads the saved user, asset versions and
 * visited ids in the background. Once that state is loaded and the session is active, it applies
 * the device roles and starts one FilesDownloadUtility run. Download listeners persist progress
 * and call refreshReadiness, which recomputes the shared downloading and moduleLoadStarted flags
 * before the ready callbacks from setCallbacks are invoked. saveState does nothing until loadState
 * has set stateLoaded.
 */
package com.cyretra.essenzaapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.location.GeofenceManager;
import com.google.gson.reflect.TypeToken;

import app.download.DownloadParams;
import app.download.FilesDownloadUtility;
import app.download.HomeTileColors;
import app.download.CrashLogger;
import util.JsonUtils;
import app.download.Logger;
import app.download.PreferenceStore;
import notification.NotificationHelper;

import session.ModuleManager;
import session.AppSession;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;
import events.SessionReadyEvent;
import callbacks.ReadyCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import results.Result;
import modulestate.ModuleLoadedEvent;
import de.greenrobot.event.EventBus;

import org.hope.mobileup.R;

import base.BaseApplication;

public class EssenzaApplication extends BaseApplication {
    /**
     * Told of module readiness and, through handleDownloadError, of download failures;
     * assetsReadyCallback below only ever receives onReady from this class.
     */
    private ReadyCallback moduleReadyCallback;
    private ReadyCallback assetsReadyCallback;

    /**
     * Drives isReady(): set true by startUpdate before any state loads, recomputed by
     * refreshReadiness, and cleared by handleDownloadError and cleanUp.
     */
    private boolean downloading;
    /**
     * Only ever set to true here, so the work in startUpdate runs at most once per process.
     */
    private boolean updateStarted;
    /**
     * Replaces both callbacks at once; passing null for either silences that notification, since
     * the notify methods check for null.
     */
    public void setCallbacks(ReadyCallback moduleReadyCallback, ReadyCallback assetsReadyCallback) {
        this.moduleReadyCallback = moduleReadyCallback;
        this.assetsReadyCallback = assetsReadyCallback;
    }
    private void notifyModulesReady() {
        if (moduleReadyCallback != null) moduleReadyCallback.onReady();
    }
    private void notifyAssetsReady() {
        if (assetsReadyCallback != null) assetsReadyCallback.onReady();
    }
    /**
     * Created in onCreate; cancelAll(this) later cancels only requests tagged with this
     * application object.
     */
    private RequestQueue downloadManager;

    @Override
    public void onCreate(){
        super.onCreate();

        CrashLogger.initCrashReporting(this);

        // Logger and PreferenceStore are initialized before the first debug log and before
        // anything that reads preferences; loadState depends on PreferenceStore.
        Logger.init(this);
        PreferenceStore.init(this);


        Logger.debug("EssenzaApplication", "STARTING EssenzaApplication.");

        HomeTileColors.init(this);

        // Receives the onEventMainThread(...) events below
        EventBus.getDefault().register(this);

        AppSession.init(this);
        downloadManager = Volley.newRequestQueue(this);
        ModuleManager.init(this);
        NotificationHelper.init(this);

        createNotificationChannel();
    }

    /**
     * Set only at the end of loadState; it gates saveState, startIfReady and areAllAssetsReady.
     */
    private boolean stateLoaded;

    /**
     * Delivered on the main thread by EventBus. If state is not loaded yet this does nothing, and
     * loadStateAsync's completion retries.
     */
    public void onEventMainThread(final SessionReadyEvent event) {
        startIfReady();
    }

    /**
     * Reached from both SessionReadyEvent and loadStateAsync, in either order. Whichever arrives
     * second finds both conditions true, and loadModules ignores a repeat call.
     */
    private void startIfReady() {
        if (this.stateLoaded && AppSession.isSessionActive()) {
            applyDeviceRoles();
            loadModules();
        }
    }
    @Override
    public void onTerminate(){
        Logger.debug("EssenzaApplication", "TERMINATING EssenzaApplication.");
        cleanUp();
        super.onTerminate();
    }


    /**
     * Maps asset id to downloaded version. It is null until loadState, then shared with the
     * downloader, which reads it in background tasks while listeners write to it.
     */
    private ConcurrentHashMap<Integer, Integer> assetVersions;
    /**
     * Null until loadState runs, so getVisitedPcmIds returns null and addVisitedPcmId cannot be
     * used before then.
     */
    private Set<Integer> visitedPcmIds;

    private User user;
    /**
     * Set by loadModules and cleared on a download error or when refreshReadiness finds everything
     * downloaded, which lets a later startIfReady start a new run.
     */
    private boolean moduleLoadStarted;
    /**
     * Handle returned by FilesDownloadUtility.start; ModuleFileDownloadListener uses it to process
     * each finished module file.
     */
    private FilesDownloadUtility moduleLoader;


    private void refreshReadiness(final Runnable callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (AppSession.isInitializing()) {
                    downloading = false;
                    return null;
                } else if (stateLoaded && AppSession.isSessionActive() && AppSession.getCurrentPayload().getPartnerClient() != null && ModuleManager.isReady() && AppSession.getCurrentPayload().getPartnerClient().areAllAssetsDownloaded(assetVersions)) {
                    downloading = false;
                    moduleLoadStarted = false;
                    return null;
                }

                downloading = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) {
                    callback.run();
                }
            }
        }.execute();

    }
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID", "Default", importance);
            String description = "All notifications for this app come in through this channel";
            channel.setDescription(description);
            // Read once when the channel is built; a missing or empty preference leaves the
            // channel's default sound.
            String strRingtonePreference = PreferenceManager.getDefaultSharedPreferences(this).getString(this.getString(R.string.pref_notificationRingtone), null);
            if(strRingtonePreference != null && !strRingtonePreference.isEmpty()) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(Uri.parse(strRingtonePreference), audioAttributes);
            }
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    private void loadModules() {
        // Guards against a second FilesDownloadUtility while one is running. SessionReadyEvent and the
        // loadStateAsync() completion can both get here.
        if (moduleLoadStarted) {
            return;
        }

        moduleLoadStarted = true;

        ModuleFileDownloadListener moduleListener = new ModuleFileDownloadListener();
        AssetDownloadListener assetDownloadListener = new AssetDownloadListener();

        // Each download listener object is passed twice because it implements both Volley's
        // Response.Listener and ErrorListener; assetVersions is the same live map this class
        // updates.
        moduleLoader = FilesDownloadUtility.start(new DownloadParams(this.downloadManager, this, moduleListener, moduleListener, assetDownloadListener, assetDownloadListener, new ModuleReadyListener(), this.assetVersions, new AssetsReadyListener()));
    }

    /**
     * onReady refreshes the downloading flag before notifying, so a caller that checks isReady()
     * inside the callback sees the recomputed value. Errors are only logged and reported to crash
     * logging; the registered callbacks are not told.
     */
    private class ModuleReadyListener implements ReadyCallback {

        @Override
        public void onError(String message, Throwable cause) {
            Logger.error("ModuleReadyListener", String.format("Error in onReady. Message: %s", message), cause);
            CrashLogger.logMessage("Error in ModuleReadyListener");
        }

        @Override
        public void onReady() {
            refreshReadiness(new Runnable() {
                @Override
                public void run() {
                    notifyModulesReady();
                }
            });
        }
    }

    /**
     * Same pattern as ModuleReadyListener, but it notifies the assets callback.
     */
    private class AssetsReadyListener implements ReadyCallback {

        @Override
        public void onError(String message, Throwable cause) {
            Logger.error("AssetsReadyListener", String.format("Error in onReady. Message: %s", message), cause);
            CrashLogger.logMessage("Error in AssetsReadyListener");
        }

        @Override
        public void onReady() {
            refreshReadiness(new Runnable() {
                @Override
                public void run() {
                    notifyAssetsReady();
                }
            });
        }
    }

    private class ModuleFileDownloadListener implements Response.Listener<PartnerClientModule>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.error("ModuleFileDownloadRequestListener", "Error downloading module files. Message: " + error.getMessage(), error.getCause());
            CrashLogger.logMessage("Error downloading module files.");
            // Any single module failure cancels the whole queue through handleDownloadError.
            handleDownloadFailure(error);
        }

        @Override
        public void onResponse(final PartnerClientModule module) {
            // Unpacking and recording the module happen in doInBackground, off the main thread;
            // notification and error handling happen afterwards on the main thread.
            new AsyncTask<Void, Void, Result>() {

                @Override
                protected Result doInBackground(Void... params) {
                    Logger.info("EssenzaApplication", String.format("Finished downloading module zip file: %s for module id: %s", module.getPackageName(), module.getModuleID()));

                    final Result result = moduleLoader.processModuleFileDownloadComplete(module);

                    if (!result.isSuccess()) {
                        String msg = String.format("Error in processModuleFileDownloadComplete. Message: %s", result.getMessage());
                        Logger.error("EssenzaApplication", msg, result.getCause());
                        CrashLogger.logMessage(msg);
                    } else {
                        Logger.info("ModuleFileDownloadRequestListener", String.format("Module is runnable, saving state and calling onModuleReady(). Name: %s, PCMID: %s, MID: %s",
                                module.getName(),
                                module.getID(),
                                module.getModuleID())
                        );
                        // The version is recorded only after processing succeeds, so a module that
                        // fails processing keeps its previously recorded version.
                        ModuleManager.setModuleVersion(module.getModuleID(), module.getVersion());
                        saveState();
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Result result) {
                    // Readiness is recomputed before either branch, so isReady() is current when
                    // the error callback or notifyModulesReady runs.
                    refreshReadiness(new Runnable() {
                        @Override
                        public void run() {
                            if (!result.isSuccess()) {
                                handleDownloadError(result.getMessage(), result.getCause());
                            } else {
                                notifyModulesReady();
                            }
                        }
                    });
                }
            }.execute();
        }
    }

    private class AssetDownloadListener implements Response.Listener<Asset>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.error("AssetFileDownloadRequestListener", "Error downloading asset file. Message: " + error.getMessage(), error.getCause());
            CrashLogger.logMessage("Error downloading asset file");
            handleDownloadFailure(error);
        }

        @Override
        public void onResponse(Asset asset) {
            // Recorded before the readiness check below, so areAllAssetsDownloaded sees this
            // asset. loadModules runs only after state is loaded, so the map is non-null here and
            // saveState writes it.
            assetVersions.put(asset.getID(), asset.getVersion());
            saveState();

            // Unlike modules, which notify per module, assets notify only once every asset is
            // present. With three assets, the first two responses notify nothing and the third
            // calls notifyAssetsReady.
            refreshReadiness(new Runnable() {
                @Override
                public void run() {
                    if (AppSession.getCurrentPayload() != null && AppSession.getCurrentPayload().getPartnerClient() != null
                            && AppSession.getCurrentPayload().getPartnerClient().areAllAssetsDownloaded(assetVersions)) {
                        notifyAssetsReady();
                    }
                }
            });
        }
    }

    private void handleDownloadFailure(VolleyError error) {
        handleDownloadError(error.getMessage(), error.getCause());
    }

    /**
     * Only moduleReadyCallback receives onError. Cancelling by this tag and clearing both flags
     * lets a later startIfReady begin a new download run.
     */
    private void handleDownloadError(String message, Throwable throwable) {
        Logger.error("EssenzaApplication", String.format("Error downloading file! Cancelling queue! Error: %s", message), throwable);

        if (this.moduleReadyCallback != null) {
            this.moduleReadyCallback.onError(message, throwable);
        }

        this.downloadManager.cancelAll(this);
        this.downloading = false;
        this.moduleLoadStarted = false;
    }

    public void resetUser() {
        this.user = User.getDefaultUser();
    }

    /**
     * Before startUpdate, downloading is still false, so this returns true as soon as the session
     * is active.
     */
    public boolean isReady() {
        return AppSession.isSessionActive() && !this.downloading;
    }

    /**
     * stateLoaded is checked first, so assetVersions is non-null by the time it reaches
     * areAllAssetsDownloaded through the short-circuit &&.
     */
    public boolean areAllAssetsReady() {
        return this.stateLoaded && AppSession.isSessionActive() && AppSession.getCurrentPayload().getPartnerClient() != null && AppSession.getCurrentPayload().getPartnerClient().areAllAssetsDownloaded(assetVersions);
    }

    /**
     * Returns the live set rather than a copy, so callers see later additions.
     */
    public final Set<Integer> getVisitedPcmIds() {
        return visitedPcmIds;
    }

    /**
     * Adding an id that is already present leaves the set unchanged but still writes all state.
     */
    public void addVisitedPcmId(Integer pcmId) {
        this.visitedPcmIds.add(pcmId);
        saveState();
    }

    /**
     * Writes the same three keys that loadState reads, then saves ModuleManager. Because commit is
     * synchronous, calling this on the main thread blocks on disk I/O.
     */
    private void saveState() {
        // Until loadState has run, the fields hold defaults that would overwrite the saved state.
        if (!stateLoaded) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // getCurrentUser() makes sure a default user is written rather than null.
        editor.putString("User_Key", JsonUtils.toJson(this.getCurrentUser()));
        editor.putString("Asset_Versions_Key", JsonUtils.toJson(this.assetVersions));
        editor.putString("Visited_PCMIDS_Key", JsonUtils.toJson(this.visitedPcmIds));

        //commit the edits synchronously to guarantee edits are saved before Java exits.
        editor.commit();

        ModuleManager.save();
    }

    /**
     * A missing user stays null here; getCurrentUser substitutes the default later. The visited
     * ids are stored as a HashSet and copied into a concurrent set so they can be added to from
     * any thread.
     */
    private void loadState() {
        this.user = PreferenceStore.get("User_Key", new TypeToken<User>() {
        });
        if (user != null) user.ensureRoleListPopulated();
        this.assetVersions = PreferenceStore.get("Asset_Versions_Key", new TypeToken<ConcurrentHashMap<Integer, Integer>>() {
        });
        Set<Integer> oldVisited = PreferenceStore.get("Visited_PCMIDS_Key", new TypeToken<HashSet<Integer>>() {
        });

        this.visitedPcmIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
        if (oldVisited != null && oldVisited.size() > 0) {
            this.visitedPcmIds.addAll(oldVisited);
        }

        if (this.assetVersions == null) {
            this.assetVersions = new ConcurrentHashMap<Integer, Integer>();
        }

        if (this.visitedPcmIds == null) {
            this.visitedPcmIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
        }

        // Set only after every field is populated, so saveState and startIfReady never act on
        // half-loaded fields.
        this.stateLoaded = true;
    }

    /**
     * Loads from preferences in the background, then calls startIfReady on the main thread, which
     * is one of its two triggers.
     */
    private void loadStateAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadState();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                startIfReady();
            }
        }.execute();
    }

    /**
     * State is saved before the session is shut down and callbacks are cleared. The queue is
     * stopped and then its requests tagged with this object are cancelled.
     */
    private void cleanUp() {
        saveState();
        clearCallbacks();

        AppSession.shutdown();
        GeofenceManager.disconnectClient();
        NotificationHelper.reset();

        this.downloadManager.stop();
        this.downloadManager.cancelAll(this);

        this.downloading = false;
    }

    public void clearCallbacks() {
        this.moduleReadyCallback = null;
        this.assetsReadyCallback = null;
    }

    /**
     * Never returns null. It creates and keeps a default user lazily. Not named getUser, which
     * the platform's Context declares.
     */
    public User getCurrentUser() {
        if (this.user == null) {
            this.user = User.getDefaultUser();
        }

        return this.user;
    }

    /**
     * If downloading is already true, this returns without setting updateStarted, so a later call
     * can still start. Setting downloading first keeps isReady() false until refreshReadiness
     * recomputes it.
     */
    public void startUpdate() {
        if (this.updateStarted) {
            return;
        }


        if (this.downloading) {
            return;
        }

        this.downloading = true;
        this.updateStarted = true;
        loadStateAsync();
    }

    /**
     * The user is reset to the default first, so setUserData writes a null SSO entry on the new
     * default user and saves it. Cookie removal finishes asynchronously and only logs its result;
     * callback goes to AppSession.logoutSession.
     */
    public void logout(final Runnable callback) {
        this.user = User.getDefaultUser();
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                Logger.info("EssenzaApplication", "Cookie removed: " + value);
            }
        });
        this.setUserData("SSO.Access.Info", null);
        AppSession.logoutSession(callback);
    }

    /**
     * Each user setter persists all state and then updates the crash keys from the user field,
     * which getCurrentUser has just ensured is non-null.
     */
    public void setUserName(String userName) {
        User user = this.getCurrentUser();
        user.setName(userName);
        saveState();
        saveUser();
    }

    public void setUserId(String userId) {
        User user = this.getCurrentUser();
        user.setId(userId);
        saveState();
        saveUser();
    }

    public void setUserData(String key, String value) {
        User user = this.getCurrentUser();
        user.setData(key, value);
        saveState();
        saveUser();
    }

    /**
     * Single-role helpers always take the server path (skip flag false) with no completion
     * callback.
     */
    public void addRole(String roleName) {
        this.changeUserRoles(Arrays.asList(roleName), null, false, null);
    }

    public void removeRole(String roleName) {
        this.changeUserRoles(null, Arrays.asList(roleName), false, null);
    }

    /**
     * With skipUpdatingServerRoles, roles change locally, are saved, and runnable runs
     * synchronously. Otherwise the change and runnable go to AppSession.updateRoles, and the local
     * user is not touched here.
     */
    public void changeUserRoles(List<String> addRoleNames, List<String> removeRoleNames, boolean skipUpdatingServerRoles, Runnable runnable) {
        if (skipUpdatingServerRoles) {
            Logger.info("EssenzaApplication", "skipUpdatingServerRoles is true, setting roles locally but not contacting the server.");
            this.getCurrentUser().addRemoveUserRoles(addRoleNames, removeRoleNames);
            saveState();
            if (runnable != null) runnable.run();
        } else {
            AppSession.updateRoles(addRoleNames, removeRoleNames, runnable);
        }
    }

    private void saveUser() {
        CrashLogger.setUserCrashKeys(this.user);
    }

    /**
     * Keeps the user's roles in step with the device after each module load, but only while a
     * session is active.
     */
    public void onEventMainThread(final ModuleLoadedEvent event) {
        if (!AppSession.isSessionActive()) {
            Logger.warn("EssenzaApplication", "Payload is not ready in DeviceRefreshedEvent, can not set roles from device.");
            return;
        }
        applyDeviceRoles();
    }

    /**
     * Assumes the current payload and its device are present; startIfReady and the
     * ModuleLoadedEvent handler call this only when the session is active.
     */
    private void applyDeviceRoles() {
        this.getCurrentUser().setRoleList(AppSession.getCurrentPayload().getDevice().getRolesArray());
        saveState();
        saveUser();
    }
}
