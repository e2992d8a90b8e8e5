/*
 * Requests a filtered Employee table from the with-user list endpoint and forwards the Response to
 * processResponse. The call blocks on the calling thread, using the API and cookie from
 * RetrofitHelper. A timeout leads to restartApplication, and any other I/O failure is reported to
 * the callback with code 500.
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
public class PostEmployeeWithUserListRequest extends NetworkRequest<FilteredTableResponse<Employee>> {
    private final FilteredTableRequest params;

    public PostEmployeeWithUserListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Other exceptions thrown here are not IOExceptions, so they escape run without
            // reaching the error callback.
            Response<FilteredTableResponse<Employee>> r = api.postEmployeeWithUserList(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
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
