/*
 * Follows the same flow as the plain finish-control request but calls
 * postAssignmentFinishControlWithCorrection instead. The String-payload ServerResponse goes to
 * processResponse, and I/O failures are handled the same way: the executor is stopped, then either
 * the application restarts on a timeout or the callback gets a 500 error.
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

public class PostFinishAssignmentControlWithCorrectionRequest extends NetworkRequest<ServerResponse<String>> {
    /**
     * Assignment posted as the body; it is captured by reference, so changes made to it before
     * run() are included.
     */
    private final Assignment assignment;

    public PostFinishAssignmentControlWithCorrectionRequest(Assignment assignment, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.assignment = assignment;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Retrofit's execute() blocks until a response or an IOException, so run() must not be
            // called on a thread that cannot block.
            Response<ServerResponse<String>> resp = api.postAssignmentFinishControlWithCorrection(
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
