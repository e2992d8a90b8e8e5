/*
 * Creates a replenishment assignment on the server: run() posts the Assignment with the session
 * cookie and hands the ServerResponse<String> reply to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostReplenishmentAssignmentRequest extends NetworkRequest<ServerResponse<Void>> {
    private final Assignment assignment;

    public PostReplenishmentAssignmentRequest(Assignment assignment, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.assignment = assignment;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Synchronous call: run() returns only after the server replies or an IOException is
            // thrown.
            Response<ServerResponse<String>> resp = api
                .postReplenishmentAssignment(RetrofitHelper.getInstance().getCookie(), assignment).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Errors other than a socket timeout are reported to the callback with 500, the
            // exception and requestId.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
