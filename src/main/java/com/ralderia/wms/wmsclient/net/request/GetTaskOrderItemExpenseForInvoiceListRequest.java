/*
 * Fetches the task order item expenses for one invoice UUID and passes the list reply to the
 * inherited processResponse. On a connection failure the stack trace is printed and the inherited
 * executor is shut down. A timeout then restarts the application, while any other IOException goes
 * to responseError with code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskOrderItemExpense;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetTaskOrderItemExpenseForInvoiceListRequest extends NetworkRequest<TaskOrderItemExpense> {
    private final UUID invoiceId;

    public GetTaskOrderItemExpenseForInvoiceListRequest(UUID invoiceId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute also returns normally on HTTP error statuses, so those are handled by
            // processResponse, not by the catch block.
            Response<List<TaskOrderItemExpense>> resp = api.getTaskOrderItemExpenseForInvoiceList(
                    RetrofitHelper.getInstance().getCookie(),
                    invoiceId).execute();
            processResponse(resp);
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
