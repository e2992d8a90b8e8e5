/*
 * Deletes a counterparty identified by UUID on the server and hands the Retrofit response to
 * processResponse. The request is synchronous and has no check for a missing callback.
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

public class DeleteCounterpartyRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID counterpartyId;

    public DeleteCounterpartyRequest(UUID counterpartyId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.counterpartyId = counterpartyId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> resp;
        try {
            // execute() returns a Response for any HTTP status, so server-side errors are handled
            // by processResponse; only transport failures throw IOException.
            resp =
                    api.deleteCounterparty(
                            RetrofitHelper.getInstance().getCookie(),
                            counterpartyId
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // After the executor is shut down, timeouts call restartApplication and all other
            // IOExceptions become responseError with the fixed code 500.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
