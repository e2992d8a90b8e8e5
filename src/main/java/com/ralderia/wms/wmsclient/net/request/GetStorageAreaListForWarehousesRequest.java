/*
 * Requests storage areas for several warehouses in one call and hands the List<ClientStorageArea>
 * response to processResponse. run() returns immediately without a callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetStorageAreaListForWarehousesRequest extends NetworkRequest<List<ClientStorageArea>> {
    /**
     * Holds all warehouse ids in one String that is forwarded unchanged. Any joining or separator
     * format is set by the caller and the API, not here.
     */
    private final String warehouseIds;

    public GetStorageAreaListForWarehousesRequest(String warehouseIds, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.warehouseIds = warehouseIds;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ClientStorageArea>> resp = api.getStorageAreaListForWarehouses(RetrofitHelper.getInstance().getCookie(), warehouseIds).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application; any other failure goes to the callback as code
            // 500 with this request's id.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
