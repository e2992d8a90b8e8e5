/*
 * Asks the server, with the session cookie, whether any sale points exist, and forwards the
 * Boolean response to the inherited processResponse. Nothing is sent when no callback is set.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class SalePointsExistsRequest extends NetworkRequest<Boolean> {
    public SalePointsExistsRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        // Without a callback there is no receiver, so run returns before any network call.
        if (this.getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Only the cookie is sent. The reply body is read as a Boolean, and execute() waits
            // for it.
            Response<Boolean> resp = api.salePointsExists(RetrofitHelper.getInstance().getCookie()).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor shutdown runs first. A SocketTimeoutException goes to
            // restartApplication, and other failures go to the callback with status 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }
    }
}
