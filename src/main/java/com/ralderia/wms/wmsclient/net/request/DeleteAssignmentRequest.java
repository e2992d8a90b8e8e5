/*
 * Deletes one assignment by its UUID on the server and lets processResponse deal with the outcome.
 * run is a no-op without a callback. The Retrofit call is blocking, and only IOException is
 * handled, so runtime exceptions propagate out of run.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteAssignmentRequest extends NetworkRequest<Assignment> {

    private final UUID assignmentId;

    public DeleteAssignmentRequest(UUID assignmentId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.assignmentId = assignmentId;
    }

    @Override
    public void run() {
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> response;
        try {
            // Any HTTP status, including error statuses, comes back as a Response here and goes to
            // processResponse; only transport failures reach the catch.
            response = api.deleteAssignment(RetrofitHelper.getInstance().getCookie(), assignmentId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
