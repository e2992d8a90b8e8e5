/*
 * Loads the task order items of one order from the server in a single blocking Retrofit call and
 * passes the response to the inherited processResponse. The constructor only stores the order id
 * and callback; run() does all network work, reading the API and the session cookie from the
 * RetrofitHelper singleton at call time, so a cookie changed after construction is still used.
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

public class GetTaskOrderItemForDocOrderListRequest extends NetworkRequest<TaskOrderItem> {
    private final UUID docOrderId;

    /*
     * объект запроса
     *
     * @param docOrderId id заказа
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetTaskOrderItemForDocOrderListRequest(UUID docOrderId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.docOrderId = docOrderId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() throws only on transport failure; an HTTP error status still arrives here
            // as a Response and is left to processResponse.
            Response<List<TaskOrderItem>> response = api.getTaskOrderItemForDocOrderList(RetrofitHelper.getInstance().getCookie(), docOrderId).execute();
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
