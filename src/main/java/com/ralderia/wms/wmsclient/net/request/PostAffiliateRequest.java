/*
 * Posts one Affiliate to the server on the thread started by makeRequest and reports the outcome
 * to the callback. run makes a synchronous call with the stored cookie and passes the reply to
 * processResponse, which decides between responseDone and responseError.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostAffiliateRequest extends NetworkRequest<ServerResponse<Void>> {

    /**
     * Sent as the request body.
     */
    private final Affiliate affiliate;

    public PostAffiliateRequest(Affiliate affiliate, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.affiliate = affiliate;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // No null check here; processResponse skips notifying when the callback is null.
            Response<ServerResponse<Void>> resp = api.postAffiliate(RetrofitHelper.getInstance().getCookie(), affiliate).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application; other I/O errors are reported as 500.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
                return;
            }
            getCallback().responseError(500, e, requestId);
        }
    }
}
