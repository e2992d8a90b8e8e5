/*
 * Sends a Route to the server's cancel endpoint with the stored session cookie and forwards the
 * blocking call's response to processResponse. On an I/O error executor is shut down. A timeout
 * restarts the application, while other failures go to the callback as code 500 with requestId.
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

/**
 * Запрос отмены маршрута.
 */
public class CancelRouteRequest extends NetworkRequest<Void> {

    private final Route route;

    /**
     * Конструктор.
     *
     * @param route    маршрут
     * @param callback обратный вызов метода
     * @param reqKey   ключ запроса
     */
    public CancelRouteRequest(Route route, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.route = route;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> resp = api.cancelRoute(RetrofitHelper.getInstance().getCookie(), route).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Only non-timeout I/O errors reach the callback here; after a timeout the
                // callback is never called.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
