/*
 * Fetches the storage areas that getStorageAreaInForWarehouse returns for one warehouse UUID and
 * forwards the response to processResponse. Nothing is requested when no callback is set; network
 * errors shut down the executor and then restart or report.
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

public class GetStorageAreaInListForWarehouseRequest extends NetworkRequest<List<ClientStorageArea>> {
    private final UUID warehouseId;

    public GetStorageAreaInListForWarehouseRequest(UUID warehouseId, NetworkCallback callback, String requestId) {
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
            // The warehouse id captured in the constructor is combined with the cookie read at run
            // time.
            Response<ClientStorageArea> resp = api.getStorageAreaInForWarehouse(RetrofitHelper.getInstance().getCookie(), warehouseId).execute();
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
