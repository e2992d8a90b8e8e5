/*
 * Loads the affiliates tied to one employee by sending that employee's id and the session cookie
 * in a blocking Retrofit call, then hands the response to processResponse. An IOException is split
 * two ways: a socket timeout triggers restartApplication, and anything else is reported to the
 * callback with code 500 and this request's id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetAffiliateListForEmployeeRequest extends NetworkRequest<List<Affiliate>> {
    /**
     * Set once in the constructor and sent unchanged on every run.
     */
    private final UUID employeeId;

    public GetAffiliateListForEmployeeRequest(UUID employeeId, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.employeeId = employeeId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Affiliate>> response =
                    api.getAffiliateForEmployeeList(RetrofitHelper.getInstance().getCookie(),employeeId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            // Shutdown is requested first, whichever way the failure is handled next.
            executor.shutdown();

            if(ex instanceof SocketTimeoutException)
            {
                restartApplication();
            }
            else {
                getCallback().responseError(500, ex, requestId);
            }
        }
    }
}
