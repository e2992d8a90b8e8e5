/*
 * Fetches storage places for the storage areas named by one identifier string, which is forwarded
 * unchanged to the API, and passes the reply to the inherited processResponse.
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

public class GetStoragePlaceAreasListRequest extends NetworkRequest<List<ClientStoragePlace>> {
    private final String storageAreaIds;

    public GetStoragePlaceAreasListRequest(String storageAreaIds, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.storageAreaIds = storageAreaIds;
    }

    @Override
    public void run() {
        // A missing callback ends run before the API or the cookie is touched.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ClientStoragePlace>> resp = api.getStoragePlaceAreasList(
                    RetrofitHelper.getInstance().getCookie(), storageAreaIds).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A socket timeout takes the restart path instead, so responseError is not called for
            // this request on that branch.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
