/*
 * Fetches the full SPType list from the server when run() is called. It uses the shared Retrofit
 * API and the session cookie, both taken from the RetrofitHelper singleton, and hands the reply to
 * the inherited processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetSPTypeListRequest extends NetworkRequest<List<SPType>> {
    public GetSPTypeListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {

        API api = RetrofitHelper.getInstance().getApi();

        try {
            // execute() blocks until a reply arrives. A non-2xx HTTP status still returns normally
            // here; only transport-level failures throw.
            Response<List<SPType>> resp = api.getSPTypeList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
