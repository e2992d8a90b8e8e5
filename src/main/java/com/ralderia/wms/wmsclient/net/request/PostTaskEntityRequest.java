/*
 * Sends one task entity to the server and passes the Response to processResponse. run makes a
 * single blocking execute() call with the cookie from the RetrofitHelper singleton. I/O failures
 * are split into timeouts, which call restartApplication, and all others, which reach the callback
 * as 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostTaskEntityRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * The entity posted as the request body; it is set once at construction.
     */
    private final TaskEntity taskEntity;

    public PostTaskEntityRequest(TaskEntity taskEntity, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskEntity = taskEntity;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> response = api.postTaskEntity(RetrofitHelper.getInstance().getCookie(),
                    taskEntity).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }
}
