/*
 * A GET to the geofences endpoint whose answer Gson reads as a list of GeofenceModel.
 */
package requests;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Fetches the partner client's geofences for this device, beacons too when asked.
 */
public class GeofencesDataRequest extends ApiRequest<List<GeofenceModel>> {
    public GeofencesDataRequest(Boolean includeBeacons, String euid, MobileAppPayload payload, Response.Listener<List<GeofenceModel>> listener, Response.ErrorListener errorListener) {
        // Only the euid is URL-encoded; the id and the Boolean enter through %s as text, so true
        // gives includeBeacons=true. The anonymous TypeToken keeps the List element type that
        // erasure would drop.
        super(Request.Method.GET, String.format("geofences?euid=%s&partnerClientId=%s&includeBeacons=%s", Uri.encode(euid), payload.getPartnerClient().getID(), includeBeacons),
                null, new TypeToken<List<GeofenceModel>>() {
                }.getType(), listener, errorListener);
    }
}
