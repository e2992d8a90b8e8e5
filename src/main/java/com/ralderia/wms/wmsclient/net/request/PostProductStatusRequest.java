/*
 * Posts a single product status with the session cookie and forwards the ServerResponse<Void>
 * reply to processResponse; I/O exceptions are caught and routed by kind.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductStatus;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostProductStatusRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Set once in the constructor and sent on every run(), so running the same instance twice
     * posts the same object twice.
     */
    private final ProductStatus productStatus;

    public PostProductStatusRequest(ProductStatus productStatus, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.productStatus = productStatus;
    }

    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api
                    .postProductStatus(RetrofitHelper.getInstance().getCookie(), productStatus).execute();
            processResponse(resp);
        } catch (IOException e) {
            // The stack trace is printed before any other handling, so it appears even when the
            // application is restarted.
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
