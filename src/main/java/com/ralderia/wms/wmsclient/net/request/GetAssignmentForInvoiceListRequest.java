/*
 * Asks the server for the assignments of one invoice, sending the invoice id and the session
 * cookie in a blocking Retrofit call, and passes the list response to processResponse. I/O
 * failures are split into a restart on timeout or a 500 error callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetAssignmentForInvoiceListRequest extends NetworkRequest<Assignment> {
    /**
     * Invoice whose assignments are requested; it is set only in the constructor.
     */
    private final UUID invoiceId;

    public GetAssignmentForInvoiceListRequest( UUID invoiceId, NetworkCallback callback, String requestId){
        super(callback,requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        // Returns before any network use if there is no callback, so a request built without one
        // has no effect.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Assignment>> response =
                    api.getAssignmentForInvoiceList(RetrofitHelper.getInstance().getCookie(), invoiceId).execute();
            // The response holds a list of assignments and goes straight to the base class for
            // handling.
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
