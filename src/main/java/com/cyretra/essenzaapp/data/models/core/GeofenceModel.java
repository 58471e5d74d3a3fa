/*
 * Holds one geofence region: a beacon flag with its namespace id, or shape data with a center
 * point and radius. toJsonString and getFromJsonString turn a whole list to and from JSON with
 * Gson, so a list written by one can be read back by the other in the same shape.
 */
package com.cyretra.essenzaapp.data.models.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * A region of the partner client: a circle on the map, or a beacon known by its Eddystone
 * namespace.
 */
public class GeofenceModel {
    private int iD;
    private String name;
    private boolean beacon;
    private String eddystoneBeaconID;
    private ShapeData geofencesShapeData;

    public int getiD() {
        return iD;
    }

    public boolean isBeacon() {
        return beacon;
    }

    public String getEddystoneBeaconID() {
        return eddystoneBeaconID;
    }

    public ShapeData getGeofencesShapeData() {
        return geofencesShapeData;
    }

    public static String toJsonString(List<GeofenceModel> geofenceModels) {
        return new Gson().toJson(geofenceModels);
    }

    /**
     * Null for a null string.
     */
    public static List<GeofenceModel> getFromJsonString(String json) {
        // The anonymous TypeToken subclass keeps the List's element type, so Gson builds
        // GeofenceModel objects rather than generic maps.
        return new Gson().fromJson(json, new TypeToken<List<GeofenceModel>>() {
        }.getType());
    }

    public static class ShapeData {
        private Center center;
        /**
         * Boxed, so a radius missing from the JSON stays null instead of becoming 0.
         */
        private Double radius;

        public Center getCenter() {
            return center;
        }

        public Double getRadius() {
            return radius;
        }
    }

    public static class Center {
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
