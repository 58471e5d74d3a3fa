package session;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.cyretra.essenzaapp.data.models.core.Device;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download.FilesDownloadUtility;
import app.download.Logger;
import app.download.PreferenceStore;
import de.greenrobot.event.EventBus;
import events.PayloadErrorEvent;
import events.SandboxLoginErrorEvent;
import events.SandboxStateEvent;
import events.SessionReadyEvent;
import modulestate.MenuRefreshEvent;
import modulestate.ModuleLoadedEvent;
import requests.ApiRequest;

/**
 * The app's session with its API: the payload bundled with the app, the current payload loaded
 * from the API, and this device's state there. Answers and events arrive on the main thread.
 */
public class AppSession {
    private static final String TAG = "Essenza.AppSession";
    private static final String EUID_KEY = "Essenza_Unique_Id_Key";
    private static final String INITIAL_PAYLOAD_ASSET = "initial_payload.json";

    private static Context context;
    private static RequestQueue requestQueue;
    private static MobileAppPayload initialPayload;
    private static MobileAppPayload currentPayload;

    private static boolean initializing;
    private static boolean active;
    private static boolean refreshNeeded;
    private static boolean refreshingDevice;

    /**
     * Starts the session of a new application: no payload is loaded yet and the API is not
     * called; the payload bundled in the app's assets is read.
     */
    public static void init(Context applicationContext) {
        // Every flag is reset, so a new application starts with no session, no payload and no
        // refresh running.
        context = applicationContext;
        currentPayload = null;
        initializing = false;
        active = false;
        refreshNeeded = false;
        refreshingDevice = false;
        requestQueue = Volley.newRequestQueue(context);
        // Without the bundled asset the app cannot start, so an IOException becomes an
        // IllegalStateException.
        try (Reader reader = new InputStreamReader(context.getAssets().open(INITIAL_PAYLOAD_ASSET), StandardCharsets.UTF_8)) {
            initialPayload = new Gson().fromJson(reader, MobileAppPayload.class);
        } catch (IOException e) {
            throw new IllegalStateException("The bundled initial payload is missing", e);
        }
    }

    /**
     * Loads the payload from the API unless a load is under way. Success posts SessionReadyEvent,
     * and SandboxStateEvent when the sandbox mode changed; failure posts PayloadErrorEvent.
     */
    public static void initialize() {
        // A call during a load sends nothing; its caller receives the running load's
        // SessionReadyEvent or PayloadErrorEvent.
        if (initializing) {
            return;
        }
        initializing = true;
        // Read before the request so the old payload's sandbox mode can be compared with the
        // answer's. With no payload loaded it is false.
        final boolean wasSandbox = isSandboxMode();
        final String euid = getEuid();

        // Before the first load there is no euid, so an empty one is sent and the answer's device
        // supplies it.
        requestQueue.add(new ApiRequest<>(Request.Method.GET, "payload?euid=" + Uri.encode(euid == null ? "" : euid), null,
                MobileAppPayload.class, new Response.Listener<MobileAppPayload>() {
            @Override
            public void onResponse(MobileAppPayload payload) {
                currentPayload = payload;
                // Stored before the events are posted, so listeners that call getEuid see the new
                // id.
                PreferenceStore.putString(EUID_KEY, payload.getDevice().getEssenzaUniqueId());
                initializing = false;
                active = true;
                refreshNeeded = false;
                Logger.info(TAG, "Payload loaded for partner client " + payload.getPartnerClient().getID());

                // Posted after every field is set, so listeners of both events see the new payload
                // in place.
                EventBus.getDefault().post(new SessionReadyEvent());
                if (wasSandbox != payload.isSandbox()) {
                    EventBus.getDefault().post(new SandboxStateEvent());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the guard is cleared; active and the previous payload stay as they were.
                initializing = false;
                EventBus.getDefault().post(new PayloadErrorEvent("Could not load the payload: " + error, error));
            }
        }));
    }

    /**
     * Drops the current payload; the load that initialize started brings the new one.
     */
    public static void resetPayload() {
        // Sends nothing and leaves initializing alone.
        currentPayload = null;
        active = false;
    }

    /**
     * Marks the payload out of date and loads it again.
     */
    public static void invalidatePayload() {
        // active stays false until the load succeeds, so onResumeSession skips meanwhile. If a
        // load is already running, that load's answer clears refreshNeeded.
        refreshNeeded = true;
        active = false;
        initialize();
    }

    /**
     * Refreshes the device (roles, unread notifications) when the app comes back; the menu shows
     * a spinner meanwhile, and ModuleLoadedEvent tells that the device changed.
     */
    public static void onResumeSession() {
        // Nothing is asked before a payload has loaded, and only one device refresh runs at a
        // time.
        if (!active || refreshingDevice) {
            return;
        }
        setRefreshingDevice(true);
        // active is set only after the answer's euid has been stored.
        requestQueue.add(new ApiRequest<>(Request.Method.GET, "device?euid=" + Uri.encode(getEuid()), null, Device.class,
                new Response.Listener<Device>() {
                    @Override
                    public void onResponse(Device device) {
                        setRefreshingDevice(false);
                        onDeviceChanged(device);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setRefreshingDevice(false);
                        Logger.error(TAG, "Could not refresh the device", error);
                    }
                }));
    }

    private static void setRefreshingDevice(boolean refreshing) {
        // Each change posts MenuRefreshEvent so the menu shows or hides its spinner.
        refreshingDevice = refreshing;
        EventBus.getDefault().post(new MenuRefreshEvent());
    }

    private static void onDeviceChanged(Device device) {
        // Without a loaded payload the device is dropped, but ModuleLoadedEvent is still posted.
        if (currentPayload != null) {
            currentPayload.setDevice(device);
        }
        EventBus.getDefault().post(new ModuleLoadedEvent());
    }

    /**
     * Changes the device's roles at the API; the payload is then loaded again. The runnable runs
     * once the API has answered, whatever the answer.
     */
    public static void updateRoles(List<String> addRoleNames, List<String> removeRoleNames, final Runnable runnable) {
        Map<String, Object> body = deviceBody();
        body.put("add", addRoleNames);
        body.put("remove", removeRoleNames);
        // The caller's runnable is also the error path, so it runs once either way; only success
        // reloads the payload.
        sendDeviceChange("device/roles", body, new Runnable() {
            @Override
            public void run() {
                // The reload starts first, so the caller's runnable sees isInitializing true and
                // isSessionActive false.
                invalidatePayload();
                if (runnable != null) {
                    runnable.run();
                }
            }
        }, runnable);
    }

    /**
     * Logs the device out at the API, which gives it back the roles of an unknown user. The
     * callback, which may be null, runs once the API has answered.
     */
    public static void logoutSession(Runnable callback) {
        // One callback for both outcomes; only the device is replaced, the payload is not
        // reloaded.
        sendDeviceChange("device/logout", deviceBody(), callback, callback);
    }

    /**
     * Leaves the sandbox: the client-specific files are deleted, the API takes the device out of
     * sandbox mode and the payload is loaded again. Failure posts SandboxLoginErrorEvent.
     */
    public static void logoutSandbox() {
        // The sandbox request is sent only after the client-specific files are deleted.
        FilesDownloadUtility.deleteClientSpecificFilesInBackground(context, new Runnable() {
            @Override
            public void run() {
                Map<String, Object> body = deviceBody();
                body.put("sandbox", false);
                requestQueue.add(new ApiRequest<>(Request.Method.POST, "device/sandbox", body, Device.class, new Response.Listener<Device>() {
                    @Override
                    public void onResponse(Device device) {
                        // The returned device is not stored; the reloaded payload brings it, with
                        // SandboxStateEvent if the mode changed.
                        invalidatePayload();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // By now the client-specific files are already deleted.
                        EventBus.getDefault().post(new SandboxLoginErrorEvent("Could not leave the sandbox: " + error, error));
                    }
                }));
            }
        });
    }

    private static Map<String, Object> deviceBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("euid", getEuid());
        return body;
    }

    /**
     * onError runs after a failure with nothing changed; either runnable may be null.
     */
    private static void sendDeviceChange(String path, Map<String, Object> body, final Runnable onChanged, final Runnable onError) {
        requestQueue.add(new ApiRequest<>(Request.Method.POST, path, body, Device.class, new Response.Listener<Device>() {
            @Override
            public void onResponse(Device device) {
                onDeviceChanged(device);
                if (onChanged != null) {
                    onChanged.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Could not change the device at " + path, error);
                if (onError != null) {
                    onError.run();
                }
            }
        }));
    }

    /**
     * Stops the API calls when the application ends.
     */
    public static void shutdown() {
        // init builds a new queue rather than restarting this one.
        requestQueue.stop();
        active = false;
        initializing = false;
    }

    public static MobileAppPayload getCurrentPayload() {
        return currentPayload;
    }

    public static MobileAppPayload getInitialPayload() {
        return initialPayload;
    }

    /**
     * The device's unique id at the API; null until a payload was loaded once.
     */
    public static String getEuid() {
        return PreferenceStore.getString(EUID_KEY);
    }

    public static boolean isPayloadReady() {
        return currentPayload != null;
    }

    public static boolean isSessionActive() {
        return active;
    }

    public static boolean isInitializing() {
        return initializing;
    }

    /**
     * False after resetPayload or invalidatePayload until the next load succeeds.
     */
    public static boolean isLoggedIn() {
        return active && currentPayload != null && currentPayload.getDevice() != null;
    }

    public static boolean isPayloadRefreshNeeded() {
        return refreshNeeded;
    }

    public static boolean isRefreshingDevice() {
        return refreshingDevice;
    }

    public static boolean isSandboxMode() {
        // False while no payload is loaded, whatever the last one said.
        return currentPayload != null && currentPayload.isSandbox();
    }
}
