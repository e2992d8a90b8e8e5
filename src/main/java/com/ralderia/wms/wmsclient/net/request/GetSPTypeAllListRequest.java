/*
 * Loads the full SPType list with a blocking API call that carries the cookie held by
 * RetrofitHelper, and passes the Response to the inherited processResponse. An I/O failure shuts
 * down the executor, then restarts the application on a timeout or reports status 500 to the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetSPTypeAllListRequest extends NetworkRequest<List<SPType>> {
    public GetSPTypeAllListRequest(NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
    }

    @Override
    public void run() {
        // No callback check comes first, so the call is made whenever run is invoked.
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<SPType>> response = api.getSPTypeAllList(RetrofitHelper.getInstance().getCookie()).execute();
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
