/*
 * Requests a filtered Employee table from the server in one blocking Retrofit call. The typed
 * Response goes to processResponse, and I/O failures are handled in the catch block after the
 * executor has been shut down.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

// [POST]
public class PostEmployeeListRequest extends NetworkRequest<FilteredTableResponse<Employee>> {
    private final FilteredTableRequest params;

    public PostEmployeeListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<Employee>> r = api.postEmployeeList(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
            processResponse(r);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // A timeout triggers restartApplication and nothing is sent to the callback. The
                // else branch reports error 500 with the exception and this request's id.
                restartApplication();
            } else getCallback().responseError(500, e, requestId);
        }
    }
}
