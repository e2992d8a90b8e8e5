/*
 * Loads the PickListItemExpense entries for one invoice, filtered by a type value, by calling the
 * getPickListItemsForInvoiceType endpoint with invoiceId and typeId. The response goes to the
 * inherited processResponse. Transport failures shut down the inherited executor and then either
 * restart the application on a timeout or report code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetPickListItemsExpenseForInvoiceRequest extends NetworkRequest<List<PickListItemExpense>> {

    private final UUID invoiceId;
    /**
     * Boxed Integer, so the caller may supply null; it is handed to the API call as given.
     */
    private final Integer typeId;

    public GetPickListItemsExpenseForInvoiceRequest(UUID invoiceId, Integer typeId, NetworkCallback callback, String requestId) {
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
            Response<List<PickListItemExpense>> resp = api.getPickListItemsForInvoiceType(RetrofitHelper.getInstance().getCookie(), invoiceId, typeId).execute();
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
