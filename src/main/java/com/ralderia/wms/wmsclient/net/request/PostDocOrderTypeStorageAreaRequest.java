/*
 * Posts one DocOrderTypeStorageArea record to the server and forwards the ServerResponse to
 * processResponse. The request blocks during run, with the cookie read from RetrofitHelper. A
 * timeout calls restartApplication, and any other I/O error produces a 500 callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

// [POST]
public class PostDocOrderTypeStorageAreaRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrderTypeStorageArea dotsa;

    public PostDocOrderTypeStorageAreaRequest(DocOrderTypeStorageArea dotsa, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.dotsa = dotsa;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A non-2xx reply does not throw. It reaches processResponse the same way a success
            // does.
            Response<ServerResponse<Void>> r = api.postDocOrderTypeStorageArea(RetrofitHelper.getInstance().getCookie(), dotsa).execute();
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
