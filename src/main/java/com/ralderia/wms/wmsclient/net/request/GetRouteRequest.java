/*
 * Loads one route by its id with a blocking API call that carries the cookie held by
 * RetrofitHelper, and hands the Response to the inherited processResponse. An I/O failure shuts
 * down the executor, then restarts the application on a timeout or reports status 500 to the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetRouteRequest extends NetworkRequest<Route> {
    private final UUID routeId;

    public GetRouteRequest(UUID routeId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.routeId = routeId;
    }

    @Override
    public void run() {
        // Without a callback the route is not requested at all.
        if(getCallback() == null)
            return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Route> response = api.getRoute(RetrofitHelper.getInstance().getCookie(), routeId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Any non-timeout I/O failure is reported as 500 together with this request's id.
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
