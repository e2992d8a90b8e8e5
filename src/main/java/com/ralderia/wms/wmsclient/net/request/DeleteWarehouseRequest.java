/*
 * Deletes one warehouse on the server by its UUID in a blocking call and passes the HTTP response
 * to the inherited processResponse. An IOException shuts the inherited executor down, then
 * restarts the application on a timeout or reports code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteWarehouseRequest extends NetworkRequest<Warehouse> {
    private final UUID warehouseId;

    public DeleteWarehouseRequest(UUID warehouseId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.warehouseId = warehouseId;
    }

    @Override
    public void run()
    {
        // Without a callback there is no receiver for the result, so run() exits before any
        // request is made.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<ServerResponse<Void>> resp =
                    api.deleteWarehouse(
                            RetrofitHelper.getInstance().getCookie(), this.warehouseId
                            ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else getCallback().responseError(500, e, requestId);
        }
    }
}
