/*
 * Removes one entity by its UUID with a blocking server call and forwards whatever response
 * arrives to processResponse. Nothing is sent until run is invoked; the constructor only stores
 * its arguments.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteEntityRequest extends NetworkRequest<ServerResponse<Void>> {

    private final UUID entityId;

    public DeleteEntityRequest(UUID entityId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.entityId = entityId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks until a reply arrives; non-2xx statuses still return a Response and
            // go to processResponse, and only network-level failures throw.
            Response<ServerResponse<Void>> resp = api.deleteEntity(RetrofitHelper.getInstance().getCookie(), entityId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // The 500 is a fixed code rather than a server status; the exception and requestId
                // let the caller tell which request failed and why.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
