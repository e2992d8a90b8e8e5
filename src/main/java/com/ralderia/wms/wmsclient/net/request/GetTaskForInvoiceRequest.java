/*
 * Fetches the single task associated with one invoice UUID and passes the reply to the inherited
 * processResponse, running the call synchronously within run.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetTaskForInvoiceRequest extends NetworkRequest<Task> {
    private final UUID invoiceId;

    public GetTaskForInvoiceRequest(UUID invoiceId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        // The null-callback check comes before the API lookup, so a request with no callback
        // causes no network traffic.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Task> resp = api.getTaskForInvoice(
                    RetrofitHelper.getInstance().getCookie(),
                    invoiceId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The inherited executor is shut down on both failure branches, before the restart or
            // the error callback.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
