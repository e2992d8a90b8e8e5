/*
 * Saves one Route on the server: run() posts it with the session cookie and forwards the
 * ServerResponse<String> reply to the inherited processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostRouteRequest extends NetworkRequest<Void> {
    private final Route route;

    public PostRouteRequest(Route route, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.route = route;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Blocking call; run() does not return until Retrofit has a response or has thrown
            // IOException.
            Response<ServerResponse<String>> resp = api
                    .postRoute(RetrofitHelper.getInstance().getCookie(), route).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout leads to restartApplication; any other I/O error goes to the callback with
            // 500.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
