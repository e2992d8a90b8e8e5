/*
 * Deletes the storage-area assignment of a product group in one warehouse, keyed by two UUIDs,
 * with a single blocking server call. The constructor stores both keys; run checks for a callback,
 * sends the delete with the session cookie, and routes the reply to processResponse. I/O failures
 * stop the executor and end in a restart on timeout or a 500 error callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductGroupStorageArea;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteProductGroupStorageAreaRequest extends NetworkRequest<ProductGroupStorageArea> {

    private final UUID productGroupId;
    private final UUID warehouseId;

    /**
     * Both ids share the type UUID, so swapping productGroupId and warehouseId still compiles but
     * targets a different record.
     */
    public DeleteProductGroupStorageAreaRequest(UUID productGroupId, UUID warehouseId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.productGroupId = productGroupId;
        this.warehouseId = warehouseId;
    }

    @Override
    public void run() {
        // Without a callback the request is dropped before any traffic.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.deleteProductGroupStorageArea(
                    RetrofitHelper.getInstance().getCookie(),
                    productGroupId, warehouseId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
