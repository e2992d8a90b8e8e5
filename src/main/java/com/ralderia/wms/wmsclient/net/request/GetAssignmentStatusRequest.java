/*
 * Fetches one assignment status by a string id through a blocking Retrofit call carrying the
 * session cookie, and passes the reply to processResponse. Nothing is sent when no callback is
 * set; otherwise a timeout restarts the application and other I/O errors are reported as 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.AssignmentStatus;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetAssignmentStatusRequest extends NetworkRequest<AssignmentStatus> {
    /**
     * Unlike the UUID ids in sibling requests, this id is a String and is passed unchanged to
     * getAssignmentStatus.
     */
    private final String assignmentStatusId;
    public GetAssignmentStatusRequest( String assignmentStatusId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.assignmentStatusId = assignmentStatusId;
    }

    @Override
    public void run() {
        // This early return means the later getCallback() call in the error branch always finds a
        // callback.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<AssignmentStatus> response =
                    api.getAssignmentStatus(RetrofitHelper.getInstance().getCookie(), assignmentStatusId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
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
