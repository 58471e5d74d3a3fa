/*
 * Posts a Void-typed call to the location endpoint, its body being the LocationUpdate's own JSON
 * fields plus the partner client id.
 */
package requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.LocationUpdate;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Sends one location of this device to the API.
 */
public class LocationUpdateRequest extends ApiRequest<Void> {
    public LocationUpdateRequest(LocationUpdate locationUpdate, MobileAppPayload payload, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "location", body(locationUpdate, payload), Void.class, listener, errorListener);
    }

    private static JsonObject body(LocationUpdate locationUpdate, MobileAppPayload payload) {
        // Turning the update into a JsonObject tree lets one more property be added without a
        // wrapper class; ApiRequest then serializes the tree as that same object.
        JsonObject body = new Gson().toJsonTree(locationUpdate).getAsJsonObject();
        body.addProperty("partnerClientId", payload.getPartnerClient().getID());
        return body;
    }
}
