/*
 * Bundles the request queue, context, the Volley listeners for module and asset responses, two
 * ReadyCallbacks and an integer map, so they travel as one argument. Each field is set once in the
 * constructor and only read back through getters. The map is stored as the caller's own instance,
 * so entries changed through getAssetVersions are seen by every holder of that map.
 */
package app.download;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import java.util.Map;

import callbacks.ReadyCallback;

/**
 * What FilesDownloadUtility works with: the queue, the context, the listeners of module and asset
 * downloads, the two ready callbacks and the recorded asset versions.
 */
public class DownloadParams {
    private final RequestQueue requestQueue;
    private final Context context;
    /**
     * Module responses arrive parsed as PartnerClientModule and asset responses as Asset, and each
     * kind has its own error listener.
     */
    private final Response.Listener<PartnerClientModule> moduleSuccessListener;
    private final Response.ErrorListener moduleErrorListener;
    private final Response.Listener<Asset> assetSuccessListener;
    private final Response.ErrorListener assetErrorListener;
    /**
     * A ReadyCallback offers onReady and onError(message, error); this class only carries it and
     * never calls either method.
     */
    private final ReadyCallback modulesChangedListener;
    /**
     * Only the reference is final: the entries of this map can still change through the getter.
     */
    private final Map<Integer, Integer> assetVersions;
    private final ReadyCallback downloadsCompleteListener;

    /**
     * Arguments are stored as given, with no null checks, so a null listener only shows up when a
     * caller uses its getter.
     */
    public DownloadParams(RequestQueue requestQueue, Context context,
                          Response.Listener<PartnerClientModule> moduleSuccessListener, Response.ErrorListener moduleErrorListener,
                          Response.Listener<Asset> assetSuccessListener, Response.ErrorListener assetErrorListener,
                          ReadyCallback modulesChangedListener, Map<Integer, Integer> assetVersions,
                          ReadyCallback downloadsCompleteListener) {
        this.requestQueue = requestQueue;
        this.context = context;
        this.moduleSuccessListener = moduleSuccessListener;
        this.moduleErrorListener = moduleErrorListener;
        this.assetSuccessListener = assetSuccessListener;
        this.assetErrorListener = assetErrorListener;
        this.modulesChangedListener = modulesChangedListener;
        this.assetVersions = assetVersions;
        this.downloadsCompleteListener = downloadsCompleteListener;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public Context getContext() {
        return context;
    }

    public Response.Listener<PartnerClientModule> getModuleSuccessListener() {
        return moduleSuccessListener;
    }

    public Response.ErrorListener getModuleErrorListener() {
        return moduleErrorListener;
    }

    public Response.Listener<Asset> getAssetSuccessListener() {
        return assetSuccessListener;
    }

    public Response.ErrorListener getAssetErrorListener() {
        return assetErrorListener;
    }

    public ReadyCallback getModulesChangedListener() {
        return modulesChangedListener;
    }

    /**
     * Returns the stored map itself, so callers edit the shared record directly.
     */
    public Map<Integer, Integer> getAssetVersions() {
        return assetVersions;
    }

    public ReadyCallback getDownloadsCompleteListener() {
        return downloadsCompleteListener;
    }
}
