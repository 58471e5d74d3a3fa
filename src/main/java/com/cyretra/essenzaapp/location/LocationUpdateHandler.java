package com.cyretra.essenzaapp.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.cyretra.essenzaapp.data.models.core.LocationUpdate;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;

import session.AppSession;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderApi;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.download.Logger;
import app.download.PreferenceStore;

import requests.LocationUpdateRequest;

import org.hope.mobileup.R;

/**
 * Handler for location updates via google play services.  Pass in your PendingIntent to
 * {@link com.google.android.gms.location.FusedLocationProviderApi#requestLocationUpdates(com.google.android.gms.common.api.GoogleApiClient, com.google.android.gms.location.LocationRequest, android.app.PendingIntent)}
 * to start getting location updates.
 */
public class LocationUpdateHandler extends IntentService {
    /**
     * IntentService needs a worker thread name; each intent is handled on that thread, one at a
     * time, and the service stops once the queue is empty.
     */
    public LocationUpdateHandler() {
        super("com.cyretra.essenzaapp.location.LocationUpdateHandler");
    }

    /**
     * Send the latest location to the api. Takes into consideration the allowOfflineGPS setting
     * @param location The new location to send to the api
     */
    private void sendLocationToApi(Location location) {
        // Figure out if we're allowed to send to the api
        MobileAppPayload payload = AppSession.getCurrentPayload();
        String euid = AppSession.getEuid();
        // The request needs both the partner client and a non-empty euid; with either missing
        // nothing is queued.
        if (payload == null || payload.getPartnerClient() == null || euid == null || euid.isEmpty()) {
            Logger.warn("EssenzaLocationProvider:LocationUpdateHandler", "Payload or euid is null, can't send location to api");
            return;
        }
        // Locations are posted only when allowOfflineGPS is set; otherwise the update is dropped,
        // not saved.
        if (!payload.getAppSettings().isAllowOfflineGPS()) {
            Logger.warn("EssenzaLocationProvider:LocationUpdateHandler","Payload allowOfflineGPS is false, skipping sending location to api");
            return;
        }
        // Check if the user indicated they want this app to send locations
        // to the api
        if (!PreferenceStore.getBoolean(getString(R.string.pref_sendLocationToApi), false)) {
            Logger.debug("EssenzaLocationProvider:LocationUpdateHandler",
                    "pref_sendLocationToApi is false or not set - skipping sending location to api.");
            return;
        }
        // A new queue is built for each location and stopped in the finally block, so no queue
        // outlives one intent.
        RequestQueue queue = Volley.newRequestQueue(this);
        RequestFuture<Void> future = RequestFuture.newFuture();
        queue.add(new LocationUpdateRequest(LocationUpdate.get(euid, location), payload, future, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("EssenzaLocationProvider:LocationUpdateHandler",
                        "Error posting location update. Message: " + error.getMessage(), error.getCause());
            }
        }));

        try {
            // Keep the intent service alive while we send the location update
            future.get(10, TimeUnit.SECONDS);
            Logger.debug("EssenzaLocationProvider:LocationUpdateHandler", "Successfully finished sending location update to api");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Logger.error("EssenzaLocationProvider:LocationUpdateHandler",
                    "Exception thrown while waiting for location update request. Message: " + e.getMessage(), e);
        } finally {
            // Stopping the queue after a timeout may drop the request while it is still in flight.
            queue.stop();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Need to initialize the logger for this service context
        Logger.init(this);

        // ...and the preference store
        PreferenceStore.init(this);

        // Fused location updates sent by PendingIntent carry the fix under this extra key; an
        // intent without it is ignored.
        Location location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }
        Logger.debug("EssenzaLocationProvider:LocationUpdateHandler", "got new location. Lat/Long: " +
                String.format("%s,%s", location.getLatitude(), location.getLongitude()));

        sendLocationToApi(location);
    }
}
