/*
 * Posts a StaticRoute to the server; the reply is a ServerResponse carrying no payload. run() uses
 * the RetrofitHelper singleton for both the API and the cookie, blocks on the call, and forwards
 * the Response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostStaticRouteRequest extends NetworkRequest<ServerResponse<Void>> {

    private final StaticRoute staticRoute;

    public PostStaticRouteRequest(StaticRoute staticRoute, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.staticRoute = staticRoute;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<ServerResponse<Void>> resp = api.postStaticRoute(RetrofitHelper.getInstance().getCookie(), staticRoute).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // On a timeout the application is restarted and the callback is not called; any other
            // I/O failure is reported to it as status 500.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
