/*
 * Saves one delivery zone: posts it with the RetrofitHelper cookie, waits synchronously, and hands
 * the ServerResponse without payload to processResponse. On an IOException the executor is shut
 * down first; a timeout then calls restartApplication, while any other failure reaches the
 * callback as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Saves one delivery zone.
 */
public class PostDeliveryZoneRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DeliveryZone deliveryZone;

    public PostDeliveryZoneRequest(DeliveryZone deliveryZone, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.deliveryZone = deliveryZone;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks; a non-2xx reply still returns a Response rather than throwing.
            Response<ServerResponse<Void>> response = api.postDeliveryZone(RetrofitHelper.getInstance().getCookie(),
                    deliveryZone).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // No callback is made on this branch.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
