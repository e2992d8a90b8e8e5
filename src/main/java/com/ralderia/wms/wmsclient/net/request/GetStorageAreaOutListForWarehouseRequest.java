/*
 * Fetches the storage areas that getStorageAreaOutForWarehouse returns for one warehouse UUID and
 * passes the list to processResponse. run() skips the call without a callback, and transport
 * errors shut down the executor before restarting or reporting.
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

public class GetStorageAreaOutListForWarehouseRequest extends NetworkRequest<List<ClientStorageArea>> {
    private final UUID warehouseId;

    public GetStorageAreaOutListForWarehouseRequest(UUID warehouseId, NetworkCallback callback, String requestId) {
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
            // Both the API instance and the cookie come from the same RetrofitHelper singleton,
            // read fresh on each run.
            Response<List<ClientStorageArea>> resp = api.getStorageAreaOutForWarehouse(RetrofitHelper.getInstance().getCookie(), warehouseId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
