/*
 * Fetches the list of quality defects, typed as Quality entries, with a blocking API call that
 * carries the cookie held by RetrofitHelper. The Response goes to the inherited processResponse.
 * An I/O failure shuts down the executor, then restarts the application on a timeout or reports
 * status 500 to the callback.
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

public class GetQualityDefectListRequest extends NetworkRequest<List<Quality>> {

    public GetQualityDefectListRequest(NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Retrofit's execute() blocks until the server answers or the socket fails, so run
            // must be called off any thread that cannot wait.
            Response<List<Quality>> response = api.getQualityDefectList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
