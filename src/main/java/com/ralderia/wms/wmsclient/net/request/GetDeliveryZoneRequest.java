/*
 * Retrieves one delivery zone by UUID and forwards the response to processResponse. run does
 * nothing without a callback; otherwise it sends the request synchronously with the cookie from
 * RetrofitHelper. Transport failures shut down the shared executor, after which a timeout restarts
 * the application and other errors reach the callback as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetDeliveryZoneRequest extends NetworkRequest<DeliveryZone> {
    private final UUID deliveryZoneId;

    public GetDeliveryZoneRequest(UUID deliveryZoneId, NetworkCallback callback, String tag) {
        super(callback, tag);
        this.deliveryZoneId = deliveryZoneId;
    }

    @Override
    public void run() {
        // Checking the callback first means a request built without one never reaches the server.
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<DeliveryZone> resp = api.getDeliveryZone(RetrofitHelper.getInstance().getCookie(), deliveryZoneId).execute();

            processResponse(resp);
        } catch (IOException e) {
            // The executor is shut down before the branch, so neither the restart nor the error
            // report depends on it still running.
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
