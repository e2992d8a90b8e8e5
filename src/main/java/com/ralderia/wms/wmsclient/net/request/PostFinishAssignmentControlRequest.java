/*
 * Tells the server that control of an Assignment is finished by posting it with the session
 * cookie. It expects a ServerResponse with a String payload, which processResponse delivers. On an
 * I/O failure the executor is stopped, and then the application restarts on a timeout or the
 * callback receives a 500 error.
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

public class PostFinishAssignmentControlRequest extends NetworkRequest<ServerResponse<String>> {
    private final Assignment assignment;

    /**
     * The callback and requestId are stored by NetworkRequest; the requestId is passed back
     * through responseError so the caller can tell parallel requests apart.
     */
    public PostFinishAssignmentControlRequest(Assignment assignment, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.assignment = assignment;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> resp = api.postAssignmentFinishControl(
                    RetrofitHelper.getInstance().getCookie(),
                    assignment
            ).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Only SocketTimeoutException triggers the restart; other IOException subclasses, such
            // as a refused connection, fall through to the error callback.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
