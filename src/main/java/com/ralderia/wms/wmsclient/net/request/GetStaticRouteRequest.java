/*
 * Retrieves one StaticRoute by its UUID with the session cookie and hands the response to
 * processResponse. run() does nothing when no callback is set; transport failures shut down the
 * executor and then either restart the application or report code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetStaticRouteRequest extends NetworkRequest<StaticRoute> {
    private final UUID staticRouteId;

    public GetStaticRouteRequest(UUID staticRouteId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.staticRouteId = staticRouteId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The staticRouteId given at construction is the only selector; a null id is passed on
            // to the API call as is.
            Response<StaticRoute> resp = api.getStaticRoute(RetrofitHelper.getInstance().getCookie(), staticRouteId)
                    .execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
