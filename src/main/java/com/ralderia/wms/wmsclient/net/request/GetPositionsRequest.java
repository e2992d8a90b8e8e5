/*
 * Fetches the list of Position records through getPositions with the stored cookie and forwards
 * the result to the inherited processResponse. On I/O failure the inherited executor is shut down;
 * a timeout then restarts the application, and other errors go to the callback with 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Position;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetPositionsRequest extends NetworkRequest<List<Position>> {

    public GetPositionsRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        // Returning here skips the request entirely when nobody would receive the result.
        if (getCallback() == null) {return;}
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Position>> resp = api.getPositions(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
