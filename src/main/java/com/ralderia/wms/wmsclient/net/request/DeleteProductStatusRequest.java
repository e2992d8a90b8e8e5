/*
 * Deletes one product status by its UUID with a blocking server call, forwarding any reply to
 * processResponse. run holds all of the logic; a transport failure shuts the executor down and
 * then either restarts the application on timeout or calls responseError with code 500.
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

public class DeleteProductStatusRequest extends NetworkRequest<ServerResponse<Void>> {

    private final UUID productStatusId;

    public DeleteProductStatusRequest(UUID productStatusId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.productStatusId = productStatusId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A server that answers with an error status still produces a Response here, so that
            // case is handled in processResponse, not in the catch.
            Response<ServerResponse<Void>> resp = api.deleteProductStatus(RetrofitHelper.getInstance().getCookie(), productStatusId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Code 500 stands for any non-timeout I/O failure, since no HTTP reply exists to
                // take a status from.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
