/*
 * Submits a password-restore request: run() posts the RestorePasswordInfo and passes the
 * ServerResponse<Void> reply to processResponse, with the same timeout-restart or error-callback
 * handling for I/O failures.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.RestorePasswordInfo;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostRestorePasswordRequest extends NetworkRequest<ServerResponse<Void>> {
    private final RestorePasswordInfo restoreInfo;

    public PostRestorePasswordRequest(RestorePasswordInfo restoreInfo, NetworkCallback callback, String requestId) {
        super(callback, requestId);

        this.restoreInfo = restoreInfo;
    }

    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Unlike the other requests here, this call passes no cookie, only the restore
            // details.
            Response<ServerResponse<Void>> resp = api.postRestorePassword(restoreInfo).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Shutdown precedes the branch, so it also happens when the error is only reported.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
