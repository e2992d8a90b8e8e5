/*
 * Loads the retail warehouses of one affiliate with a blocking API call that carries the cookie
 * held by RetrofitHelper, and passes the Response to the inherited processResponse. An I/O failure
 * shuts down the executor, then restarts the application on a timeout or reports status 500 to the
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
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetRetailWarehouseListForAffiliateRequest extends NetworkRequest<List<RetailWarehouse>> {
    private final UUID affiliateId;
    public GetRetailWarehouseListForAffiliateRequest(UUID affiliateId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.affiliateId = affiliateId;
    }

    @Override
    public void run() {
        // No callback check precedes this call, so run always reaches the server.
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<RetailWarehouse>> response = api.getRetailWarehouseListForAffiliate(RetrofitHelper.getInstance().getCookie(), affiliateId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application and reports nothing to the callback.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
