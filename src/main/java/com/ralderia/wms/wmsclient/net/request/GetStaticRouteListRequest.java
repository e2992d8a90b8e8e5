/*
 * Fetches every StaticRoute visible to the current session and passes the Retrofit Response to
 * processResponse. A missing callback ends run() immediately, and network failures are routed in
 * the catch block instead.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetStaticRouteListRequest extends NetworkRequest<List<StaticRoute>> {
    public GetStaticRouteListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // No filter arguments are sent besides the cookie, so the server decides the scope of
            // the returned list.
            Response<List<StaticRoute>> resp = api.getStaticRouteList(RetrofitHelper.getInstance().getCookie())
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
