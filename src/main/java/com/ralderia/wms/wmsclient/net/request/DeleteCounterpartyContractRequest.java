/*
 * Deletes a counterparty contract by UUID. run calls api.deleteCounterpartyContract with the
 * session cookie, waits for the result on the current thread, and passes it to processResponse. No
 * callback check precedes the call, so the request is sent whether or not a callback exists.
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

public class DeleteCounterpartyContractRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID contractId;

    public DeleteCounterpartyContractRequest(UUID contractId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.contractId = contractId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> resp;
        try {
            resp =
                    api.deleteCounterpartyContract(
                            RetrofitHelper.getInstance().getCookie(),
                            contractId
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application without telling the callback; an unknown host,
            // for example, is an IOException but not a timeout, so it is reported as 500.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
