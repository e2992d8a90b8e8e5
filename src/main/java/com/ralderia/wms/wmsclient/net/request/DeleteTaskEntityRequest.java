/*
 * Removes one entity from a task on the server, addressed by the pair of task UUID and entity
 * UUID, in a blocking call. The response goes to the inherited processResponse. On an IOException
 * the inherited executor is shut down, then a timeout restarts the application or the callback
 * gets code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteTaskEntityRequest extends NetworkRequest<TaskEntity> {
    /**
     * Owning task and target entity ids are both fixed at construction and sent together.
     */
    private final UUID taskId;
    private final UUID entityId;

    public DeleteTaskEntityRequest(UUID taskId, UUID entityId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.taskId = taskId;
        this.entityId = entityId;
    }

    @Override
    public void run()
    {
        // Without a callback, run() stops before any network call.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();

        try {
            // taskId is passed before entityId, in the same order the constructor takes them.
            Response<ServerResponse<Void>> resp =
                    api.deleteTaskEntity(
                            RetrofitHelper.getInstance().getCookie(), this.taskId, this.entityId
                            ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else getCallback().responseError(500, e, requestId);
        }
    }
}
