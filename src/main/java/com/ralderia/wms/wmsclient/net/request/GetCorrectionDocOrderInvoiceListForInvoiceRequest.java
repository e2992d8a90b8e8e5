/*
 * Loads the correction document order invoices linked to one invoice through a blocking Retrofit
 * call that carries the invoice id and the session cookie. The list response goes to
 * processResponse, while I/O failures shut the executor down and either restart the application on
 * timeout or report error 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetCorrectionDocOrderInvoiceListForInvoiceRequest extends NetworkRequest<List<CorrectionDocOrderInvoice>> {
    /**
     * Invoice whose correction documents are requested; it is set only in the constructor.
     */
    private final UUID invoiceId;

    public GetCorrectionDocOrderInvoiceListForInvoiceRequest( UUID invoiceId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        // Skips the call entirely when there is no callback to receive the result.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<CorrectionDocOrderInvoice>> response =
                    api.getCorrectionDocOrderInvoiceListForInvoice(RetrofitHelper.getInstance().getCookie(), invoiceId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            executor.shutdown();

            if(ex instanceof SocketTimeoutException)
            {
                restartApplication();
            }
            else {
                // The code 500 is fixed here for transport failures; no server status is read.
                getCallback().responseError(500, ex, requestId);
            }
        }
    }

}
