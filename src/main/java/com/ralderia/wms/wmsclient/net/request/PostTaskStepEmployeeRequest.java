/*
 * Posts a task step employee record and forwards the server reply to processResponse. run looks up
 * the API and cookie from the RetrofitHelper singleton and blocks on execute(). On an IOException
 * it prints the trace and shuts down the executor, then chooses between restartApplication and the
 * error callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TaskStepEmployee;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostTaskStepEmployeeRequest extends NetworkRequest<ServerResponse<Void>> {
    private final TaskStepEmployee taskStepEmployee;

    public PostTaskStepEmployeeRequest(TaskStepEmployee taskStepEmployee, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskStepEmployee = taskStepEmployee;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> response = api.postTaskStepEmployee(RetrofitHelper.getInstance().getCookie(),
                    taskStepEmployee).execute();
            // Reached for every HTTP status, since Retrofit only throws for transport failures.
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }
}
