/*
 * Asks the server for a restore code for the given login and forwards the reply to
 * processResponse. The reply is wrapped in a ServerResponse with a Void payload.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetSendRestoreRequest extends NetworkRequest<ServerResponse<Void>> {
    private final String login;

    public GetSendRestoreRequest(String login, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.login = login;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Only the login is passed to getRequestRestoreCode; no cookie is read, so this call
            // does not depend on RetrofitHelper holding a session cookie.
            Response<ServerResponse<Void>> resp = api.getRequestRestoreCode(login).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeouts restart the application. Other I/O errors reach the callback as code 500.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
