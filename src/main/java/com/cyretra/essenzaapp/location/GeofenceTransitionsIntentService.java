/*
 * Turns geofence transition intents from Google Play services into region events. An intent
 * without an event, or one carrying an error, is logged or dropped. Entering and exiting are
 * mapped to GeofenceManager's transitions, and each triggering geofence is reported to
 * GeofenceManager.informRegionEvent.
 */
package com.cyretra.essenzaapp.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.download.Logger;

/**
 * Receives Google Play services' geofence transitions and tells the API of each region entered
 * or left.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    private static final String TAG = "EssenzaLocationProvider:GeofenceTransitionsIntentService";

    public GeofenceTransitionsIntentService() {
        super("com.cyretra.essenzaapp.location.GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // There is no event to read, so nothing is reported.
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            Logger.error(TAG, "Geofence error: " + GeofenceManager.geofenceErrorMessage(event.getErrorCode()));
            return;
        }

        GeofenceManager.GeofenceTransition transition;
        // Only enter and exit are reported. Dwell and any other transition are logged and dropped.
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            transition = GeofenceManager.GeofenceTransition.ENTERED;
        } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            transition = GeofenceManager.GeofenceTransition.EXITED;
        } else {
            Logger.debug(TAG, "Ignoring geofence transition " + event.getGeofenceTransition());
            return;
        }

        // The geofence's request id is passed on unchanged as the region id. One event can report
        // several geofences at once.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            GeofenceManager.informRegionEvent(this, geofence.getRequestId(), transition);
        }
    }
}
