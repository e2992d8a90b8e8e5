/*
 * Saves one Quality record on the server by posting it with the session cookie and passing the
 * ServerResponse<Void> reply to the inherited processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostQualityRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Final and assigned only in the constructor, so each instance always posts the same quality.
     */
    private final Quality quality;

    public PostQualityRequest(Quality quality, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.quality = quality;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api
                .postQuality(RetrofitHelper.getInstance().getCookie(), quality).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Checked after shutdown, so a timeout restarts the application with the executor
            // already shut down.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
