/*
 * Retrieves the warehouse list using only the session cookie and forwards the response to
 * processResponse. The request runs synchronously inside run(); on I/O failure it prints the
 * trace, shuts the executor down, then restarts the application for a timeout or reports code 500
 * otherwise.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetWarehouseListRequest extends NetworkRequest<List<Warehouse>> {

    public GetWarehouseListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Calls getWarehouseList, not getWarehouseAllList; the chosen endpoint is the only
            // difference from the all-list request.
            Response<List<Warehouse>> response = api.getWarehouseList(RetrofitHelper.getInstance().getCookie()).execute();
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
