/*
 * Posts one AssignmentAreasSettings object to the server and reports the result through the
 * callback. makeRequest runs run on a single-thread executor. run sends the object with the stored
 * cookie and passes the reply to processResponse. A timeout restarts the application, and other
 * I/O errors produce a status-500 callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.AssignmentAreasSettings;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostAssignmentAreasSettingsRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Sent as the request body.
     */
    private final AssignmentAreasSettings assignmentAreasSettings;

    public PostAssignmentAreasSettingsRequest(AssignmentAreasSettings assignmentAreasSettings, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.assignmentAreasSettings = assignmentAreasSettings;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Synchronous call; processResponse shuts the executor down and picks responseDone or
            // responseError.
            Response<ServerResponse<Void>> resp = api.postAssignmentAreasSettings(RetrofitHelper.getInstance().getCookie(), assignmentAreasSettings).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Only a socket timeout triggers a restart; other I/O errors are reported as 500.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
                return;
            }
            getCallback().responseError(500, e, requestId);
        }
    }
}
