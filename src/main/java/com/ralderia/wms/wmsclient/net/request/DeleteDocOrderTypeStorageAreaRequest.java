/*
 * Deletes the link between a document order type and a warehouse storage area with one blocking
 * server call, then hands the outcome to the inherited NetworkRequest handling. The constructor
 * only stores the two keys, the callback and the request id. All network work happens in run,
 * which blocks its thread until the server answers or the call fails.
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

public class DeleteDocOrderTypeStorageAreaRequest extends NetworkRequest<ProductGroupStorageArea> {

    private final String docOrderTypeId;
    private final UUID warehouseId;

    public DeleteDocOrderTypeStorageAreaRequest(String docOrderTypeId, UUID warehouseId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.docOrderTypeId = docOrderTypeId;
        this.warehouseId = warehouseId;
    }

    @Override
    public void run() {
        // Without a callback nobody can receive the result, so the request returns before any
        // network traffic and nothing is deleted.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.deleteDocOrderTypeStorageArea(
                    RetrofitHelper.getInstance().getCookie(),
                    docOrderTypeId, warehouseId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application; every other I/O failure becomes an error
            // callback with the fixed code 500, since no real HTTP status was received.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
