/*
 * Posts an EntityType to the server and forwards the ServerResponse, which has an empty body, to
 * the shared handling in NetworkRequest.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostEntityTypeRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * The object to store. Only the reference is captured at construction, so the request sends
     * whatever state the object holds when run() executes.
     */
    private final EntityType entitytype;

    public PostEntityTypeRequest(final EntityType entitytype,
                   final NetworkCallback callback,
                   final String requestId) {
        super(callback, requestId);
        this.entitytype = entitytype;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.postEntityType(
                    RetrofitHelper.getInstance().getCookie(),
                    entitytype
            ).execute();
            processResponse(resp);
        } catch (IOException e) {
            // Printing the stack trace is the only logging here; the exception reaches the
            // callback only in the non-timeout branch.
            e.printStackTrace();
            executor.shutdown();
            // A timeout is the only I/O failure that restarts the application; any other
            // IOException goes to the callback.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
