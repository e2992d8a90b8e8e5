/*
 * Removes a delivery zone by UUID through a blocking Retrofit call whose reply goes to
 * processResponse. run returns early when no callback is registered, so no request is sent in that
 * case.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteDeliveryZoneRequest extends NetworkRequest<DeliveryZone> {

    private final UUID deliveryZoneId;

    public DeleteDeliveryZoneRequest(UUID deliveryZoneId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.deliveryZoneId = deliveryZoneId;
    }

    @Override
    public void run() {
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> response;
        try {
            response = api.deleteDeliveryZone(RetrofitHelper.getInstance().getCookie(), deliveryZoneId).execute();
            // Error statuses from the server are still a Response and go to processResponse; the
            // catch below sees only transport failures, split into a timeout, which calls
            // restartApplication, and everything else, which is reported as code 500.
            processResponse(response);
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
