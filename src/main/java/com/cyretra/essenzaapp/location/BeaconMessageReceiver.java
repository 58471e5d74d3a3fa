/*
 * Turns Nearby beacon sightings into region events. onReceive hands the intent to Nearby, which
 * calls onFound or onLost for each message. The namespace is taken from the message bytes as hex,
 * matched against the beacon geofences that GeofenceManager holds, and every match is reported to
 * GeofenceManager.informRegionEvent as ENTERED or EXITED.
 */
package com.cyretra.essenzaapp.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;

import java.util.List;

import app.download.Logger;

/**
 * Receives Nearby's beacon sightings and tells the API that the device entered or left the
 * region of the beacon's geofence. An Eddystone UID's first ten bytes are the namespace that a
 * beacon geofence names in hex.
 */
public class BeaconMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "EssenzaLocationProvider:BeaconMessageReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Nearby.Messages.handleIntent(intent, new MessageListener() {
            @Override
            public void onFound(Message message) {
                informRegionEvent(context, message, GeofenceManager.GeofenceTransition.ENTERED);
            }

            @Override
            public void onLost(Message message) {
                informRegionEvent(context, message, GeofenceManager.GeofenceTransition.EXITED);
            }
        });
    }

    private static void informRegionEvent(Context context, Message message, GeofenceManager.GeofenceTransition transition) {
        // Other message types, and content too short for a namespace, are dropped before any byte
        // is read, so the loop below never reads past the array.
        if (!Message.MESSAGE_TYPE_EDDYSTONE_UID.equals(message.getType()) || message.getContent().length < 10) {
            Logger.debug(TAG, "Ignoring a message that is not an Eddystone UID");
            return;
        }
        StringBuilder namespace = new StringBuilder();
        // %02x writes two lowercase digits per byte, negative bytes included, so the result is
        // always 20 characters. equalsIgnoreCase below lets stored ids be in upper case too.
        for (int i = 0; i < 10; i++) {
            namespace.append(String.format("%02x", message.getContent()[i]));
        }

        List<GeofenceModel> geofences = GeofenceManager.getGeofences();
        // Without loaded geofences there is nothing to match.
        if (geofences == null) {
            return;
        }
        for (GeofenceModel geofence : geofences) {
            // Geofences that are not beacons are skipped even if their id text happens to match.
            if (geofence.isBeacon() && namespace.toString().equalsIgnoreCase(geofence.getEddystoneBeaconID())) {
                // Each matching beacon geofence is reported, so two geofences with the same
                // namespace both get the event.
                GeofenceManager.informRegionEvent(context, String.valueOf(geofence.getiD()), transition);
            }
        }
    }
}
