/*
 * Deletes one entity type by id. run first checks that a callback exists, then issues a blocking
 * delete carrying the session cookie and forwards the response to processResponse. An I/O failure
 * stops the executor and ends in an application restart on timeout or an error-500 callback
 * otherwise.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteEntityTypeRequest extends NetworkRequest<EntityType> {

    private final UUID entityTypeId;

    public DeleteEntityTypeRequest(UUID entityTypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.entityTypeId = entityTypeId;
    }

    @Override
    public void run() {
        // With no callback the method returns before contacting the server.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The body type is ServerResponse<Void>, so a successful delete returns only the
            // outcome and no entity data.
            Response<ServerResponse<Void>> resp = api.deleteEntityType(
                    RetrofitHelper.getInstance().getCookie(), entityTypeId).execute();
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
