/*
 * Removes an affiliate type identified by UUID. run sends the id with the current session cookie
 * via a synchronous Retrofit call and gives the response to processResponse. There is no callback
 * check here, so the request is sent even when no callback was supplied.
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

public class DeleteAffiliateTypeRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID affiliateTypeId;

    public DeleteAffiliateTypeRequest(UUID affiliateTypeId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.affiliateTypeId = affiliateTypeId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> resp;
        try {
            resp =
                    api.deleteAffiliateType(
                            RetrofitHelper.getInstance().getCookie(),
                            affiliateTypeId
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Only non-timeout failures are reported through the callback, with 500 as the code;
            // on a timeout the executor is shut down and restartApplication is called instead.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
