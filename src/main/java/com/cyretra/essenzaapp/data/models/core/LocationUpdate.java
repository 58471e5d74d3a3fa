package com.cyretra.essenzaapp.data.models.core;

import android.location.Location;

/**
 * One location fix of this device, as it is sent to the API.
 */
public class LocationUpdate {
    private String euid;
    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;

    /**
     * Copies the fix's values now, so later changes to the Location do not reach this update.
     */
    public static LocationUpdate get(String euid, Location location) {
        LocationUpdate update = new LocationUpdate();
        update.euid = euid;
        update.latitude = location.getLatitude();
        update.longitude = location.getLongitude();
        update.accuracy = location.getAccuracy();
        // Milliseconds since the Unix epoch, as Location.getTime gives them.
        update.time = location.getTime();
        return update;
    }
}
