/*
 * Fetches the list of product statuses with a blocking API call that carries the cookie held by
 * RetrofitHelper, and hands the Response to the inherited processResponse. An I/O failure shuts
 * down the executor, then restarts the application on a timeout or reports status 500 to the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductStatus;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetProductStatusListRequest extends NetworkRequest<List<ProductStatus>> {
    public GetProductStatusListRequest(NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            // The executor is also shut down on this early exit when no callback is set, just as
            // on the I/O error path below.
            executor.shutdown();
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ProductStatus>> response = api.getProductStatusList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
