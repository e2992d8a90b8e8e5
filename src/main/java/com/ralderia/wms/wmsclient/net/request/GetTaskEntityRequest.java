/*
 * Fetches one task entity addressed by two UUIDs, a task id and an entity id, and passes the
 * single-object reply to the inherited processResponse. A timeout restarts the application, and
 * any other connection failure is reported to the callback with code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetTaskEntityRequest extends NetworkRequest<TaskEntity> {
    private final UUID taskId;
    private final UUID entityId;

    public GetTaskEntityRequest(UUID taskId, UUID entityId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskId = taskId;
        this.entityId = entityId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<TaskEntity> resp = api.getTaskEntity(
                    RetrofitHelper.getInstance().getCookie(),
                    taskId, entityId).execute();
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
