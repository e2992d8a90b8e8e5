/*
 * Downloads the tare records of a task for one order id and hands the response on to
 * processResponse. run() skips everything when the callback is already null, performs one blocking
 * request with the current cookie, and converts I/O failures into either an application restart on
 * timeout or an error report with code 500.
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

public class GetTaskTareForDocOrderListRequest extends NetworkRequest<TaskTare> {
    private final UUID docOrderId;

    /*
     * объект запроса
     *
     * @param docOrderId id заказа
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetTaskTareForDocOrderListRequest(UUID docOrderId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.docOrderId = docOrderId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<TaskTare>> response = api.getTaskTareForDocOrderList(
                    RetrofitHelper.getInstance().getCookie(), docOrderId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down before the callback is invoked, so it is stopped in both
            // the timeout branch and the other-error branch.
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
