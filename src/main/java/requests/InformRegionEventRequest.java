/*
 * Posts a Void-typed call to region-event, so the listener receives null once the API answers.
 */
package requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.location.GeofenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the API that this device entered or left one of the partner client's regions.
 */
public class InformRegionEventRequest extends ApiRequest<Void> {
    public InformRegionEventRequest(GeofenceManager.GeofenceTransition transition, String geofenceId, String euid, MobileAppPayload payload,
                                    Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "region-event", body(transition, geofenceId, euid, payload), Void.class, listener, errorListener);
    }

    /**
     * Builds the four fields ApiRequest serializes with Gson; the transition is sent by its enum
     * constant name, and the partner client id comes from the payload, which therefore needs a
     * partner client.
     */
    private static Map<String, Object> body(GeofenceManager.GeofenceTransition transition, String geofenceId, String euid, MobileAppPayload payload) {
        Map<String, Object> body = new HashMap<>();
        body.put("euid", euid);
        body.put("geofenceId", geofenceId);
        body.put("transition", transition.name());
        body.put("partnerClientId", payload.getPartnerClient().getID());
        return body;
    }
}
