/*
 * Deletes a delivery type by UUID. run does nothing without a callback. Otherwise it blocks on
 * api.deleteDeliveryType with the current session cookie and passes the response to
 * processResponse.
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

public class DeleteDeliveryTypeRequest extends NetworkRequest<DeleteDeliveryTypeRequest> {

    private final UUID deliveryTypeId;

    public DeleteDeliveryTypeRequest(UUID deliveryTypeId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.deliveryTypeId = deliveryTypeId;
    }

    @Override
    public void run() {
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> response;
        try {
            response = api.deleteDeliveryType(RetrofitHelper.getInstance().getCookie(), deliveryTypeId).execute();
            processResponse(response);
        } catch (IOException e) {
            // On failure the trace is printed and the inherited executor shut down; a socket
            // timeout then restarts the application, while any other IOException is reported as
            // error 500 with this requestId.
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
