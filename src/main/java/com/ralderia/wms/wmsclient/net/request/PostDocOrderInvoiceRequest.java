/*
 * Saves one invoice by posting it with the RetrofitHelper cookie and blocking for the reply. Any
 * HTTP status goes to processResponse; an IOException shuts down the executor, then calls
 * restartApplication on a timeout or calls responseError with code 500 and the original requestId.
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

/**
 * Saves one invoice. The reply is a ServerResponse carrying a string.
 */
public class PostDocOrderInvoiceRequest extends NetworkRequest<ServerResponse<String>> {
    /**
     * Invoice passed to the save call as given.
     */
    private final DocOrderInvoice invoice;

    public PostDocOrderInvoiceRequest(DocOrderInvoice invoice, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.invoice = invoice;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() is synchronous, so this thread waits for the server.
            Response<ServerResponse<String>> response = api.postDocOrderInvoice(RetrofitHelper.getInstance().getCookie(),
                    invoice).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
