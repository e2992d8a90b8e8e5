/*
 * Deletes one route on the server by its UUID in a blocking call made from run(). The HTTP
 * response goes to the inherited processResponse. On an IOException the inherited executor is shut
 * down, then a timeout restarts the application and any other failure reaches the callback as code
 * 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteRouteRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID routeId;

    public DeleteRouteRequest(UUID routeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.routeId = routeId;
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            // execute() blocks the current thread. A non-2xx status still comes back as a
            // Response, so only transport failures land in the catch below.
            Response<ServerResponse<Void>> resp =
                    api.deleteRoute(
                            RetrofitHelper.getInstance().getCookie(), this.routeId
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
