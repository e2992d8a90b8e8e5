/*
 * Sends a filter request to the Employee export endpoint and passes the FilteredTableResponse
 * through processResponse. The call is synchronous and uses the session cookie from
 * RetrofitHelper. Transport failures split into a timeout branch, which calls restartApplication,
 * and a general branch, which reports error 500.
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
public class PostEmployeeListExportRequest extends NetworkRequest<FilteredTableResponse<Employee>> {
    private final FilteredTableRequest params;

    public PostEmployeeListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The filter object from the constructor is the body, and the cookie is read at call
            // time rather than stored in the request.
            Response<FilteredTableResponse<Employee>> r = api.postEmployeeListExport(RetrofitHelper.getInstance().getCookie(),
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
