/*
 * Retrieves one employee record by UUID. run() sends the id and the session cookie in a blocking
 * Retrofit call and hands the response to processResponse. On IOException it prints the trace,
 * shuts down the inherited executor and reports code 500 with the message and request id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.UUID;

import retrofit2.Response;

public class GetEmployeeRequest extends NetworkRequest<Employee> {
    private final UUID employeeId;

    public GetEmployeeRequest(UUID employeeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.employeeId = employeeId;
    }

    @Override
    public void run() {
        // The early return keeps the catch block from calling a null callback.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Employee> resp = api.getEmployee
                    (RetrofitHelper.getInstance().getCookie(), employeeId).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
