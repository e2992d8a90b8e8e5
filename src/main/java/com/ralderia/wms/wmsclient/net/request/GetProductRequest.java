/*
 * Loads a single product by its id through a blocking API call that carries the cookie held by
 * RetrofitHelper, and gives the Response to the inherited processResponse. I/O failures shut down
 * the executor, then restart the application on a timeout or report status 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetProductRequest extends NetworkRequest<Product> {
    private final UUID productId;
    public GetProductRequest(UUID productId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.productId = productId;
    }

    @Override
    public void run() {
        if(getCallback() == null)
            return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // In Retrofit, execute() blocks the current thread, and an HTTP error status such as
            // 404 comes back as a Response, not an exception, so it too reaches processResponse.
            Response<Product> response = api.getProduct(RetrofitHelper.getInstance().getCookie(), productId).execute();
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
