/*
 * Fetches the tare records tied to one invoice, the invoice counterpart of the order-based tare
 * request, and passes the Retrofit response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetTaskTareForInvoiceListRequest extends NetworkRequest<TaskTare> {
    private final UUID invoiceId;

    /*
     * объект запроса
     *
     * @param invoiceId id накладной
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetTaskTareForInvoiceListRequest(UUID invoiceId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Cookie and API are both taken from the RetrofitHelper singleton on each run, so this
            // class keeps nothing between requests but the invoice id.
            Response<List<TaskTare>> response = api.getTaskTareForInvoiceList(
                    RetrofitHelper.getInstance().getCookie(), invoiceId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                // Non-timeout I/O errors are reported with a fixed 500, the same code whatever the
                // actual cause, together with the exception and this requestId.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
