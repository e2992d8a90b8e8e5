/*
 * Sends one invoice correction document to the save call with the RetrofitHelper cookie and waits
 * for a ServerResponse with no payload. A success or an error status both reach processResponse;
 * only an IOException takes the failure path.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Saves one correction document of an invoice.
 */
public class PostCorrectionDocOrderInvoiceRequest extends NetworkRequest<ServerResponse<Void>> {
    private final CorrectionDocOrderInvoice correctionDocOrderInvoice;

    public PostCorrectionDocOrderInvoiceRequest(CorrectionDocOrderInvoice correctionDocOrderInvoice, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.correctionDocOrderInvoice = correctionDocOrderInvoice;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> response = api.postCorrectionDocOrderInvoice(RetrofitHelper.getInstance().getCookie(),
                    correctionDocOrderInvoice).execute();
            // Reached for every HTTP status, since Retrofit's execute() does not throw for non-2xx
            // replies.
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // On a timeout restartApplication is called instead of notifying the callback.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Other I/O failures report code 500, as no status came from the server, together
                // with the requestId the caller passed in.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
