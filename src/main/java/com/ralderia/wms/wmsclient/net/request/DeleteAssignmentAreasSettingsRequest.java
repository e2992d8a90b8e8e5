/*
 * Deletes an assignment areas settings record by UUID. run returns at once when there is no
 * callback. Otherwise it blocks on api.deleteAssignmentAreasSettings and passes the reply to
 * processResponse. On an IOException it shuts the inherited executor down, then restarts the
 * application on a timeout or reports code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.AssignmentAreasSettings;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteAssignmentAreasSettingsRequest extends NetworkRequest<AssignmentAreasSettings> {

    private final UUID assignmentAreasSettingsId;

    public DeleteAssignmentAreasSettingsRequest(UUID assignmentAreasSettingsId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.assignmentAreasSettingsId = assignmentAreasSettingsId;
    }

    @Override
    public void run() {
        // The check comes before any network work, so with a null callback the server is never
        // contacted.
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> response;
        try {
            // The cookie is read at call time from the RetrofitHelper singleton.
            response = api.deleteAssignmentAreasSettings(RetrofitHelper.getInstance().getCookie(), assignmentAreasSettingsId).execute();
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
