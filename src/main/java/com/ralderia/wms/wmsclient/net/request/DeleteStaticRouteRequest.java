/*
 * Removes one static route on the server by its UUID and hands the HTTP response to the inherited
 * processResponse. On an IOException it shuts the inherited executor down, then restarts the
 * application for a timeout or reports code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteStaticRouteRequest extends NetworkRequest<StaticRoute> {
    private final UUID staticRouteId;

    public DeleteStaticRouteRequest(UUID staticRouteId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.staticRouteId = staticRouteId;
    }

    @Override
    public void run()
    {
        // Without a callback, run() returns before any request is sent.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();

        try {
            // The session cookie is read from the RetrofitHelper singleton at call time, so the
            // request carries whatever cookie the helper holds when run() executes.
            Response<ServerResponse<Void>> resp =
                    api.deleteStaticRoute(
                            RetrofitHelper.getInstance().getCookie(), this.staticRouteId
                            ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else getCallback().responseError(500, e, requestId);
        }
    }
}
