/*
 * Retrieves PickListTareItem entries for one invoice and status through
 * getPickListTareItemsForInvoiceStatus, then passes the reply to the inherited processResponse.
 * The invoice id and status are fixed at construction, so running the same instance again repeats
 * the query with the same parameters.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetPickListTareItemsForInvoiceStatusRequest extends NetworkRequest<List<PickListTareItem>> {

    private final UUID invoiceId;
    private final Integer statusId;

    public GetPickListTareItemsForInvoiceStatusRequest(UUID invoiceId, Integer statusId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.invoiceId = invoiceId;
        this.statusId = statusId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<PickListTareItem>> resp = api.getPickListTareItemsForInvoiceStatus(RetrofitHelper.getInstance().getCookie(), invoiceId, statusId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Shutting down the inherited executor comes first on either failure path, ahead of
            // the restart or the error callback.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                // Non-timeout I/O failures carry the fixed code 500, because no HTTP status exists
                // without a response.
                getCallback().responseError(500, e, requestId);
            }
        }


    }
}
