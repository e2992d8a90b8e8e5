/*
 * Fetches storage places for one storage area and one tare type, both sent as UUIDs, and hands the
 * reply to the inherited processResponse. Connection failures shut down the inherited executor,
 * then restart the application on a timeout or report to the callback otherwise.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetStoragePlaceAreaTareTypeListRequest extends NetworkRequest<List<ClientStoragePlace>> {
    private final UUID storageAreaId;
    private final UUID tareTypeId;

    public GetStoragePlaceAreaTareTypeListRequest(UUID storageAreaId, UUID tareTypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.storageAreaId = storageAreaId;
        this.tareTypeId = tareTypeId;
    }

    @Override
    public void run() {
        // Without a callback nobody could receive the result, so the request is not sent at all.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute blocks this thread, and an HTTP error status still yields a Response, so
            // only connection failures reach the catch block.
            Response<List<ClientStoragePlace>> resp = api.getStoragePlaceAreaTareTypeList(
                    RetrofitHelper.getInstance().getCookie(), storageAreaId, tareTypeId).execute();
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
