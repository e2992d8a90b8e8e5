/*
 * Calls the getMakeRestoreCodeRequest endpoint for one employee, identified by UUID. The expected
 * body is a ServerResponse with a Void payload, so it carries no data of its own. run() blocks on
 * the Retrofit call and passes the response to processResponse. An IOException is reported as code
 * 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.UUID;

import retrofit2.Response;

public class GetMakeRestoreCodeRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID employeeId;


    public GetMakeRestoreCodeRequest(UUID employeeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.employeeId = employeeId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.getMakeRestoreCodeRequest
                    (RetrofitHelper.getInstance().getCookie(), employeeId).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Shutdown precedes the callback, so that order holds even if the callback throws.
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
