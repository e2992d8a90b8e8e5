/*
 * Retrieves the tare expense entries of one invoice. Control runs through the constructor, then
 * run() on whatever thread executes it: the API object and cookie come from RetrofitHelper, the
 * call executes synchronously, and the Response, successful or not, goes to processResponse, while
 * transport errors lead to a restart or to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskTareExpense;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetTaskTareExpenseForInvoiceListRequest extends NetworkRequest<TaskTareExpense> {
    /**
     * Identifies the invoice; set once in the constructor and read only by run().
     */
    private final UUID invoiceId;

    /*
     * объект запроса
     *
     * @param invoiceId id накладной
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetTaskTareExpenseForInvoiceListRequest(UUID invoiceId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<TaskTareExpense>> response = api.getTaskTareExpenseForInvoiceList(RetrofitHelper.getInstance().getCookie(), invoiceId).execute();
            processResponse(response);
        } catch (IOException e) {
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
