/*
 * Fetches all assignment statuses in a blocking Retrofit call carrying the session cookie and
 * hands the response to processResponse. Unlike most sibling requests, it runs even when no
 * callback is set, which is why the error branch below checks for one.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.AssignmentStatus;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetAssignmentStatusListRequest extends NetworkRequest<List<AssignmentStatus>> {

    public GetAssignmentStatusListRequest(NetworkCallback callback, String requestId) {
        super(callback,requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks until a reply arrives, and HTTP error statuses still come back as a
            // Response rather than an exception.
            Response<List<AssignmentStatus>> response =
                    api.getAssignmentStatusList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            // The executor is shut down on every IOException before the failure is routed below.
            executor.shutdown();

            // A timeout means a restart with no callback; every other IOException is reported as
            // 500 when a callback is set.
            if(ex instanceof SocketTimeoutException)
            {
                restartApplication();
            }
            else if (getCallback() != null) {
                getCallback().responseError(500, ex, requestId);
            }
        }
    }

}
