/*
 * Posts an Assignment to the tare movement endpoint with the session cookie and hands the response
 * to processResponse. Error handling matches the other requests in this package: the executor is
 * shut down, then a timeout restarts the application and other I/O errors are reported to the
 * callback as status 500.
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

public class PostMovementTareAssignmentRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Assignment sent as the body; it is fixed at construction and never replaced.
     */
    private final Assignment assignment;

    public PostMovementTareAssignmentRequest(Assignment assignment,
                             final NetworkCallback callback,
                             final String requestId) {
        super(callback, requestId);
        this.assignment = assignment;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie is fetched from the singleton at send time, so the current session is
            // used even if the request object was built earlier.
            Response<ServerResponse<String>> resp = api.postMovementTareAssignment(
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
