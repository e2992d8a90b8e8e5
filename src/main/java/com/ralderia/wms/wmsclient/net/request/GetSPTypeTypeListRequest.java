/*
 * Requests the complete SPTypeType list with the current session cookie and forwards the Retrofit
 * Response to processResponse from NetworkRequest.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.SPTypeType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetSPTypeTypeListRequest extends NetworkRequest<List<SPTypeType>> {
    public GetSPTypeTypeListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<List<SPTypeType>> resp = api.getSPTypeTypeList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException is an IOException subtype, so it lands in this catch and
            // triggers restartApplication instead of a callback. Every other I/O failure is
            // reported with code 500, even though no HTTP status was received.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
