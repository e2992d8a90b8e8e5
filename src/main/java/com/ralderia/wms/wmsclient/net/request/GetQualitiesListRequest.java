/*
 * Fetches the list of qualities with a blocking API call that carries the cookie held by
 * RetrofitHelper, and hands the Response to the inherited processResponse. An I/O failure shuts
 * down the executor, then restarts the application on a timeout or reports status 500 to the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetQualitiesListRequest extends NetworkRequest<List<Quality>> {

    public GetQualitiesListRequest(NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
    }

    @Override
    public void run() {
        // Without a callback nothing is sent and run returns at once.
        if(getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Quality>> response = api.getQualityList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            // Shutdown comes before both branches, so it happens for every caught IOException.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
