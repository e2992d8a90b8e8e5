/*
 * Deletes a counterparty consignee by UUID with one blocking Retrofit call, giving the reply to
 * processResponse. The cookie is looked up when run executes. On an IOException the stack trace is
 * printed and the inherited executor shut down; then a timeout restarts the application and
 * anything else is reported through responseError with code 500.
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

public class DeleteCounterpartyConsigneeRequest extends NetworkRequest<ServerResponse<Void>> {

    private final UUID consigneeId;

    public DeleteCounterpartyConsigneeRequest(UUID consigneeId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.consigneeId = consigneeId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> resp;
        try {
            resp =
                    api.deleteCounterpartyConsignee(
                            RetrofitHelper.getInstance().getCookie(),
                            consigneeId
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException is a subclass of IOException, which is why it is tested
            // inside this catch.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
