/*
 * Fetches all tare types, as the API's all-list call returns them, and passes the list reply to
 * the inherited processResponse. The call runs synchronously inside run.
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

public class GetTareTypeAllListRequest extends NetworkRequest<List<TareType>> {

    public GetTareTypeAllListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // An HTTP error status does not throw from execute, so such replies are left to
            // processResponse rather than the catch block.
            Response<List<TareType>> resp = api.getTareTypeAllList(
                    RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Code 500 is reported for every non-timeout connection failure, whatever the
                // underlying cause.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
