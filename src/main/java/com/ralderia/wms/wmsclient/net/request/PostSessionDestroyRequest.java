/*
 * Asks the server's session-destroy endpoint to end the session with the given id, sending the
 * RetrofitHelper cookie alongside it. run() blocks on the call and passes the Response, or the I/O
 * failure, to the inherited handling.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostSessionDestroyRequest extends NetworkRequest<ServerResponse<Void>> {

    private final String sessionId;

    public PostSessionDestroyRequest(String sessionId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<ServerResponse<Void>> resp = api.sessionDestroy(RetrofitHelper.getInstance().getCookie(), sessionId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The inherited executor is shut down first on every I/O failure, before either the
            // restart or the error callback.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
