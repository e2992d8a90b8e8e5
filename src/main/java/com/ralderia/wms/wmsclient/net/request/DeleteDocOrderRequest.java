/*
 * Deletes a document order by UUID. run calls api.deleteDocOrder with the cookie held by
 * RetrofitHelper, waits for the answer on the current thread and passes it to processResponse. The
 * request goes out even without a callback.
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

public class DeleteDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID docOrderId;

    public DeleteDocOrderRequest(UUID docOrderId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.docOrderId = docOrderId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> resp;
        try {
            resp =
                    api.deleteDocOrder(
                            RetrofitHelper.getInstance().getCookie(),
                            docOrderId
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The inherited executor is shut down before the branch, so it is stopped both on the
            // restart path for timeouts and on the responseError(500) path for other IOExceptions.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
