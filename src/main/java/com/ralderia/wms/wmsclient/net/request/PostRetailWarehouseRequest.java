/*
 * Saves one retail warehouse by posting it with the session cookie; the ServerResponse<Void> reply
 * goes to processResponse. I/O failures shut down the inherited executor before a restart or an
 * error callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostRetailWarehouseRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Fixed at construction; every run() posts this same object.
     */
    private final RetailWarehouse retailWarehouse;

    public PostRetailWarehouseRequest(RetailWarehouse retailWarehouse, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.retailWarehouse = retailWarehouse;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A rejected save shows up as an HTTP status inside resp, not as an exception here.
            Response<ServerResponse<Void>> resp = api
            .postRetailWarehouse(RetrofitHelper.getInstance().getCookie(), retailWarehouse).execute();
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
