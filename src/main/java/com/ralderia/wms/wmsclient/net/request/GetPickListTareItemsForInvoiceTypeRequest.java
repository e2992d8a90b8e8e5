/*
 * Loads PickListTareItemExpense entries for one invoice and type value from
 * getPickListTareItemsForInvoiceType and forwards the response to the inherited processResponse.
 * Without a callback, run returns before any network work. On an I/O error the inherited executor
 * is shut down; a timeout then triggers an application restart, and anything else reaches
 * responseError with 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetPickListTareItemsForInvoiceTypeRequest extends NetworkRequest<List<PickListTareItemExpense>> {

    private final UUID invoiceId;
    private final Integer typeId;

    public GetPickListTareItemsForInvoiceTypeRequest(UUID invoiceId, Integer typeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.invoiceId = invoiceId;
        this.typeId = typeId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks until the server replies, and an HTTP error status comes back as a
            // Response here rather than as an exception.
            Response<List<PickListTareItemExpense>> resp = api.getPickListTareItemsForInvoiceType(RetrofitHelper.getInstance().getCookie(), invoiceId, typeId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }


    }

}
