/*
 * Requests the complete warehouse list, with no argument besides the session cookie, and passes
 * the response to processResponse. run() performs the call synchronously on its thread; an I/O
 * timeout restarts the application, and other I/O errors go to the callback as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetWarehouseAllListRequest extends NetworkRequest<List<Warehouse>> {
    public GetWarehouseAllListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Warehouse>> response = api.getWarehouseAllList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
