/*
 * Posts one warehouse to the server with the session cookie and gives the Retrofit response to the
 * inherited processResponse. A transport error either restarts the application or reaches the
 * callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostWarehouseRequest extends NetworkRequest<ServerResponse<Void>> {
    private final Warehouse warehouse;

    public PostWarehouseRequest(Warehouse warehouse, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.warehouse = warehouse;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Sent synchronously with execute(). The server reply is typed as
            // ServerResponse<Void>, so it carries no data payload.
            Response<ServerResponse<Void>> resp = api.postWarehouse(RetrofitHelper.getInstance().getCookie(), warehouse).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor shutdown comes first. A timeout goes to restartApplication, and other
            // I/O errors go to the callback as status 500 with requestId.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }

    }
}
