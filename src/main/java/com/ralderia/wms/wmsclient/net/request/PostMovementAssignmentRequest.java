/*
 * Posts an Assignment to the movement endpoint with the session cookie and passes the Retrofit
 * response to processResponse. I/O failures shut down the inherited executor; a timeout then
 * restarts the application, and any other error reaches the callback with status 500 and the
 * requestId.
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

public class PostMovementAssignmentRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Assignment to submit, stored by reference and sent as the request body.
     */
    private final Assignment assignment;

    public PostMovementAssignmentRequest(Assignment assignment,
                             final NetworkCallback callback,
                             final String requestId) {
        super(callback, requestId);
        this.assignment = assignment;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Executed synchronously, so an error HTTP status still produces a Response object and
            // reaches processResponse instead of the catch block.
            Response<ServerResponse<String>> resp = api.postMovementAssignment(
                    RetrofitHelper.getInstance().getCookie(),
                    assignment
            ).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
