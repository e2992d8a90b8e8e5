/*
 * Posts a task employee work record and forwards the server's reply to processResponse. run looks
 * up the cookie and API from the RetrofitHelper singleton, and execute() blocks the running thread
 * until a response arrives or an IOException is thrown.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostTaskEmployeeWorkRequest extends NetworkRequest<ServerResponse<Void>> {
    private final TaskEmployeeWork taskEmployeeWork;

    public PostTaskEmployeeWorkRequest(TaskEmployeeWork taskEmployeeWork, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskEmployeeWork = taskEmployeeWork;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> response = api.postTaskEmployeeWork(RetrofitHelper.getInstance().getCookie(),
                    taskEmployeeWork).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application. Everything else is reported to the callback as
            // code 500, with the caught exception and requestId.
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }
}
