/*
 * Checks the location features against the test API server: locations are sent only with the
 * user's consent, granting the permission leads to geofences being fetched and cached, geofence
 * transitions and beacon sightings become region events, and beacon ids must follow a fixed
 * format. Services and receivers are built with Robolectric and given hand-made intents. The tests
 * then poll what the server has recorded or what the preference store holds. Reflection reaches
 * GeofenceManager's private singleton and its validation method.
 */
package com.cyretra.essenzaapp.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.download.PreferenceStore;
import session.AppSession;
import support.AppTestCase;

public class LocationTest extends AppTestCase {

    /**
     * The preference is written before initialize() and its reads, and the test waits until the
     * session is active before sending any location.
     */
    private void startSession(boolean sendLocation) {
        PreferenceStore.putBoolean("pref_sendLocationToApi", sendLocation);
        AppSession.initialize();
        idleUntil("the session is active", AppSession::isSessionActive);
    }

    private Intent locationIntent() {
        Location location = new Location("fused");
        location.setLatitude(40.7128);
        location.setLongitude(-74.006);
        // The location goes under the intent extra key that location updates are delivered with.
        return new Intent(application(), LocationUpdateHandler.class).putExtra("com.google.android.location.LOCATION", location);
    }

    @Test
    public void aLocationIsSentToTheApiOnlyWhenTheUserAgreed() {
        startSession(false);
        Robolectric.buildIntentService(LocationUpdateHandler.class).create().get().onHandleIntent(locationIntent());
        // Without consent the handler returns without contacting the server.
        assertTrue(server.getLocationUpdates(AppSession.getEuid()).isEmpty());

        PreferenceStore.putBoolean("pref_sendLocationToApi", true);
        // On the service's worker thread, which waits for the API's answer while the main thread runs.
        final LocationUpdateHandler handler = Robolectric.buildIntentService(LocationUpdateHandler.class).create().get();
        // Run on its own thread because the handler blocks while idleUntil keeps the main looper
        // turning.
        new Thread(() -> handler.onHandleIntent(locationIntent())).start();
        idleUntil("the stand-in has the location", () -> !server.getLocationUpdates(AppSession.getEuid()).isEmpty());
        JsonObject update = server.getLocationUpdates(AppSession.getEuid()).get(0);
        assertEquals(40.7128, update.get("latitude").getAsDouble(), 1e-9);
        // The update also carries the session's partner client id, which is 7 in this data.
        assertEquals(7, update.get("partnerClientId").getAsInt());
    }

    @Test
    public void allowingLocationAsksForThePermissionAndThenFetchesAndCachesTheGeofences() throws Exception {
        // The push prompt is marked as already asked, so the location prompt is the first one
        // shown.
        PreferenceStore.putBoolean("pref_hasAlreadyPromptedFor_pushNotifications", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idleUntil("the location prompt shows", () -> shownDialog("Location") != null);

        shownDialog("Location").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the permission is asked for", () -> shadowOf(activity).getLastRequestedPermission() != null);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is recorded before the result is delivered, so any permission check made while
        // handling the result sees it.
        activity.onRequestPermissionsResult(7329, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idleUntil("the geofences are cached", () -> PreferenceStore.getString("GEOFENCE_DATA_CACHE_KEY") != null);
        assertEquals(3, GeofenceManager.getGeofences().size());

        // A new process reads them back from the cache.
        Field instance = GeofenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance forces getGeofences to build a new manager, which can only
        // fill itself from the cache.
        instance.set(null, null);
        List<GeofenceModel> cached = GeofenceManager.getGeofences();
        assertEquals(3, cached.size());
        // The third geofence carries a beacon id, and the first one is a circle with a radius of
        // 150.
        assertEquals("0123456789abcdef0123", cached.get(2).getEddystoneBeaconID());
        assertEquals(150.0, cached.get(0).getGeofencesShapeData().getRadius(), 0);
    }

    private List<String> regionEvents() {
        List<String> events = new ArrayList<>();
        for (JsonObject event : server.getRegionEvents(AppSession.getEuid())) {
            // Each event becomes "geofenceId transition", for example "2 EXITED".
            events.add(event.get("geofenceId").getAsString() + " " + event.get("transition").getAsString());
        }
        return events;
    }

    @Test
    public void aGeofenceTransitionAndABeaconSightingEachRecordARegionEvent() throws Exception {
        startSession(true);
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeofenceManager.setContext(application());
        GeofenceManager.startGeofencing();
        idleUntil("the geofences are cached", () -> PreferenceStore.getString("GEOFENCE_DATA_CACHE_KEY") != null);

        // The transition intent as Google Play services send it.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("2").setCircularRegion(40.7306, -73.9866, 80f)
                .setExpirationDuration(-1L).setTransitionTypes(3).build()).writeToParcel(parcel, 0);
        // The triggering geofences travel in the intent as a list of marshalled parcels.
        ArrayList<byte[]> triggering = new ArrayList<>();
        triggering.add(parcel.marshall());
        parcel.recycle();
        Intent transition = new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering);
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class).create().get().onHandleIntent(transition);
        // The exit from geofence 2 is recorded as "2 EXITED".
        idleUntil("the transition is recorded", () -> regionEvents().contains("2 EXITED"));

        // The beacon's Eddystone UID: its namespace, then a 6-byte instance.
        byte[] uid = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef, 0x01, 0x23, 0, 0, 0, 0, 0, 1};
        new BeaconMessageReceiver().onReceive(application(), new Intent().putExtra("type", "__eddystone_uid").putExtra("content", uid));
        // The sighting is recorded against geofence 3.
        idleUntil("the sighting is recorded", () -> regionEvents().contains("3 ENTERED"));
        // The "lost" extra turns the same sighting into an exit.
        new BeaconMessageReceiver().onReceive(application(), new Intent().putExtra("type", "__eddystone_uid").putExtra("content", uid).putExtra("lost", true));
        idleUntil("the loss is recorded", () -> regionEvents().contains("3 EXITED"));
        // Exactly three events means that no transition was recorded twice.
        assertEquals(3, regionEvents().size());
    }

    @Test
    public void aBeaconIdIsTwentyHexCharacters() throws Exception {
        Method rule = GeofenceManager.class.getDeclaredMethod("isValidBeaconId", String.class);
        rule.setAccessible(true);
        Method getInstance = GeofenceManager.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        GeofenceManager manager = (GeofenceManager) getInstance.invoke(null);
        // Twenty hex characters pass in either case. Nineteen, twenty-one, a non-hex 'g' or null
        // are refused.
        assertTrue((Boolean) rule.invoke(manager, "0123456789abcdefABCD"));
        assertFalse((Boolean) rule.invoke(manager, "0123456789abcdef012"));
        assertFalse((Boolean) rule.invoke(manager, "0123456789abcdef01234"));
        assertFalse((Boolean) rule.invoke(manager, "0123456789abcdef012g"));
        // The cast to Object passes null as the single argument rather than as the whole argument
        // array.
        assertFalse((Boolean) rule.invoke(manager, (Object) null));
    }
}
