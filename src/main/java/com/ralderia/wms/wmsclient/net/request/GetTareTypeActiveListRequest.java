/*
 * Fetches the active tare types using the current session cookie and passes the list reply to the
 * inherited processResponse. A null callback makes run return immediately without contacting the
 * server.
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

public class GetTareTypeActiveListRequest extends NetworkRequest<List<TareType>> {
    public GetTareTypeActiveListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<TareType>> resp = api.getTareTypeActiveList(
                    RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException is a subclass of IOException, so timeouts are caught by the
            // same block and split off here for the restart path.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
