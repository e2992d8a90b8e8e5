/*
 * Deletes one product by id through a synchronous Retrofit call and passes the reply to
 * processResponse. The constructor captures the id, callback and request id; run does the call and
 * treats a timeout by restarting the application and any other I/O error by reporting code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteProductRequest extends NetworkRequest<ServerResponse<Void>> {

    private final UUID productId;

    public DeleteProductRequest(UUID productId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.productId = productId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie is read at call time from the RetrofitHelper singleton, so the request
            // uses the session that is current when run executes.
            Response<ServerResponse<Void>> resp = api.deleteProduct(RetrofitHelper.getInstance().getCookie(), productId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Stopping the executor precedes both failure outcomes.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
