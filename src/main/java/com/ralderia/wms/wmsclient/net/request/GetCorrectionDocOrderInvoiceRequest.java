/*
 * Fetches a single correction document order invoice by id with a blocking Retrofit call that
 * carries the session cookie, and passes the response to processResponse. A request with no
 * callback does nothing. Otherwise, on an IOException the executor is shut down, and then a
 * timeout restarts the application while any other failure goes to the callback as 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetCorrectionDocOrderInvoiceRequest extends NetworkRequest<CorrectionDocOrderInvoice> {
    /**
     * Id of the single correction document to load; it is fixed at construction.
     */
    private final UUID correctionDocOrderInvoiceId;

    public GetCorrectionDocOrderInvoiceRequest( UUID correctionDocOrderInvoiceId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.correctionDocOrderInvoiceId = correctionDocOrderInvoiceId;
    }

    @Override
    public void run() {
        // Returns before any API access when no callback is set.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A non-2xx reply still arrives as a Response and goes to processResponse; only thrown
            // I/O errors are handled below.
            Response<CorrectionDocOrderInvoice> response =
                    api.getCorrectionDocOrderInvoice(RetrofitHelper.getInstance().getCookie(), correctionDocOrderInvoiceId).execute();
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
