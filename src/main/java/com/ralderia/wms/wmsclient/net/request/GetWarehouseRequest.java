/*
 * Loads one warehouse by id and passes the Retrofit response to processResponse. run() does
 * nothing when the callback is already gone; otherwise it makes one blocking call with the current
 * cookie.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetWarehouseRequest extends NetworkRequest<Warehouse> {
    /**
     * Warehouse to fetch; final, so one instance always requests the same warehouse.
     */
    private final UUID warehouseId;

    /*
     * объект запроса
     *
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetWarehouseRequest(UUID warehouseId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.warehouseId = warehouseId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;      //вышел раньше, чем выполнился запрос

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // An HTTP error status still returns a Response here and is left to processResponse;
            // only transport problems throw.
            Response<Warehouse> response = api.getWarehouse(RetrofitHelper.getInstance().getCookie(), warehouseId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
