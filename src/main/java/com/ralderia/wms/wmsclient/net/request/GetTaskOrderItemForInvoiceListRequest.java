/*
 * Requests the task order items belonging to one invoice and forwards the server response to
 * processResponse. run() returns at once when no callback is attached; otherwise it makes one
 * synchronous call with the current session cookie and the stored invoice id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetTaskOrderItemForInvoiceListRequest extends NetworkRequest<TaskOrderItem> {
    private final UUID invoiceId;

    /*
     * объект запроса
     *
     * @param invoiceId id накладной
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetTaskOrderItemForInvoiceListRequest(UUID invoiceId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<TaskOrderItem>> response = api.getTaskOrderItemForInvoiceList(RetrofitHelper.getInstance().getCookie(), invoiceId).execute();
            processResponse(response);
        } catch (IOException e) {
            // Any I/O failure prints the trace and shuts the inherited executor down before
            // branching; a timeout restarts the application, while any other I/O error, for
            // example a refused connection, reaches the callback as code 500 with this requestId.
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
