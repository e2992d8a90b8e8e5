/*
 * Posts an Employee to the permissions endpoint and forwards the ServerResponse through
 * processResponse. The run method uses the API and cookie from RetrofitHelper. A timeout leads to
 * restartApplication, and other I/O errors reach the callback as 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

// [POST]
public class PostEmployeePermissionsRequest extends NetworkRequest<Void> {
    private final Employee employee;

    public PostEmployeePermissionsRequest(Employee employee, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.employee = employee;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The whole Employee object is sent as the body. Only the server decides which of its
            // fields apply to permissions.
            Response<ServerResponse<Void>> r = api.postEmployeePermissions(RetrofitHelper.getInstance().getCookie(), employee).execute();
            processResponse(r);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else getCallback().responseError(500, e, requestId);
        }
    }
}
