/*
 * Retrieves the control-list item history for one invoice through a blocking Retrofit call that
 * carries the session cookie, then hands the list response to processResponse. I/O failures shut
 * the executor down and end in either an application restart on timeout or an error callback with
 * code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ControlListItemHistory;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetControlListItemHistoryForInvoiceListRequest extends NetworkRequest<ControlListItemHistory> {
    /**
     * Invoice whose item history is requested; it is set only in the constructor.
     */
    private final UUID invoiceId;

    public GetControlListItemHistoryForInvoiceListRequest( UUID invoiceId, NetworkCallback callback, String requestId){
        super(callback,requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        // Nothing is sent to the server unless a callback is set.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The body type is a list of history entries, and a non-2xx status still arrives here
            // as a Response rather than as an exception.
            Response<List<ControlListItemHistory>> response =
                    api.getControlListItemHistoryForInvoiceList(RetrofitHelper.getInstance().getCookie(), invoiceId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            executor.shutdown();

            if(ex instanceof SocketTimeoutException)
            {
                restartApplication();
            }
            else {
                getCallback().responseError(500, ex, requestId);
            }
        }
    }

}
