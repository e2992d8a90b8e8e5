/*
 * Deletes one quality record by id. run returns early when no callback is set; otherwise it sends
 * a blocking delete with the session cookie and gives the reply to processResponse. On I/O failure
 * the executor is stopped and the request ends in either an application restart or an error-500
 * callback.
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

public class DeleteQualityRequest extends NetworkRequest<ServerResponse<Void>> {

    private final UUID qualityId;

    public DeleteQualityRequest(UUID qualityId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.qualityId = qualityId;
    }

    @Override
    public void run() {
        // Checked first, so no network call is made for a request with no listener.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.deleteQuality(RetrofitHelper.getInstance().getCookie(), qualityId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeouts are singled out by type; connection refusals and other I/O errors fall
            // through to the else branch.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
