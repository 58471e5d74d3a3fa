/*
 * A process-wide singleton fetches geofence definitions from the API, caches them in preferences,
 * and then uses a Google Play services client to register circular geofences, request periodic
 * location updates and subscribe to Eddystone beacon messages. setContext must run before
 * startGeofencing, because the permission checks, the preference lookup, the Volley queue and the
 * PendingIntents all use that context. Control runs startGeofencing → fetchGeofencesIfAllowed →
 * fetchGeofences; the response stores and caches the models, then calls connectClient.
 * connectClient either acts at once on an already connected client or connects and leaves the work
 * to onConnected. The shared list geofenceModels is split: beacon entries feed the Nearby message
 * filter and all other entries become geofences.
 */
package com.cyretra.essenzaapp.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.download.Logger;
import app.download.PreferenceStore;

import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import session.AppSession;


import requests.GeofencesDataRequest;
import requests.InformRegionEventRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.hope.mobileup.R;

/**
 * Passes itself to the client builder as both the connection callback and the failure listener, so
 * onConnected, onConnectionSuspended and onConnectionFailed receive the client's events.
 */
public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * volatile is needed by the double-checked locking in getInstance so that other threads never
     * see a partly built instance.
     */
    private static volatile GeofenceManager instance = null;
    /**
     * Null until setContext runs; isLocationClientReady calls context.getString, so
     * startGeofencing before setContext throws a NullPointerException.
     */
    private Context context;
    /**
     * Built once in connectClient and reused afterwards; disconnect checks for null because it may
     * be called before any client exists.
     */
    private GoogleApiClient apiClient;
    /**
     * Derived list, cleared and refilled by rebuildGeofences; buildGeofencingRequest and the add
     * callback in registerGeofences both read it.
     */
    private List<Geofence> geofences = new ArrayList<Geofence>();
    /**
     * Cached so that removeGeofences and addGeofences receive the same PendingIntent, letting a
     * removal clear what an earlier add registered.
     */
    private PendingIntent pendingIntent;
    /**
     * Null until a fetch response arrives or getGeofences loads the cache; rebuildGeofences does
     * nothing while it is null.
     */
    private List<GeofenceModel> geofenceModels = null;

    public static void setContext(Context context) {
        getInstance().context = context;
    }

    /**
     * Double-checked locking: the outer check skips the lock on the common path, and the inner
     * check stops two threads that both saw null from creating two instances.
     */
    private static GeofenceManager getInstance() {
        if (null == instance) {
            synchronized (GeofenceManager.class) {
                if (null == instance) {
                    instance = new GeofenceManager();
                }
            }
        }
        return instance;
    }

    public static void disconnectClient() {
        getInstance().disconnect();
    }

    private void disconnect() {
        // Nothing to disconnect before connectClient has built the client.
        if (apiClient != null) apiClient.disconnect();
    }

    public static void startGeofencing() {
        getInstance().fetchGeofencesIfAllowed();
    }

    /**
     * Fetches geofence data if location reporting is allowed.
     */
    private void fetchGeofencesIfAllowed() {
        if (!isLocationClientReady()) {
            return;
        }
        fetchGeofences();
    }

    /**
     * Rebuilds the geofence list from the models, using each model's id as the request id and its
     * shape's centre and radius as the circle, with enter and exit transitions and no expiry.
     */
    private void rebuildGeofences() {
        if (geofenceModels == null) {
            return;
        }
        geofences.clear();
        for(GeofenceModel geofenceModel: geofenceModels) {

            // Beacons are not circular regions; buildBeaconMessageFilter handles them through
            // Nearby instead.
            if (geofenceModel.isBeacon()) {
                continue;
            }
            geofences.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(geofenceModel.getiD()))
                    .setCircularRegion(geofenceModel.getGeofencesShapeData().getCenter().getLat(),
                            geofenceModel.getGeofencesShapeData().getCenter().getLng(),
                            geofenceModel.getGeofencesShapeData().getRadius().floatValue())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
        // Called even when the list ends up empty, so the removal step still clears geofences left
        // from an earlier registration.
        registerGeofences();
    }

    /**
     * Applies three gates in order: payload and offline GPS setting, user preference, runtime
     * permission. The || short-circuit means getAppSettings is only reached once isPayloadReady is
     * true.
     */
    private boolean isLocationClientReady() {
        // Do not proceed if payload is not ready
        if (!AppSession.isPayloadReady() || !AppSession.getCurrentPayload().getAppSettings().isAllowOfflineGPS()) {
            Logger.debug("EssenzaLocationProvider", "Payload isn't ready, or GPS isn't allowed - not going to set up the location api client.");
            return false;
        }
        // Check if the user indicated they have this app send locations to the api
        if (!PreferenceStore.getBoolean(context.getString(R.string.pref_sendLocationToApi), false)) {
            Logger.debug("EssenzaLocationProvider", "pref_sendLocationToApi is false or not set - not going to set up the location api client.");
            return false;
        }

        if (lacksLocationPermission(context)) {
            Logger.debug("EssenzaLocationProvider", "API 23 permissions not granted for location - not going to set up the location api client.");
            return false;
        }
        return true;
    }

    /**
     * Returns true only when both permissions are denied, so either one is enough; for example,
     * coarse granted with fine denied gives false.
     */
    public static boolean lacksLocationPermission(Context applicationContext) {
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Connects google play services api.
     */
    private void connectClient() {
        // Checked again because connectClient runs later, in the fetch response, when the settings
        // or permissions may have changed.
        if (!isLocationClientReady()) {
            return;
        }
        // onConnected does not fire again for a client that is already connected, so geofences and
        // beacons are refreshed directly; location updates are not re-requested on this path.
        if (apiClient != null && apiClient.isConnected()) {
            rebuildGeofences();
            subscribeBeacons();
            return;
        }
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context, this, this)
                .addApi(LocationServices.API)
                .addApi(Nearby.MESSAGES_API, new MessagesOptions.Builder().setPermissions(2).build())
                .build();
        }
        // connect is asynchronous; the work continues in onConnected or onConnectionFailed.
        apiClient.connect();
    }

    /**
     * Request location updates to be delivered to this application's {@link LocationUpdateHandler}
     */
    private void requestLocationUpdates() {
        // Defaults are replaced only by settings greater than zero, so a zero or negative setting
        // keeps 500 m, 5 min and 15 min.
        int meters = 500;
        int minimumMinutes = 5;
        int maximumMinutes = 15;
        MobileAppPayload mobileAppPayload =  AppSession.getCurrentPayload();
        if (mobileAppPayload != null && mobileAppPayload.getAppSettings() != null) {
            if (mobileAppPayload.getAppSettings().getMinimumDeviceLocationMetersToReport() > 0) {
                meters = mobileAppPayload.getAppSettings().getMinimumDeviceLocationMetersToReport();
            }
            if (mobileAppPayload.getAppSettings().getMinimumDeviceLocationMinutesToReport() > 0) {
                minimumMinutes = mobileAppPayload.getAppSettings().getMinimumDeviceLocationMinutesToReport();
            }
            if (mobileAppPayload.getAppSettings().getMaximumDeviceLocationMinutesToReport() > 0) {
                maximumMinutes = mobileAppPayload.getAppSettings().getMaximumDeviceLocationMinutesToReport();
            }
        }
        Logger.debug("EssenzaLocationProvider", String.format("Connected to google play services api for location services, " +
            "about to call LocationServices.FusedLocationApi.requestLocationUpdates with meters: %d, minimumMinutes: %d, maximumMinutes: %d",
            meters, minimumMinutes, maximumMinutes));
        // Minutes are converted to milliseconds in int arithmetic: 15 gives 900000 ms and 5 gives
        // 300000 ms. Settings above 35791 minutes overflow an int before they reach the builder.
        LocationRequest locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(maximumMinutes * 60 * 1000)
            .setFastestInterval(minimumMinutes * 60 * 1000)
            .setSmallestDisplacement(meters);
        // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every call, so a
        // new request replaces the earlier one instead of adding a second receiver.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
            new Intent(context, LocationUpdateHandler.class), PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pendingIntent);
    }

    /**
     * Passed to informRegionEvent to tell the API which way the device crossed a region.
     */
    public enum GeofenceTransition {
        ENTERED,
        EXITED
    }

    /**
     * Fetches geofence data from the api
     */
    private void fetchGeofences() {
        // Same guard as informRegionEvent; without a partner client or euid no request is built.
        MobileAppPayload payload = AppSession.getCurrentPayload();
        String euid = AppSession.getEuid();
        if (payload == null || payload.getPartnerClient() == null || euid == null || euid.isEmpty()) {
            Logger.warn("EssenzaLocationProvider", "Payload or euid is null, cannot make api call - GeofencesDataRequest");
            return;
        }

        // A new queue is created for each fetch and stopped in both the success and the error
        // callback, so it does not outlive its single request.
        final RequestQueue queue = Volley.newRequestQueue(context);

        queue.add(new GeofencesDataRequest(Boolean.TRUE, euid, payload, new Response.Listener<List<GeofenceModel>>() {
            @Override
            public void onResponse(List<GeofenceModel> geofenceModels) {
                Logger.debug("EssenzaLocationProvider", String.format(Locale.getDefault(),
                        "GeofencesDataRequest onResponse, geofence count: %d",
                        geofenceModels != null ? geofenceModels.size(): 0));
                // A null response is stored as is; rebuildGeofences then skips geofences, and
                // buildBeaconMessageFilter falls back to the cache through getGeofences.
                GeofenceManager.this.geofenceModels = geofenceModels;
                cacheGeofences(geofenceModels);
                queue.stop();

                // Reached only on success; after an error the earlier models and registrations
                // remain and no connection is attempted.
                connectClient();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("EssenzaLocationProvider", "Error GeofencesDataRequest. Message: " + error.getMessage(), error.getCause());
                queue.stop();
            }
        }));
    }

    /**
     * Removes the previously registered geofences, then registers the current list.
     */
    private void registerGeofences() {
        // Adding happens inside the removal callback, so the new set is registered only after the
        // old one is gone. SecurityException is caught for when location permission is withdrawn
        // between the two calls.
        LocationServices.GeofencingApi.removeGeofences(
            apiClient,
            getGeofencePendingIntent()
        ).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                try {
                    if (!geofences.isEmpty()) {
                        LocationServices.GeofencingApi.addGeofences(
                                apiClient,
                                buildGeofencingRequest(),
                                getGeofencePendingIntent()
                        ).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Logger.verbose("EssenzaLocationProvider", "onResult: " + status);
                            }
                        });
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * matches tests the whole string, and + requires at least one character, so an empty ID fails.
     */
    private boolean isHexString(String beaconId) {
        String pattern = "[0-9A-Fa-f]+";
        return beaconId.matches(pattern);
    }

    /**
     * Maps the three geofencing status codes to messages; every other code gives the generic text.
     */
    public static String geofenceErrorMessage(int statusCode) {
        switch (statusCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }

    /**
     * The filter is built before unsubscribing, from the current models. Subscribing happens only
     * after a successful unsubscribe, so a failed unsubscribe leaves the earlier subscription in
     * place.
     */
    private void subscribeBeacons() {
        Logger.verbose("EssenzaLocationProvider", "Beacons : Subscribing for background updates.");
        final SubscribeOptions config = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(buildBeaconMessageFilter())
                .build();

        Nearby.Messages.unsubscribe(apiClient, getBeaconPendingIntent())
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Logger.debug("EssenzaLocationProvider", "Beacons : un-subscribe - " + status.getStatusMessage());
                        if (status.isSuccess()) {
                            Nearby.Messages.subscribe(apiClient, getBeaconPendingIntent(), config)
                                    .setResultCallback(new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {
                                            Logger.debug("EssenzaLocationProvider", "Beacons : subscribe - " + status.getStatusMessage());
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.
                FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private void cacheGeofences(List<GeofenceModel> geofenceModels) {
        // Stores the models as JSON so getGeofences can restore them after the process restarts,
        // before any new fetch.
        PreferenceStore.putString(GEOFENCE_DATA_CACHE_KEY, GeofenceModel.toJsonString(geofenceModels));
    }

    private static final String GEOFENCE_DATA_CACHE_KEY = "GEOFENCE_DATA_CACHE_KEY";
    private static List<GeofenceModel> loadCachedGeofences() {
        return GeofenceModel.getFromJsonString(PreferenceStore.getString(GEOFENCE_DATA_CACHE_KEY));
    }

    /**
     * Lazily fills the singleton's list from the cache the first time it is read while no fetch
     * result exists.
     */
    public static List<GeofenceModel> getGeofences() {
        if (getInstance().geofenceModels == null) {
            getInstance().geofenceModels = loadCachedGeofences();
        }
        return getInstance().geofenceModels;
    }

    /**
     * Returns a GeofencingRequest.
     */
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes a device that is already inside a fence when it is added get
        // an enter transition straight away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * includeAllMyTypes keeps the app's own message types. Each valid beacon ID is added as an
     * Eddystone namespace with a null instance, which matches every instance in that namespace.
     */
    private MessageFilter buildBeaconMessageFilter() {
        MessageFilter.Builder messageFilterBuilder = new MessageFilter.Builder();
        messageFilterBuilder.includeAllMyTypes();
        for(GeofenceModel geofenceModel: getGeofences()) {
            if (geofenceModel.isBeacon() && isValidBeaconId(geofenceModel.getEddystoneBeaconID())) {
                try {
                    // Caught per entry, so one ID the builder rejects does not drop the remaining
                    // beacons from the filter.
                    messageFilterBuilder.includeEddystoneUids(geofenceModel.getEddystoneBeaconID(), null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        return messageFilterBuilder.build();
    }

    private boolean isValidBeaconId(String beaconId) {
        // An Eddystone namespace is 10 bytes, or 20 hex characters: "00112233445566778899" passes,
        // while a 19-character or non-hex ID is skipped.
        return beaconId != null && isHexString(beaconId) && beaconId.length() == 20;
    }

    /**
     * Static and uses the caller's context, not the singleton's, so a transition handler can
     * report events without setContext having been called.
     */
    public static void informRegionEvent(Context context, String geofenceId, GeofenceTransition transition) {
        MobileAppPayload mobileAppPayload = AppSession.getCurrentPayload();
        String euid = AppSession.getEuid();

        if (mobileAppPayload == null || mobileAppPayload.getPartnerClient() == null || euid == null || euid.isEmpty()) {
            Logger.warn("EssenzaLocationProvider", "Payload or euid is null, cannot make api call - InformRegionEventRequest ");
            return;
        }

        final RequestQueue queue = Volley.newRequestQueue(context);
        queue.add(new InformRegionEventRequest(transition,
                geofenceId,
                euid, mobileAppPayload, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void data) {
                Logger.debug("EssenzaLocationProvider", "InformRegionEventRequest onResponse");
                queue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("EssenzaLocationProvider", "Error InformRegionEventRequest. Message: " + error.getMessage(), error.getCause());
                queue.stop();
            }
        }));
    }

    /**
     * Built fresh on each call, but the same component and request code 0 yield an equal
     * PendingIntent, so unsubscribe matches the earlier subscribe.
     */
    private PendingIntent getBeaconPendingIntent() {
        Intent intent = new Intent(context, BeaconMessageReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.warn("EssenzaLocationProvider", "Connection suspended to google play services api");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("EssenzaLocationProvider", "In onConnected...");
        // Location updates are requested only here, on a fresh connection, before geofences and
        // beacon subscriptions are refreshed with the connected client.
        requestLocationUpdates();
        rebuildGeofences();
        subscribeBeacons();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.warn("EssenzaLocationProvider", "Error connecting to google play services api");
    }
}
