/*
 * Fetches the list of product types with a blocking API call that carries the cookie held by
 * RetrofitHelper, and passes the Response to the inherited processResponse. An I/O failure shuts
 * down the executor and then either restarts the application after a timeout or reports status 500
 * to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetProductTypeListRequest extends NetworkRequest<List<ProductType>> {

    public GetProductTypeListRequest(NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
    }

    @Override
    public void run() {
        if(getCallback() == null)
            return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ProductType>> response = api.getProductTypes(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // HTTP_INTERNAL_ERROR is 500. A non-timeout network failure is reported under that
                // status, with the exception and request id passed back to the callback.
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
