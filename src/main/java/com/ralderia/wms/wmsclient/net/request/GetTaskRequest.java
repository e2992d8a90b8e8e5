/*
 * Fetches a single task by its id and passes the Retrofit response to processResponse. The id is
 * fixed at construction, and run() blocks its thread until the server answers or the connection
 * fails, because execute() is synchronous.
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

public class GetTaskRequest extends NetworkRequest<Task> {
    private final UUID taskId;

    /*
     * объект запроса
     *
     * @param taskId id задания
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetTaskRequest(UUID taskId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.taskId = taskId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Task> response = api.getTask(RetrofitHelper.getInstance().getCookie(), taskId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Only a timeout triggers restartApplication; the callback is not told about it, so
            // this requestId gets no error report in that case.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
