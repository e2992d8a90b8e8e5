/*
 * Fetches the tare type list through the API's list call and passes the reply to the inherited
 * processResponse. A connection failure prints the stack trace, shuts down the inherited executor,
 * and then branches on whether the failure was a socket timeout.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetTareTypeListRequest extends NetworkRequest<List<TareType>> {
    public GetTareTypeListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        // Returning here on a null callback also means no later failure can reach the
        // responseError call below.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<TareType>> resp = api.getTareTypeList(
                    RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
