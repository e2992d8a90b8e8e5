/*
 * Fetches the OrderTareExpense list for a document order UUID and an order type ID, both fixed at
 * construction. run returns at once without a callback. Otherwise one synchronous call carries the
 * cookie and both values, and processResponse handles the Response. An IOException leads to an
 * executor shutdown, then either a restart on a timeout or responseError with code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.OrderTareExpense;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetOrderTareListForDocOrderWithTarePlacesRequest extends NetworkRequest<List<OrderTareExpense>> {

    /**
     * Document order identifier, passed as the API call's second argument ahead of the order type.
     */
    private final UUID docOrderId;
    private final String orderTypeId;

    public GetOrderTareListForDocOrderWithTarePlacesRequest(UUID docOrderId, String orderTypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.docOrderId = docOrderId;
        this.orderTypeId = orderTypeId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<OrderTareExpense>> response = api.getOrderTareListForDocOrderWithTarePlaces(RetrofitHelper.getInstance().getCookie(), docOrderId, orderTypeId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
