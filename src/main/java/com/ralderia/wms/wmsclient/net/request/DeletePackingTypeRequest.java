package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

/**
 * Deletes one packing type by its UUID through a synchronous server call. Only run has side
 * effects: it checks for a callback, executes the delete with the current cookie, and passes the
 * response to processResponse. Failures to reach the server stop the executor and lead to either
 * an application restart or an error-500 callback.
 */
public class DeletePackingTypeRequest extends NetworkRequest<PackingType> {

    private final UUID packingTypeId;

    public DeletePackingTypeRequest(UUID packingTypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.packingTypeId = packingTypeId;
    }

    @Override
    public void run() {
        // Skipping here leaves the packing type untouched on the server.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.deletePackingType(
                    RetrofitHelper.getInstance().getCookie(),
                    packingTypeId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down on both failure paths, so this request object's executor
            // cannot run further tasks after a transport error.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
