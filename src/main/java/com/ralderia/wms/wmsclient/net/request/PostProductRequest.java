/*
 * Saves one product on the server: run() posts it with the session cookie and hands the
 * ServerResponse<String> reply to the inherited processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostProductRequest extends NetworkRequest<Void> {
    private final Product product;

    public PostProductRequest(Product product, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.product = product;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The reply body is typed ServerResponse<String>, unlike the Void bodies of several
            // sibling requests, so processResponse receives a string payload here.
            Response<ServerResponse<String>> resp = api
                    .postProduct(RetrofitHelper.getInstance().getCookie(), product).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Only a SocketTimeoutException triggers the restart; other IOExceptions report code
            // 500.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
