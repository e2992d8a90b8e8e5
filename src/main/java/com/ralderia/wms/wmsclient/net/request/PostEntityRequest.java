/*
 * Saves one Entity by posting it with the session cookie. The reply carries a ServerResponse with
 * no payload, so processResponse only has the outcome to pass on. Network failures shut down the
 * inherited executor, then either restart the application on a timeout or report a 500 error to
 * the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostEntityRequest extends NetworkRequest<ServerResponse<Void>> {
    private final Entity entity;

    public PostEntityRequest(final Entity entity,
                   final NetworkCallback callback,
                   final String requestId) {
        super(callback, requestId);
        this.entity = entity;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie is read from the RetrofitHelper singleton when run() executes, not at
            // construction, so a session renewed in between is still used.
            Response<ServerResponse<Void>> resp = api.postEntity(
                    RetrofitHelper.getInstance().getCookie(),
                    entity
            ).execute();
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
