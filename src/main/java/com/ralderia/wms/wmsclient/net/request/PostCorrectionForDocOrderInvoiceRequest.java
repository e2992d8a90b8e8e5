/*
 * Sends a single correction with the RetrofitHelper cookie and waits for a ServerResponse carrying
 * a string. The response, whatever its HTTP status, is passed to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Correction;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Sends a single Correction of an invoice.
 */
public class PostCorrectionForDocOrderInvoiceRequest extends NetworkRequest<ServerResponse<String>> {
    /**
     * The correction passed to the call as given.
     */
    private final Correction correction;

    public PostCorrectionForDocOrderInvoiceRequest(Correction correction, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.correction = correction;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks this thread until the server answers or the connection fails.
            Response<ServerResponse<String>> response = api.postCorrectionForDocOrderInvoice(RetrofitHelper.getInstance().getCookie(),
                    correction).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout calls restartApplication; the callback is not told.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Code 500 is used because no HTTP status was received.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
