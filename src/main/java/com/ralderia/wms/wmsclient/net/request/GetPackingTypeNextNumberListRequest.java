/*
 * Fetches an Integer from the getPackingTypeNextNumberList endpoint and passes that response to
 * the inherited processResponse. With no callback set, run returns before touching the network.
 * Otherwise a failure shuts down the inherited executor and then either restarts the application
 * or reports code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetPackingTypeNextNumberListRequest extends NetworkRequest<PackingType> {

    public GetPackingTypeNextNumberListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Integer> resp = api.getPackingTypeNextNumberList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down on both failure branches, before the restart or the error
            // report.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }


    }

}
