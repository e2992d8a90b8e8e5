/*
 * Submits a single Employee record to the server. The blocking Retrofit call carries the stored
 * cookie, and the reply goes to processResponse. A timeout calls restartApplication, and other I/O
 * errors become a 500 error callback.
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
public class PostEmployeeRequest extends NetworkRequest<Void> {
    private final Employee emp;

    public PostEmployeeRequest(Employee emp, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.emp = emp;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // HTTP error statuses come back in the Response and do not raise IOException.
            Response<ServerResponse<Void>> r = api.postEmployee(RetrofitHelper.getInstance().getCookie(), emp).execute();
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
