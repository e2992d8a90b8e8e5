/*
 * Asks the server, with the session cookie, whether retail warehouses exist, and passes the
 * Boolean response to the inherited processResponse. Nothing is sent without a callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class RetailWarehousesExistsRequest extends NetworkRequest<Boolean> {
    public RetailWarehousesExistsRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        // An early exit when there is no callback, so no request is made.
        if (this.getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A synchronous call with only the cookie as argument. The body is read as a Boolean.
            Response<Boolean> resp = api.retailWarehousesExists(RetrofitHelper.getInstance().getCookie()).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down. A timeout restarts the application, and other I/O errors
            // reach the callback as status 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }
    }
}
