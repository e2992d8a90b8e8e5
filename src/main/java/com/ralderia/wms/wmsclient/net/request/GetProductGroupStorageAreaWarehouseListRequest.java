/*
 * Fetches the warehouses linked to a product group's storage areas for one affiliate. It sends a
 * blocking API call that carries the cookie held by RetrofitHelper and hands the typed Response to
 * the inherited processResponse. On an I/O failure it shuts down the executor, then restarts the
 * application after a timeout or sends status 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetProductGroupStorageAreaWarehouseListRequest extends NetworkRequest<List<Warehouse>> {
    private final UUID productGroupId;
    private final UUID affiliateId;

    public GetProductGroupStorageAreaWarehouseListRequest(UUID productGroupId, UUID affiliateId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.productGroupId = productGroupId;
        this.affiliateId = affiliateId;
    }

    @Override
    public void run() {
        if(getCallback() == null)
            return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Warehouse>> response = api.getProductGroupStorageAreaWarehouseList(RetrofitHelper.getInstance().getCookie(), productGroupId, affiliateId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            // This shutdown runs before the branch, so it happens for timeouts and for other I/O
            // errors alike.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Example: a refused connection lands here and is reported as 500 with the
                // original exception and this request's id attached.
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
