/*
 * Fetches one storage principle by its identifier, sent to the API as a string, and passes the
 * single-object reply to the inherited processResponse. On a connection failure the inherited
 * executor is shut down before the code either restarts the application on a timeout or reports
 * code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StoragePrinciple;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetStoragePrincipleRequest extends NetworkRequest<StoragePrinciple> {
    private final String storagePrincipleId;

    public GetStoragePrincipleRequest(String storagePrincipleId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.storagePrincipleId = storagePrincipleId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The id is forwarded as given, with no parsing or format check on this side.
            Response<StoragePrinciple> resp = api.getStoragePrinciple(
                    RetrofitHelper.getInstance().getCookie(), storagePrincipleId).execute();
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
