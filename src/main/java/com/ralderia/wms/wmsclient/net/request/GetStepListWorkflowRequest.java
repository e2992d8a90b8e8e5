/*
 * Loads the Step list for one workflow UUID using the current session cookie and passes the
 * Retrofit Response to processResponse. The early return on a null callback means the catch block
 * can always reach getCallback().
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetStepListWorkflowRequest extends NetworkRequest<List<Step>> {
    private final UUID workflowId;
    public GetStepListWorkflowRequest(UUID workflowId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.workflowId = workflowId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() runs on the thread that called run(), so the result is available only
            // after this line returns or throws.
            Response<List<Step>> resp = api.getStepListForWorkflow(RetrofitHelper.getInstance().getCookie(), workflowId)
                    .execute();
            processResponse(resp);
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
