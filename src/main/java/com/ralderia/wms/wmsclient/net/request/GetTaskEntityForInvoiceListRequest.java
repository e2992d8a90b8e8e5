/*
 * Fetches the task entities tied to one invoice UUID and passes the list reply to the inherited
 * processResponse. The invoice id is set once in the constructor, while the cookie is read from
 * the RetrofitHelper singleton at run time.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetTaskEntityForInvoiceListRequest extends NetworkRequest<TaskEntity> {
    private final UUID invoiceId;

    public GetTaskEntityForInvoiceListRequest(UUID invoiceId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<TaskEntity>> resp = api.getTaskEntityForInvoiceList(
                    RetrofitHelper.getInstance().getCookie(),
                    invoiceId).execute();
            processResponse(resp);
        } catch (IOException e) {
            // The stack trace is printed before any shutdown or callback, so the failure is
            // printed on both branches.
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // The fixed code 500 accompanies every connection failure other than a timeout.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
