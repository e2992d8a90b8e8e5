/*
 * Loads the ClientStorageArea list of one warehouse UUID, sending the session cookie, and passes
 * the response to processResponse. A null callback stops run() before RetrofitHelper is used.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetStorageAreaListForWarehouseRequest extends NetworkRequest<List<ClientStorageArea>> {
    private final UUID warehouseId;

    public GetStorageAreaListForWarehouseRequest(UUID warehouseId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.warehouseId = warehouseId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ClientStorageArea>> resp = api.getStorageAreaListForWarehouse(RetrofitHelper.getInstance().getCookie(), warehouseId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Only SocketTimeoutException restarts the application. For example, a refused
            // connection throws a plain IOException and is reported as code 500 together with that
            // exception.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
