/*
 * Fetches the list of storage principles with the session cookie and passes the typed reply to the
 * inherited processResponse. Connection failures stop the inherited executor, then restart the
 * application on a timeout or report to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StoragePrinciple;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetStoragePrincipleListRequest extends NetworkRequest<List<StoragePrinciple>> {
    public GetStoragePrincipleListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute runs synchronously, so run does not return until the server answers or the
            // connection fails.
            Response<List<StoragePrinciple>> resp = api.getStoragePrincipleList(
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
