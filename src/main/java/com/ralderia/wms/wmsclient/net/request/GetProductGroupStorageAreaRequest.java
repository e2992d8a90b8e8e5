/*
 * Fetches the product group storage area for one product group and one warehouse with a blocking
 * call on the API held by RetrofitHelper, passing the session cookie stored there. A completed
 * exchange goes to processResponse, inherited from NetworkRequest. An I/O failure shuts down the
 * inherited executor, then either restarts the application on a timeout or reports status 500 to
 * the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductGroupStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetProductGroupStorageAreaRequest extends NetworkRequest<ProductGroupStorageArea> {
    private final UUID productGroupId;
    private final UUID warehouseId;

    public GetProductGroupStorageAreaRequest(UUID productGroupId, UUID warehouseId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.productGroupId = productGroupId;
        this.warehouseId = warehouseId;
    }

    @Override
    public void run() {
        // With no callback there is nobody to receive a result, so the server is never contacted.
        if(getCallback() == null)
            return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ProductGroupStorageArea> response = api.getProductGroupStorageArea(RetrofitHelper.getInstance().getCookie(), productGroupId, warehouseId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException is a kind of IOException, so this test splits timeouts from
            // every other network failure caught above.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
