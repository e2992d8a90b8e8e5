/*
 * Fetches the full list of storage places, with no filter beyond the session cookie, and passes
 * the reply to the inherited processResponse. Because the class has no fields of its own,
 * instances differ only by callback and request id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetStoragePlaceListRequest extends NetworkRequest<List<ClientStoragePlace>> {
    public GetStoragePlaceListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie is read at run time from the RetrofitHelper singleton, so the current
            // session is used even if it changed after construction.
            Response<List<ClientStoragePlace>> resp = api.getStoragePlaceList(
                    RetrofitHelper.getInstance().getCookie()).execute();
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
