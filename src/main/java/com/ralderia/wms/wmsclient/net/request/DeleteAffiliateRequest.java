/*
 * Deletes an affiliate by its UUID through a blocking Retrofit call and forwards the server reply
 * to processResponse. run first returns without any network call when no callback is registered,
 * so such a request does nothing at all.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteAffiliateRequest extends NetworkRequest<Affiliate> {

    private final UUID affiliateId;

    public DeleteAffiliateRequest(UUID affiliateId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.affiliateId = affiliateId;
    }

    @Override
    public void run() {
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> response;
        try {
            response = api.deleteAffiliate(RetrofitHelper.getInstance().getCookie(), affiliateId).execute();
            processResponse(response);
        } catch (IOException e) {
            // A SocketTimeoutException leads to restartApplication; any other IOException, such as
            // a refused connection, is reported as code 500 with this requestId.
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
