/*
 * Loads one workflow, identified together with a warehouse, and passes the Retrofit response to
 * processResponse. run() exits early when the callback is gone; otherwise it makes one blocking
 * call with the cookie, the workflow id and the warehouse id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Workflow;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetWorkflowRequest extends NetworkRequest<Workflow> {
    private final UUID workflowId;
    /**
     * Sent alongside the workflow id, so the same workflow id with a different warehouse makes a
     * different request.
     */
    private final UUID warehouseId;

    /*
     * объект запроса
     *
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetWorkflowRequest(UUID workflowId, UUID warehouseId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.workflowId = workflowId;
        this.warehouseId = warehouseId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Argument order matters: cookie, then workflow id, then warehouse id, matching the
            // API method's parameter order.
            Response<Workflow> response = api.getWorkflow(RetrofitHelper.getInstance().getCookie(), workflowId,
                    warehouseId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
