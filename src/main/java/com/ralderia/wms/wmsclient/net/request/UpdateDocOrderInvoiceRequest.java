/*
 * Uploads a DocOrderInvoice to update it on the server, synchronously inside run() with the
 * session cookie. Unlike the comment update, the reply is typed ServerResponse<String> and is
 * passed to processResponse as it is.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class UpdateDocOrderInvoiceRequest extends NetworkRequest<ServerResponse<String>> {
    private final DocOrderInvoice invoice;

    public UpdateDocOrderInvoiceRequest(DocOrderInvoice invoice, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.invoice = invoice;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> resp = api.updateDocOrderInvoice(RetrofitHelper.getInstance().getCookie(), invoice).execute();

            // Non-2xx replies arrive here rather than in the catch block, because execute() only
            // throws when no response is received.
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // This runs before the timeout check, so every caught IOException shuts the executor
            // down, whether or not the application is restarted.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
