/*
 * Fetches a filtered table of retail warehouses: the FilteredTableRequest is posted with the
 * session cookie through the shared API, and the synchronous Response is handed to
 * processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostRetailWarehouseListRequest extends NetworkRequest<FilteredTableResponse<RetailWarehouse>> {
    /**
     * Sent as given; null is not checked before the call.
     */
    private final FilteredTableRequest params;
    public PostRetailWarehouseListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks until a reply or a failure.
            Response<FilteredTableResponse<RetailWarehouse>> resp = api
            .postRetailWarehouseList(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Only a SocketTimeoutException restarts the application; a refused connection or any
            // other IOException becomes a 500 callback error.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
