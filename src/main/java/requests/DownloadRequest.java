package requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.download.Logger;

/**
 * Downloads a URL's body into dir/fileName and then delivers the value it was given, such as the
 * module or asset that the file belongs to.
 */
public class DownloadRequest<T> extends Request<T> {
    private final T value;
    private final File file;
    private final Response.Listener<T> listener;

    public DownloadRequest(T value, String url, String directory, String fileName, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.value = value;
        // The directory must already exist; FileOutputStream does not create it, so the write
        // fails with an IOException.
        this.file = new File(directory, fileName);
        this.listener = listener;
        setShouldCache(false);
    }

    /**
     * Runs on Volley's network thread, so the file is written there.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Overwrites an existing file; the whole body is held in response.data before it is
        // written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(response.data);
        } catch (IOException e) {
            Logger.error("Essenza.DownloadRequest", "Could not save " + getUrl() + " as " + file, e);
            return Response.error(new VolleyError("Could not save " + file.getName(), e));
        }
        // Delivers the constructor's value, not the bytes; listeners find the content in the file.
        return Response.success(value, null);
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
