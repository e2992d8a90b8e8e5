/*
 * Loads one retail warehouse by its id with a blocking API call that carries the cookie held by
 * RetrofitHelper, and passes the Response to the inherited processResponse. An I/O failure shuts
 * down the executor, then restarts the application after a timeout or reports status 500 to the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetRetailWarehouseRequest extends NetworkRequest<RetailWarehouse> {
    private final UUID retailWarehouseId;

    public GetRetailWarehouseRequest(UUID retailWarehouseId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.retailWarehouseId = retailWarehouseId;
    }

    @Override
    public void run() {
        // A request with no callback is dropped before any network work.
        if(getCallback() == null)
            return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The id stored at construction is sent as is. An HTTP error status comes back as a
            // Response, not an exception.
            Response<RetailWarehouse> response = api.getRetailWarehouse(RetrofitHelper.getInstance().getCookie(), retailWarehouseId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
