/*
 * Sends one DocOrder to the shipment endpoint with the session cookie and hands the response to
 * the inherited processResponse. Transport failures either restart the application or reach the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class ShipmentDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;

    public ShipmentDocOrderRequest(DocOrder docOrder, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The server reply is typed as ServerResponse<String>, so its data field is a string.
            // The call waits synchronously for it.
            Response<ServerResponse<String>> resp = api.shipmentDocOrder(RetrofitHelper.getInstance().getCookie(), docOrder).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor shutdown comes first. A SocketTimeoutException triggers
            // restartApplication, and other I/O errors reach the callback as status 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }

    }
}
