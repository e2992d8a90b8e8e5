/*
 * Fetches the task entities belonging to one document order, identified by UUID, and passes the
 * list reply to the inherited processResponse. A null callback stops run before any request is
 * made, and a connection failure shuts down the inherited executor before the restart or the error
 * report.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetTaskEntityForDocOrderListRequest extends NetworkRequest<TaskEntity> {
    private final UUID docOrderId;

    public GetTaskEntityForDocOrderListRequest(UUID docOrderId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.docOrderId = docOrderId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The reply is a list of task entities for the given order, read synchronously by
            // execute.
            Response<List<TaskEntity>> resp = api.getTaskEntityForDocOrderList(
                    RetrofitHelper.getInstance().getCookie(),
                    docOrderId).execute();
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
