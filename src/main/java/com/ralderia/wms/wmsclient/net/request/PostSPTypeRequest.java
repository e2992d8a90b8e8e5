/*
 * Posts one SPType to the server and reports the outcome, which carries no data beyond the
 * ServerResponse wrapper. run() performs the blocking call with the shared cookie and either
 * passes the Response to processResponse or handles the I/O failure.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostSPTypeRequest extends NetworkRequest<ServerResponse<Void>> {

    private final SPType sptype;

    public PostSPTypeRequest(SPType sptype, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.sptype = sptype;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<ServerResponse<Void>> resp = api.postSPType(RetrofitHelper.getInstance().getCookie(), sptype).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout, itself an IOException subtype, restarts the application instead of
            // calling back; other failures reach the callback as status 500 with this request id.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
