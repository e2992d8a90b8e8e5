/*
 * Saves a SavedFilter on the server and reports the ServerResponse<Void> result to the callback.
 * The filter object is held from construction until run sends it with the session cookie. The
 * response type carries no typed payload.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostSavedFilterRequest extends NetworkRequest<ServerResponse<Void>> {

    private final SavedFilter savedFilter;

    public PostSavedFilterRequest(SavedFilter savedFilter, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.savedFilter = savedFilter;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp =
                    api.postSavedFilter(RetrofitHelper.getInstance().getCookie(),
                            savedFilter).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // With no server reply available, the exception itself is passed along with
                // requestId so the caller can match the failure to the request it issued.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
