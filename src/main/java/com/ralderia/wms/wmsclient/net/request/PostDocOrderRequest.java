/*
 * Submits a single DocOrder to the server and forwards the reply. The run method executes the call
 * synchronously with the cookie from RetrofitHelper and passes the ServerResponse to
 * processResponse. An I/O failure ends either in restartApplication, for a timeout, or in a 500
 * error on the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

// [POST]
public class PostDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * The order is posted as the request body exactly as it was passed in.
     */
    private final DocOrder order;

    public PostDocOrderRequest(DocOrder order, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.order = order;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> r = api.postDocOrder(RetrofitHelper.getInstance().getCookie(), order).execute();
            processResponse(r);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else getCallback().responseError(500, e, requestId);
        }
    }
}
