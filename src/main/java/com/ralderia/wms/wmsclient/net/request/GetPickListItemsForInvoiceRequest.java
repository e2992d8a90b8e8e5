/*
 * Fetches the PickListItem entries of one invoice, restricted by a status value, via
 * getPickListItemsForInvoiceStatus with the stored invoiceId and statusId. run does nothing
 * without a callback and forwards any response to the inherited processResponse. On I/O failure it
 * shuts down the inherited executor before restarting the application or reporting 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetPickListItemsForInvoiceRequest extends NetworkRequest<List<PickListItem>> {

    private final UUID invoiceId;
    private final Integer statusId;

    public GetPickListItemsForInvoiceRequest(UUID invoiceId, Integer statusId, NetworkCallback callback, String requestId) {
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
            // Both ids travel with the cookie read at this moment from the RetrofitHelper
            // singleton.
            Response<List<PickListItem>> resp = api.getPickListItemsForInvoiceStatus(RetrofitHelper.getInstance().getCookie(), invoiceId, statusId).execute();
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
